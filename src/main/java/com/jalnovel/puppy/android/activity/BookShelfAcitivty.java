/*
 * Shows the signed-in user's bookshelf in a pull-to-refresh grid and lets the user open, download,
 * delete, search and resync books. Each resume rebuilds the list from the local book-list and
 * book-status tables, drops books the user removed themselves, sorts by event time (newest first)
 * and binds it to a three-column or one-column adapter chosen by a saved preference. A sync,
 * started from the refresh button or the pull gesture, is guarded by FLAG_FETCHING and rebuilds
 * the grid from the list handed to onTaskDone_syncBook. Tapping a book shows an error dialog,
 * starts a download or opens the reader, and onStop detaches every background task the screen has
 * started.
 */
package com.jalnovel.puppy.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.adapter.BookShelfAdapter_short;
import com.jalnovel.puppy.android.adapter.BookShelfAdapter_tall;
import com.jalnovel.puppy.android.model.BookStatusBean;
import com.jalnovel.puppy.android.model.DownloadedBookListNode;
import com.jalnovel.puppy.android.model.GetBookShelfCountInterface;
import com.jalnovel.puppy.android.model.MyBookListBean;
import com.jalnovel.puppy.android.model.OnDownloadBookDoneInterface;
import com.jalnovel.puppy.android.other.Jalnovel_API_URL;
import com.jalnovel.puppy.android.task.DownloadBookRequestTask;
import com.jalnovel.puppy.android.task.GetBookShelfCountTask;
import com.jalnovel.puppy.android.task.GetMyBookListRequestTask;
import com.jalnovel.puppy.android.task.RemoveBookTask;
import com.jalnovel.puppy.android.util.BookStatusDBManipulator;
import com.jalnovel.puppy.android.util.DateUtil;
import com.jalnovel.puppy.android.util.DownloadedBookListDBManipulator;
import com.jalnovel.puppy.android.util.EbookStatusUtil;
import com.jalnovel.puppy.android.util.IconBadgeUtil;
import com.jalnovel.puppy.android.util.MyBookListDBManipulator;
import com.jalnovel.puppy.android.util.PuppyToaster;
import com.jalnovel.puppy.android.util.SharedPrefUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BookShelfAcitivty extends ActionBarActivity
	implements OnDownloadBookDoneInterface, GetBookShelfCountInterface{
	
	/**
	 * Cell layout codes. update_grid_view gives the tall layout three columns and the short layout
	 * one column, while the stored preference holds 0 for tall and any other value for short.
	 */
	public static final int TYPE_BOOK_SHELF_LIST_TALL = 100;// 高圖片ㄉ
	public static final int TYPE_BOOK_SHELF_LIST_SHORT = 200;// 很短的
	
	/**
	 * Set when a list request starts and cleared by onTaskDone_syncBook or cancelSync, so the
	 * refresh button and the pull gesture cannot start a second request while one is running.
	 */
	private boolean FLAG_FETCHING = false;
	private final int START_ACTIVITY_LOGIN = 1;
	/**
	 * Picks which adapter the search box filters. It is set by onCellTypeChange and by
	 * update_grid_view, but update_grid_view sets it only when the list is non-empty.
	 */
	private int m_current_cell_type;
	/**
	 * Size of the shelf before self-removed books are filtered out. onTaskDone_getBookShelfCount
	 * subtracts it from the server count, so a server count of 12 against 10 local books shows a
	 * badge of 2.
	 */
	private int m_local_book_count;
	private BookShelfAcitivty mActivity;
	private BookShelfAdapter_tall mAdapter_tall;
	private BookShelfAdapter_short mAdapter_short;
	private boolean needToForceSync = true;
	/**
	 * Filtered and sorted list that the adapters are built from; it must be assigned before
	 * update_grid_view runs, because that method reads its size.
	 */
	private List<MyBookListBean> m_display_list;
	
	private Button mWriteBookButton;
	private ImageButton mCancelSyncButton;
	private ImageButton mSetCellButton_tall;
	private ImageButton mSetCellButton_short;
	private RelativeLayout mBackBox;
	private TextView mNewBookCountTV;
	private TextView mNoBookTV;
	private TextView mNoSearchResultTV;
	private EditText mSearchEditText;
	private RelativeLayout mSyncingBox;;
	private Button refreshButton;
	private Button mDownloadButton;
	private PullToRefreshGridView mGridView;
	
	/**
	 * Only the newest task of each kind is held, because every new request overwrites its field;
	 * onStop uses these fields to detach the tasks.
	 */
	private GetMyBookListRequestTask gblrt;
	private RemoveBookTask rbt;
	private DownloadBookRequestTask dbrt;
	private GetBookShelfCountTask gbsct;
	
	// 從搜尋關鍵字進來這頁
	private String mKeyword = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// requestWindowFeature must be called before setContentView, and connectViewWithObject
		// needs the inflated layout, so these three steps must stay in this order.
		setContentView(R.layout.activity_book_shelf);
		mActivity = this;
		connectViewWithObject();
		String accessToken = SharedPrefUtil.getSetting_string(
				mActivity,
				"shared_pref_access_token",
				"");
		// When there is no token the login screen opens for a result, but setup continues, so the
		// views are wired and onResume still runs behind it.
		if(accessToken.length() <= 0){  // 導到登入頁
			Intent i = new Intent(mActivity, LoginActivity.class);
			mActivity.startActivityForResult(i, START_ACTIVITY_LOGIN);
		}	
		// Read the extras last, so that mKeyword holds its final value before onResume first shows
		// the shelf.
		handleBundle();
	}
	
	private void handleBundle(){
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			mKeyword = bundle.getString("search_keyword");
			// Use an empty string for a missing extra, because every later keyword check calls
			// equals("") on this field.
			if(mKeyword == null)
				mKeyword = "";
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the login request is handled. A null result or a result of "bad" closes the shelf;
		// any other result keeps it open, and onResume then loads the books.
		if(requestCode == START_ACTIVITY_LOGIN){
			if(data == null)
				mActivity.finish();
			else if(data.getStringExtra("result").equals("bad"))
				mActivity.finish();
		}
	}
	
	/**
	 * The dialog cannot be dismissed by Back or by touching outside it, so the user must pick one
	 * of the two buttons. The author flag picks which removal endpoint receives the request.
	 */
	public void onRemoveBookButtonClick(final String book_id, final boolean i_am_author){
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setCancelable(false);
		builder.setTitle("刪除書籍");
		builder.setMessage("您確定要永久刪除書籍?");
		builder.setPositiveButton("刪除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                if(i_am_author)
                	removeBook_I_am_Author(book_id);
                else
                	removeBook_I_bought_the_book(book_id);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	/**
	 * Sends the same JSON body as removeBook_I_am_Author and differs only in the URL.
	 */
	private void removeBook_I_bought_the_book(String book_id){
		rbt = new RemoveBookTask(mActivity);
		String param = genParam_remove_book(book_id);
		rbt.execute(Jalnovel_API_URL.getInstance().get_url_REMOVE_BOOK_I_BOUGHT_THE_BOOK(), param);
	}
	
	private void removeBook_I_am_Author(String book_id){
		rbt = new RemoveBookTask(mActivity);
		String param = genParam_remove_book(book_id);
		rbt.execute(Jalnovel_API_URL.getInstance().get_url_REMOVE_BOOK_I_AM_AUTHOR(), param);
	}
	
	/**
	 * The success flag is ignored; the shelf resyncs in either case, and that resync is skipped if
	 * one is already running.
	 */
	public void onRemoveBookDone(boolean success){
		syncBookShelf();
	}
	
	/**
	 * Builds {"bookId", "accessToken"}. If a put throws, the exception is printed and whatever was
	 * added so far is still returned.
	 */
	private String genParam_remove_book(String bookId){
		JSONObject jo = new JSONObject();
		String accessToken = SharedPrefUtil.getSetting_string(
				mActivity,
				"shared_pref_access_token",
				"");
		try{
			jo.put("bookId", bookId);
			jo.put("accessToken", accessToken);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return jo.toString();
	}

	// 處理點選某一cell type
	private void onCellTypeChange(){
		// get user preference
		int cell_type_choice = SharedPrefUtil.getSetting_int(mActivity, "SHARED_PREF_BOOK_SHELF_LIST_TYPE", 0);
		
		if(cell_type_choice == 0){
			mSetCellButton_tall.setSelected(true);
			mSetCellButton_short.setSelected(false);
			m_current_cell_type = TYPE_BOOK_SHELF_LIST_TALL;
			update_grid_view(TYPE_BOOK_SHELF_LIST_TALL);
		}
		else{
			mSetCellButton_tall.setSelected(false);
			mSetCellButton_short.setSelected(true);
			m_current_cell_type = TYPE_BOOK_SHELF_LIST_SHORT;
			update_grid_view(TYPE_BOOK_SHELF_LIST_SHORT);
		}
	}
	
	private void connectViewWithObject(){
		/* cell type select button */
		OnCellTypebuttonClickListener octcl = new OnCellTypebuttonClickListener();
		mSetCellButton_short = (ImageButton)findViewById(R.id.button_set_cell_to_short);
		mSetCellButton_short.setOnClickListener(octcl);
		mSetCellButton_tall = (ImageButton)findViewById(R.id.button_set_cell_to_tall);
		mSetCellButton_tall.setOnClickListener(octcl);
		mBackBox = (RelativeLayout)findViewById(R.id.back_box);
		mWriteBookButton = (Button)findViewById(R.id.write_book_button);
		mCancelSyncButton = (ImageButton)findViewById(R.id.cancel_sync_button);
		mDownloadButton = (Button)findViewById(R.id.button_download);
		// Opens the separate download screen; no result is expected back.
		mDownloadButton.setVisibility(View.VISIBLE);
		mDownloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, BookShelfDownloadAcitivty.class);
				mActivity.startActivity(intent);
			}
		});
		// One listener serves three views and chooses the action by comparing the clicked view
		// with each field.
		OnButtonClickListener obcl = new OnButtonClickListener();
		mBackBox.setOnClickListener(obcl);
		mWriteBookButton.setOnClickListener(obcl);
		mCancelSyncButton.setOnClickListener(obcl);
		mGridView = (PullToRefreshGridView)findViewById(R.id.books_grid_view);
		mGridView.setOnRefreshListener(new OnGridViewRefreshListener());
		mGridView.setOnItemClickListener(new OnBookListItemClickListener());
		mNewBookCountTV = (TextView)findViewById(R.id.new_book_count_tv);
		mNoBookTV = (TextView)findViewById(R.id.no_book_tv);
		mNoSearchResultTV = (TextView)findViewById(R.id.no_search_result_tv);
		refreshButton = (Button)findViewById(R.id.sync_books_button);
		refreshButton.setOnClickListener(new OnRefreshButtonClickListener());
		mSyncingBox = (RelativeLayout)findViewById(R.id.syncing_box);
		// The syncing overlay stays hidden until syncBookShelf shows it.
		mSyncingBox.setVisibility(View.INVISIBLE);
		
		/* 搜尋欄位 */
		mSearchEditText = (EditText)findViewById(R.id.keyword_edit_text);
		mSearchEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
	        @Override
	        public void afterTextChanged(final Editable s) {
	        	// Filtering is left to whichever adapter is current. The null checks matter
	        	// because adapters exist only after a non-empty list has been shown, so typing
	        	// before then has no effect.
	        	if(m_current_cell_type == TYPE_BOOK_SHELF_LIST_TALL && mAdapter_tall != null)
	        		mAdapter_tall.filterAndRefresh(s.toString());
	        	if(m_current_cell_type == TYPE_BOOK_SHELF_LIST_SHORT && mAdapter_short != null)
	        		mAdapter_short.filterAndRefresh(s.toString());
	        }
	    });
	}
	
	/**
	 * Needs a stored token; without one, only a toast is shown. When a fetch is already running
	 * the call does nothing, so a pull gesture made during a sync stays in its refreshing state
	 * until the running sync calls onRefreshComplete.
	 */
	private void syncBookShelf(){
		String accessToken = SharedPrefUtil.getSetting_string(
				mActivity,
				"shared_pref_access_token",
				"");
		if(accessToken.length() > 0){
			if(!FLAG_FETCHING){
				FLAG_FETCHING = true;
				mSyncingBox.setVisibility(View.VISIBLE);
				String account_name = SharedPrefUtil.getSetting_string(
						mActivity,
						"shared_pref_user_name",
						"");
				// The task receives this activity and is stored in gblrt so that cancelSync and
				// onStop can reach it.
				gblrt = new GetMyBookListRequestTask(this);
				gblrt.execute(Jalnovel_API_URL.getInstance().get_GET_BY_BOOK_SHELF(),
						genParam(accessToken, account_name));
			}
		}
		else
			PuppyToaster.showToast(mActivity, "您必須先登入");
	}
	
	// 取消同步, 要看能不能真的完全中止?
	private void cancelSync(){
		// gblrt is null if no sync has started yet. The flag and the UI are reset in every case,
		// so a new sync can start at once. Clearing the search text fires afterTextChanged, which
		// clears the adapter filter.
		if(gblrt != null)
			gblrt.doCancelSync();
		FLAG_FETCHING = false;
		mSyncingBox.setVisibility(View.INVISIBLE);
		mGridView.onRefreshComplete();
		mSearchEditText.setText("");
	}
	
	/**
	 * Builds the list request body from the token, the stored user name as ownerUid and a fixed
	 * obtainType. On a JSON error it returns an empty string rather than a partial object.
	 */
	private String genParam(String accessToken, String account_name){
		JSONObject jo = new JSONObject();
		try{
			jo.put("accessToken", accessToken);
			jo.put("ownerUid", account_name);
			jo.put("obtainType", "100");
		}catch(JSONException e){
			e.printStackTrace();
			Log.e("Gen Param Error", "-> get-my-book-shelf-param");
			return "";
		}
		return jo.toString();
	}
	
	/**
	 * Sends the token to the shelf-count endpoint; the answer is handled in
	 * onTaskDone_getBookShelfCount, which compares it with m_local_book_count.
	 */
	private void showNewBookCount(){
		gbsct = new GetBookShelfCountTask(mActivity);
		String accessToken = SharedPrefUtil.getSetting_string(
				mActivity,
				"shared_pref_access_token",
				"");
		String param = genParam_book_shelf_count(accessToken);
		gbsct.execute(
				Jalnovel_API_URL.getInstance().get_GET_BOOK_SHELF_COUNT(),
				param);
	}
	
	@Override
	public void onTaskDone_getBookShelfCount(int server_count){
		Log.e("debug", "server_book_count: " + server_count);
		// Worked example: a server count of 105 with 3 local books gives 102, shown as "99+"; a
		// result of 0 or less hides the badge.
		int new_book_count = server_count - m_local_book_count;
		Log.e("debug", "new_book_count: " + new_book_count);
		if(new_book_count <= 0)
			mNewBookCountTV.setVisibility(View.INVISIBLE);
		else{
			String count_text;
			if(new_book_count > 99)
				count_text = "99+";
			else
				count_text = Integer.toString(new_book_count);
			mNewBookCountTV.setText(count_text);
			mNewBookCountTV.setVisibility(View.VISIBLE);
		}
		// 只有當mKeyword有文字時， 搜尋完以後才會知道目前書櫃新加了幾本書
		if(!mKeyword.equals("") && new_book_count > 0)
			syncBookShelf();
		else
			mKeyword = "";
	}
	
	/**
	 * Body holds only the access token; on a JSON error the empty object is returned.
	 */
	private String genParam_book_shelf_count(String aToken){
		JSONObject jo = new JSONObject();
		try{
			jo.put("accessToken", aToken);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return jo.toString();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Detaches every task that has been created, not only the ones still running.
		if(dbrt != null)
			dbrt.detach();
		if(rbt != null)
			rbt.detach();
		if(gbsct != null)
			gbsct.detach();
		if(gblrt != null)
			gblrt.detach();
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads from the local tables on each resume, so changes made in the reader or download
		// screens show up, then asks the server how many books it has.
		showPurchasedBooks(null);
		showNewBookCount();
	}
	
	/**
	 * A null argument means load from the local tables and merge in statuses; a non-null list from
	 * a sync is used as given, without the local status table.
	 */
	private void showPurchasedBooks(List<MyBookListBean> final_list){
		// 從null進來這個, 是在onResume的時候， 一進來就顯示書櫃的時候
		// 從手動按'同步書櫃按鈕'進來， 是java先做好final_list
		if(final_list == null){
			// 從MyBookListDB撈出帳號擁有的所有書
			MyBookListDBManipulator dbm = MyBookListDBManipulator.getDBManipulator(mActivity);
			final_list = dbm.selectAll();
			
			// 從BookStatusDB撈出目前狀態
			BookStatusDBManipulator bsdbm2 = new BookStatusDBManipulator(mActivity);
			List<BookStatusBean> bs_list = bsdbm2.selectAll();
			
			// 把狀態存進final_list
			for(MyBookListBean node: final_list){
				String book_id = node.getBook_id();
				for(BookStatusBean bs: bs_list){
					if(book_id.equals(bs.getBook_id()))
						node.setStatus(Integer.valueOf(bs.getAvailable()));
				}
			}
		}
		// Counted before self-removed books are filtered out, so the new-book badge compares the
		// full local shelf with the server count.
		m_local_book_count = final_list.size();
		Log.e("debug", "local_book_count: " + m_local_book_count);
		
		/* 已經被自己刪除的, 就別display */
		List<MyBookListBean> new_final_list = new ArrayList<MyBookListBean>();
		String my_email = SharedPrefUtil.getSetting_string(
				mActivity,
				"shared_pref_user_name",
				"");
		for(MyBookListBean node: final_list){
			// A book is hidden only when it is both removed and owned by the current user. Removed
			// books owned by others stay visible, and tapping one is handled in
			// OnBookListItemClickListener.
			if(!EbookStatusUtil.isRemoved(node.getStatus()) || !(node.getBook_owner_id().equals(my_email)))
				new_final_list.add(node);
		}
		
		/* 讓display_list排序 */
		Collections.sort(new_final_list, new Comparator<MyBookListBean>() {
			@Override
			public int compare(MyBookListBean o1, MyBookListBean o2) {
				Long o1_e =  o1.getEventTime();
				Long o2_e =  o2.getEventTime();
				// 依照時間'遞減'排列
				return o2_e.compareTo(o1_e);
			}
		});
		
		// 跟使用者show一下
		PuppyToaster.showToast(mActivity, "我總共有 " + new_final_list.size() + "本書.");
		
		// 初始化顯示的列表
		m_display_list = new_final_list;
		
		// get user preference
		int cell_type_choice = SharedPrefUtil.getSetting_int(
				mActivity,
				"SHARED_PREF_BOOK_SHELF_LIST_TYPE",
				0);
		// Applies the same preference mapping as onCellTypeChange but leaves m_current_cell_type
		// to update_grid_view.
		if(cell_type_choice == 0){
			mSetCellButton_tall.setSelected(true);
			mSetCellButton_short.setSelected(false);
			update_grid_view(TYPE_BOOK_SHELF_LIST_TALL);
		}
		else{
			mSetCellButton_tall.setSelected(false);
			mSetCellButton_short.setSelected(true);
			update_grid_view(TYPE_BOOK_SHELF_LIST_SHORT);
		}
		
		// 設定搜尋欄位的文字
		if(!mKeyword.equals(""))
			mSearchEditText.setText(mKeyword);
	}
	
	/**
	 * An empty list shows the no-book message and keeps the previous adapter. Otherwise a new
	 * adapter is built on each call, starting from whatever the search box holds.
	 */
	private void update_grid_view(final int cell_type){
		if(m_display_list.size() == 0){
			mGridView.setVisibility(View.INVISIBLE);
			mNoBookTV.setVisibility(View.VISIBLE);
			mNoSearchResultTV.setVisibility(View.INVISIBLE);
		}else{
			if(cell_type == TYPE_BOOK_SHELF_LIST_TALL){
				// Three columns for tall cells and one for short cells.
				mGridView.setNumColumn(3);
				mAdapter_tall = new BookShelfAdapter_tall(
						mActivity,
						m_display_list,
						mSearchEditText.getText().toString());
				mGridView.setAdapter(mAdapter_tall);
				m_current_cell_type = TYPE_BOOK_SHELF_LIST_TALL;
			}
			else{
				mGridView.setNumColumn(1);
				mAdapter_short = new BookShelfAdapter_short(
						mActivity,
						m_display_list,
						mSearchEditText.getText().toString());
				mGridView.setAdapter(mAdapter_short);
				m_current_cell_type = TYPE_BOOK_SHELF_LIST_SHORT;
			}
			mGridView.setVisibility(View.VISIBLE);
			mNoBookTV.setVisibility(View.INVISIBLE);
			mNoSearchResultTV.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Like the two methods below, this sets one of three exclusive states for the grid and the two
	 * message views.
	 */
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
		mNoSearchResultTV.setText("共找到0本書");
	}
	
	public void showSearchFound(){
		mGridView.setVisibility(View.VISIBLE);
		mNoBookTV.setVisibility(View.INVISIBLE);
		mNoSearchResultTV.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Linear scan of the downloaded-books table. A null result means the book has not been
	 * downloaded, and the item click listener then downloads it instead of opening it.
	 */
	private String getContentFilePath(String book_id){
		String book_file_path = null;
		DownloadedBookListDBManipulator dbm = DownloadedBookListDBManipulator.getDBManipulator(mActivity);
		List<DownloadedBookListNode> downloaded_list = dbm.selectAll();
		for(DownloadedBookListNode node: downloaded_list){
			if(node.getBook_id().equals(book_id)){
				book_file_path = node.getBook_file_path();
				break;
			}
		}
		return book_file_path;
	}

	/**
	 * The book's metadata goes to the task's constructor; the URL, token and book id go as execute
	 * arguments.
	 */
	private void downloadBook(String accessToken, MyBookListBean book){
		dbrt = new DownloadBookRequestTask(
				mActivity,
				book.getBook_id(),
				book.getTitle(),
				book.getAuthor(),
				book.getBook_owner_id(),
				book.getCover_file_name(),
				book.getPrivacy());
		dbrt.execute(
				Jalnovel_API_URL.getInstance().get_DOWNLOAD(),
				accessToken,
				book.getBook_id());
	}
	
	/**
	 * The same three extras the download-success dialog uses when it opens the reader.
	 */
	private void goToReader(String book_uid, String content_file_path, String book_privacy){
		Intent intent = new Intent(mActivity, ReaderActivity.class);
		intent.putExtra("book_uid", book_uid);
		intent.putExtra("local_content_file_path", content_file_path);
		intent.putExtra("book_privacy", book_privacy);
		startActivity(intent);
	}
	
	private AlertDialog getAlertDialog(String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}
	
	/**
	 * The flag and the syncing UI are reset first, whatever the outcome. A null list means the
	 * sync failed and only a toast is shown. An empty list hides the grid without changing
	 * m_local_book_count or the adapters, and a non-empty list is passed to showPurchasedBooks.
	 */
	public void onTaskDone_syncBook(final List<MyBookListBean> final_list){
		mNewBookCountTV.setVisibility(View.INVISIBLE);
		
		FLAG_FETCHING = false;
		mSyncingBox.setVisibility(View.INVISIBLE);
		mGridView.onRefreshComplete();
		// Clearing the search box here means the new adapters start unfiltered until the keyword
		// is applied below.
		mSearchEditText.setText("");
		if(mActivity != null && final_list == null)
			PuppyToaster.showToast(mActivity, "未完成同步\n請檢查您的網路連線");
		else if(mActivity != null){
			// App icon badges are cleared only after a sync succeeds.
			IconBadgeUtil.removeBadges(getApplicationContext());
			int book_num = final_list.size();
			PuppyToaster.showToast(mActivity, "同步完成");
			if(book_num == 0){
				mGridView.setVisibility(View.INVISIBLE);
		    	mNoBookTV.setVisibility(View.VISIBLE);
			}
			else
				showPurchasedBooks(final_list);
		}
		// 從搜尋關鍵字進來這頁
		if(!mKeyword.equals("")){
			mSearchEditText.setText(mKeyword);
			mKeyword = "";
		}
	}
	
	@Override
	public void onTaskDone_downloadBook(boolean isSuccessful, String product_id, String book_title, String book_author
			, String book_owner_id, String cover_file_name
			, String local_image_file_path, String local_content_file_path, String book_privacy){
		
		// nesscessary for the dialog click listener
		final String f_local_content_file_path = local_content_file_path;
		final String f_book_uid = product_id;
		final String f_book_privacy = book_privacy;
		
		DialogInterface.OnClickListener successDialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {        	
		        // "Read now" opens the reader on the file just downloaded; "back" dismisses the
		        // dialog and reloads the shelf from the local tables.
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	Intent intent = new Intent(mActivity, ReaderActivity.class);
		        	intent.putExtra("local_content_file_path", f_local_content_file_path);
		    		intent.putExtra("book_uid", f_book_uid);
		    		intent.putExtra("book_privacy", f_book_privacy);
		        	mActivity.startActivity(intent);
		        	break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            dialog.cancel();
		            showPurchasedBooks(null);
		            break;
		        }
		    }
		};
		
		// The failure dialog only has a negative button, so only the cancel branch is reached.
		DialogInterface.OnClickListener failDialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {        	
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            dialog.cancel();
		            break;
		        }
		    }
		};
		
		if(isSuccessful){
			// Delete before insert so the table keeps one row per book id when a book is
			// downloaded again; the two unused columns get empty strings.
			DownloadedBookListDBManipulator dbm = DownloadedBookListDBManipulator.getDBManipulator(mActivity);
			dbm.delete(product_id);
			dbm.insert(product_id, local_content_file_path, "", local_image_file_path, "");

			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setCancelable(false);
			builder.setTitle("下載完成!");
			builder.setMessage("成功下載: " + book_title);
	        builder.setPositiveButton("立即閱讀", successDialogClickListener);
	        builder.setNegativeButton("回到主畫面", successDialogClickListener);
	        AlertDialog dialog = builder.create();
	        dialog.setCanceledOnTouchOutside(false);
	        dialog.show();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setCancelable(false);
			builder.setTitle("下載失敗");
			builder.setMessage("書籍下載失敗, 請重新下載");
	        builder.setNegativeButton("確定", failDialogClickListener);
	        AlertDialog dialog = builder.create();
	        dialog.setCanceledOnTouchOutside(false);
	        dialog.show();
		}
	}
	
	/**
	 * The checks run in this order: removed by the user, removed by the platform, an unsupported
	 * "other" type, not yet downloaded, then read. Because the removal checks come first, a
	 * removed book is never downloaded or opened, even when a local file exists.
	 */
	private class OnBookListItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long arg3) {
			MyBookListBean book = (MyBookListBean) adapterView.getItemAtPosition(position);
			String book_id = book.getBook_id();
			String contentFilePath = getContentFilePath(book_id);
			String my_email = SharedPrefUtil.getSetting_string(
					mActivity,
					"shared_pref_user_name",
					"");
			
			if(EbookStatusUtil.isRemoved(book.getStatus()) && book.getBook_owner_id().equals(my_email)){
				String message = "此書籍已被刪除。";
				AlertDialog ad = getAlertDialog("書籍無法閱讀", message);
				ad.show();
			}
			else if(EbookStatusUtil.isRemovedByPlatform(book.getStatus())){
				String message = "此書籍因受著作權保護而被刪除。";
				AlertDialog ad = getAlertDialog("書籍無法閱讀", message);
				ad.show();
			}
			else if(book.getBook_type().equals("other")){
				String message = "App暫不支援Word格式, 請前往 www.bookshelf.example 閱讀此檔案。";
				AlertDialog ad = getAlertDialog("Word檔案", message);
				ad.show();
			}
			else if(contentFilePath == null){
				String accessToken = SharedPrefUtil.getSetting_string(
						mActivity,
						"shared_pref_access_token",
						"");
				// Without a token the tap does nothing and shows no message.
				if(accessToken.length()>0){
					downloadBook(
							accessToken,
							book
							);
					MyBookListDBManipulator myBookListDBManipulator = MyBookListDBManipulator.getDBManipulator(mActivity);
					// The event time is updated as soon as the download starts, so the book sorts
					// first on the next reload even if the download fails.
					myBookListDBManipulator.updateEventTime(book_id, DateUtil.getCurrentTime());
				}
			}
			else{
				goToReader(
						book_id,
						contentFilePath,
						book.getPrivacy()
						);
				// Opening a book also moves it to the front on the next reload.
				MyBookListDBManipulator myBookListDBManipulator = MyBookListDBManipulator.getDBManipulator(mActivity);
				myBookListDBManipulator.updateEventTime(book_id, DateUtil.getCurrentTime());
			}
		}
	}
	
	private class OnButtonClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(v.equals(mBackBox))
				mActivity.finish();
			else if(v.equals(mWriteBookButton)){
				// 導到上傳頁
				Intent i2 = new Intent(mActivity, UploadBookActivity.class);
				startActivity(i2);
			}else if(v.equals(mCancelSyncButton)){
				cancelSync();
			}
		}
		
	}
	
	/**
	 * Both refresh paths go through syncBookShelf, so FLAG_FETCHING blocks duplicate requests from
	 * either one.
	 */
	private class OnRefreshButtonClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			syncBookShelf();
		}
	}
	
	private class OnGridViewRefreshListener implements PullToRefreshBase.OnRefreshListener<GridView>{
		@Override
		public void onRefresh(PullToRefreshBase<GridView> refreshView) {
			syncBookShelf();
		}	
	}
	
	private class OnCellTypebuttonClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Stores 1 for short and 0 for tall, then onCellTypeChange reads the value back and
			// applies it.
			if(v.equals(mSetCellButton_short))
				SharedPrefUtil.storeSetting_int(
						mActivity,
						"SHARED_PREF_BOOK_SHELF_LIST_TYPE",
						1);
			else if(v.equals(mSetCellButton_tall))
				SharedPrefUtil.storeSetting_int(
						mActivity,
						"SHARED_PREF_BOOK_SHELF_LIST_TYPE",
						0);
			onCellTypeChange();
		}
	}
}
