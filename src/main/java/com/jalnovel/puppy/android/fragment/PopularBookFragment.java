/*
 * Shows a pull-to-refresh grid of books sorted by "downloadNum", fetched in pages from the
 * book-list endpoint through GetBookListTask. The first onStart after a view is created shows a
 * loading box and requests the first 30 items; pull-to-refresh and the reload button request them
 * again, and reaching the last visible item appends the next page. The task reports back through
 * onTaskDone_GetBookList_refresh, which replaces the list and adapter, or
 * onTaskDone_GetBookList_loadmore, which appends to it. The pending task in hbrft, product_offset
 * and FLAG_IS_FETCHING are shared by these paths, and refreshList detaches any pending task before
 * starting its own. Search text opens a search-result screen, and tapping an item opens a detail
 * screen with its product id.
 */
package com.jalnovel.puppy.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import com.fedorvlasov.lazylist.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.activity.BookDetailAndBuyActivity;
import com.jalnovel.puppy.android.activity.SearchResultActivity;
import com.jalnovel.puppy.android.adapter.ProductListAdapter;
import com.jalnovel.puppy.android.model.FetchProductRowInterface;
import com.jalnovel.puppy.android.model.GetBookListResponseBean;
import com.jalnovel.puppy.android.model.ProductBean;
import com.jalnovel.puppy.android.other.Jalnovel_API_URL;
import com.jalnovel.puppy.android.task.GetBookListTask;
import com.jalnovel.puppy.android.util.SharedPrefUtil;

import java.util.ArrayList;
import java.util.List;

public class PopularBookFragment extends ProductListFragment implements
FetchProductRowInterface
{
	private View layoutView;
    /**
     * This fragment, set in onCreate, so the anonymous listeners can reach it.
     */
    private PopularBookFragment mFragment;
	public ImageLoader imageLoader;
	/**
	 * Sort key sent with load-more requests; refreshList passes the same text as a literal.
	 */
	private final String SORTING_KEY = "downloadNum";


	private EditText mSearchKeyEditText;
	private ImageButton mSearchButton;
	private PullToRefreshGridView mGridView;
    private RelativeLayout mLoadingMessageBox;
    private RelativeLayout mLoadingFailMessageBox;
    private Button mReloadButton;
    /**
     * Items shown in the grid; a refresh replaces this list object, while a load-more appends to
     * it and then calls notifyDataSetChanged.
     */
    private List<ProductBean> mListItems = new ArrayList<ProductBean>();
    /**
     * Stays null until the first refresh that returns products, which is why loadMore and
     * refreshBuyButtons check it.
     */
    private ProductListAdapter mAdapter;

    /**
     * Blocks overlapping load-more requests. Set by loadMore and cleared when a load-more response
     * carries products, when a refresh starts, or when there is no adapter yet.
     */
    private boolean FLAG_IS_FETCHING = false;
    /**
     * Makes the initial fetch happen on the first onStart after the view is made. Later starts of
     * the same view keep the list they already have.
     */
    private boolean FLAG_FIRST_TIME_ENTER = true;
 
	public static PopularBookFragment init()
	{
		PopularBookFragment frag = new PopularBookFragment();
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		imageLoader = new ImageLoader(this.getActivity()
				.getApplicationContext());
        mFragment = this;
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		layoutView = inflater.inflate(R.layout.fragment_today_book, container, false);
		// A new view has an empty grid, so its first start fetches the list again.
		FLAG_FIRST_TIME_ENTER = true;
		
		// Must run before the listeners below, because it assigns mGridView.
		connectLayoutWithObjects();

		// Set after connectLayoutWithObjects has set its own refresh listener; both call
		// refreshList with "refresh".
		mGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                refreshList("refresh");
            }
        });

		mGridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                Log.i("CALL", "onLastItemVisible() called");
                // The event fires every time the last item comes into view, so the flag stops a
                // second page request from starting while one is pending.
                if(!FLAG_IS_FETCHING) {
                    loadMore();
                }

            }
        });

		mGridView.setOnItemClickListener(new OnGridViewItemClickListener());
        return layoutView;
	}

    public void clearSearchKey() {
        mSearchKeyEditText.setText("");
    }

    /**
     * Does nothing until a refresh has built an adapter.
     */
    public void refreshBuyButtons() {
        if ( mAdapter != null ) {
            mAdapter.refreshBuyButtons();
        }
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
    /*
     * Public Method
     */

    public void refreshList(String mode) {
        // A pending request, such as a load-more, would add its stale page to the new list.
        if ( hbrft != null ) {
            hbrft.detach();
        }
        FLAG_IS_FETCHING = false;
        // Always asks for items 0 to 29 whatever product_length is; with product_offset set to 30
        // below, the next loadMore asks from 30 and moves the offset to 60.
        String param = this.genParam(0, 30, "downloadNum");
        this.product_offset = 30; // Set the product_offset back to beginning to restart the fetch process
        // start http request
        hbrft = new GetBookListTask(this, mode);
        hbrft.execute( Jalnovel_API_URL.getInstance().get_GET_BOOK_LIST(),
                param);
    }

    /*
     *  Life Circle
     */

    @Override
    public void onStart() {
        super.onStart();

        if (FLAG_FIRST_TIME_ENTER == true) {
            fetchListFirstTime();
            FLAG_FIRST_TIME_ENTER = false;
        }
    }

    /**
     * Shows only the loading box; the refresh callback then shows either the grid or the failure
     * box.
     */
    private void fetchListFirstTime() {
        mLoadingMessageBox.setVisibility(View.VISIBLE);
        mLoadingFailMessageBox.setVisibility(View.INVISIBLE);
        mGridView.setVisibility(View.INVISIBLE);
        refreshList("first_time");
    }

	/**
	 * action of search_button
	 */
	private class OnSearchButtonClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
            performSearch();
        }
	}

	/**
	 * Only newline characters are removed, so text made of spaces still has a length above zero
	 * and opens the search screen.
	 */
	private void performSearch()
    {
        // Search the product by search_key
        String search_key = mSearchKeyEditText.getText().toString();
        // Trim the \n char
        search_key = search_key.replace("\n", "");
        if (search_key.length() > 0) {
            Intent intent = new Intent(getActivity(),
                    SearchResultActivity.class);
            intent.putExtra("search_key", search_key);
            getActivity().startActivity(intent);
        }
    }

	private void connectLayoutWithObjects()
	{
		mSearchKeyEditText = (EditText) layoutView.findViewById(
                R.id.search_bar).findViewById(R.id.keyword_edit_text);
		mSearchButton = (ImageButton) layoutView.findViewById(
                R.id.search_bar).findViewById(R.id.button_do_search);
		mSearchButton.setOnClickListener(new OnSearchButtonClickListener());
        mSearchKeyEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacts only to key-down of Enter or Search; returning true consumes that key so
                // the text view does not handle it as well.
                if((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_SEARCH ))
                        ) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        mSearchKeyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on both gaining and losing focus, so the hint is cleared and the soft
                // keyboard toggled each time focus changes.
                mSearchKeyEditText.setHint("");
                InputMethodManager inputMethodManager = (InputMethodManager)
                        mFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInputFromWindow(
                        mSearchKeyEditText.getApplicationWindowToken(),
                        InputMethodManager.SHOW_FORCED, 0);
            }
        });
        mGridView = (PullToRefreshGridView) layoutView.findViewById(R.id.book_grid);
        mGridView.setOnRefreshListener(new OnGridViewRefreshListener());

        mLoadingMessageBox = (RelativeLayout) layoutView.findViewById(R.id.loading_message_box);
        mLoadingFailMessageBox = (RelativeLayout) layoutView.findViewById(R.id.loading_fail_message_box);

        mReloadButton = (Button) layoutView.findViewById(R.id.reload_button);
        mReloadButton.setOnClickListener(new OnReloadButtonClickListener());
    }


    private class OnReloadButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Reload takes the same path as the first load, showing the loading box again.
            fetchListFirstTime();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if ( hbrft != null ) {
            // detach the task running in background
            hbrft.detach();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Serves both the first-time and the pull-to-refresh responses; data is read before the try,
     * so only later failures are caught and printed.
     */
    @Override
    public int onTaskDone_GetBookList_refresh(GetBookListResponseBean data, String mode){
        List<ProductBean> products = data.getProducts();
        try{
            List<ProductBean> newItems = products;
            // Call onRefreshComplete when the list has been refreshed.

            if (!mode.equals("first_time")) mGridView.onRefreshComplete();

            if ( newItems != null ) {
                Log.e("Fetch Product List Done", "Num of product: " + newItems.size());
                // The response list becomes the shown list, dropping any appended pages and a
                // leftover loading row.
                mListItems = newItems;

                // Get the UI_TYPE from setting
                int list_ui_type = SharedPrefUtil.getSetting_int(this.getActivity(),
                        "SHARED_PREF_PRODUCT_LIST_TYPE",
                        0);

                // A new adapter on every refresh; from here on loadMore can append pages.
                mAdapter = new ProductListAdapter(this.getActivity(),
                        mListItems, list_ui_type);

                if ( list_ui_type == 0 ) {
                    mGridView.setNumColumn(getActivity().getResources()
                            .getInteger(R.integer.product_grid_column_num));
                    mGridView.setAdapter(mAdapter);
                } else {
                    mGridView.setNumColumn(1);
                    mGridView.setAdapter(mAdapter);
                }

                mLoadingFailMessageBox.setVisibility(View.INVISIBLE);
                mLoadingMessageBox.setVisibility(View.INVISIBLE);
                mGridView.setVisibility(View.VISIBLE);
            }
            else {
                // TODO: add some hint or handle NULL data
                Log.e("Fetch Product List Done", "Num of product: NULL");
                mLoadingFailMessageBox.setVisibility(View.VISIBLE);
                mLoadingMessageBox.setVisibility(View.INVISIBLE);
                mGridView.setVisibility(View.INVISIBLE);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        // The result is always 0.
        return 0;
    }

    @Override
    public void onTaskDone_GetBookList_loadmore(GetBookListResponseBean data){
        List<ProductBean> newItems = data.getProducts();

        if ( newItems != null ) {
            // Only the last row is checked for the marker, because loadMore appends it at the end.
            int last_row_index = mListItems.size() - 1;

            if (last_row_index >= 0) {
                // Remove the loading row page when adding new elements
                if (mListItems.get(last_row_index).getProductId().equals("loading_row") == true) {
                    mListItems.remove(last_row_index);
                }
            }

            Log.e("Fetch Product List Done", "Num of product: " + newItems.size());

            // FIXME: Without reinitialize the adapter
            for (ProductBean book : newItems) {
                mListItems.add(book);
            }

            // The adapter is told to redraw only after all new rows are in the list.
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }

            // Cleared only when products came back; with a null list the flag and the loading row
            // stay until refreshList runs.
            FLAG_IS_FETCHING = false;
        }
        else {
            // TODO: add some hint or handle NULL data
            Log.e("Fetch Product List Done", "Num of product: NULL");
        }
    }

    private void loadMore() {
        // Set first and cleared below when there is no adapter to append to.
        FLAG_IS_FETCHING = true;

        if ( mAdapter != null ) {
            // Add the loading row page
            ProductBean loadingRow = new ProductBean();
            loadingRow.setProductId("loading_row");
            mListItems.add(loadingRow);
            mAdapter.notifyDataSetChanged();

            // start http request
            String param = this.genParam(product_offset, product_length, SORTING_KEY);
            product_offset += product_length; // Increase the product_offset
            // Stored in hbrft so a refresh or onStop can detach it.
            hbrft = new GetBookListTask(mFragment, "load_more");
            hbrft.execute(Jalnovel_API_URL.getInstance().get_GET_BOOK_LIST(),
                    param);
        }
        else {
            FLAG_IS_FETCHING = false;
        }
    }




	private class OnGridViewRefreshListener implements PullToRefreshBase.OnRefreshListener<GridView>
    {
        @Override
        public void onRefresh(PullToRefreshBase<GridView> refreshView) {
            // Do work to refresh the list here.
            refreshList("refresh");
        }
    }

	private class OnGridViewItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id)
		{
			// The item comes from the adapter at the tapped position and is cast to ProductBean.
			ProductBean product = (ProductBean) adapterView.getItemAtPosition(position);

			Intent intent = new Intent(getActivity(),
					BookDetailAndBuyActivity.class);
			// Send product_id to next activity
			intent.putExtra("product_id", product.getProductId());
			getActivity().startActivity(intent);
		}
	}

}
