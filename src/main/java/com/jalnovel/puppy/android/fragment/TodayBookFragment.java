/*
 * Shows a paginated grid of today's books, with a search bar, a switch between a one-column and a
 * multi-column cell layout, and pull-to-refresh. The first onStart after each new view calls
 * refreshList, which fetches the first 30 books through GetTodayBookListTask.
 * onRefreshListCallback then replaces the list and builds a new adapter, and scrolling to the last
 * item calls loadMore, whose page onLoadMoreCallback appends. product_offset, product_total_count
 * and FLAG_IS_FETCHING are shared by these paths and decide whether another page may be requested.
 * The layout choice is kept in shared preferences under SHARED_PREF_PRODUCT_LIST_TYPE: 1 means one
 * column, and 0 means the column count from the product_grid_column_num resource.
 */
package com.jalnovel.puppy.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fedorvlasov.lazylist.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.activity.BookDetailAndBuyActivity;
import com.jalnovel.puppy.android.activity.SearchResultActivity;
import com.jalnovel.puppy.android.adapter.ProductListAdapter;
import com.jalnovel.puppy.android.model.BookStatisticBean;
import com.jalnovel.puppy.android.model.GetBookCountInterface;
import com.jalnovel.puppy.android.model.GetTodayBookResponseBean;
import com.jalnovel.puppy.android.model.ProductBean;
import com.jalnovel.puppy.android.other.Jalnovel_API_URL;
import com.jalnovel.puppy.android.task.GetTodayBookListTask;
import com.jalnovel.puppy.android.task.GetTodayCountTask;
import com.jalnovel.puppy.android.util.SharedPrefUtil;

import java.util.ArrayList;
import java.util.List;

public class TodayBookFragment extends Fragment implements GetBookCountInterface {
	private GetTodayCountTask todayCountTask;
	private GetTodayBookListTask todayBookListTask = null;
	private ProductListAdapter mAdapter;
	// Data
	private List<ProductBean> m_product_list = new ArrayList<ProductBean>();
	// Flags
	private boolean FLAG_IS_FETCHING = false;
	/**
	 * Set to true for each new view. onStart clears it, so the list is fetched once per view.
	 */
	private boolean FLAG_FIRST_TIME_ENTER = true;

	// Pagination
	private int product_offset = 0;
	/**
	 * Page size used only by loadMore. refreshList requests 30 on its own, so both values must
	 * change together for pages to line up.
	 */
	private int product_length = 30;
	/**
	 * Stays -1 until the first response arrives. Because product_offset starts at 0, the load-more
	 * check 0 < -1 fails until a total is known.
	 */
	private int product_total_count = -1; // 用來記錄商品總數.. 控制是否還要 load
											// more
	// Get Instance
	private TodayBookFragment mFragment;

	/**
	 * Selects the one-column layout, stored as value 1.
	 */
	private ImageButton mSetCellButton_short;
	/**
	 * Selects the resource-defined column count, stored as value 0.
	 */
	private ImageButton mSetCellButton_tall;

	// For searching
	private EditText mSearchKeyEditText;
	private ImageButton mSearchButton;

	// For layout
	private View layoutView;
	private PullToRefreshGridView mGridView;
	private RelativeLayout mLoadingMessageBox;
	private RelativeLayout mLoadingFailMessageBox;

	private Button mReloadButton;

	private TextView m_message_label;

	public ImageLoader imageLoader;

	/**
	 * Creates the fragment with no arguments. All state is set up later in onCreate and
	 * onCreateView.
	 */
	public static TodayBookFragment init() {
		TodayBookFragment frag = new TodayBookFragment();
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = new ImageLoader(this.getActivity()
				.getApplicationContext());

		// Inner listeners reach the fragment through this reference, and it is the owner given to
		// each GetTodayBookListTask.
		mFragment = this;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		layoutView = inflater.inflate(R.layout.fragment_today_book, container,
				false);
		// A new view has an empty grid, so its first start fetches the list again.
		FLAG_FIRST_TIME_ENTER = true;

		// Must run before the listeners below, because it is what looks up mGridView.
		connectLayoutWithObjects();
		// 設置下拉時所要作的事
		mGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				// Does the same as OnGridViewRefreshListener, which connectLayoutWithObjects sets.
				// Either way a pull restarts the list at offset 0.
				refreshList("refresh");
			}
		});
		// 設置最下方時 要自動送出 loading message, 並且 load more
		mGridView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						Log.i("CALL", "onLastItemVisible() called");
						// Example: after the first page, product_offset is 30. With a total of 45,
						// one more page loads and the offset becomes 60; then 60 < 45 fails and
						// reaching the end does nothing. The flag blocks a second request while
						// one is pending.
						if (FLAG_IS_FETCHING == false
								&& product_offset < product_total_count) {
							loadMore();
						}
					}
				});
		mGridView.setOnItemClickListener(new OnGridViewItemClickListener());

		return layoutView;
	}

	/**
	 * Works only after onCreateView, since that is where mSearchKeyEditText is set.
	 */
	public void clearSearchKey() {
		mSearchKeyEditText.setText("");
	}

	/**
	 * Does nothing until a successful load has built an adapter.
	 */
	public void refreshBuyButtons() {
		if (mAdapter != null) {
			mAdapter.refreshBuyButtons();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Restarts pagination from the first page. mode ("first_time" or "refresh" here) is handed to
	 * the task, and onRefreshListCallback uses the same value to decide whether to end the pull
	 * indicator.
	 */
	public void refreshList(String mode) {
		// A pending request, such as a load-more, would add its stale page to the new list.
		if (todayBookListTask != null) {
			todayBookListTask.detach();
		}
		// Clears any load-more in progress: its task was just detached, and a new load-more must
		// be allowed after this refresh.
		FLAG_IS_FETCHING = false;
		String param = genParam_today(0, 30);

		// Set before the response arrives, so the next loadMore asks for offset 30. It must match
		// the length requested above.
		product_offset = 30;

		todayBookListTask = new GetTodayBookListTask(mFragment, mode);
		todayBookListTask.execute(new String[] { Jalnovel_API_URL.getInstance()
				.get_GET_TODAY_BOOK_LIST(), param });
	}

	@Override
	public void onStart() {
		super.onStart();
		// Loads only on the first start of this view. Later starts keep the list that is
		// already shown.
		if (FLAG_FIRST_TIME_ENTER) {
			fetchListFirstTime();
			FLAG_FIRST_TIME_ENTER = false;
		}
	}

	/**
	 * Serves both the first load and the reload button, so it puts the screen back into the
	 * loading state before fetching.
	 */
	private void fetchListFirstTime() {
		mLoadingMessageBox.setVisibility(View.VISIBLE);
		mLoadingFailMessageBox.setVisibility(View.INVISIBLE);
		mGridView.setVisibility(View.INVISIBLE);

		refreshList("first_time");
	}

	private void performSearch() {
		String search_key = mSearchKeyEditText.getText().toString();
		// Strips newlines from Enter keystrokes. A key made only of newlines ends up empty and
		// opens nothing.
		search_key = search_key.replace("\n", "");
		if (search_key.length() > 0) {
			Intent intent = new Intent(getActivity(),
					SearchResultActivity.class);
			intent.putExtra("search_key", search_key);
			getActivity().startActivity(intent);
		}
	}

	private class OnSearchButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			performSearch();
		}
	}

	private class OnReloadButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			fetchListFirstTime();
		}
	}

	private void connectLayoutWithObjects() {
		// Get cell type choice
		mSetCellButton_short = (ImageButton) layoutView
				.findViewById(R.id.search_bar).findViewById(
						R.id.button_set_cell_to_short);
		mSetCellButton_tall = (ImageButton) layoutView
				.findViewById(R.id.search_bar).findViewById(
						R.id.button_set_cell_to_tall);
		
		OnCellTypeButtonClickListener cellTypeButtonClickListener = new OnCellTypeButtonClickListener();
		mSetCellButton_short.setOnClickListener(cellTypeButtonClickListener);
		mSetCellButton_tall.setOnClickListener(cellTypeButtonClickListener);

		// Get searching UI
		mSearchKeyEditText = (EditText) layoutView.findViewById(R.id.search_bar)
				.findViewById(R.id.keyword_edit_text);
		mSearchButton = (ImageButton) layoutView.findViewById(R.id.search_bar)
				.findViewById(R.id.button_do_search);

		mSearchButton.setOnClickListener(new OnSearchButtonClickListener());
		mSearchKeyEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Enter or Search triggers a search, so one press opens one
				// result screen. Returning true consumes that event.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_SEARCH))) {
					performSearch();

					return true;
				}
				return false;
			}
		});
		mSearchKeyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs on every focus change, whether focus is gained or lost: it clears the hint
				// and toggles the soft keyboard each time.
				mSearchKeyEditText.setHint("");
				InputMethodManager inputMethodManager = (InputMethodManager) mFragment
						.getActivity().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputMethodManager.toggleSoftInputFromWindow(
						mSearchKeyEditText.getApplicationWindowToken(),
						InputMethodManager.SHOW_FORCED, 0);
			}
		});

		// Get GridView UI
		mGridView = (PullToRefreshGridView) layoutView
				.findViewById(R.id.book_grid);
		mGridView.setOnRefreshListener(new OnGridViewRefreshListener());

		// Get loading message box UI
		mLoadingMessageBox = (RelativeLayout) layoutView
				.findViewById(R.id.loading_message_box);
		mLoadingFailMessageBox = (RelativeLayout) layoutView
				.findViewById(R.id.loading_fail_message_box);

		// Get reload button
		mReloadButton = (Button) layoutView.findViewById(R.id.reload_button);
		OnReloadButtonClickListener reloadButtonClickListener = new OnReloadButtonClickListener();
		mReloadButton.setOnClickListener(reloadButtonClickListener);

		m_message_label = (TextView) layoutView.findViewById(R.id.message_tv);
	}
	
	/**
	 * Stores the chosen layout, then onCellTypeChange rebuilds the grid from the stored value.
	 */
	private class OnCellTypeButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// A click from any other view stores nothing but still rebuilds from the current
			// setting.
			if (v.equals(mSetCellButton_short)) {
				SharedPrefUtil.storeSetting_int(getActivity(), "SHARED_PREF_PRODUCT_LIST_TYPE", 1);
			} else if (v.equals(mSetCellButton_tall)) {
				SharedPrefUtil.storeSetting_int(getActivity(), "SHARED_PREF_PRODUCT_LIST_TYPE", 0);
			}
			onCellTypeChange();
		}
	}

	/**
	 * Builds a new adapter over m_product_list, which may still be empty. A stored value other
	 * than 0 or 1 updates the buttons but leaves the grid unchanged.
	 */
	private void onCellTypeChange() {
		int cell_type_choice = SharedPrefUtil.getSetting_int(
				mFragment.getActivity(),
				"SHARED_PREF_PRODUCT_LIST_TYPE", 0);
		updateCellTypeButtonImage();
		if (cell_type_choice == 1) {
			mAdapter = new ProductListAdapter(getActivity(), m_product_list, 1);
			mGridView.setNumColumn(1);
			mGridView.setAdapter(mAdapter);
		} else if (cell_type_choice == 0) {
			mAdapter = new ProductListAdapter(getActivity(), m_product_list, 0);
			mGridView.setNumColumn(getActivity().getResources().getInteger(R.integer.product_grid_column_num));
			mGridView.setAdapter(mAdapter);
		}
	}
	
	/**
	 * Any value other than 0 highlights the short button, so exactly one button is always
	 * selected.
	 */
	private void updateCellTypeButtonImage() {
		int cell_type_choice = SharedPrefUtil.getSetting_int(
				mFragment.getActivity(),
				"SHARED_PREF_PRODUCT_LIST_TYPE", 0);
		if (cell_type_choice == 0) {
			mSetCellButton_tall.setSelected(true);
			mSetCellButton_short.setSelected(false);
		} else {
			mSetCellButton_tall.setSelected(false);
			mSetCellButton_short.setSelected(true);
		}
	}

	/**
	 * Detaches pending tasks as refreshList does. onStart does not fetch again for the same view.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (todayBookListTask != null) {
			todayBookListTask.detach();
		}
		if (todayCountTask != null) {
			todayCountTask.detach();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Brings the buttons back in line with the stored layout, which may have changed while the
		// fragment was not resumed.
		updateCellTypeButtonImage();
	}

	/**
	 * Replaces the whole list, dropping any load-more pages, and paging continues from the
	 * product_offset that refreshList set.
	 */
	public void onRefreshListCallback(GetTodayBookResponseBean data, String mode) {
		// Stored before the items are checked, so an empty or failed page also updates the limit
		// the load-more listener uses.
		product_total_count = data.getTotalCount();
		List<ProductBean> products = data.getProducts();

		try {
			List<ProductBean> newItems = products;

			// A first_time load is not started by pulling, so only refresh responses end the pull
			// indicator.
			if (!mode.equals("first_time")) {
				mGridView.onRefreshComplete();
			}
			if (newItems != null && newItems.size() > 0) {
				Log.e("Fetch Product List Done", "Num of product: "
						+ newItems.size());
				// The list reference itself changes, so the adapter below is built on the new list
				// and loadMore appends to it.
				m_product_list = newItems;
				
				// Refresh current list
				int list_ui_type = SharedPrefUtil.getSetting_int(
						getActivity(),
						"SHARED_PREF_PRODUCT_LIST_TYPE", 0);
				// Same layout rule as onCellTypeChange, except that here any value other than 0
				// gives one column.
				mAdapter = new ProductListAdapter(getActivity(), m_product_list, list_ui_type);
				
				if (list_ui_type == 0) {
					mGridView.setNumColumn(getActivity().getResources().getInteger(R.integer.product_grid_column_num));
					mGridView.setAdapter(mAdapter);
				} else {
					mGridView.setNumColumn(1);
					mGridView.setAdapter(mAdapter);
				}

				// State UI
				mLoadingFailMessageBox.setVisibility(View.INVISIBLE);
				mLoadingMessageBox.setVisibility(View.INVISIBLE);
				mGridView.setVisibility(View.VISIBLE);

			} else if (newItems != null && newItems.size() == 0) {
				// State UI
				mLoadingFailMessageBox.setVisibility(View.VISIBLE);
				mLoadingMessageBox.setVisibility(View.INVISIBLE);
				mGridView.setVisibility(View.INVISIBLE);
				m_message_label.setText("無書籍");
			} else {
				// A null product list is shown as a connection failure, while an empty list above
				// is shown as having no books.
				Log.e("Fetch Product List Done", "Num of product: NULL");
				// State UI
				mLoadingFailMessageBox.setVisibility(View.VISIBLE);
				mLoadingMessageBox.setVisibility(View.INVISIBLE);
				mGridView.setVisibility(View.INVISIBLE);
				m_message_label.setText("連線失敗, 請檢查您的網路連線");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onTaskDone_GetTodayBookCount(BookStatisticBean bean) {

	}

	/**
	 * Appends a page to the current list in place, so the existing adapter only needs
	 * notifyDataSetChanged.
	 */
	public void onLoadMoreCallback(GetTodayBookResponseBean data) {
		List<ProductBean> newItems = data.getProducts();
		if (newItems != null) {

			// Remove loading row
			int last_row_index = m_product_list.size() - 1;
			// Removes the placeholder only when it is the last item. The size check guards an
			// empty list.
			if (last_row_index >= 0
					&& m_product_list.get(last_row_index).getProductId()
							.equals("loading_row")) {
				m_product_list.remove(last_row_index);
			}

			Log.e("Fetch Product List Done", "Num of product: "
					+ newItems.size());
			for (ProductBean book : newItems) {
				m_product_list.add(book);
			}
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			// Only a page that has a product list clears the flag. On a null list the flag and
			// placeholder stay, so no further load-more starts until refreshList resets the flag.
			FLAG_IS_FETCHING = false;
		} else {
			Log.e("Fetch Product List Done", "Num of product: NULL");
		}
	}

	/**
	 * Example: with product_offset 30 and product_length 30, this requests offset 30 and length
	 * 30, and moves product_offset to 60 before the response arrives.
	 */
	private void loadMore() {
		// Mark flag
		FLAG_IS_FETCHING = true;

		// Without an adapter there is no grid to show the placeholder, so the flag is cleared and
		// nothing is fetched.
		if (mAdapter != null) {
			// Add loading view into list
			ProductBean loadingRow = new ProductBean();
			// onLoadMoreCallback looks for this id to remove the placeholder.
			loadingRow.setProductId("loading_row");
			m_product_list.add(loadingRow);
			mAdapter.notifyDataSetChanged();

			String param = genParam_today(product_offset, product_length);

			product_offset += product_length;
			todayBookListTask = new GetTodayBookListTask(mFragment, "load_more");
			todayBookListTask.execute(new String[] { Jalnovel_API_URL
					.getInstance().get_GET_TODAY_BOOK_LIST(), param });
		} else {
			FLAG_IS_FETCHING = false;
		}
	}

	private class OnGridViewItemClickListener implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View arg1,
				int position, long arg3) {
			// Reads the item from the adapter, so positions follow whichever adapter the grid has
			// at that moment.
			ProductBean product = (ProductBean) adapterView
					.getItemAtPosition(position);

			Intent intent = new Intent(getActivity(),
					BookDetailAndBuyActivity.class);
			intent.putExtra("product_id", product.getProductId());
			getActivity().startActivity(intent);
		}
	}

	/**
	 * Builds the request body by joining strings, with the numbers quoted as strings and category
	 * always "0". For example, (30, 30) gives {"offset":"30","length":"30","category":"0"}.
	 */
	private String genParam_today(int offset, int length) {
		return "{\"offset\":\"" + offset + "\",\"length\":\"" + length
				+ "\",\"category\":\"0\"}";
	}

	/**
	 * Does the same as the refresh listener set in onCreateView.
	 */
	private class OnGridViewRefreshListener implements
			PullToRefreshBase.OnRefreshListener<GridView> {
		@Override
		public void onRefresh(PullToRefreshBase<GridView> refreshView) {
			refreshList("refresh");
		}
	}
}
