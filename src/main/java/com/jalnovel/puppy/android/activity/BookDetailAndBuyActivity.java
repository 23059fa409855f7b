/*
 * Shows one book's details, lets the user switch between text tabs, and runs the flow that adds
 * the book to the user's shelf. onCreate starts GetBookDetailTask, and the task's
 * onTaskDone_BookDetail callback fills the views and the m_ fields. The buy, download, tab and
 * feedback handlers all read those fields, so they only work correctly once the details have
 * arrived. Tapping the buy button may first raise an age prompt, then runs BuyBookRequestTask. For
 * text books it then runs DownloadBookRequestTask, and the results are written to the local
 * book-list databases. Without a stored access token, the user is sent to LoginActivity instead.
 */
package com.jalnovel.puppy.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fedorvlasov.lazylist.ImageLoader;
import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.model.GetBookDetailResponseBean;
import com.jalnovel.puppy.android.model.MoreContentResponseBean;
import com.jalnovel.puppy.android.model.MyBookListBean;
import com.jalnovel.puppy.android.model.OnDownloadBookDoneInterface;
import com.jalnovel.puppy.android.other.Jalnovel_API_URL;
import com.jalnovel.puppy.android.task.BuyBookRequestTask;
import com.jalnovel.puppy.android.task.DownloadBookRequestTask;
import com.jalnovel.puppy.android.task.GetBookDetailTask;
import com.jalnovel.puppy.android.task.MoreContentRequestTask;
import com.jalnovel.puppy.android.util.DateUtil;
import com.jalnovel.puppy.android.util.DownloadedBookListDBManipulator;
import com.jalnovel.puppy.android.util.ImageUrlUtil;
import com.jalnovel.puppy.android.util.MyBookListDBManipulator;
import com.jalnovel.puppy.android.util.ProductInfoUtil;
import com.jalnovel.puppy.android.util.SharedPrefUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BookDetailAndBuyActivity extends ActionBarActivity  implements OnDownloadBookDoneInterface{
	private BookDetailAndBuyActivity mActivity;
	private Button mBuyButton;
	/**
	 * Request code for LoginActivity, which onActivityResult checks before it reads the login
	 * result.
	 */
	private final int START_ACTIVITY_LOGIN=1;
	private ImageView mBookCoverImageView;
	private TextView mBookTitle;
	private TextView mUploadDateTV;
	private TextView mPrice;
	private TextView mOwnerName;
	private TextView mBook_Description_TV;
	private TextView mProductNum;
	/**
	 * Raw catalog text from the details. Null, "-1" or empty means there is no catalog, which
	 * decides the tab layout both when the details load and when a tab is clicked.
	 */
	private String m_catalog_text="";
	private String m_intro_text="";
	private Dialog mMoreContentDialog;
	/**
	 * Stays empty until the details arrive, so onResume skips the ownership check before then.
	 */
	private String m_product_id="";
	/**
	 * Decimal form of the product id from shortenProductNum, passed to the feedback screen.
	 */
	private String m_product_id_short="";
	private String m_book_name="";
	private String m_book_author="";
	private String m_owner_email="";
	private String m_cover_file_name="";
	/**
	 * Raw rating from the details. Only "GENERAL" skips the age prompt in buyBook, so while this
	 * is still empty, before the details load, the prompt is shown.
	 */
	private String m_content_rating="";
	private TextView m_more_dialog_content_tv;
	private ImageButton m_more_dialog_load_more_button;
	private RelativeLayout m_more_dialog_progress_box;
	private RelativeLayout m_text_feed_done_box;
	/**
	 * Section number sent as "nth" in each load-more request, reset to 0 when the dialog opens and
	 * advanced after every response.
	 */
	private int m_section_index=0;
	/**
	 * Sent as "sectionWords", the size of each section requested from the more-content endpoint.
	 */
	private int m_char_per_section=100;
	
	private String m_book_full_text="";
	private Button mTabButton_3_1;
	private Button mTabButton_3_2;
	private Button mTabButton_3_3;
	private Button mTabButton_2_1;	
	private Button mTabButton_2_2;	
	private Button mTabButton_1_1;	
	private LinearLayout mTabBox_3;
	private LinearLayout mTabBox_2;	
	private LinearLayout mTabBox_1;	
	/**
	 * "xx" until the details load, then "txt" when the conversion status is 0 and "other"
	 * otherwise. onTaskDone_BuyBook picks its branch from this value.
	 */
	private String mBookType="xx";
	private GetBookDetailTask gbdt;
	private ImageButton m_button_pch24;
	private LinearLayout mBookInfoBox;
	private RelativeLayout mGoToPeerBookShelfBox;
	private RelativeLayout mReportProblemBox;
	private RelativeLayout mLoadingBox;
	private ScrollView mMainBoxScrollView;
	private ImageView m_iv_red_label;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail_and_buy);
        // Keeps the soft keyboard hidden whenever this screen is shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getSupportActionBar().setTitle("書籍簡介"); 
        mActivity=BookDetailAndBuyActivity.this;
        // Must come before anything below, because it binds every view field that the following
        // lines and callbacks use.
        connectLayoutWithObjects();
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // The loading box stays up and the content stays hidden until onTaskDone_BookDetail swaps
        // them.
        mLoadingBox.setVisibility(View.VISIBLE);
        mMainBoxScrollView.setVisibility(View.INVISIBLE);
        Bundle bundle=getIntent().getExtras();
        String product_id=bundle.getString("product_id");
        
        // The task reports back through onTaskDone_BookDetail and is detached in onStop.
        gbdt=new GetBookDetailTask(mActivity, product_id);
        gbdt.execute(new String[]{""});
        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, including the Up arrow enabled in onCreate, closes this screen.
		mActivity.finish();
        return true;
    }
    
    /**
     * Callback from GetBookDetailTask. It fills the header views, appends one info row per present
     * field and picks one of three tab bars. It also copies the values that the buy, download and
     * tab handlers need into the m_ fields. When bookDetailBean is null, only the loading box is
     * swapped out and every field keeps its initial value.
     */
    public void onTaskDone_BookDetail(GetBookDetailResponseBean bookDetailBean){
    	mLoadingBox.setVisibility(View.INVISIBLE);
        mMainBoxScrollView.setVisibility(View.VISIBLE);
    	
    	if (bookDetailBean!=null) {
    		int convStatus=bookDetailBean.getConvertionStatus();
    		if (convStatus==0) {
    			mBookType="txt";
    		}
    		else{
    			mBookType="other";
    		}
    		
    		String cover_file_name=bookDetailBean.getCover_image_file_name();
    		// The cover image is loaded only when a cover file name is present, so otherwise the
    		// layout's default image stays.
    		if (cover_file_name.length()>0) {
	    		ImageLoader imageLoader_book_cover=new ImageLoader(BookDetailAndBuyActivity.this);
		    	String book_cover_url=ImageUrlUtil.getImageUrl_v2(bookDetailBean.getCover_url());
	    	    imageLoader_book_cover.DisplayImage(book_cover_url, mBookCoverImageView); 
    		}
    		
	    	mBookTitle.setText(bookDetailBean.getBook_name());
	    	m_book_name=bookDetailBean.getBook_name();
	    	
	    	String book_upload_date=bookDetailBean.getUpload_date();
    		mUploadDateTV.setText("上傳日期: "+book_upload_date);
    		mPrice.setText(Long.toString(bookDetailBean.getPrice()));

    		// One fixed owner UID turns on the red label and the button that opens the external
    		// book search. Every other owner hides both.
    		if (bookDetailBean.getOwner_UID().equals("partner-store@shop.example")) {
    			m_iv_red_label.setVisibility(View.VISIBLE);
    			m_button_pch24.setVisibility(View.VISIBLE);
    		}
    		else {
    			m_iv_red_label.setVisibility(View.GONE);
    			m_button_pch24.setVisibility(View.GONE);
    		}
    		
    		String uploader_text=bookDetailBean.getOwner_name();
    		mOwnerName.setText(uploader_text);
    		
    		String browse_count_text=Long.toString(bookDetailBean.getBroswe_count());
    		if (browse_count_text.length()>0) {
    			// Each present field inflates its own row and appends it to mBookInfoBox. Rows are
    			// never removed, so they build up in call order: browse count, downloads, author
    			// and so on.
    			RelativeLayout tmp_box=(RelativeLayout)getLayoutInflater().inflate(R.layout.book_info_row, null);
        		TextView tmp_label_tv=(TextView)tmp_box.findViewById(R.id.label_tv);
        		TextView tmp_value_tv=(TextView)tmp_box.findViewById(R.id.value_tv);
        		tmp_label_tv.setText("瀏覽數:");
        		tmp_value_tv.setText(browse_count_text);
        		mBookInfoBox.addView(tmp_box);
    		}
	        //End of browse count
    		
    		String donwnload_count_text=Long.toString(bookDetailBean.getDownload_count());
    		if (donwnload_count_text.length()>0) {
    			RelativeLayout tmp_box=(RelativeLayout)getLayoutInflater().inflate(R.layout.book_info_row, null);
        		TextView tmp_label_tv=(TextView)tmp_box.findViewById(R.id.label_tv);
        		TextView tmp_value_tv=(TextView)tmp_box.findViewById(R.id.value_tv);
        		tmp_label_tv.setText("下載數:");
        		tmp_value_tv.setText(donwnload_count_text);
        		mBookInfoBox.addView(tmp_box);
    		}
	        //End of donwnload count    		
	        
    		String author_text=bookDetailBean.getBook_author();
    		// The full author string is kept for the database and download calls, while the row
    		// shows the text cut by cutAtMouseSymbol.
    		m_book_author=author_text;
	        author_text=ProductInfoUtil.cutAtMouseSymbol(author_text);
    		if (author_text.length()>0) {
	    		RelativeLayout tmp_box=(RelativeLayout)getLayoutInflater().inflate(R.layout.book_info_row, null);
	    		TextView tmp_label_tv=(TextView)tmp_box.findViewById(R.id.label_tv);
	    		TextView tmp_value_tv=(TextView)tmp_box.findViewById(R.id.value_tv);
	    		tmp_label_tv.setText("作者:");
	    		tmp_value_tv.setText(author_text);
	    		mBookInfoBox.addView(tmp_box);
    		}
    		//End of author
    		
    		String publisher_text=bookDetailBean.getPublisher();
    		// "-1" is treated like an empty value here and for the publish date, ISBN, rating and
    		// catalog, so no row or tab is shown for it.
    		if (publisher_text!=null && publisher_text.length()>0 && !publisher_text.equals("-1")) {
    			RelativeLayout tmp_box=(RelativeLayout)getLayoutInflater().inflate(R.layout.book_info_row, null);
	    		TextView tmp_label_tv=(TextView)tmp_box.findViewById(R.id.label_tv);
	    		TextView tmp_value_tv=(TextView)tmp_box.findViewById(R.id.value_tv);
	    		tmp_label_tv.setText("出版社:");
	    		tmp_value_tv.setText(publisher_text);
	    		mBookInfoBox.addView(tmp_box);
    		}
    		//End of publisher
    		
    		String create_date_text=bookDetailBean.getPublish_date();
    		if (create_date_text!=null && create_date_text.length()>0 && !create_date_text.equals("-1")) {
    			RelativeLayout tmp_box=(RelativeLayout)getLayoutInflater().inflate(R.layout.book_info_row, null);
	    		TextView tmp_label_tv=(TextView)tmp_box.findViewById(R.id.label_tv);
	    		TextView tmp_value_tv=(TextView)tmp_box.findViewById(R.id.value_tv);
	    		tmp_label_tv.setText("出版日期:");
	    		tmp_value_tv.setText(create_date_text);
	    		mBookInfoBox.addView(tmp_box);
			}
    		//End of create date
    		
    		String isbn_text=bookDetailBean.getIsbn();
    		if (isbn_text!=null && !isbn_text.equals("-1") && isbn_text.length()>0) {
    			RelativeLayout tmp_box=(RelativeLayout)getLayoutInflater().inflate(R.layout.book_info_row, null);
	    		TextView tmp_label_tv=(TextView)tmp_box.findViewById(R.id.label_tv);
	    		TextView tmp_value_tv=(TextView)tmp_box.findViewById(R.id.value_tv);
	    		tmp_label_tv.setText("ISBN:");
	    		tmp_value_tv.setText(isbn_text);
	    		mBookInfoBox.addView(tmp_box);
    		}
    		//End of isbn
    		
    		String content_rating=bookDetailBean.getContent_rating();
	        m_content_rating=content_rating;
    		if (content_rating!=null && !content_rating.equals("-1") && content_rating.length()>0) {
    			// Only "GENERAL" is labelled as the general rating. Any other non-empty value
    			// other than "-1" is shown as restricted.
    			if (content_rating.equals("GENERAL")) {
    				content_rating="普遍級";
    			}
    			else {
    				content_rating="限制級";
    			}
    			
    			RelativeLayout tmp_box=(RelativeLayout)getLayoutInflater().inflate(R.layout.book_info_row, null);
	    		TextView tmp_label_tv=(TextView)tmp_box.findViewById(R.id.label_tv);
	    		TextView tmp_value_tv=(TextView)tmp_box.findViewById(R.id.value_tv);
	    		tmp_label_tv.setText("內容分級:");
			    tmp_value_tv.setText(content_rating);
	    		mBookInfoBox.addView(tmp_box);
    		}
    		
    		String catelog_text=bookDetailBean.getCatalog();
            m_catalog_text=catelog_text;
    		// Picks the tab bar. For the fixed owner UID: two tabs (intro, catalog) with a
    		// catalog, or one intro tab without one. For other owners: three tabs (full text,
    		// intro, catalog) with a catalog, or two tabs (full text, intro) without one. In each
    		// case the first tab is highlighted and its text is shown.
    		if (bookDetailBean.getOwner_UID().equals("partner-store@shop.example")) {
    			//該書由24hr上傳
    			mTabBox_3.setVisibility(View.INVISIBLE);
    			String book_intro=bookDetailBean.getBook_more_text();
    			// For this owner, the shown description gets a fixed notice in front of it.
    			// m_book_full_text gets no such prefix, so text later shown from it by a tab click
    			// has no notice.
    			book_intro="<在此商品頁下載內容為書籍簡介，內容如下>\n\n"+book_intro;
    			
    			if (catelog_text!=null && !catelog_text.equals("-1") && catelog_text.length()!=0) {
    				//有提供目錄
    				mTabBox_1.setVisibility(View.INVISIBLE);
    				mTabBox_2.setVisibility(View.VISIBLE);
    				mTabBox_3.setVisibility(View.INVISIBLE);
    				mTabButton_2_1.setText("內文簡介");
    				mTabButton_2_2.setText("目錄");
    				
    				setTabButtonColor(mTabButton_2_1);
    				mBook_Description_TV.setText(book_intro);
    			}
    			else {
    				//沒提供目錄
    				mTabBox_1.setVisibility(View.VISIBLE);
    				mTabBox_2.setVisibility(View.INVISIBLE);
    				mTabBox_3.setVisibility(View.INVISIBLE);
    				mTabButton_1_1.setText("內文簡介");
    				
    				setTabButtonColor(mTabButton_1_1);
    				mBook_Description_TV.setText(book_intro);
    			}
    		}
    		else {
    			//not uploaded by 24hr
    			if (catelog_text!=null && !catelog_text.equals("-1") && catelog_text.length()!=0) {
    				//有提供目錄
    				mTabBox_1.setVisibility(View.INVISIBLE);
    				mTabBox_2.setVisibility(View.INVISIBLE);
    				mTabBox_3.setVisibility(View.VISIBLE);

    				mTabButton_3_1.setText("全文內容");
    				mTabButton_3_2.setText("內文簡介");
    				mTabButton_3_3.setText("目錄");
    				
    				setTabButtonColor(mTabButton_3_1);
    				mBook_Description_TV.setText(bookDetailBean.getBook_more_text());
    			}
    			else {
    				//沒提供目錄
    				mTabBox_1.setVisibility(View.INVISIBLE);
    				mTabBox_2.setVisibility(View.VISIBLE);
    				mTabBox_3.setVisibility(View.INVISIBLE);
    				mTabButton_2_1.setText("全文內容");
    				mTabButton_2_2.setText("內文簡介");
    				
    				setTabButtonColor(mTabButton_2_1);
    				mBook_Description_TV.setText(bookDetailBean.getBook_more_text());
    			}
    		}
    		
    		// A "-1" intro is stored as the "none" text, so the intro tab shows that word instead
    		// of the sentinel.
    		if (bookDetailBean.getIntro().equals("-1")) {
    			m_intro_text="無";
    		}
    		else {
    			m_intro_text=bookDetailBean.getIntro();
    		}
    		
    		mProductNum.setText("商品編號: "+bookDetailBean.getProductNumber());
    		
    		m_product_id=bookDetailBean.getProduct_id();
    		m_product_id_short=shortenProductNum(bookDetailBean.getProduct_id());
    		
    		// Sets the buy button from the local owned-books list. onResume and
    		// onTaskDone_downloadBook run it again.
    		checkIfUserOwnThisBook(bookDetailBean.getProduct_id());
    		m_owner_email=bookDetailBean.getOwner_UID();
    		m_cover_file_name=bookDetailBean.getCover_url();
    		
    		m_book_full_text=bookDetailBean.getBook_more_text();
		}
        
    }

	private void showMoreDialog(){
		m_section_index=0;
		mMoreContentDialog=new Dialog(mActivity);
		mMoreContentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mMoreContentDialog.setContentView(R.layout.more_content_dialog);		
		mMoreContentDialog.setCanceledOnTouchOutside(false);
		m_more_dialog_content_tv=(TextView)mMoreContentDialog.findViewById(R.id.content_tv);
		m_text_feed_done_box=(RelativeLayout)mMoreContentDialog.findViewById(R.id.text_feed_done_box);
		m_text_feed_done_box.setOnClickListener(new OnOverButtonClickListener());
		m_more_dialog_load_more_button=(ImageButton)mMoreContentDialog.findViewById(R.id.more_button);
		m_more_dialog_load_more_button.setOnClickListener(new OnDialogLoadMoreButtonClickListener());
		m_more_dialog_progress_box=(RelativeLayout)mMoreContentDialog.findViewById(R.id.loading_box);
		mMoreContentDialog.show();	
		sendLoadMoreRequest();	
	}
	
	private MoreContentRequestTask mcrt;
	/**
	 * Shows the dialog's progress box and posts the JSON built from the current section index. The
	 * reply arrives in onLoadMoreContentDone, which hides the box again.
	 */
	private void sendLoadMoreRequest(){
		m_more_dialog_progress_box.setVisibility(View.VISIBLE);
        mcrt = new MoreContentRequestTask(mActivity);
        String param=genParam_loadmore(m_product_id, m_section_index, m_owner_email, m_char_per_section);
        mcrt.execute(new String[]{Jalnovel_API_URL.getInstance().get_CONTENT_MORE(), param});		
	}
	
	//reads the id from index 16 on as a hex number; keeps the original id if that fails
	private String shortenProductNum(String original_num){
		try{
			// For example, "0123456789abcdef1a" gives "1a", which becomes "1A" and parses to 26,
			// so the method returns "26". An id of 16 characters or fewer, or a hex tail too large
			// for a long, throws and the id is returned unchanged.
			String test = original_num.substring(16);
			long result = Long.valueOf(test.toUpperCase(), 16);
			original_num=Long.toString(result);
		}
		catch(Exception e){
			
		}
		return original_num;
	}
	
	/**
	 * Scans every stored row for an exact book id match. A match disables the button with the
	 * "already owned" text. Otherwise the button is enabled with the free-download text.
	 */
	private void checkIfUserOwnThisBook(String book_uid){
		boolean book_is_bought=false;
		MyBookListDBManipulator dbm = MyBookListDBManipulator.getDBManipulator(mActivity);
        List<MyBookListBean> list = dbm.selectAll();
        for (MyBookListBean b : list) {
        	if (b.getBook_id().equals(book_uid)) {
				book_is_bought=true;
				break;
			}
        }
        if (book_is_bought) {
			mBuyButton.setText("已經擁有");
			mBuyButton.setEnabled(false);
		}
        else {
        	mBuyButton.setText("免費下載");
			mBuyButton.setEnabled(true);
		}
	}
	
	/**
	 * All six tab buttons are reset to light text on dark grey before the chosen one gets the
	 * inverted colours, so exactly one tab is highlighted after each call.
	 */
	private void setTabButtonColor(Button selected_button){
		mTabButton_3_1.setBackgroundResource(R.color.puppy_dark_grey);
		mTabButton_3_1.setTextColor(getResources().getColor(R.color.theme_color_white));
		mTabButton_3_2.setBackgroundResource(R.color.puppy_dark_grey);
		mTabButton_3_2.setTextColor(getResources().getColor(R.color.theme_color_white));
		mTabButton_3_3.setBackgroundResource(R.color.puppy_dark_grey);
		mTabButton_3_3.setTextColor(getResources().getColor(R.color.theme_color_white));
		mTabButton_2_1.setBackgroundResource(R.color.puppy_dark_grey);
		mTabButton_2_1.setTextColor(getResources().getColor(R.color.theme_color_white));
		mTabButton_2_2.setBackgroundResource(R.color.puppy_dark_grey);
		mTabButton_2_2.setTextColor(getResources().getColor(R.color.theme_color_white));
		mTabButton_1_1.setBackgroundResource(R.color.puppy_dark_grey);
		mTabButton_1_1.setTextColor(getResources().getColor(R.color.theme_color_white));
	    
		selected_button.setBackgroundResource(R.color.theme_color_white);
		selected_button.setTextColor(getResources().getColor(R.color.puppy_dark_grey));
		
	}


	/**
	 * Binds the views and attaches the listeners. The buy button and the search button share one
	 * listener, which tells them apart by view.
	 */
	private void connectLayoutWithObjects(){
		mBuyButton=(Button)findViewById(R.id.buy_button);
		m_button_pch24=(ImageButton)findViewById(R.id.pch24_button);
		OnBuyButtonClickListener obbcl=new OnBuyButtonClickListener();
		mBuyButton.setOnClickListener(obbcl);
		// OnBuyButtonClickListener branches on which of these two views was clicked.
		m_button_pch24.setOnClickListener(obbcl);
		
		m_iv_red_label=(ImageView)findViewById(R.id.red_label_iv);
		mBookCoverImageView=(ImageView)findViewById(R.id.b_b_s_book_cover_image_view);
		mBookTitle=(TextView)findViewById(R.id.b_b_s_book_title);
		mUploadDateTV=(TextView)findViewById(R.id.upload_date_tv);
		mPrice=(TextView)findViewById(R.id.price_tv);
		mOwnerName=(TextView)findViewById(R.id.owner_name_tv);
		mBook_Description_TV=(TextView)findViewById(R.id.book_description_tv);
		mProductNum=(TextView)findViewById(R.id.product_num_tv);
		
		//connect to tab buttons, boxes
		mTabBox_1=(LinearLayout)findViewById(R.id.tab_box_1);
		mTabBox_2=(LinearLayout)findViewById(R.id.tab_box_2);
		mTabBox_3=(LinearLayout)findViewById(R.id.tab_box_3);
		mTabButton_3_1=(Button)findViewById(R.id.tab_button_3_1);
		mTabButton_3_2=(Button)findViewById(R.id.tab_button_3_2);
		mTabButton_3_3=(Button)findViewById(R.id.tab_button_3_3);
		mTabButton_2_1=(Button)findViewById(R.id.tab_button_2_1);
		mTabButton_2_2=(Button)findViewById(R.id.tab_button_2_2);
		mTabButton_1_1=(Button)findViewById(R.id.tab_button_1_1);
		OnTabButtonClickListener l=new OnTabButtonClickListener();
		mTabButton_3_1.setOnClickListener(l);
		mTabButton_3_2.setOnClickListener(l);
		mTabButton_3_3.setOnClickListener(l);
		mTabButton_2_1.setOnClickListener(l);
		mTabButton_2_2.setOnClickListener(l);
		
		mGoToPeerBookShelfBox=(RelativeLayout)findViewById(R.id.go_to_peer_bookshelf_box);
		mReportProblemBox=(RelativeLayout)findViewById(R.id.report_problem_box);
		
		// OnBoxClickListener is attached only to the report box here.
		OnBoxClickListener bcl=new OnBoxClickListener();
		mReportProblemBox.setOnClickListener(bcl);
		
		mLoadingBox=(RelativeLayout)findViewById(R.id.loading_message_box);
		mMainBoxScrollView=(ScrollView)findViewById(R.id.main_box_scroll_view);
		mBookInfoBox=(LinearLayout)findViewById(R.id.book_info_text_layout);
	}


	
	/**
	 * Callback for a load-more response. The section index advances whatever the result, so the
	 * next request asks for the following section. On code 200 the new content is appended to the
	 * dialog text, and an EOF flag swaps the more button for the done box.
	 */
	public void onLoadMoreContentDone(MoreContentResponseBean mcrb) {
		m_section_index++;
		m_more_dialog_progress_box.setVisibility(View.INVISIBLE);
		
		// The null check on the content view guards against a response arriving when no dialog
		// text view was ever bound.
		if (mcrb!=null && mcrb.getResultCode()==200 && m_more_dialog_content_tv!=null){
			String cur_text=m_more_dialog_content_tv.getText().toString();
			String new_text=cur_text+mcrb.getContent();
			m_more_dialog_content_tv.setText(new_text);
			
			if (mcrb.isEOF()) {
				lockLoadMoreButton();
			}
		}

		// The more-content task is detached here rather than in onStop.
		if (mcrt!=null) {
			mcrt.detach();
		}
	}

	private void lockLoadMoreButton(){
		m_more_dialog_load_more_button.setVisibility(View.GONE);
		m_text_feed_done_box.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Builds the request body as a JSON object with keys bookId, nth, ownerUid, sectionWords and
	 * linefeed. For example, section 0 with 100 characters per section gives nth 0 and
	 * sectionWords 100, with a "\n" linefeed. If a put fails, the object built so far is still
	 * returned as a string.
	 */
	private String genParam_loadmore(    
			String 	bookId, 
			int 	section_index,
			String 	ownerUid,
			int howManyCharPerSection)
	{
		JSONObject jo= new JSONObject();
		try {
			jo.put("bookId", bookId);
			jo.put("nth", section_index);
			jo.put("ownerUid", ownerUid);
			jo.put("sectionWords", howManyCharPerSection);
			jo.put("linefeed", "\n");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jo.toString();
	}
	
	private class OnOverButtonClickListener implements View.OnClickListener{
		public void onClick(View v) {
			if (mMoreContentDialog!=null) {
				// Closes the more-content dialog once the user taps the done box.
				mMoreContentDialog.cancel();
			}
		}
    }
	
	private class OnDialogLoadMoreButtonClickListener implements View.OnClickListener{
		public void onClick(View v) {
			sendLoadMoreRequest();
		}
    }
	
	private class OnTabButtonClickListener implements View.OnClickListener{
		public void onClick(View v) {
			// Must mirror the layout chosen in onTaskDone_BookDetail. For the fixed owner UID, 2_1
			// shows m_book_full_text and 2_2 the catalog. Other owners use the two-tab or
			// three-tab mapping, depending on whether a catalog is present.
			if (m_owner_email.equals("partner-store@shop.example")) {
				if (v.equals(mTabButton_2_1)) {
					setTabButtonColor(mTabButton_2_1);
					mBook_Description_TV.setText(m_book_full_text);
				}
				else if (v.equals(mTabButton_2_2)) {
					setTabButtonColor(mTabButton_2_2);
					mBook_Description_TV.setText(m_catalog_text);
				}
			}
			else {
				//uploaded by other seller
				if (m_catalog_text==null || m_catalog_text.equals("-1") || m_catalog_text.length()==0) {
					//no catalog, 2-tab manner
					if (v.equals(mTabButton_2_1)) {
						setTabButtonColor(mTabButton_2_1);
						mBook_Description_TV.setText(m_book_full_text);
					}
					else if (v.equals(mTabButton_2_2)) {
						setTabButtonColor(mTabButton_2_2);
						mBook_Description_TV.setText(m_intro_text);
					}
				}
				else {
					//showing 3 tab manner
					if (v.equals(mTabButton_3_1)) {
						setTabButtonColor(mTabButton_3_1);
						mBook_Description_TV.setText(m_book_full_text);
					}
					else if (v.equals(mTabButton_3_2)) {
						setTabButtonColor(mTabButton_3_2);
						mBook_Description_TV.setText(m_intro_text);
					}
					else if (v.equals(mTabButton_3_3)) {
						setTabButtonColor(mTabButton_3_3);
						mBook_Description_TV.setText(m_catalog_text);
					}
				}
			}
			
			// After any tab click the page scrolls, half a second later, so that the tab bar sits
			// at the top.
			scrollToBottom();
		}
    }
	
	//scrolls the tab area to the top of the view, without animation
	private void scrollToBottom(){
		mMainBoxScrollView.postDelayed(new Runnable() {         
		    @Override
		    public void run() {
		         // Uses mTabBox_2's top even when box 1 or box 3 is the one shown.
		         mMainBoxScrollView.scrollTo(0, mTabBox_2.getTop());
		    }          
		}, 500);
	}
	

	private class OnBuyButtonClickListener implements View.OnClickListener{
		public void onClick(View v) {
			if (v.equals(mBuyButton)) {
				buyBook();
			}
			else if (v.equals(m_button_pch24)) {
				goTo24BookWebPage(m_book_name);
			}
		}
    }
	
	private void goTo24BookWebPage(String keyword){
		// The search URL is the fixed base plus the UTF-8 form-encoded title. For example, a space
		// in the title becomes "+".
		String baseLink="http://ecshweb.pchome.com.tw/book/v3.2/?q=";
		String browsableUrl = "";
		try {
			browsableUrl = baseLink+URLEncoder.encode(keyword, "utf-8");
			Intent i=new Intent(mActivity, WebViewActivity.class);
			i.putExtra("title", "購書去");
			i.putExtra("url", browsableUrl);
			mActivity.startActivity(i);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	}
	
	private BuyBookRequestTask bbrt;
	private void buyBook(){
		
		// Only the exact "GENERAL" rating goes straight to the purchase. Every other value first
		// shows the over-18 confirmation.
		if (m_content_rating.equals("GENERAL")) {
			beginBuyBookProcess();
		}
		else {
			
			 AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		        // The dialog can be closed only by one of its two buttons.
		        builder.setCancelable(false);
		        builder.setTitle("購買書籍");
		        
		        
		        builder.setMessage("親愛的讀者：\n以下內容為限制級商品，需年滿18歲才能閱讀及購買。\n本網站已依台灣網站內容分級規定處理。");
		        
		        OnAgeAlertDialogClickListener l=new OnAgeAlertDialogClickListener();
		        builder.setNegativeButton("是", l);
		        builder.setPositiveButton("否", l);
		        AlertDialog dialog = builder.create();
		        dialog.setCanceledOnTouchOutside(false);
		        dialog.show();
		}
	}
	
	private class OnAgeAlertDialogClickListener implements DialogInterface.OnClickListener{

		public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_NEGATIVE:
                	//the "yes" answer sits on the negative button
                	beginBuyBookProcess();
                	break;
            }
			// Either button closes the dialog. Only the negative one also starts the purchase.
			dialog.cancel();
		}
		
	}
	
	private void beginBuyBookProcess(){
		// An empty stored token counts as logged out and opens LoginActivity. After a login the
		// user has to tap the buy button again.
		String accessToken=SharedPrefUtil.getSetting_string(mActivity, "shared_pref_access_token", "");
		if (accessToken.length()>0) {
			bbrt=new BuyBookRequestTask(BookDetailAndBuyActivity.this, m_product_id, accessToken);
			bbrt.execute(new String[]{""});
		}else{
			Intent i=new Intent(mActivity, LoginActivity.class);
	        mActivity.startActivityForResult(i, START_ACTIVITY_LOGIN);
		}
	}

	/**
	 * Callback from BuyBookRequestTask. With 200 and "txt" the download starts. With 200 and
	 * "other" the book is stored as owned with type "other". With 805 the button is marked as
	 * already owned. Every other code, including 200 arriving while mBookType is still "xx", only
	 * shows the failure toast.
	 */
	public void onTaskDone_BuyBook(int result_code){
		if ((result_code==200) && mBookType.equals("txt")) {
				//企圖下載
				beginDownloadProcess();
		}
		else if(result_code==200 && mBookType.equals("other")){
			//要存入mybooklist db
			MyBookListDBManipulator dbm1 = MyBookListDBManipulator.getDBManipulator(mActivity);
    		// Adds the owned book as a "public" "other" entry stamped with the current time. The
    		// button is then disabled right away, without waiting for onResume.
    		dbm1.insert_to_beginning(
    				m_product_id,
    				m_book_name, 
    				m_book_author, 
    				m_owner_email, 
    				m_cover_file_name, 
    				"public", 
    				"other",
    				DateUtil.getCurrentTime());
			
			mBuyButton.setText("已經擁有");
			mBuyButton.setEnabled(false);
			
			showDialog("購買成功", "您已經成功購買書籍");
		}
		else if(result_code==805){
			mBuyButton.setText("已經擁有");
			mBuyButton.setEnabled(false);
			
			Toast.makeText(mActivity, "您已經擁有這本書", Toast.LENGTH_SHORT).show();
		}
		else {
			Toast.makeText(mActivity, "未購買成功", Toast.LENGTH_SHORT).show();
		}
	}
	
	private DownloadBookRequestTask dbrt;
	/**
	 * Like beginBuyBookProcess, this needs the stored token. The task gets the book fields now and
	 * hands them back through onTaskDone_downloadBook.
	 */
	private void beginDownloadProcess(){
		
		String accessToken=SharedPrefUtil.getSetting_string(mActivity, "shared_pref_access_token", "");
        if (accessToken.length()>0) {
        	dbrt=new DownloadBookRequestTask(
        			BookDetailAndBuyActivity.this, 
        			m_product_id, 
        			m_book_name, 
        			m_book_author,
        			m_owner_email,
        			m_cover_file_name,
        			"public");
        	dbrt.execute(new String[]{Jalnovel_API_URL.getInstance().get_DOWNLOAD(), accessToken, m_product_id});
		}else{
			Intent i=new Intent(mActivity, LoginActivity.class);
	        mActivity.startActivityForResult(i, START_ACTIVITY_LOGIN);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null data intent, such as when the user backs out, shows no dialog.
		if (requestCode==START_ACTIVITY_LOGIN && data!=null) {
			String result=data.getStringExtra("result");
			if (result.equals("good")) {
				showDialog("登入成功", "如要下載書籍請點選下載按鈕");
			} else {
				showDialog("登入失敗", "您必須登入以下載書籍");
			}
		}
	}

	private void showDialog(String dialog_title, String dialog_message){
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setCancelable(false);
        builder.setTitle(dialog_title);
        builder.setMessage(dialog_message);
        // The single confirm button is the negative button, and it only closes the dialog.
        builder.setNegativeButton("確定", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        
        // Re-checks ownership each time the screen returns, so a purchase or download made
        // elsewhere updates the button.
        if (m_product_id!=null && m_product_id.length()>0) {
        	checkIfUserOwnThisBook(m_product_id);
		}
    }
	
	@Override
	public void onTaskDone_downloadBook(
			boolean isSuccessful, 
			final String product_id, 
			final String book_title,
			final String book_author,
			final String book_owner_id,
			final String cover_file_name,
			String local_image_file_path, 
			String local_content_file_path,
			final String book_privacy){
		
		// Final copies for the dialog listener below, which opens the reader with them.
		final String f_local_content_file_path=local_content_file_path;
		final String f_book_uid=product_id;
		
		DialogInterface.OnClickListener successDialogClickListener=new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
	                case DialogInterface.BUTTON_NEGATIVE:
	                    dialog.cancel();
	                    
	                    break;
	                case DialogInterface.BUTTON_POSITIVE:
	                	Intent intent = new Intent(mActivity, ReaderActivity.class);
	                	intent.putExtra("local_content_file_path", f_local_content_file_path);
	                	intent.putExtra("book_uid", f_book_uid);
	                	// Uses request code 1, the same value as START_ACTIVITY_LOGIN, so a result
	                	// from the reader that carries data goes through the login branch of
	                	// onActivityResult.
	                	mActivity.startActivityForResult(intent, 1);
	                    break;
	            }
			}
				
		};
		
		
		// On success the book is recorded as an owned "txt" book. Its downloaded-file row is then
		// rewritten, and the "read now" or "back" dialog is shown.
		if (isSuccessful) {
			MyBookListDBManipulator dbm1 = MyBookListDBManipulator.getDBManipulator(mActivity);
    		dbm1.insert_to_beginning(
    				product_id,
    				book_title, 
    				book_author, 
    				book_owner_id, 
    				cover_file_name, 
    				"public", 
    				"txt",
    				DateUtil.getCurrentTime());
    		
    		DownloadedBookListDBManipulator dbm=DownloadedBookListDBManipulator.getDBManipulator(mActivity);
			// Deleting by product_id before the insert keeps one downloaded entry per book when it
			// is downloaded again.
			dbm.delete(product_id);
			dbm.insert(product_id, local_content_file_path, "", local_image_file_path, "");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	        builder.setCancelable(false);
	        builder.setTitle("下載完成!");
	        builder.setMessage("成功下載: "+book_title);

	        builder.setPositiveButton("立即閱讀", successDialogClickListener);
	        builder.setNegativeButton("回到主畫面", successDialogClickListener);

	        AlertDialog dialog = builder.create();
	        dialog.setCanceledOnTouchOutside(false);
	        dialog.show();
		}
		else{
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	        builder.setCancelable(false);
	        builder.setTitle("下載失敗");
	        builder.setMessage("書籍下載失敗, 請重新下載");

	        builder.setNegativeButton("確定", new OnFetchResultDialogClickListener_fail_dialog());

	        AlertDialog dialog = builder.create();
	        dialog.setCanceledOnTouchOutside(false);
	        dialog.show();
		}
        
        // Runs after both outcomes, so the buy button reflects the list just written.
        checkIfUserOwnThisBook(m_product_id);
    }
	
	private class OnFetchResultDialogClickListener_fail_dialog implements DialogInterface.OnClickListener{
	    public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_NEGATIVE:
                	dialog.cancel();
                	break;
            }
	    }
    }
	
	
	private class OnBoxClickListener implements View.OnClickListener{
		public void onClick(View v) {
			// This branch runs only if a listener is attached to the bookshelf box, which
			// connectLayoutWithObjects does not do.
			if (v.equals(mGoToPeerBookShelfBox)) {
				//go to peer book shelf
				Intent i=new Intent(mActivity, PeerBookShelfActivity.class);
				startActivity(i);
			}

			if (v.equals(mReportProblemBox)) {
				//go to problem report page
				Intent i=new Intent(mActivity, FeedbackActivity.class);
				// Sends the shortened decimal product number rather than the full id.
				i.putExtra("product_id", m_product_id_short);
				i.putExtra("product_name", m_book_name);
				startActivity(i);
			}
		}
		
	}
	
	@Override
    protected void onStop() {
        super.onStop();
        
        // Detaches each task that was started, so their later callbacks see the detached state.
        // The more-content task is handled in onLoadMoreContentDone instead.
        if (gbdt!=null) {
        	gbdt.detach();
        }
        if (dbrt!=null) {
        	dbrt.detach();
        }
        if (bbrt!=null) {
        	bbrt.detach();
        }
    }
	
}
