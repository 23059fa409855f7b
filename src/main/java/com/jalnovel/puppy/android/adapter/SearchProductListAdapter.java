/*
 * Backs a search result list of products, drawing each ProductBean in one of four modes chosen by
 * a mode string: ebook, cutting, bookshelf, or any other value, which is handled as all. getView
 * inflates or reuses a cell, keeps its child views in a ViewHolder stored as the view's tag, then
 * passes the holder and the bean to the setup method for the current mode. refreshBuyButtons loads
 * the owned-book list from the local database, and the setup methods read it to mark items already
 * owned, so it is loaded in the constructor before any row is drawn. Cutting buttons share one
 * click listener. It reads the product id from the clicked view's tag and asks the hosting
 * SearchResultActivity either to show a login screen or to send a collect request.
 */
package com.jalnovel.puppy.android.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fedorvlasov.lazylist.ImageLoader;
import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.activity.SearchResultActivity;
import com.jalnovel.puppy.android.model.MyBookListBean;
import com.jalnovel.puppy.android.model.ProductBean;
import com.jalnovel.puppy.android.util.ImageUrlUtil;
import com.jalnovel.puppy.android.util.MyBookListDBManipulator;
import com.jalnovel.puppy.android.util.SharedPrefUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SearchProductListAdapter extends BaseAdapter {
    private Activity mActivity;
    private List<ProductBean> mListItems;
    public ImageLoader imageLoader;  
    private static LayoutInflater inflater = null;
    private List<MyBookListBean> mMyBookList;
    /**
     * Compared with equals in getView and getItemViewType: "ebook", "cutting" and "bookshelf" each
     * pick their own setup, and any other value, this default included, uses setupAllContent.
     */
    private String mLayoutType = "all";
    private OnBuyButtonClickListener onBuyButtonClickListener;
     
    public SearchProductListAdapter(Activity a, List<ProductBean> bookList, int cell_type) {
        // The caller's list object is kept as it is, not copied, so items the caller adds appear
        // after notifyDataSetChanged. A null list becomes an empty one, so getCount returns 0.
        mListItems = bookList;
        if(mListItems == null){
        	mListItems = new ArrayList<ProductBean>();
        }
        mActivity = a;
        imageLoader=new ImageLoader(a);
        inflater = LayoutInflater.from(a); 
        onBuyButtonClickListener = new OnBuyButtonClickListener();
        
        // Must run before the first getView, because the setup methods loop over mMyBookList.
        refreshBuyButtons();
    }
    
    /**
     * Reloads every owned-book record from the local database and redraws, so ownership labels
     * reflect books added since the last load.
     */
    public void refreshBuyButtons(){
    	MyBookListDBManipulator mbdbm = MyBookListDBManipulator.getDBManipulator(mActivity);
    	mMyBookList = mbdbm.selectAll();
        notifyDataSetChanged();
    }
    
    /**
     * Does not redraw by itself; rows take the new mode on their next getView, for example after
     * notifyDataSetChanged.
     */
    public void setLayoutType(String layoutType){
    	mLayoutType = layoutType;
    }
    
    /**
     * One instance serves every cutting save button and every clickable price view. Each of those
     * views carries its product id as a String tag, set in the setup methods.
     */
    private class OnBuyButtonClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// An empty token, the default when none is saved, counts as not logged in and leads to
			// the login screen with the book id; otherwise the collect request is sent straight
			// away.
			String u_accessToken = SharedPrefUtil.getSetting_string(mActivity, "shared_pref_access_token", "");
			String bookId = (String) v.getTag();
			if(u_accessToken.equals("")){
				// The cast requires the adapter to have been built with a SearchResultActivity;
				// any other activity makes this throw ClassCastException on click.
				SearchResultActivity ma = (SearchResultActivity) mActivity;
				ma.show_login_screen_for_collect_cutting(bookId);
			}else{
				SearchResultActivity ma = (SearchResultActivity) mActivity;
				ma.sendCollectCuttingRequest(bookId);
			}
			
		}
    	
    }

     
    @Override
    public int getCount() { 
    	return mListItems.size();
    } 

    @Override
    public Object getItem(int position) { 
    	return mListItems.get(position);
    } 

    /**
     * Cutting cells and the other modes' cells are two kinds of view, so the grid recycles a view
     * only into a row of its own kind, also after setLayoutType.
     */
    @Override
    public int getViewTypeCount() {
    	return 2;
    }

    @Override
    public int getItemViewType(int position) {
    	// Every position gets the same type, so the type changes only when the mode switches to or
    	// from "cutting".
    	return mLayoutType.equals("cutting") ? 1 : 0;
    }

    @Override
    public long getItemId(int position) { 
    	return -1;
    }
    
    /**
     * Copies every item except placeholders whose product id is "loading_row" into a new list,
     * leaving the caller's list untouched. It does not redraw, so the grid shows the change at the
     * next notifyDataSetChanged.
     */
    public void clearLoadingRow(){
    	List<ProductBean> newList = new ArrayList<ProductBean>();
    	for(ProductBean pb:mListItems){
    		if(!pb.getProductId().equals("loading_row")){
    			newList.add(pb);
    		}
    	}
    	mListItems = newList;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder=null;
        final ProductBean book = mListItems.get(position); 
        
        // A placeholder row is inflated fresh each time and gets no tag. When such a view is later
        // recycled, the getTag() == null checks below inflate a real cell instead of casting a
        // missing holder.
        if (book.getProductId().equals("loading_row")){
        	convertView = inflater.inflate(R.layout.cell_loading, null);
        }else{
	        // Ebook, bookshelf and the all mode share cell_product_short with the same holder
	        // fields. Only cutting uses cell_cutting, whose holder holds the date, owner and save
	        // button instead.
	        if(mLayoutType.equals("ebook")){
	        	if(convertView == null || convertView.getTag() == null){
	        		convertView = inflater.inflate(R.layout.cell_product_short, null);
	        		holder = new ViewHolder();
	        		holder.cover = null;
	        		holder.title = (TextView) convertView.findViewById(R.id.book_title);
	        		holder.sub_title_1_tv = (TextView) convertView.findViewById(R.id.sub_title_1);
	        		holder.sub_title_2_tv = (TextView) convertView.findViewById(R.id.sub_title_2);
	        		holder.button = null;
	        		holder.price = (TextView) convertView.findViewById(R.id.price_tv);
	        		convertView.setTag(holder);
	        	}else{
	        		holder=(ViewHolder)convertView.getTag();
	        	}
	        }else if(mLayoutType.equals("cutting")){
	        	if(convertView == null || convertView.getTag() == null){
	        		convertView = inflater.inflate(R.layout.cell_cutting, null);
	        		holder = new ViewHolder();
	        		holder.title = (TextView) convertView.findViewById(R.id.title_tv);
	        		holder.sub_title_1_tv = (TextView) convertView.findViewById(R.id.sub_title_1);
	        		holder.save_button = (Button) convertView.findViewById(R.id.save_button);
	        		holder.date_tv = (TextView) convertView.findViewById(R.id.date_tv);
	        		holder.cut_owner_tv = (TextView) convertView.findViewById(R.id.cut_owner_tv);
	        		holder.cutter_icon = (ImageView) convertView.findViewById(R.id.cut_owner_iv);
	        		convertView.setTag(holder);
	        	}else{
	        		holder=(ViewHolder)convertView.getTag();
	        	}
	        }else if(mLayoutType.equals("bookshelf")){
	        	if(convertView == null || convertView.getTag() == null){
	        		convertView = inflater.inflate(R.layout.cell_product_short, null);
	        		holder = new ViewHolder();
	        		holder.cover = null;
	        		holder.title = (TextView) convertView.findViewById(R.id.book_title);
	        		holder.sub_title_1_tv = (TextView) convertView.findViewById(R.id.sub_title_1);
	        		holder.sub_title_2_tv = (TextView) convertView.findViewById(R.id.sub_title_2);
	        		holder.button = null;
	        		holder.price = (TextView) convertView.findViewById(R.id.price_tv);
	        		convertView.setTag(holder);
	        	}else{
	        		holder=(ViewHolder)convertView.getTag();
	        	}
	        }else{
	        	if(convertView == null || convertView.getTag() == null){
	        		convertView = inflater.inflate(R.layout.cell_product_short, null);
	        		holder = new ViewHolder();
	        		holder.cover = null;
	        		holder.title = (TextView) convertView.findViewById(R.id.book_title);
	        		holder.sub_title_1_tv = (TextView) convertView.findViewById(R.id.sub_title_1);
	        		holder.sub_title_2_tv = (TextView) convertView.findViewById(R.id.sub_title_2);
	        		holder.button = null;
	        		holder.price = (TextView) convertView.findViewById(R.id.price_tv);
	        		convertView.setTag(holder);
	        	}else{
	        		holder=(ViewHolder)convertView.getTag();
	        	}
	        }
	        
	        // The mode is tested again to pick the setup. A reused view keeps whatever an earlier
	        // row left in it, so each setup sets text and visibility rather than relying on the
	        // view's previous state.
	        if(mLayoutType.equals("ebook")){
	        	setupEbookContent(holder, book);
	        }else if(mLayoutType.equals("cutting")){
	        	setupCuttingContent(holder, book);
	        }else if(mLayoutType.equals("bookshelf")){
	        	setupBookshelfContent(holder, book);
	        }else{
	        	setupAllContent(holder, book);
	        }
        }
          
        return convertView;
    }
	
	
	private void setupCuttingContent(ViewHolder holder, ProductBean cutting){
		// Each field is checked for null because a holder only has the views found in its own
		// layout.
		if(holder.title != null){
			holder.title.setText(cutting.getBookName());
		}
		
		if(holder.sub_title_1_tv != null){
			String text = genSubTitleOne(cutting.getRef(), cutting.getMetaSite());
			holder.sub_title_1_tv.setText(text);
		}
		
		if(holder.date_tv != null){
			// createDate must hold a decimal count of milliseconds since the epoch, as Date(long)
			// expects; any other text makes Long.parseLong throw NumberFormatException.
			long time = Long.parseLong(cutting.getCreateDate());
			holder.date_tv.setText(genDateString(time));
		}
		if(holder.cut_owner_tv != null){
			String text = "";
			String cutter_name = cutting.getCutterDisplayName();
			// An empty cutter name hides the owner icon and leaves only the count. A name "X" with
			// a stored count of 4 gives "X | Cutting數: 5", since one is added to the count.
			if(cutter_name.equals("")){
				holder.cutter_icon.setVisibility(View.GONE);
			}else{
				holder.cutter_icon.setVisibility(View.VISIBLE);
				text += cutter_name + " | ";
			}
			text += "Cutting數: " + (cutting.getCuttingCnt()+1);
			holder.cut_owner_tv.setText(text);
		}
		
		if(holder.save_button != null){
			holder.save_button.setClickable(true);
			// OnBuyButtonClickListener reads this id tag back to know which cutting was tapped.
			holder.save_button.setTag(cutting.getProductId());
			holder.save_button.setOnClickListener(onBuyButtonClickListener);
		}
	}
	
	private String genSubTitleOne(String url, String sourceName){
    	String domain = getUrlDomainName(url);
		String result = "";
		if(sourceName == null || sourceName.length() == 0){
			result = domain;
		}else{
			result = sourceName + " - " + domain;
		}
		
		return result;
    }
	
	/**
	 * Shows one part only: the source name when it is present, otherwise the host.
	 */
	private String genSubTitleOnlyOne(String url, String sourceName){
    	String domain = getUrlDomainName(url);
		String result = "";
		if(sourceName == null || sourceName.length() == 0){
			result = domain;
		}else{
			result = sourceName;
		}
		
		return result;
    }
	
	 private String getUrlDomainName(String url){
	    	String domainName = new String(url);
			int index = domainName.indexOf("://");
			if (index != -1)
			{
				// keep everything after the "://"
				domainName = domainName.substring(index + 3);
			}
		  
			index = domainName.indexOf('/');
			if (index != -1)
			{
				// keep everything before the '/'
				domainName = domainName.substring(0, index);
			}
		   
			return domainName;
	    }
	 
	 /**
	  * Formats a millisecond timestamp in the default time zone as year-month-day hour:minute,
	  * padding month, day, hour and minute to two digits.
	  */
	 private String genDateString(long timestamp){
			Date date =  new Date(timestamp);
			Calendar c = Calendar.getInstance();
	       	c.setTime(date);
	       	// Calendar.MONTH counts from 0, hence the added one: month index 2 becomes "03".
	       	String month_string = Integer.toString(c.get(Calendar.MONTH)+1);
	       	if(month_string.length() < 2){
	       		month_string = "0" + month_string;
	       	}
	       	String date_string = Integer.toString(c.get(Calendar.DATE));
	       	if(date_string.length() < 2){
	       		date_string = "0" + date_string;
	       	}
	       	// The 24-hour field, so 13:05 prints as "13:05".
	       	String hour_string = Integer.toString(c.get(Calendar.HOUR_OF_DAY));
	       	if(hour_string.length() < 2){
	       		hour_string = "0" + hour_string;
	       	}
	       	String minute_string = Integer.toString(c.get(Calendar.MINUTE));
	       	if(minute_string.length() < 2){
	       		minute_string = "0" + minute_string;
	       	}
	       	String time_string = c.get(Calendar.YEAR) + "-" + month_string + "-" + date_string + " " + hour_string + ":" + minute_string;
	       	return time_string;
	    }
	
	private void setupEbookContent(ViewHolder holder, ProductBean book){
		if(holder.title != null){
			holder.title.setText(book.getBookName());
		}
		if(holder.sub_title_1_tv != null){
			String author = book.getAuthor();
			// INVISIBLE, unlike GONE, keeps the empty line's space in the layout.
			if(author.length() > 0){
				holder.sub_title_1_tv.setVisibility(View.VISIBLE);
				holder.sub_title_1_tv.setText("作者: " + author);
			}else{
				holder.sub_title_1_tv.setVisibility(View.INVISIBLE);
			}
		}
		if(holder.sub_title_2_tv != null){
			String publisher = book.getPublisher();
			if(publisher.length() > 0){
				holder.sub_title_2_tv.setVisibility(View.VISIBLE);
				holder.sub_title_2_tv.setText("出版社: " + publisher);
			}else{
				holder.sub_title_2_tv.setVisibility(View.INVISIBLE);
			}
		}
		
		// When the v2 cover URL is empty, the code falls back to a v1 URL built from the owner uid
		// and file name. A file name that is empty or the text "null" shows the bundled default
		// cover.
		if(holder.cover != null){
			String book_url_v2 = book.getCover_url();
			if(book_url_v2.equals("")){
				String image_name = book.getCover_file_name();
				if(!image_name.equals("null") && image_name.length() != 0){
					String url = ImageUrlUtil.getImageUrl(book.getOwnerUID(), image_name);
					Log.d("BookCover", "use v1: " + url);
					imageLoader.DisplayImage(url, holder.cover);
				}else{
					holder.cover.setImageResource(R.drawable.default_book_cover);
				}
			}else{
				String url = ImageUrlUtil.getImageUrl_v2(book_url_v2);
				Log.d("BookCover", "use v2: " + url);
				imageLoader.DisplayImage(url, holder.cover);
			}
		}
		
		if(holder.button != null){
			boolean has_book = false;
			// Ownership comes from a linear scan of mMyBookList comparing each book id with the
			// product id; the loop goes on after a match.
			for(MyBookListBean mb:mMyBookList){
				if(mb.getBook_id().equals(book.getProductId())) has_book = true;
			}
			if(has_book){
				holder.button.setText("已經擁有");
			}else{
				holder.button.setText("免費下載");
			}
			holder.button.setClickable(false);
		}
		
		if(holder.price != null){
			// Shown again, as the view may last have been a bookshelf row, which hides it.
			holder.price.setVisibility(View.VISIBLE);
			// A price of 0 shows the free-download label, and a price of 120 shows "NT$120".
			if(book.getPrice() == 0){
				holder.price.setText("免費下載");
			}else{
				holder.price.setText("NT$" + book.getPrice());
			}
		}
	}
	
	private void setupAllContent(ViewHolder holder, ProductBean book){
		if(holder.title != null){
			holder.title.setText(book.getBookName());
		}
		if(holder.sub_title_1_tv != null){
			String author;
			// A product number containing "C", or obtain type 7, marks a cutting. For a cutting,
			// the first subtitle shows the cutter name unlabelled and the second shows the source
			// or the host. Ordinary books get labelled author and publisher lines.
			if(book.getProductNumber().contains("C") || book.getObtainType() == 7){
				author = book.getCutterDisplayName();
			}else{
				author = book.getAuthor();
				if(!author.equals("")) author = "作者: " + author;
			}
			if(author.length() > 0){
				holder.sub_title_1_tv.setVisibility(View.VISIBLE);
				holder.sub_title_1_tv.setText(author);
			}else{
				holder.sub_title_1_tv.setVisibility(View.INVISIBLE);
			}
		}
		if(holder.sub_title_2_tv != null){
			String publisher;
			if(book.getProductNumber().contains("C") || book.getObtainType() == 7){
				publisher = genSubTitleOnlyOne(book.getRef(), book.getMetaSite());
			}else{
				publisher = book.getPublisher();
				if(!publisher.equals("")) publisher = "出版社: " + publisher;
			}
			if(publisher.length() > 0){
				holder.sub_title_2_tv.setVisibility(View.VISIBLE);
				holder.sub_title_2_tv.setText(publisher);
			}else{
				holder.sub_title_2_tv.setVisibility(View.INVISIBLE);
			}
		}
		if(holder.button != null){
			// Same cutting test as above, repeated for each view the row holds.
			if(!book.getProductNumber().contains("C") && book.getObtainType() != 7){
				boolean has_book = false;
				for(MyBookListBean mb:mMyBookList){
					if(mb.getBook_id().equals(book.getProductId())) has_book = true;
				}
				if(has_book){
					holder.button.setText("已經擁有");
				}else{
					holder.button.setText("免費下載");
				}
				holder.button.setClickable(false);
			}else{
				holder.button.setText("Cutting");
				holder.button.setBackgroundResource(R.drawable.flat_cherry_button_bg_selector);
			}
		}
		if(holder.price != null){
			holder.price.setVisibility(View.VISIBLE);
			if(!book.getProductNumber().contains("C") && book.getObtainType() != 7){
				// Background and clickable flag are set in both branches, because a recycled price
				// view may still carry the other kind's look.
				holder.price.setBackgroundResource(R.drawable.green_button_bg_selector);
				boolean has_book = false;
				for(MyBookListBean mb:mMyBookList){
					if(mb.getBook_id().equals(book.getProductId())) has_book = true;
				}
				// An owned item shows the owned label in place of any price.
				if(has_book){
					holder.price.setText("已經擁有");
				}else {
					if(book.getPrice() == 0){
						holder.price.setText("免費下載");
					}else{
						holder.price.setText("NT$" + book.getPrice());
					}
				}
				holder.price.setClickable(false);
			}else{
				// Here the price view serves as the cutting button, tagged with the product id for
				// the shared listener.
				holder.price.setBackgroundResource(R.drawable.flat_cherry_button_bg_selector);
				holder.price.setText("Cutting");
				holder.price.setClickable(true);
				holder.price.setTag(book.getProductId());
				holder.price.setOnClickListener(onBuyButtonClickListener);
			}
		}
	}
	
	/**
	 * Same subtitle logic as setupAllContent, except that the cutting source line uses
	 * genSubTitleOne, so it shows the source and host together.
	 */
	private void setupBookshelfContent(ViewHolder holder, ProductBean book){
		if(holder.title != null){
			holder.title.setText(book.getBookName());
		}
		if(holder.sub_title_1_tv != null){
			String author;
			if(book.getProductNumber().contains("C") || book.getObtainType() == 7){
				author = book.getCutterDisplayName();
			}else{
				author = book.getAuthor();
				if(!author.equals("")) author = "作者: " + author;
			}
			if(author.length() > 0){
				holder.sub_title_1_tv.setVisibility(View.VISIBLE);
				holder.sub_title_1_tv.setText(author);
			}else{
				holder.sub_title_1_tv.setVisibility(View.INVISIBLE);
			}
		}
		if(holder.sub_title_2_tv != null){
			String publisher;
			if(book.getProductNumber().contains("C") || book.getObtainType() == 7){
				publisher = genSubTitleOne(book.getRef(), book.getMetaSite());
			}else{
				publisher = book.getPublisher();
				if(!publisher.equals("")) publisher = "出版社: " + publisher;
			}
			if(publisher.length() > 0){
				holder.sub_title_2_tv.setVisibility(View.VISIBLE);
				holder.sub_title_2_tv.setText(publisher);
			}else{
				holder.sub_title_2_tv.setVisibility(View.INVISIBLE);
			}
		}
		if(holder.price != null){
			// GONE removes the price from the layout. setupEbookContent and setupAllContent make
			// it VISIBLE again when the view is reused in those modes.
			holder.price.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Caches a cell's child views so findViewById runs only when a cell is inflated. Fields for
	 * views that are not in the cell's layout are left null.
	 */
	private static class ViewHolder{
		ImageView cover;
		TextView title;
		TextView sub_title_1_tv;
		TextView sub_title_2_tv;
		Button button;
		TextView price;
		TextView date_tv;
		TextView cut_owner_tv;
		ImageView cutter_icon;
		Button save_button;
	}
	
}
