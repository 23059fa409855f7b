/*
 * Shows a home screen with two tabs, cuttings and books, in a pull-to-refresh grid, and opens a
 * detail screen, a web page or search results from it. A tab switch or pull-down calls
 * refreshList, which starts a GetCuttingListTask for the first page of 30 rows while the cutting
 * list is current. The onTaskDone_*_refresh callbacks then swap in a new adapter and show either
 * the grid or the failure box. Reaching the last row calls loadMore, which appends a placeholder
 * row and requests the page at list_offset; the matching loadmore callback removes the placeholder
 * and appends the page. FLAG_IS_FETCHING, list_offset and the current list type are shared by
 * these paths, and the tall/short cell choice lives in shared preferences.
 */
package com.jalnovel.puppy.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.jalnovel.puppy.android.activity.WebViewActivity;
import com.jalnovel.puppy.android.adapter.CuttingListAdapter;
import com.jalnovel.puppy.android.adapter.ProductListAdapter;
import com.jalnovel.puppy.android.model.BookStatisticBean;
import com.jalnovel.puppy.android.model.CuttingBean;
import com.jalnovel.puppy.android.model.FetchProductRowInterface;
import com.jalnovel.puppy.android.model.GetBookCountInterface;
import com.jalnovel.puppy.android.model.GetBookListResponseBean;
import com.jalnovel.puppy.android.model.GetCuttingListResponseBean;
import com.jalnovel.puppy.android.model.ProductBean;
import com.jalnovel.puppy.android.other.Jalnovel_API_URL;
import com.jalnovel.puppy.android.task.GetBookListTask;
import com.jalnovel.puppy.android.task.GetCuttingListTask;
import com.jalnovel.puppy.android.util.PuppyToaster;
import com.jalnovel.puppy.android.util.SharedPrefUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomepageFragment extends Fragment implements FetchProductRowInterface,GetBookCountInterface {

	/**
	 * Sent as the "sorting" value of every book page request built by genBookParam.
	 */
	private final String SORTING_KEY = "createdate";
	
	private Button mTabButtonLeft;
	private Button mTabButtonRight;
	
	private View mComingSoonImageView;
	
	private RelativeLayout mLoadingMessageBox;
	private RelativeLayout mLoadingFailMessageBox;
	private ImageButton mSetCellButton_short;
	private ImageButton mSetCellButton_tall;
	
	private Button mReloadButton;
	
	private PullToRefreshGridView mGridView;
	
	private ImageButton mSearchButton;
	private EditText mSearchKeyEditText;
	
	public ImageLoader imageLoader;
	
	/**
	 * Rows behind the current adapters; loadMore and the loadmore callbacks append to these lists
	 * in place, while the refresh callbacks replace them with the lists from the response.
	 */
	private List<ProductBean> m_list_product = new ArrayList<ProductBean>();
	private List<CuttingBean> m_list_cutting = new ArrayList<CuttingBean>();
	
	private ProductListAdapter m_adapter_product;
	private CuttingListAdapter m_adapter_cutting;
	
	
	
	/**
	 * True while a load-more page is outstanding, so the last-item listener does not start a
	 * second one. loadMore sets it; the loadmore callbacks, refreshList and loadMore itself (when
	 * no adapter matches) clear it.
	 */
	private boolean FLAG_IS_FETCHING = false;
	
	/**
	 * Only compared for equality, so the two values just need to differ. The current type decides
	 * which list, adapter, request and click target are used.
	 */
	private final int TYPE_CUTTING = 100;
	private final int TYPE_BOOK = 200;
	private int m_current_list_type = TYPE_CUTTING;
	
	/**
	 * Offset of the next page to request. A cutting refresh sets it to 30, so the first load-more
	 * asks for offset 30 and moves it to 60; the next asks for 60 and moves it to 90.
	 */
	private int list_offset = 0;
	
	public static HomepageFragment init() {
		
		HomepageFragment frag = new HomepageFragment();
		return frag;
	}
	
	private View layoutView;

	private HomepageFragment mFragment;

	/**
	 * Last cutting task started, by either refreshList or loadMore, kept so refreshList and onStop
	 * can detach it.
	 */
	private GetCuttingListTask gclt;
	
	/**
	 * Does nothing until the first book list response has built a product adapter.
	 */
	public void refreshBuyButtons(){
		if(m_adapter_product!=null){
		m_adapter_product.refreshBuyButtons();
		}
	}
	
	public HomepageFragment(){
		
	}
	
	/**
	 * Page size for every request, and the step by which list_offset advances.
	 */
	private final int request_list_length = 30;

	/**
	 * Keeps a reference to this fragment for the listener classes and task callbacks, which reach
	 * the activity through it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imageLoader = new ImageLoader(getActivity()
				.getApplicationContext());
		mFragment = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		layoutView = inflater.inflate(R.layout.fragment_homepage, container,
				false);
		// Must run before the grid listeners below and before selectTab, since both use the view
		// fields it fills.
		connectLayoutWithObjects(layoutView);
		mGridView.setOnRefreshListener(new OnGridViewRefreshListener());
		mGridView.setOnLastItemVisibleListener(new OnGridViewLastItemVisibleListener());
		mGridView.setOnItemClickListener(new OnGridViewItemClickListener());
		
		
		// Opens the cutting tab, which shows the loading box and requests the first page.
		selectTab(0);
		return layoutView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	
	public void clearSearchKey(){
		mSearchKeyEditText.setText("");
	}
	
	/**
	 * Newlines are removed before the emptiness check, so input made only of line breaks starts no
	 * search. Otherwise the cleaned text goes to the search screen as "search_key".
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

	// ===================================
	// For Loading and Interaction
	// ===================================

	// control for list
	private String genBookParam(int offset, int length) {
		
		// Unlike genCuttingParam, offset and length are written as JSON strings, so offset 30
		// gives "offset":"30"; category is fixed to "0". On a JSONException only the fields added
		// so far are returned.
		JSONObject jo = new JSONObject();
		try {

			jo.put("offset", Integer.toString(offset));
			jo.put("length", Integer.toString(length));
			jo.put("category", "0");
			jo.put("sorting", SORTING_KEY);
		} catch (JSONException e) {
			Log.e("Error","Gen Cutting Param Error");
		}
		return jo.toString();
	}
	private String genCuttingParam(int offset, int length) {
		
		// Offset and length are JSON numbers here, so the second page yields "offset":30 and
		// "length":30.
		JSONObject jo = new JSONObject();
		try {

			jo.put("offset", offset);
			jo.put("length", length);
		} catch (JSONException e) {
			Log.e("Error","Gen Cutting Param Error");
		}
		return jo.toString();
	}
	

	/**
	 * The pull-down indicator is stopped in both branches. A null bean or a negative total count
	 * counts as failure and shows the failure box, whose reload button fetches again. Otherwise a
	 * fresh single-column adapter gets the rows and the total count, and a toast reports the
	 * total.
	 */
	public int onTaskDone_GetCuttingList_refresh(GetCuttingListResponseBean bean, String mode) {
		mGridView.onRefreshComplete();
		
		if (bean != null &&bean.getTotalCount() >= 0) {
		
			
				List<CuttingBean> bean_list = bean.getCutting_bean_list();
				int total_count = bean.getTotalCount();
				// The response's own list becomes the backing list, so later load-more pages are
				// added to it.
				m_list_cutting  = bean_list;
				m_adapter_cutting = new CuttingListAdapter(mFragment ,
						m_list_cutting , total_count);
				mGridView.setNumColumn(1);
				mGridView.setAdapter(m_adapter_cutting);
	
				mLoadingFailMessageBox.setVisibility(View.INVISIBLE);
				mLoadingMessageBox.setVisibility(View.INVISIBLE);
				mGridView.setVisibility(View.VISIBLE);
				
				PuppyToaster.showToast(mFragment.getActivity(), "Cutting 分享\n共"+total_count+"筆");
		} else {
			mLoadingFailMessageBox.setVisibility(View.VISIBLE);
			mLoadingMessageBox.setVisibility(View.INVISIBLE);
			mGridView.setVisibility(View.INVISIBLE);
			
		}
		return 0;
	}

	/**
	 * Success needs a non-null, non-empty product list; an empty page shows the failure box just
	 * as a null response does. The stored cell style picks the layout: 0 uses the
	 * product_grid_column_num resource for the column count, 1 uses a single column. Any exception
	 * is only printed.
	 */
	@Override
	public int onTaskDone_GetBookList_refresh(
			GetBookListResponseBean data, String mode) {
		
		List<ProductBean> products = data != null ? data.getProducts() : null;
		
		try {
			List<ProductBean> newItems = products;
					
			mGridView.onRefreshComplete();
	
			
					
			if(data!=null
					&& data.getProducts()!=null
					&& data.getProducts().size()>0){
				
				m_list_product = newItems;
				int list_ui_type = SharedPrefUtil.getSetting_int(
						getActivity(), "SHARED_PREF_PRODUCT_LIST_TYPE", 0);
				m_adapter_product = new ProductListAdapter(
						getActivity(),
						m_list_product, list_ui_type);
				
				if(list_ui_type==0){
				// tall cell
					mGridView.setNumColumn(getActivity().getResources().getInteger(R.integer.product_grid_column_num));
					mGridView.setAdapter(m_adapter_product);
				}else{
				// short cell
					mGridView.setNumColumn(1);
					mGridView.setAdapter(m_adapter_product);
				}
				
				
				mLoadingFailMessageBox.setVisibility(View.INVISIBLE);
				mLoadingMessageBox.setVisibility(View.INVISIBLE);
				mGridView.setVisibility(View.VISIBLE);
				
				
				
			}else{
				mLoadingFailMessageBox.setVisibility(View.VISIBLE);
				mLoadingMessageBox.setVisibility(View.INVISIBLE);
				mGridView.setVisibility(View.INVISIBLE);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public int onTaskDone_GetCuttingList_loadmore(GetCuttingListResponseBean bean) {

		if (bean != null) {
			if (bean.getCutting_bean_list() != null) {

				List<CuttingBean> cutting_list = bean.getCutting_bean_list();
				
				// For an empty list this is -1, which the check rejects before get is called.
				int last_row_index = m_list_cutting.size() - 1;
				// The placeholder from loadMore is removed only if it is still the last row, found
				// by its "loading_row" id, so it does not remain among the real rows.
				if (last_row_index >= 0
						&& m_list_cutting.get(last_row_index).getCutting_id()
								.equals("loading_row")) {
					m_list_cutting.remove(last_row_index);
				}

				Log.e("Fetch Product List Done",
						"Num of product: " + cutting_list.size());
				for (CuttingBean cutting_bean : cutting_list) {
					m_list_cutting.add(cutting_bean);
				}
				if (m_adapter_cutting != null) {
					m_adapter_cutting.notifyDataSetChanged();
				}

				// Cleared only after the page is appended, so the next last-item event requests
				// the page after it.
				FLAG_IS_FETCHING = false;

			} else {
				Log.e("Fetch Product List Done", "Num of product: NULL");
			}
		}
		return 0;
	}

	/**
	 * Same placeholder removal and append as the cutting version, applied to the product list and
	 * adapter.
	 */
	@Override
	public void onTaskDone_GetBookList_loadmore(
			GetBookListResponseBean data) {
		List<ProductBean> newItems = data.getProducts();
		if(newItems != null){

			int last_row_index = m_list_product.size()-1;
			if(last_row_index>=0&&m_list_product.get(last_row_index).getProductId().equals("loading_row") ){
				m_list_product.remove(last_row_index);
			}

			Log.e("Fetch Product List Done","Num of product: "+newItems.size());
			for(ProductBean book :newItems){
				m_list_product.add(book);
			}
			if(m_adapter_product!=null){
				m_adapter_product.notifyDataSetChanged();
			}
			
			FLAG_IS_FETCHING = false;

		}else{
			Log.e("Fetch Product List Done","Num of product: NULL");
		}
	}

	/**
	 * Requests the first cutting page and sets list_offset to 30 so load-more continues after it.
	 * While the book list is current, nothing is requested.
	 */
	public void refreshList(String mode) {
		
		if (m_current_list_type == TYPE_CUTTING) {
			// A pending request, such as a load-more, would add its stale page to the new list.
			if (gclt != null) {
				gclt.detach();
			}
			// Cleared here rather than by a loadmore callback, so a detached load-more does not
			// keep blocking new pages.
			FLAG_IS_FETCHING = false;
			String param = genCuttingParam(0, request_list_length);
			list_offset = request_list_length;
			gclt = new GetCuttingListTask(this, mode);
			gclt.execute(Jalnovel_API_URL.getInstance().get_GET_CUTTING_LIST(),
					param);
		}
	}

	// ===================================
	// User Interaction
	// ===================================

	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Used by the reload button; resets the screen to the loading box before refreshing with the
	 * "first_time" mode.
	 */
	private void fetchListFirstTime() {
		mLoadingMessageBox.setVisibility(View.VISIBLE);
		mLoadingFailMessageBox.setVisibility(View.INVISIBLE);
		mGridView.setVisibility(View.INVISIBLE);
		refreshList("first_time");
	}

	// ===================================
	// Private methods
	// ===================================

	private void connectLayoutWithObjects(View layoutView) {
		// The cell buttons, search field and search button are found inside the search_bar view.
		// One listener instance serves both tabs and another serves both cell buttons; each tells
		// them apart by the clicked view.
		mTabButtonLeft = (Button) layoutView.findViewById(R.id.tab_button_left);
		mTabButtonRight = (Button) layoutView
				.findViewById(R.id.tab_button_right);

		OnTabButtonClickListener tab_l = new OnTabButtonClickListener();
		mTabButtonLeft.setOnClickListener(tab_l);
		mTabButtonRight.setOnClickListener(tab_l);
		
		
		OnCellTypebuttonClickListener octcl = new OnCellTypebuttonClickListener();
		mSetCellButton_short = (ImageButton) layoutView.findViewById(R.id.search_bar)
				.findViewById(R.id.button_set_cell_to_short);
		mSetCellButton_short.setOnClickListener(octcl);
		mSetCellButton_tall = (ImageButton) layoutView.findViewById(R.id.search_bar)
				.findViewById(R.id.button_set_cell_to_tall);
		mSetCellButton_tall.setOnClickListener(octcl);

		mSearchKeyEditText = (EditText) layoutView.findViewById(R.id.search_bar)
				.findViewById(R.id.keyword_edit_text);
		mSearchButton = (ImageButton) layoutView.findViewById(R.id.search_bar)
				.findViewById(R.id.button_do_search);
		mSearchButton.setOnClickListener(new OnSearchButtonClickListener());
		// Returns true only for a key-down of Enter or Search, consuming that event; the key-up
		// and other keys go on to the field.
		mSearchKeyEditText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				boolean isPerformSearch = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_SEARCH))) {
					// Perform action on key press

					performSearch();
					isPerformSearch = true;
				}
				return isPerformSearch;
			}
		});
		mSearchKeyEditText
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					// The hint is cleared while the field has focus and restored when focus
					// leaves. The soft keyboard is toggled with SHOW_FORCED on every focus change,
					// gaining and losing alike.
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							// by default, the hint is gone
							mSearchKeyEditText.setHint("");
						} else {
							mSearchKeyEditText
									.setHint("全站搜尋/我的書櫃搜尋");
						}
						InputMethodManager imm = (InputMethodManager) mFragment
								.getActivity().getSystemService(
										Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInputFromWindow(
								mSearchKeyEditText.getApplicationWindowToken(),
								InputMethodManager.SHOW_FORCED, 0);
					}
				});

		mLoadingMessageBox = (RelativeLayout) layoutView
				.findViewById(R.id.loading_message_box);
		mLoadingFailMessageBox = (RelativeLayout) layoutView
				.findViewById(R.id.loading_fail_message_box);
		mReloadButton = (Button) layoutView.findViewById(R.id.reload_button);
		mReloadButton.setOnClickListener(new OnReloadButtonClickListener());

		mGridView = (PullToRefreshGridView) layoutView
				.findViewById(R.id.product_grid_view);
		
		mComingSoonImageView = layoutView.findViewById(R.id.coming_soon);
	}

	/**
	 * Reads the stored cell style (0 tall, 1 short, default 0) and marks the matching button
	 * selected. A new product adapter over the same m_list_product is set only while the book list
	 * is current; on the cutting tab only the buttons change.
	 */
	public void onCellTypeChange(){
		int cell_type_choice = SharedPrefUtil.getSetting_int(mFragment.getActivity(), 
				"SHARED_PREF_PRODUCT_LIST_TYPE", 0);
		if(cell_type_choice==0){
			mSetCellButton_tall.setSelected(true);
			mSetCellButton_short.setSelected(false);
		}else{
			mSetCellButton_tall.setSelected(false);
			mSetCellButton_short.setSelected(true);
		}

		
		if(cell_type_choice==1 && m_current_list_type==TYPE_BOOK){
		// short cell
			m_adapter_product = new ProductListAdapter(
					getActivity(),
					m_list_product, 1);
			mGridView.setNumColumn(1);
			mGridView.setAdapter(m_adapter_product);
		}else if(cell_type_choice==0 && m_current_list_type==TYPE_BOOK){
		// tall cell
			m_adapter_product = new ProductListAdapter(
					getActivity(),
					m_list_product, 0);
			mGridView.setNumColumn(getActivity().getResources().getInteger(R.integer.product_grid_column_num));
			mGridView.setAdapter(m_adapter_product);
		}
	}
	
	/**
	 * Tab 0 shows cuttings and tab 1 books; any other value only shows the loading box and resets
	 * list_offset. Both tabs hide the grid until a refresh callback decides what to show.
	 */
	private void selectTab(int which) {

		mLoadingFailMessageBox.setVisibility(View.INVISIBLE);
		mLoadingMessageBox.setVisibility(View.VISIBLE);
		mGridView.setVisibility(View.INVISIBLE);
		list_offset = 0;
		if (which == 0) {
					
			mComingSoonImageView.setVisibility(View.GONE);
			// The hidden overlay's listener returns false, so it consumes no touches.
			mComingSoonImageView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
			
			mSetCellButton_short.setVisibility(View.GONE);
			mSetCellButton_tall.setVisibility(View.GONE);
			onCellTypeChange();
			mTabButtonLeft.setSelected(true);
			mTabButtonRight.setSelected(false);
			
			// Set before refreshList, which issues a request only for the cutting type.
			m_current_list_type = TYPE_CUTTING;
			refreshList("refresh");


			
		} else if (which == 1) {
           
			mComingSoonImageView.setVisibility(View.VISIBLE);
			// On the book tab the overlay is shown and its listener returns true, so touches on it
			// stop there.
			mComingSoonImageView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
            
			mSetCellButton_short.setVisibility(View.VISIBLE);
			mSetCellButton_tall.setVisibility(View.VISIBLE);
			mTabButtonLeft.setSelected(false);
			mTabButtonRight.setSelected(true);
			m_current_list_type = TYPE_BOOK;
			refreshList("refresh");
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Last book task started by loadMore, kept so onStop can detach it; it stays null until the
	 * first book load-more.
	 */
	private GetBookListTask hbrft = null;

	
	// ===================================
	// Private methods
	// ===================================


	
	private void loadMore() {

		// Set first so no second last-item event can start another page. The branch follows the
		// current list type and needs that type's adapter; the placeholder row is appended and
		// shown at once, before the request. With no matching adapter nothing is requested and the
		// flag is cleared again.
		FLAG_IS_FETCHING = true;
		if (m_adapter_product != null && m_current_list_type==TYPE_BOOK) {
			ProductBean loadingRow = new ProductBean();
			loadingRow.setProductId("loading_row");
			m_list_product.add(loadingRow);
			m_adapter_product.notifyDataSetChanged();

			// Built before list_offset advances, so offset 30 is requested and 60 is left for the
			// next call.
			String param = genBookParam(list_offset, request_list_length);

			list_offset += request_list_length;
			hbrft = new GetBookListTask(mFragment, "load_more");
			hbrft.execute(
					Jalnovel_API_URL.getInstance().get_GET_BOOK_LIST(), param);
		} else if(m_adapter_cutting != null && m_current_list_type==TYPE_CUTTING){
			
			
			CuttingBean loadingRow = new CuttingBean();
			loadingRow.setCutting_id("loading_row");
			m_list_cutting.add(loadingRow);
			m_adapter_cutting.notifyDataSetChanged();

			String param = genCuttingParam(list_offset, request_list_length);

			list_offset += request_list_length;
			// Replaces gclt, so refreshList and onStop detach this load-more task rather than an
			// earlier one.
			gclt = new GetCuttingListTask(mFragment, "load_more");
			gclt.execute(Jalnovel_API_URL.getInstance().get_GET_CUTTING_LIST() , param);
		}else{
			FLAG_IS_FETCHING = false;
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		if (hbrft != null) {
			hbrft.detach();
		}
		if (gclt != null) {
			gclt.detach();
		}
	}
	
	private class OnCellTypebuttonClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			// Short cells store 1 and tall cells 0 under the key read by onCellTypeChange and the
			// book refresh callback; onCellTypeChange then applies the choice.
			if (v.equals(mSetCellButton_short)) {
				SharedPrefUtil.storeSetting_int(getActivity(), 
						"SHARED_PREF_PRODUCT_LIST_TYPE", 1);
			}else if(v.equals(mSetCellButton_tall)){
				SharedPrefUtil.storeSetting_int(getActivity(), 
						"SHARED_PREF_PRODUCT_LIST_TYPE", 0);
			}
			
			onCellTypeChange();
		}
	}

	private class OnTabButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			// This listener is attached only to the two tab buttons, so anything but the left one
			// selects tab 1.
			if (v.equals(mTabButtonLeft)) {

				selectTab(0);

			} else {
				selectTab(1);
			}
		}
	}

	private class OnSearchButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			// Clearing focus first fires the focus listener, which restores the hint before the
			// search screen opens.
			mSearchKeyEditText.clearFocus();
			performSearch();

		}
	}

	private class OnReloadButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			fetchListFirstTime();
		}
	}
	
	private class OnGridViewLastItemVisibleListener implements PullToRefreshBase.OnLastItemVisibleListener{

		@Override
		public void onLastItemVisible() {
			Log.i("CALL", "onLastItemVisible() called");
			// Last-item events that arrive while a page is pending are dropped.
			if(!FLAG_IS_FETCHING){
				loadMore();
			}
			
		}
		
	}
	
	private class OnGridViewRefreshListener implements PullToRefreshBase.OnRefreshListener<GridView>{
		@Override
		public void onRefresh(PullToRefreshBase<GridView> refreshView) {
			// A pull-down restarts from the first page and, through refreshList, detaches any
			// pending cutting request.
			refreshList("refresh");
		}
	}
	
	private class OnGridViewItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> adapterView, View arg1,
				int position, long arg3) {
		
			// The clicked row is cast by the current list type. A book opens the detail-and-buy
			// screen by product id; a cutting opens its url, titled with its title, in the web
			// view screen.
			if(m_current_list_type==TYPE_BOOK){
				ProductBean product = (ProductBean) adapterView.getItemAtPosition(position);
				Intent intent = new Intent(getActivity(), BookDetailAndBuyActivity.class);
				intent.putExtra("product_id", product.getProductId());
				getActivity().startActivity(intent);
			}else{
				CuttingBean cutting = (CuttingBean) adapterView.getItemAtPosition(position);
				Intent intent = new Intent(getActivity(), WebViewActivity.class);
				intent.putExtra("title", cutting.getTitle());
				intent.putExtra("url", cutting.getUrl());
				getActivity().startActivity(intent);
			}



		}
		
	}

	/**
	 * Needed by GetBookCountInterface; this screen does nothing with the count.
	 */
	@Override
	public void onTaskDone_GetTodayBookCount(BookStatisticBean bean) {
		
	}
	

}
