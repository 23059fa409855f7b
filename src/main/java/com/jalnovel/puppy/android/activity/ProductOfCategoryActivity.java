/*
 * Lists the books of one category, named by the cat_code and cat_name extras, in a pull-to-refresh
 * grid that fetches pages of 30 as the user reaches the end. Each request is a GetBookListTask
 * carrying a JSON parameter from genParam, and its results come back through
 * onTaskDone_GetBookList_refresh or onTaskDone_GetBookList_loadmore. The refresh path replaces the
 * list and adapter and switches between the loading, failure, empty and grid views; the load-more
 * path appends to the current list behind a placeholder row. product_offset, FLAG_IS_FETCHING and
 * hbrft are the state the two paths share so that each page follows the last.
 */
package com.jalnovel.puppy.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.adapter.ProductListAdapter;
import com.jalnovel.puppy.android.model.FetchProductRowInterface;
import com.jalnovel.puppy.android.model.GetBookListResponseBean;
import com.jalnovel.puppy.android.model.ProductBean;
import com.jalnovel.puppy.android.other.Jalnovel_API_URL;
import com.jalnovel.puppy.android.task.GetBookListTask;
import com.jalnovel.puppy.android.util.SharedPrefUtil;

import java.util.ArrayList;
import java.util.List;

public class ProductOfCategoryActivity extends ActionBarActivity implements FetchProductRowInterface {
	
	private ProductOfCategoryActivity mActivity;

	private PullToRefreshGridView mGridView;
	private TextView mNoItemTextView;
	private Button mReloadButton;
	private RelativeLayout mLoadingMessageBox;
	private RelativeLayout mLoadingFailMessageBox;
	
	/**
	 * Sort key sent with every request.
	 */
	private final String SORTING_KEY = "createdate";
	/**
	 * Offset of the next load-more page; refreshList resets it to 30 and each loadMore advances it
	 * by product_length.
	 */
	protected int product_offset = 0;
	protected int product_length = 30;
	
	/**
	 * Latest list task; detached before a refresh replaces it and when the activity stops.
	 */
	protected GetBookListTask hbrft = null;
	
	/**
	 * Backs the adapter; the refresh path swaps in the response's own list, and load-more appends
	 * to whichever list is current.
	 */
	private List<ProductBean> mListItems = new ArrayList<ProductBean>();
	private ProductListAdapter mAdapter = null;
	
	private String m_cat_code;
	private String m_cat_name;
	
	/**
	 * True from the start of loadMore until a page arrives with a non-null product list, which
	 * blocks further page requests from scrolling.
	 */
	private boolean FLAG_IS_FETCHING = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_of_category);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		mActivity = this;
		
		connectLayoutWithObjects();
		mGridView.setOnItemClickListener(new OnGridViewItemClickListener());
		mGridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				Log.i("CALL", "onLastItemVisible() called");
				// The last item can become visible many times while scrolling, so the flag stops
				// duplicate page requests.
				if (!FLAG_IS_FETCHING) {
					loadMore();
				}
			}
		});
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Both extras are required; the category code goes into every request and the name becomes
		// the title.
		m_cat_code = getIntent().getExtras().getString("cat_code");
		m_cat_name = getIntent().getExtras().getString("cat_name");
		getSupportActionBar().setTitle(m_cat_name);
		
		fetchListFirstTime();
		
	}
	
	private void loadMore() {
		FLAG_IS_FETCHING = true;
		
		// Before the first successful refresh there is no adapter, so nothing is requested and the
		// flag is cleared again.
		if (mAdapter != null) {
			// placeholder row shown while the next page is loading
			ProductBean loadingRow = new ProductBean();
			// loading_row marks the placeholder that onTaskDone_GetBookList_loadmore removes when
			// it is still the last row.
			loadingRow.setProductId("loading_row");
			
			mListItems.add(loadingRow);
			
			mAdapter.notifyDataSetChanged();
			// Uses the current offset, then moves it forward: after a refresh the first load-more
			// asks for offset 30, length 30, and the next one for offset 60.
			String param = genParam(product_offset, product_length, m_cat_code);
			product_offset = product_offset + product_length;
			hbrft = new GetBookListTask(this, "load_more");
			hbrft.execute(Jalnovel_API_URL.getInstance().get_GET_BOOK_LIST(), param);
		}
		else {
			FLAG_IS_FETCHING = false;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, including the up arrow enabled in onCreate, closes the screen.
		mActivity.finish();
	    return true;
	}
	
	
	
	protected String genParam(int offset, int length, String cat_code) {
		// Builds the JSON body by hand with every value quoted as a string; for offset 30, length
		// 30 and code A1 it yields
		// {"offset":"30","length":"30","category":"A1","sorting":"createdate"}.
		String param = "{\"offset\":\"" + offset + "\"," + "\"length\":\"" + length + "\"," + "\"category\":\"" + cat_code + "\"," + "\"sorting\":\"" + SORTING_KEY + "\"}";
		return param;
	}
	
	@Override
	protected void onStop() {
		if (hbrft != null) {
			hbrft.detach();
		}
		
		super.onStop();
	}
	
	private void connectLayoutWithObjects() {
		mNoItemTextView = (TextView) findViewById(R.id.no_item_label);
		mGridView = (PullToRefreshGridView) findViewById(R.id.book_grid);
		mLoadingMessageBox = (RelativeLayout) findViewById(R.id.loading_message_box);
		mLoadingFailMessageBox = (RelativeLayout) findViewById(R.id.loading_fail_message_box);
		mReloadButton = (Button) findViewById(R.id.reload_button);
		mReloadButton.setOnClickListener(new OnReloadButtonClickListener());
		
	}
	
	private void fetchListFirstTime() {
		// Shows only the loading box while the first page loads; the refresh callback decides
		// which view comes back.
		mLoadingMessageBox.setVisibility(View.VISIBLE);
		mLoadingFailMessageBox.setVisibility(View.INVISIBLE);
		mNoItemTextView.setVisibility(View.INVISIBLE);
		mGridView.setVisibility(View.INVISIBLE);
		
		refreshList("first_time");
	}
	
	private void refreshList(String mode) {
		// A pending request, such as a load-more, would add its stale page to the new list.
		if (hbrft != null) {
			hbrft.detach();
		}
		FLAG_IS_FETCHING = false;
		// A refresh always asks for the first 30 items and sets the next offset to 30, so
		// load-more continues right after them.
		String param = genParam(0, 30, m_cat_code);
		product_offset = 30;
		hbrft = new GetBookListTask(this, mode);
		hbrft.execute(Jalnovel_API_URL.getInstance().get_GET_BOOK_LIST(), param);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mAdapter != null) {
			// Lets the adapter update its buy buttons each time the screen returns to the front.
			mAdapter.refreshBuyButtons();
		}
	}
	
	@Override
	public void onTaskDone_GetBookList_loadmore(GetBookListResponseBean data) {
		List<ProductBean> newItems = data.getProducts();
		
		if (newItems != null) {
			// Drops the placeholder only when it is still the last row; an empty list or one
			// ending in a real book is left alone.
			int last_row_index = mListItems.size() - 1;
			if (last_row_index >= 0) {
				if (mListItems.get(last_row_index).getProductId().equals("loading_row")) {
					mListItems.remove(last_row_index);
				}
			}
			
			Log.e("Fetch Product List Done", "Num of product: " + String.valueOf(newItems.size()));
			
			for (ProductBean book : newItems) {
				mListItems.add(book);
			}
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			
			FLAG_IS_FETCHING = false;
		}
		else {
			// A null page keeps the placeholder and leaves FLAG_IS_FETCHING set, so scrolling
			// requests no further page.
			Log.e("Fetch Product List Done", "Num of product: " + "NULL");
		}
	}
	
	@Override
	public int onTaskDone_GetBookList_refresh(GetBookListResponseBean data, String mode) {
		// Null data and a null product list both show the failure box with its reload button,
		// while an empty list shows the no-item label instead.
		if (data != null) {
			List<ProductBean> newItems = data.getProducts();
			if (newItems == null) {
				Log.e("Fetch Product List Done", "Num of product: " + "NULL");
				mLoadingFailMessageBox.setVisibility(View.VISIBLE);
				mLoadingMessageBox.setVisibility(View.INVISIBLE);
				mGridView.setVisibility(View.INVISIBLE);
			}
			else if (newItems.size() == 0) {
				Log.e("Fetch Product List Done", "Num of product: " + "0");
				mLoadingFailMessageBox.setVisibility(View.INVISIBLE);
				mLoadingMessageBox.setVisibility(View.INVISIBLE);
				mGridView.setVisibility(View.INVISIBLE);
				mNoItemTextView.setVisibility(View.VISIBLE);
			}
			else {
				Log.e("Fetch Product List Done", "Num of product: " + String.valueOf(newItems.size()));
				// The response list becomes the backing list, so later load-more rows are appended
				// to it.
				mListItems = newItems;
				// Layout type 0, the default, is a multi-column grid whose column count comes from
				// a resource; any other value shows one column.
				int list_ui_type = SharedPrefUtil.getSetting_int(mActivity, "SHARED_PREF_PRODUCT_LIST_TYPE", 0);
				mAdapter = new ProductListAdapter(mActivity, mListItems, list_ui_type);
				if (list_ui_type == 0) {
					mGridView.setNumColumn(mActivity.getResources().getInteger(R.integer.product_grid_column_num));
					mGridView.setAdapter(mAdapter);
				}
				else {
					mGridView.setNumColumn(1);
					mGridView.setAdapter(mAdapter);
				}
				
				mLoadingFailMessageBox.setVisibility(View.INVISIBLE);
				mLoadingMessageBox.setVisibility(View.INVISIBLE);
				mNoItemTextView.setVisibility(View.INVISIBLE);
				mGridView.setVisibility(View.VISIBLE);
			}
		}
		else {
			mLoadingFailMessageBox.setVisibility(View.VISIBLE);
			mLoadingMessageBox.setVisibility(View.INVISIBLE);
			mGridView.setVisibility(View.INVISIBLE);
		}
		// The return value is always 0.
		return 0;
	}
	
	private class OnReloadButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Reload goes through the full first-load path, loading view included.
			fetchListFirstTime();
		}
	}
	
	private class OnGridViewItemClickListener implements AdapterView.OnItemClickListener {
		
		@Override
		public void onItemClick(AdapterView<?> adapterView, View arg1, int position, long arg3) {
			ProductBean product = (ProductBean) adapterView.getItemAtPosition(position);
			Intent intent = new Intent(mActivity, BookDetailAndBuyActivity.class);
			// Only the product id is passed to the detail screen.
			intent.putExtra("product_id", product.getProductId());
			mActivity.startActivity(intent);
		}
		
	}
}
