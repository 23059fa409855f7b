/*
 * Lists the user's books from the local database as a one-column checklist and sends the checked
 * books, or all of them, to a batch download task. showPurchasedBooks builds the rows: it merges
 * each book's stored availability status, drops removed books the current user owns, sorts newest
 * event first and resets one false flag per shown book. mDownloadCheckList stays index-aligned
 * with m_display_list and is handed to both the grid adapter and the download task. A spinner
 * picks between downloading the checked books and downloading all of them. After a download with
 * any success, the flags, the spinner and the list are rebuilt from the database.
 */
package com.jalnovel.puppy.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.adapter.BookShelfAdapterForDownload;
import com.jalnovel.puppy.android.adapter.BookShelfAdapterForDownload.OnDownloadCheckListener;
import com.jalnovel.puppy.android.adapter.DownloadArrayAdapter;
import com.jalnovel.puppy.android.model.BookStatusBean;
import com.jalnovel.puppy.android.model.MyBookListBean;
import com.jalnovel.puppy.android.other.Jalnovel_API_URL;
import com.jalnovel.puppy.android.task.DownloadBatchBookRequestTask;
import com.jalnovel.puppy.android.task.DownloadBatchBookRequestTask.DownloadBatchBookListener;
import com.jalnovel.puppy.android.util.BookStatusDBManipulator;
import com.jalnovel.puppy.android.util.EbookStatusUtil;
import com.jalnovel.puppy.android.util.MyBookListDBManipulator;
import com.jalnovel.puppy.android.util.PuppyToaster;
import com.jalnovel.puppy.android.util.SharedPrefUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BookShelfDownloadAcitivty extends ActionBarActivity{

	private GridView  mGridView;
	private TextView  mNoBookTV; // text if user has no book
	private TextView  mNoSearchResultTV;
	/**
	 * Size of the book list before removed books are filtered out, so it can be larger than the
	 * number shown.
	 */
	private int       m_local_book_count;
	private BookShelfDownloadAcitivty mActivity;
	/**
	 * Books actually shown, after filtering and sorting; position N here matches flag N in
	 * mDownloadCheckList and row N in the grid.
	 */
	private List<MyBookListBean> m_display_list; // reorganized list
	private Spinner mTopDownloadSpinner;
	private Button mDownloadActionBtn;
	private Button mDownloadCancelBtn;
	private DownloadArrayAdapter mDownloadArrayAdapter;
	private BookShelfAdapterForDownload mAdapterForDownload;
	
	/**
	 * One flag per shown book; it is cleared and refilled in place rather than replaced, so the
	 * same object stays the one given to the grid adapter and to the download task.
	 */
	private List<Boolean> mDownloadCheckList = new ArrayList<Boolean>();
	/**
	 * Spinner position: 0 means download the checked books, 1 means download every shown book.
	 */
	private int mSelectedDownloadArrayIndex = 0;
	/**
	 * Checked-book count last reported by the grid adapter's listener; with spinner position 0, a
	 * download needs it above zero.
	 */
	private int mDownloadSize = 0;
	
    //////////////////////////////////////
    //
	//    Activity Cycle Delegate 
	//
    //////////////////////////////////////

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call comes ahead of it.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_book_shelf_download);
        
        mActivity = this;
        
    	// Order matters: views must be bound before showPurchasedBooks fills the grid, and
    	// setupBatchDownload then builds the spinner adapter on its first call, with a count of 0.
    	connectViewWithObject();
    	showPurchasedBooks(null); // render using DB
    	setupBatchDownload();
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    private void connectViewWithObject(){
        
        mGridView = (GridView) findViewById(R.id.books_grid_view);
        mGridView.setOnItemClickListener(new OnBookListItemClickListener());
        
        mNoBookTV = (TextView) findViewById(R.id.no_book_tv);
        mNoSearchResultTV = (TextView) findViewById(R.id.no_search_result_tv);
        mTopDownloadSpinner = (Spinner) findViewById(R.id.spinner_download);
        mDownloadActionBtn = (Button) findViewById(R.id.button_download_action);
        mDownloadCancelBtn = (Button) findViewById(R.id.button_download_cancel);
    }
    
    private class OnBookListItemClickListener implements OnItemClickListener {
    	
    	@Override
    	public void onItemClick(AdapterView< ? > adapterView, View view, int position, long arg3) {
    		
    		// Tapping anywhere on a row toggles its checkbox through performClick, so the
    		// adapter's check listener fires just as for a direct tap; rows whose checkbox is
    		// disabled ignore taps.
    		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox_download);
    		if(checkBox.isEnabled()){
    			checkBox.performClick();
    		}
    		
    	}
    	
    }
    
    
    
    
    /**
     * With null, the list is read from the database; a caller may pass a prepared list to skip
     * that step, and filtering, sorting and the flag reset still apply.
     */
    private void showPurchasedBooks(List<MyBookListBean> final_list){
        
        if( final_list==null ){
            
            MyBookListDBManipulator dbm = MyBookListDBManipulator.getDBManipulator(mActivity);
            final_list = dbm.selectAll();
            
            BookStatusDBManipulator bsdbm = new BookStatusDBManipulator(mActivity);
            List<BookStatusBean> bs_list = bsdbm.selectAll();
            for(MyBookListBean node : final_list){
                String book_id = node.getBook_id();
                // Every status row with the same book id is applied in turn, so with duplicates
                // the last one read wins; a book with no status row keeps its existing status.
                for(BookStatusBean bs : bs_list){
                	if( book_id.equals(bs.getBook_id()) ){
                		node.setStatus(bs.getAvailable());
                	}
                }
            }
            
        }
        
        // show books that were not removed
        m_local_book_count = final_list.size();
        Log.e("debug", "local_book_count: " + m_local_book_count );
        
        List<MyBookListBean> new_final_list = new ArrayList<MyBookListBean>();
        String my_email = SharedPrefUtil.getSetting_string(mActivity, "shared_pref_user_name", "");
        for(MyBookListBean node : final_list){
            // A book is hidden only when its status counts as removed and its owner id equals the
            // stored user name; removed books owned by others still show.
            if( EbookStatusUtil.isRemoved(node.getStatus()) && node.getBook_owner_id().equals(my_email) ){
            	continue;
            }
            new_final_list.add(node);
        }
    	// Newest first: o2 is compared to o1, so an event time of 200 sorts before 100.
    	Collections.sort(new_final_list, new Comparator<MyBookListBean>(){
            public int compare(MyBookListBean o1, MyBookListBean o2) {
                Long o1_e = o1.getEventTime(); 
                Long o2_e = o2.getEventTime();
                return o2_e.compareTo(o1_e);
            }
        });
        PuppyToaster.showToast(mActivity, "我總共有 "+new_final_list.size()+"本書.");
        
        m_display_list = new_final_list;
        
        // Flags are rebuilt to match the new list length before the adapter is reset, so every row
        // starts unchecked.
        mDownloadCheckList.clear();
        for (MyBookListBean bean : m_display_list) {
        	mDownloadCheckList.add(false);
		}
        setupDownloadListItems();
        
        update_grid_view();
    }//end function showPurchasedBooks()
    
    
    private void update_grid_view(){
        
        // The search-result label is hidden in both branches; only the no-book label depends on
        // whether any book is shown.
        if( m_display_list.size() == 0 ){
            mGridView.setVisibility(View.INVISIBLE);
            mNoBookTV.setVisibility(View.VISIBLE);
            mNoSearchResultTV.setVisibility(View.INVISIBLE);
        }
        else {
            mGridView.setVisibility(View.VISIBLE);
            mNoBookTV.setVisibility(View.INVISIBLE);
            mNoSearchResultTV.setVisibility(View.INVISIBLE);
        }
        
    }//end function update_grid_view()
    
    public void showUserHasNoBook(){
        mGridView.setVisibility(View.INVISIBLE);
        mNoSearchResultTV.setVisibility(View.INVISIBLE);
        mNoBookTV.setVisibility(View.VISIBLE);
        mNoBookTV.setText("您目前沒有書籍");
    }
    
    public void showSearchNotFound(){
        mGridView.setVisibility(View.INVISIBLE);
        mNoBookTV.setVisibility(View.INVISIBLE);
        mNoSearchResultTV.setVisibility(View.VISIBLE);
        mNoSearchResultTV.setText("共找到"+0+"本書");
    }
    
    public void showSearchFound(){
        mGridView.setVisibility(View.VISIBLE);
        mNoBookTV.setVisibility(View.INVISIBLE);
        mNoSearchResultTV.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs after showPurchasedBooks, so mDownloadSize is still 0 here and the spinner shows a
     * count of 0.
     */
    private void setupBatchDownload() {
    	
    	setupDownloadCheckList(0, mDownloadSize);
    	
    	setupDownloadListItems();
    	
    	mDownloadActionBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String accessToken = SharedPrefUtil.getSetting_string(mActivity, "shared_pref_access_token", "");
				// The token comes from shared preferences; a click does nothing when the token is
				// empty, or when spinner position is 0 and nothing is checked.
				if(accessToken.length() > 0 &&
					(mDownloadSize > 0 || mSelectedDownloadArrayIndex != 0)) {
					DownloadBatchBookRequestTask downloadBatchTask;
					if (mSelectedDownloadArrayIndex == 1) {
						// For download-all, a fresh all-true list of the same length is built, so
						// the user's own check flags are left unchanged.
						ArrayList<Boolean> mAllDownloadCheckList = new ArrayList<Boolean>();
						for (boolean bool : mDownloadCheckList) {
							mAllDownloadCheckList.add(true);
						}
						downloadBatchTask = new DownloadBatchBookRequestTask(mActivity, 
								m_display_list, mAllDownloadCheckList);
					} else {
						downloadBatchTask = new DownloadBatchBookRequestTask(mActivity, 
								m_display_list, mDownloadCheckList);
					}
					
					downloadBatchTask
							.setDownloadBatchBookListener(new DownloadBatchBookListener() {

								@Override
								public void onComplete(final int success,
										int fail) {

									// For example, success 3 and fail 1 gives a message naming
									// both counts; with fail 0, only the success count is shown.
									String message = success + " 本書下載完成。";
									if (fail != 0) {
										message = success + " 本書下載完成。" + fail
												+ " 本書下載失敗。";
									}
									AlertDialog.Builder builder = new AlertDialog.Builder(
											mActivity);
									builder.setCancelable(false);
									builder.setTitle("下載完成");
									builder.setMessage(message);
									builder.setNegativeButton(
											"確定",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialogInterface,
														int which) {
													dialogInterface.dismiss();
													// The list is reloaded only when at least one book
													// downloaded; with zero successes, the checks and
													// the spinner choice stay as they were.
													if(success != 0) {
														cleanData();
														// Index 0 rewrites the counter entry to 0 checked
														// and leaves the download-all entry as it is.
														setupDownloadCheckList(0, 0);
														showPurchasedBooks(null);
													}
												}
											});
									AlertDialog mAlertDialog = builder.create();
									mAlertDialog.setCanceledOnTouchOutside(false);
									mAlertDialog.show();
								}
							});
					
					// The task receives the download URL and the access token as its execute
					// arguments.
					downloadBatchTask.execute(Jalnovel_API_URL.getInstance().get_DOWNLOAD(), accessToken);
				}
			}
		});
    	
    	mDownloadCancelBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mActivity.finish();
			}
		});
    }
    
    /**
     * Stores checkNum as the checked count and writes it into spinner entry index. The first call
     * builds the two-entry adapter and the selection listener; later calls only rewrite that
     * entry. The spinner is then set back to mSelectedDownloadArrayIndex, so refreshing the label
     * does not change the user's choice.
     */
    public void setupDownloadCheckList(int index , int checkNum) {
    	
    	mDownloadSize = checkNum;
    	if(null == mDownloadArrayAdapter) {
    		mDownloadArrayAdapter = new DownloadArrayAdapter(mActivity.getBaseContext());
    		mDownloadArrayAdapter.add(String.format("%d 本已選取", checkNum));
    		mDownloadArrayAdapter.add("全選下載");
    		mTopDownloadSpinner.setAdapter(mDownloadArrayAdapter);
    		mTopDownloadSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> adapterView,
						View view, int position, long id) {
					mSelectedDownloadArrayIndex = position;
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			});
    	} else {
    		mDownloadArrayAdapter.setData(index, String.format("%d 本已選取", checkNum));
    	}
    	mTopDownloadSpinner.setSelection(mSelectedDownloadArrayIndex);
    }
    
    /**
     * Forces one column and creates the adapter once; later calls reset it with the current list
     * and flag list instead of building a new one. The check listener reports the adapter's total
     * checked count, which becomes spinner entry 0.
     */
    private void setupDownloadListItems() {
        mGridView.setNumColumns(1);
        if(null == mAdapterForDownload) {
	        mAdapterForDownload = new BookShelfAdapterForDownload(mActivity.getBaseContext(),
	        		m_display_list, mDownloadCheckList);
	        mAdapterForDownload
					.setOnDownloadCheckListener(new OnDownloadCheckListener() {
						@Override
						public void onChecked(CompoundButton buttonView,
								boolean isChecked, int position, int checkedNum) {
							setupDownloadCheckList(0, checkedNum);
						}
					});
        } else {
        	mAdapterForDownload.reset(m_display_list, mDownloadCheckList);
        }
        mGridView.setAdapter(mAdapterForDownload);
    }
    
    /**
     * Unchecks every shown book and returns the spinner to the checked-books entry with a count of
     * 0.
     */
    private void cleanData() {
    	mDownloadCheckList.clear();
        for (MyBookListBean bean : m_display_list) {
        	mDownloadCheckList.add(false);
		}
    	
    	mSelectedDownloadArrayIndex = 0;
    	mDownloadSize = 0;
    }
}
