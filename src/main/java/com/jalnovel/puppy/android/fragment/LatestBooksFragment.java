/*
 * Shows the newest books, sorted by creation date, in a pull-to-refresh grid with a search bar and
 * a switch between two cell layouts. The first start of each new view calls refreshList, which
 * detaches any pending GetBookListTask, asks for the first 30 books and lets
 * onTaskDone_GetBookList_refresh swap in a fresh list and adapter. Scrolling to the last item
 * calls loadMore, which appends a placeholder row and requests the next page from product_offset.
 * onTaskDone_GetBookList_loadmore then drops the placeholder and appends that page to the same
 * list. FLAG_IS_FETCHING allows one load-more at a time, and the list type stored in shared
 * preferences picks the column count and adapter mode.
 */
package com.jalnovel.puppy.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.fedorvlasov.lazylist.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.activity.BookDetailAndBuyActivity;
import com.jalnovel.puppy.android.activity.SearchResultActivity;
import com.jalnovel.puppy.android.adapter.ProductListAdapter;
import com.jalnovel.puppy.android.model.BookStatisticBean;
import com.jalnovel.puppy.android.model.FetchProductRowInterface;
import com.jalnovel.puppy.android.model.GetBookCountInterface;
import com.jalnovel.puppy.android.model.GetBookListResponseBean;
import com.jalnovel.puppy.android.model.ProductBean;
import com.jalnovel.puppy.android.other.Jalnovel_API_URL;
import com.jalnovel.puppy.android.task.GetBookListTask;
import com.jalnovel.puppy.android.util.SharedPrefUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * hbrft, product_offset, product_length and genParam are not declared here and come from
 * ProductListFragment.
 */
public class LatestBooksFragment extends ProductListFragment implements
		FetchProductRowInterface, GetBookCountInterface {

	/**
	 * Sent through genParam with the first page and with every load-more page, so all pages share
	 * one order.
	 */
	private final String SORTING_KEY = "createdate";

	/**
	 * Backs the adapter. Load-more adds to it in place and notifies the adapter, while a refresh
	 * replaces it with the response's list and builds a new adapter around that.
	 */
	private List<ProductBean> mProductList;

	private EditText mSearchKeyEditText;
	private ImageButton mSearchButton;

	private ImageButton mSetCellButton_short;
	private ImageButton mSetCellButton_tall;
	private RelativeLayout mLoadingMessageBox;
	private RelativeLayout mLoadingFailMessageBox;
	private Button mReloadButton;
	private PullToRefreshGridView mGridView;
	private ProductListAdapter m_adapter_product;
	private View mComingSoonImageView;
	/**
	 * True from the moment loadMore starts until its page arrives or refreshList clears it.
	 * onLastItemVisible checks it so repeated scroll events do not start parallel requests.
	 */
	private boolean FLAG_IS_FETCHING = false;
	private boolean FLAG_FIRST_TIME_ENTER = true;
	private View layoutView;
	public ImageLoader imageLoader;
	/**
	 * Same as this. The inner listeners and updateCellTypeButtonImage use it, so it must be set in
	 * onCreate, which the fragment lifecycle runs before onCreateView.
	 */
	private LatestBooksFragment mFragment;

	public static LatestBooksFragment init() {
		LatestBooksFragment frag = new LatestBooksFragment();
		return frag;
	}
	
	/**
	 * Before the first list arrives there is no adapter, and the call does nothing.
	 */
	public void refreshBuyButtons(){
		if(m_adapter_product!=null)
			m_adapter_product.refreshBuyButtons();
	}

	public LatestBooksFragment() {
		mProductList = new ArrayList<ProductBean>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = new ImageLoader(getActivity().getApplicationContext());
		mFragment = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		layoutView = inflater.inflate(R.layout.fragment_latest_books,
				container, false);
		// A new view has an empty grid, so its first start fetches the list again.
		FLAG_FIRST_TIME_ENTER = true;
		connectLayoutWithObjects(layoutView);
		mGridView.setOnRefreshListener(new OnGridViewRefreshListener());
		mGridView
				.setOnLastItemVisibleListener(new OnGridViewLastItemVisibleListener());
		mGridView.setOnItemClickListener(new OnGridViewItemClickListener());
		// Marks the button of the stored layout as selected before any data arrives.
		updateCellTypeButtonImage();
		return layoutView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public void clearSearchKey() {
		mSearchKeyEditText.setText("");
	}

	/**
	 * Only line breaks are stripped, so a key made only of newlines ends up empty and starts
	 * nothing, while spaces are kept and sent as typed.
	 */
	private void performSearch() {
		String search_key = mSearchKeyEditText.getText().toString();

		search_key = search_key.replace("\n", "");

		if (search_key.length() > 0) {
			Intent i = new Intent(getActivity(), SearchResultActivity.class);
			i.putExtra("search_key", search_key);
			getActivity().startActivity(i);
		}
	}

	private String genCuttingParam(int offset, int length) {
		JSONObject jo = new JSONObject();

		try {
			jo.put("offset", offset);
			jo.put("length", length);

		} catch (JSONException e) {
			Log.e("Error", "Gen Cutting Param Error");
		}

		return jo.toString();
	}

	/**
	 * The mode is handed back to onTaskDone_GetBookList_refresh: "first_time" for the initial load
	 * and the reload button, "refresh" for pull-to-refresh.
	 */
	public void refreshList(String mode) {
		// A pending request, such as a load-more, would add its stale page to the new list.
		if (hbrft != null)
			hbrft.detach();
		// Clearing the flag lets scrolling start a load-more again even though the detached one
		// never finished.
		FLAG_IS_FETCHING = false;
		String param = genParam(0, 30, SORTING_KEY);
		// The first page covers offsets 0 to 29, so the next load-more starts at 30. If
		// product_length were 20, it would ask for offset 30 and length 20 and leave
		// product_offset at 50.
		product_offset = 30;

		hbrft = new GetBookListTask(this, mode);

		hbrft.execute(Jalnovel_API_URL.getInstance().get_GET_BOOK_LIST(), param);
	}

	@Override
	public void onStart() {
		super.onStart();

		// onStart runs every time the fragment becomes visible. The flag limits the automatic
		// fetch to once per view. Later loads come from pull-to-refresh, the reload button or
		// scrolling.
		if (FLAG_FIRST_TIME_ENTER) {
			fetchListFirstTime();
			FLAG_FIRST_TIME_ENTER = false;
		}
	}

	/**
	 * Only the loading box shows while the request runs, and the callback then reveals the grid or
	 * the failure box.
	 */
	private void fetchListFirstTime() {
		mLoadingMessageBox.setVisibility(View.VISIBLE);
		mLoadingFailMessageBox.setVisibility(View.INVISIBLE);
		mGridView.setVisibility(View.INVISIBLE);

		refreshList("first_time");
	}

	@SuppressWarnings("deprecation")
	private void connectLayoutWithObjects(View layoutView) {
		// Search Bar
		mSearchKeyEditText = (EditText) layoutView.findViewById(R.id.search_bar)
				.findViewById(R.id.keyword_edit_text);
		mSearchButton = (ImageButton) layoutView.findViewById(R.id.search_bar)
				.findViewById(R.id.button_do_search);
		mSearchButton.setOnClickListener(new OnSearchButtonClickListener());

		// Cell Type Change Buttons
		mSetCellButton_short = (ImageButton) layoutView
				.findViewById(R.id.search_bar).findViewById(
						R.id.button_set_cell_to_short);
		mSetCellButton_tall = (ImageButton) layoutView
				.findViewById(R.id.search_bar).findViewById(
						R.id.button_set_cell_to_tall);
		OnCellTypeButtonClickListener octbcl = new OnCellTypeButtonClickListener();
		mSetCellButton_short.setOnClickListener(octbcl);
		mSetCellButton_tall.setOnClickListener(octbcl);

		// Only ACTION_DOWN is handled, so one press of Enter or Search starts one search.
		// Returning true consumes the key so the text field does not get it.
		mSearchKeyEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isKeyUsed = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER
							|| keyCode == KeyEvent.KEYCODE_SEARCH) {
						performSearch();
						isKeyUsed = true;
					}
				}
				return isKeyUsed;
			}
		});
		
		// Any focus change, gained or lost, clears the hint.
		mSearchKeyEditText
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						mSearchKeyEditText.setHint("");
						InputMethodManager inputMethodManager = (InputMethodManager) mFragment
								.getActivity().getSystemService(
										Context.INPUT_METHOD_SERVICE);
						inputMethodManager.toggleSoftInputFromWindow(
								mSearchKeyEditText.getApplicationWindowToken(),
								InputMethodManager.SHOW_FORCED, 0);
					}
				});

		// UI for loading and message
		mLoadingMessageBox = (RelativeLayout) layoutView
				.findViewById(R.id.loading_message_box);
		mLoadingFailMessageBox = (RelativeLayout) layoutView
				.findViewById(R.id.loading_fail_message_box);
		mReloadButton = (Button) layoutView.findViewById(R.id.reload_button);
		mReloadButton.setOnClickListener(new OnReloadButtonClickListener());

		// Grid View
		mGridView = (PullToRefreshGridView) layoutView
				.findViewById(R.id.product_grid_view);

		// Coming Soon
		mComingSoonImageView = layoutView.findViewById(R.id.coming_soon);
		// Consuming every touch keeps touches on this view from passing to the views behind it.
		mComingSoonImageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	/**
	 * An unset preference reads as 0, which selects the tall button, and any other value selects
	 * the short button.
	 */
	private void updateCellTypeButtonImage() {
		int first_time_set = 0;
		int cell_type_choice = SharedPrefUtil.getSetting_int(
				mFragment.getActivity(), "SHARED_PREF_PRODUCT_LIST_TYPE", first_time_set);

		if (cell_type_choice == 0) {
			mSetCellButton_tall.setSelected(true);
			mSetCellButton_short.setSelected(false);
		} else {
			mSetCellButton_tall.setSelected(false);
			mSetCellButton_short.setSelected(true);
		}
	}

	/**
	 * Reads the value just stored by OnCellTypeButtonClickListener. A value of 1 gives one column
	 * in adapter mode 1, and 0 gives the product_grid_column_num resource's column count in mode
	 * 0. Any other value keeps the current adapter. The new adapter wraps the same mProductList,
	 * so the loaded books stay and no request is made.
	 */
	private void onCellTypeChange() {
		// SetNewImageForCellTypeButton
		int first_time_set = 0;
		int cell_type_choice = SharedPrefUtil.getSetting_int(
				mFragment.getActivity(), "SHARED_PREF_PRODUCT_LIST_TYPE", first_time_set);
		updateCellTypeButtonImage();

		if (cell_type_choice == 1) {
			m_adapter_product = new ProductListAdapter(getActivity(),
					mProductList, 1);
			mGridView.setNumColumn(1);
			mGridView.setAdapter(m_adapter_product);

		} else if (cell_type_choice == 0) {
			m_adapter_product = new ProductListAdapter(getActivity(),
					mProductList, 0);
			mGridView
					.setNumColumn(getActivity().getResources().getInteger(
							R.integer.product_grid_column_num));
			mGridView.setAdapter(m_adapter_product);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Always returns 0. Any exception inside is printed, and the views stay as they were when it
	 * was thrown.
	 */
	@Override
	public int onTaskDone_GetBookList_refresh(GetBookListResponseBean data,
			String mode) {

		List<ProductBean> products = data.getProducts();

		try {
			List<ProductBean> newItems = products;

			// Only a pull gesture starts the refresh indicator, so first_time loads, including
			// those from the reload button, skip onRefreshComplete.
			if (!mode.equals("first_time")) {
				mGridView.onRefreshComplete();
			}

			if (newItems != null) {
				Log.e("Fetch Product List Done", "Num of product: "
						+ newItems.size());
				// The response's list object becomes the one that later load-more pages are added
				// to.
				mProductList = newItems;

				int first_time_set = 0;
				int list_ui_type = SharedPrefUtil.getSetting_int(getActivity(),
						"SHARED_PREF_PRODUCT_LIST_TYPE", first_time_set);
				m_adapter_product = new ProductListAdapter(getActivity(),
						mProductList, list_ui_type);

				if (list_ui_type == 0) {
					mGridView.setNumColumn(getActivity().getResources()
							.getInteger(R.integer.product_grid_column_num));
					mGridView.setAdapter(m_adapter_product);
				} else {
					mGridView.setNumColumn(1);
					mGridView.setAdapter(m_adapter_product);
				}

				mLoadingFailMessageBox.setVisibility(View.INVISIBLE);
				mLoadingMessageBox.setVisibility(View.INVISIBLE);
				mGridView.setVisibility(View.VISIBLE);
			} else {
				Log.e("Fetch Product List Done", "Num of product: NULL");
				mLoadingFailMessageBox.setVisibility(View.VISIBLE);
				mLoadingMessageBox.setVisibility(View.INVISIBLE);
				mGridView.setVisibility(View.INVISIBLE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	@Override
	public void onTaskDone_GetBookList_loadmore(GetBookListResponseBean data) {
		List<ProductBean> newItems = data.getProducts();

		if (newItems != null) {

			// The placeholder from loadMore is the last row, so it is removed before appending.
			// For example, a list of 31 entries whose entry 30 is loading_row loses it and then
			// grows by the page size.
			int last_row_index = mProductList.size() - 1;

			if (last_row_index >= 0
					&& mProductList.get(last_row_index).getProductId()
							.equals("loading_row"))
				mProductList.remove(last_row_index);

			Log.e("Fetch Product List Done", "Num of product: "
					+ newItems.size());
			for (ProductBean book : newItems) {
				mProductList.add(book);
			}
			if (m_adapter_product != null) {
				m_adapter_product.notifyDataSetChanged();
			}
			// The flag is only cleared when a page came back.
			FLAG_IS_FETCHING = false;
		} else {
			Log.e("Fetch Product List Done", "Num of product: NULL");
		}
	}

	private class OnSearchButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			performSearch();
		}
	}

	private class OnCellTypeButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v.equals(mSetCellButton_short)) {
				SharedPrefUtil.storeSetting_int(getActivity(),
						"SHARED_PREF_PRODUCT_LIST_TYPE",
						1);
			} else if (v.equals(mSetCellButton_tall)) {
				SharedPrefUtil.storeSetting_int(getActivity(),
						"SHARED_PREF_PRODUCT_LIST_TYPE",
						0);
			}
			onCellTypeChange();
		}

	}

	private class OnReloadButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			fetchListFirstTime();
		}
	}

	/**
	 * Without an adapter no list has loaded yet, so nothing is requested and the flag is released
	 * right away.
	 */
	private void loadMore() {
		FLAG_IS_FETCHING = true;

		if (m_adapter_product != null) {

			// The placeholder, marked by the product id loading_row, sits at the end of the list
			// until onTaskDone_GetBookList_loadmore removes it.
			ProductBean loadingRow = new ProductBean();
			loadingRow.setProductId("loading_row");

			mProductList.add(loadingRow);
			m_adapter_product.notifyDataSetChanged();

			String param = genParam(product_offset, product_length, SORTING_KEY);

			// The offset advances before the response comes, so the next load-more asks for the
			// page after this one.
			product_offset += product_length;

			hbrft = new GetBookListTask(mFragment, "load_more");

			hbrft.execute(Jalnovel_API_URL.getInstance().get_GET_BOOK_LIST(), param);
		} else
			FLAG_IS_FETCHING = false;
	}

	private class OnGridViewLastItemVisibleListener implements
			PullToRefreshBase.OnLastItemVisibleListener {

		@Override
		public void onLastItemVisible() {

			Log.i("CALL", "onLastItemVisible() called");

			if (!FLAG_IS_FETCHING)
				loadMore();
		}

	}

	private class OnGridViewRefreshListener implements
			PullToRefreshBase.OnRefreshListener<GridView> {

		@Override
		public void onRefresh(PullToRefreshBase<GridView> refreshView) {
			refreshList("refresh");
		}

	}

	private class OnGridViewItemClickListener implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View arg1,
				int position, long arg3) {
			// Opens the detail and purchase screen with the id of the tapped row's product.
			ProductBean product = (ProductBean) adapterView
					.getItemAtPosition(position);

			Intent intent = new Intent(getActivity(),
					BookDetailAndBuyActivity.class);
			intent.putExtra("product_id", product.getProductId());
			getActivity().startActivity(intent);
		}
	}

	/**
	 * Detaches any running request, as refreshList does. If the view is not recreated, the next
	 * onStart does not fetch again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (hbrft != null)
			hbrft.detach();
	}

	@Override
	public void onTaskDone_GetTodayBookCount(BookStatisticBean bean) {

	}

}
