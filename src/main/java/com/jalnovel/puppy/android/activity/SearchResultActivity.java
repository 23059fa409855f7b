/*
 * Runs a keyword search over four result categories (all, cutting, ebook, bookshelf) and shows
 * each as a tab over one shared GridView. sendSearchRequest fires four independent
 * SearchRequestNewTask requests. Each first-page response comes back through
 * onSearchDone_first_time with its searchType, which stores the list in rList_1 to rList_4, resets
 * the paging cursors and rebuilds the tab labels and adapter. Scrolling to the end of tabs 1 to 3
 * builds a page request, and loadMore appends a placeholder row. onSearchDone_load_more swaps that
 * row for the new page and lowers FLAG_IS_FETCHING, which, together with LOAD_FIRST_TIME_DONE,
 * gates the scroll trigger. Bookshelf items open a downloaded copy in the reader or are downloaded
 * first, and login results return through onActivityResult to resume the bookshelf search or a
 * cutting collection.
 */
package com.jalnovel.puppy.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.adapter.SearchProductListAdapter;
import com.jalnovel.puppy.android.model.DownloadedBookListNode;
import com.jalnovel.puppy.android.model.OnDownloadBookDoneInterface;
import com.jalnovel.puppy.android.model.ProductBean;
import com.jalnovel.puppy.android.model.SearchResponseBean;
import com.jalnovel.puppy.android.model.SearchResponseNewBean;
import com.jalnovel.puppy.android.other.Jalnovel_API_URL;
import com.jalnovel.puppy.android.task.CollectCuttingInSearchTask;
import com.jalnovel.puppy.android.task.DownloadBookRequestTask;
import com.jalnovel.puppy.android.task.SearchRequestNewTask;
import com.jalnovel.puppy.android.task.SearchRequestTask;
import com.jalnovel.puppy.android.util.DownloadedBookListDBManipulator;
import com.jalnovel.puppy.android.util.EbookStatusUtil;
import com.jalnovel.puppy.android.util.PuppyToaster;
import com.jalnovel.puppy.android.util.SharedPrefUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The interface's onTaskDone_downloadBook is where this class handles the outcome of a download
 * started by downloadBook.
 */
public class SearchResultActivity extends ActionBarActivity implements OnDownloadBookDoneInterface {

    /**
     * These four tags go with every search request and are matched again in the callbacks to
     * choose the tab and list a response belongs to. They are also passed to the adapter as its
     * layout type.
     */
    public final static String SEARCH_TYPE_ALL = "all";
    public final static String SEARCH_TYPE_CUTTING = "cutting";
    public final static String SEARCH_TYPE_EBOOK = "ebook";
    public final static String SEARCH_TYPE_BOOKSHELF = "bookshelf";

    private EditText mSearchKeyEditText;
    private ImageButton mSearchButton;
    /**
     * Shown in the search box and searched when the screen opens. It stays "-1" only when the
     * starting intent carries no extras.
     */
    private String mSearchKey = "-1";
    private String mAccessToken;

    private GridView mGrid;

    /**
     * The list behind the current adapter. Every assignment in this class points it at one of
     * rList_1 to rList_4.
     */
    private List<ProductBean> mProductList;

    private String mUserNameString;


    /**
     * Each state change in this class makes at most one of these three boxes visible: searching,
     * results, or no result.
     */
    private RelativeLayout mSearchingMessageBox;    // LAYOUT
    private RelativeLayout mTabAndProductBox;       // LAYOUT
    private TextView mNoResultBox;                  // LAYOUT

    /**
     * These stay null until showNewSearchResultLists first looks them up, which is why
     * sendSearchRequest checks them for null before clearing their labels.
     */
    private View mTabButton_1;                      // LAYOUT
    private View mTabButton_2;                      // LAYOUT
    private View mTabButton_3;                      // LAYOUT
    private View mTabButton_4;                      // LAYOUT

    private SearchRequestTask srt;

    private SearchResultActivity mActivity;
    private SearchProductListAdapter mAdapter;

    /**
     * Paging cursors for tabs 1 to 3: the index of the next result to ask for. Each starts at the
     * size of the first page and moves forward by every page length requested. The bookshelf tab
     * has no cursor, so it never pages.
     */
    private int list_1_offset = 0;
    private int list_2_offset = 0;
    private int list_3_offset = 0;
    /**
     * Page size for load-more requests. It matches the length of 30 that sendSearchRequest asks
     * for on the first page.
     */
    private int product_length = 30;
    /**
     * Raised by the scroll listener just before loadMore and lowered by onSearchDone_load_more, or
     * by loadMore when it sends nothing. While it is up, further scroll events start no second
     * page request.
     */
    private boolean FLAG_IS_FETCHING = false;

    /**
     * Total result counts reported by the first-page responses. The first three cap paging;
     * list_4_max_size is only shown on its tab label.
     */
    private int list_1_max_size = 0;
    private int list_2_max_size = 0;
    private int list_3_max_size = 0;
    private int list_4_max_size = 0;

    /**
     * Tab on show, numbered 1 to 4 (all, cutting, ebook, bookshelf). It starts at 1 and changes
     * only when a tab is clicked.
     */
    private int FLAG_SHOWING_LIST_INDEX = 1;

    /**
     * JSON array text that genParam parses into the searchType field of each paged request.
     */
    private String SEARCH_NAME = "[\"name\"]";
    /**
     * Set by the first successful first-page response and never cleared here. Until then,
     * scrolling cannot start a load-more.
     */
    private boolean LOAD_FIRST_TIME_DONE = false;

    /**
     * Keeps the cutting id across the login screen so onActivityResult can collect it once login
     * succeeds.
     */
    private String m_cutting_id_to_be_collected = "";

    /**
     * Request codes that tell apart a login started from the bookshelf tab from a login started
     * before collecting a cutting.
     */
    private static final int ACTIVITY_RESULT_LOGIN = 1;
    private static final int ACTIVITY_RESULT_LOGIN_AND_CUT = 103;

    /**
     * Per-tab results: 1 all, 2 cutting, 3 ebook, 4 bookshelf. Each new search replaces them with
     * empty lists, and each first-page response replaces its own.
     */
    List<ProductBean> rList_1;
    List<ProductBean> rList_2;
    List<ProductBean> rList_3;
    List<ProductBean> rList_4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        // Keeps the keyboard down on arrival, since the search runs at once from the intent's
        // keyword.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mActivity = SearchResultActivity.this;
        getSupportActionBar().setTitle("搜尋結果");

        connectLayoutWithObjects();
        mGrid.setOnItemClickListener(new OnGridViewItemClickListener());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mSearchKey = extras.getString("search_key");
        }

        mSearchKeyEditText.setText(mSearchKey);
        // The user name and token are needed by genBookShelfParam for the bookshelf request sent
        // just below.
        SharedPreferences prefs = getSharedPreferences("puppy_user", Context.MODE_PRIVATE);
        mUserNameString = prefs.getString("shared_pref_user_name", null);
        mAccessToken = prefs.getString("shared_pref_access_token", null);

        sendSearchRequest(mSearchKey);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item finishes the screen, including the up arrow enabled in onCreate.
        mActivity.finish();
        return true;
    }

    /**
     * Starts a new search on all four tabs. An empty keyword means "read the search box". If the
     * box is empty too, no request is sent and the screen stays as it was.
     */
    private void sendSearchRequest(String keyword) {

        // An empty argument means read the box. Newlines are stripped only on this path, so a
        // non-empty argument is sent as given.
        if (keyword.length() == 0) {
            keyword = mSearchKeyEditText.getText().toString();
            keyword = keyword.replace("\n","");
        }

        if (keyword.length() > 0) {

            // Switch to the "searching" state while the four requests are pending.
            mSearchingMessageBox.setVisibility(View.VISIBLE);
            mTabAndProductBox.setVisibility(View.INVISIBLE);
            mNoResultBox.setVisibility(View.INVISIBLE);

            // Labels are blanked so counts from the previous keyword do not show while the new
            // responses arrive.
            if (mTabButton_1 != null) {
                ((TextView) mTabButton_1.findViewById(R.id.textview_category)).setText("");
                ((TextView) mTabButton_1.findViewById(R.id.textview_count)).setText("");
            }

            if (mTabButton_2 != null) {
                ((TextView) mTabButton_2.findViewById(R.id.textview_category)).setText("");
                ((TextView) mTabButton_2.findViewById(R.id.textview_count)).setText("");
            }

            if (mTabButton_3 != null) {
                ((TextView) mTabButton_3.findViewById(R.id.textview_category)).setText("");
                ((TextView) mTabButton_3.findViewById(R.id.textview_count)).setText("");
            }

            if (mTabButton_4 != null) {
                ((TextView) mTabButton_4.findViewById(R.id.textview_category)).setText("");
                ((TextView) mTabButton_4.findViewById(R.id.textview_count)).setText("");
            }

            // The old keyword's lists go too, so neither a tab nor the no-result check shows them.
            rList_1 = new ArrayList<ProductBean>();
            rList_2 = new ArrayList<ProductBean>();
            rList_3 = new ArrayList<ProductBean>();
            rList_4 = new ArrayList<ProductBean>();

            //----

            String param = genParam(0, 30, keyword, SEARCH_NAME);
            // The four requests run independently, and nothing here orders their responses. Each
            // one reaches onSearchDone_first_time with its own type tag.
            new SearchRequestNewTask(this, "first_time", SEARCH_TYPE_ALL).execute(Jalnovel_API_URL.getInstance().get_SEARCH_All(), param);
            param = genParam(0, 30, keyword, SEARCH_NAME);
            new SearchRequestNewTask(this, "first_time", SEARCH_TYPE_CUTTING).execute(Jalnovel_API_URL.getInstance().get_SEARCH_CUTTING(), param);
            param = genParam(0, 30, keyword, SEARCH_NAME);
            new SearchRequestNewTask(this, "first_time", SEARCH_TYPE_EBOOK).execute(Jalnovel_API_URL.getInstance().get_SEARCH_BOOK(), param);
            // The bookshelf request carries the login token and user name instead of an offset and
            // length, so this tab has no paging.
            param = genBookShelfParam(keyword);
            new SearchRequestNewTask(this, "first_time", SEARCH_TYPE_BOOKSHELF).execute(Jalnovel_API_URL.getInstance().get_SEARCH_BOOKSHELF(), param);
        }

    }

    /**
     * Builds a page request. offset and length go out as strings, and searchType is parsed from
     * searchName, so a searchName that is not a JSON array makes this return null. Example:
     * genParam(30, 30, "cat", SEARCH_NAME) gives offset "30", length "30", keyword "cat" and
     * searchType ["name"].
     */
    private String genParam(int offset, int length, String keyword, String searchName) {
        JSONObject jo = new JSONObject();
        String s = null;
        try {
            jo.put("offset", Integer.toString(offset));
            jo.put("length", Integer.toString(length));
            jo.put("keyword", keyword);
            jo.put("searchType", new JSONArray(searchName));
            s = jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * A null token or user name (not logged in) leaves that key out, because org.json's put
     * removes a key when the value is null.
     */
    private String genBookShelfParam(String keyword) {
        JSONObject jo = new JSONObject();
        String s = null;
        try {
            jo.put("accessToken", mAccessToken);
            jo.put("ownerUid",mUserNameString);
            jo.put("keyword", keyword);
            jo.put("obtainType", 100);
            s = jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (srt != null) srt.detach();
    }

    public void onSearchDone_load_more(SearchResponseBean srb) {
    }

    /**
     * Changes target_list in place and returns that same object. Only the last row is checked for
     * the placeholder. Example: 31 rows ending in the placeholder plus a 30-item page give 60
     * rows; an empty page just removes the placeholder.
     */
    private List<ProductBean> removeLoadMoreAndAddNewItems(List<ProductBean> target_list, List<ProductBean> nwe_items_list) {
        // STEP 1: remove "loading row" from orignal list ----------------------------------------------------------------------
        int last_row_index = target_list.size() - 1;
        if (last_row_index >= 0) {
            // check if conatins ProductId - "loading_row"
            if (target_list.get(last_row_index).getProductId().equals("loading_row")) {
                target_list.remove(last_row_index);
            }
        }

        // STEP 2: add new LOADED ITEM to original list ------------------------------------------------------------------------
        Log.e("Search Done", "New Item Num: " + nwe_items_list.size());
        for (ProductBean book : nwe_items_list) {
            target_list.add(book);
        }

        return target_list;
    }

    public void onSearchDone_first_time(SearchResponseBean srb) {
    }

    /**
     * Reached only from onSearchDone_first_time, when all four lists are empty at once.
     */
    private void showNoResultText() {
        mSearchingMessageBox.setVisibility(View.INVISIBLE);
        mTabAndProductBox.setVisibility(View.INVISIBLE);
        mNoResultBox.setVisibility(View.VISIBLE);
    }

    /**
     * Puts a placeholder row with id "loading_row" at the end of the visible tab's list so the
     * adapter draws a loading view, then requests that tab's next page.
     * removeLoadMoreAndAddNewItems takes the row out again.
     */
    private void loadMore(int product_length, String param) {

        // With no adapter, no result list has been shown yet. The flag is lowered so a later
        // scroll can try again.
        if (mAdapter != null) {

            // add "Loading Row" to original data set to make adapter show "Loading View"
            ProductBean loadingRow = new ProductBean();
            loadingRow.setProductId("loading_row");

            // Tab 4 gets no placeholder, matching the scroll listener, which never builds a page
            // request for it.
            switch(FLAG_SHOWING_LIST_INDEX) {
                case 1:
                    rList_1.add(loadingRow);
                    mProductList = rList_1;
                    break;
                case 2:
                    rList_2.add(loadingRow);
                    mProductList = rList_2;
                    break;
                case 3:
                    rList_3.add(loadingRow);
                    mProductList = rList_3;
                    break;
                default:
                    break;
            }
            mAdapter.notifyDataSetChanged();

            // This product_length is the parameter, which hides the field of the same name. The
            // scroll listener only calls with a value above 0.
            if (product_length > 0) {

                switch(FLAG_SHOWING_LIST_INDEX) {
                    case 1:
                        new SearchRequestNewTask(mActivity, "load_more", SEARCH_TYPE_ALL).execute(Jalnovel_API_URL.getInstance().get_SEARCH_All(), param);
                        break;
                    case 2:
                        new SearchRequestNewTask(mActivity, "load_more", SEARCH_TYPE_CUTTING).execute(Jalnovel_API_URL.getInstance().get_SEARCH_CUTTING(), param);
                        break;
                    case 3:
                        new SearchRequestNewTask(mActivity, "load_more", SEARCH_TYPE_EBOOK).execute(Jalnovel_API_URL.getInstance().get_SEARCH_BOOK(), param);
                        break;
                    default:
                        new SearchRequestNewTask(mActivity, "load_more", SEARCH_TYPE_ALL).execute(Jalnovel_API_URL.getInstance().get_SEARCH_All(), param);
                        break;
                }

            } else {
                FLAG_IS_FETCHING = false;
            }
        } else {
            FLAG_IS_FETCHING = false;
        }
    }

    /**
     * Wires the grid, the status boxes and the search bar. onCreate calls it before reading the
     * intent, so the box exists when the keyword is put into it.
     */
    private void connectLayoutWithObjects() {
        mGrid = (GridView) findViewById(R.id.book_grid);
        mGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The last row is on screen when the first visible index plus the visible count
                // reaches the total. Example: first 0, visible 12, total 12 gives 12 == 12, which
                // triggers. onScroll fires often, so the fetching flag keeps this to one request.
                int lastInScreen = firstVisibleItem + visibleItemCount;

                if (lastInScreen == totalItemCount && LOAD_FIRST_TIME_DONE && !FLAG_IS_FETCHING) {
                    // Pages are requested with the box's current text, read fresh on each trigger.
                    String keyword = mSearchKeyEditText.getText().toString();
                    keyword = keyword.replace("\n","");

                    // Stays 0 for tab 4, so no request follows for the bookshelf.
                    int p_length = 0;
                    String param = "";

                    switch(FLAG_SHOWING_LIST_INDEX) {
                        // 全部的狀況
                        case 1:
                            p_length = product_length;
                            // The last page is cut short near the total. For example, with a total
                            // of 100 and page size 30: offset 30 asks for 30 and moves to 60, then
                            // to 90. At 90, 90 + 30 > 100, so the length is 100 - 90 = 10 and
                            // the offset moves to 100. At 100 the length is 0 and no request is
                            // sent.
                            if ((list_1_offset + product_length) > list_1_max_size) {
                                p_length = list_1_max_size - list_1_offset;
                            }
                            param = genParam(list_1_offset, p_length, keyword, SEARCH_NAME);
                            // The cursor moves when the request is built, not when its response
                            // arrives.
                            list_1_offset = list_1_offset + p_length;
                            break;
                        case 2:
                            p_length = product_length;
                            if ((list_2_offset + product_length) > list_2_max_size) {
                                p_length = list_2_max_size - list_2_offset;
                            }
                            param = genParam(list_2_offset, p_length, keyword, SEARCH_NAME);
                            list_2_offset = list_2_offset + p_length;
                            break;
                        case 3:
                            p_length = product_length;
                            if ((list_3_offset + product_length) > list_3_max_size) {
                                p_length = list_3_max_size - list_3_offset;
                            }
                            param = genParam(list_3_offset, p_length, keyword, SEARCH_NAME);
                            list_3_offset = list_3_offset + p_length;
                            break;
                        default:
                            break;
                    }


                    Log.e("P_LENGTH", "" + p_length);

                    // The flag is raised here, before loadMore, so scroll events arriving
                    // meanwhile are ignored.
                    if (p_length > 0 && keyword.length() > 0) {
                        FLAG_IS_FETCHING = true;

                        loadMore(p_length, param);
                    }
                }
            }
        });

        mSearchingMessageBox = (RelativeLayout) findViewById(R.id.searching_message_box);
        mTabAndProductBox = (RelativeLayout) findViewById(R.id.tab_and_product_grid_box);
        mNoResultBox = (TextView) findViewById(R.id.no_result_message_box);

        mSearchKeyEditText = (EditText) findViewById(R.id.search_bar).findViewById(R.id.keyword_edit_text);
        mSearchButton = (ImageButton) findViewById(R.id.search_bar).findViewById(R.id.button_do_search);
        mSearchButton.setOnClickListener(new OnSearchButtonClickListener());

        mSearchKeyEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only key-down of Enter or Search triggers, so the key-up of the same press does
                // not search twice. Returning true consumes the key.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_SEARCH))) {

                    //execute our method for searching
                    sendSearchRequest("");

                    return true;
                }

                return false;
            }
        });

        // Runs when focus is gained and when it is lost. toggleSoftInputFromWindow flips the
        // keyboard's current state each time.
        mSearchKeyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                mSearchKeyEditText.setHint("");
                InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInputFromWindow(mSearchKeyEditText.getApplicationWindowToken(),
                        InputMethodManager.SHOW_FORCED, 0);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * button_index counts from 0, while FLAG_SHOWING_LIST_INDEX counts from 1, so callers pass one
     * less. All tabs are cleared first, so exactly the chosen one is highlighted. The switch
     * dereferences without a null check; the callers run after showNewSearchResultLists has found
     * the tabs.
     */
    private void changeSelectedTabBackground(int button_index) {
        if (mTabButton_1 != null) {
            mTabButton_1.setBackgroundColor(Color.TRANSPARENT);
        }

        if (mTabButton_2 != null) {
            mTabButton_2.setBackgroundColor(Color.TRANSPARENT);
        }

        if (mTabButton_3 != null) {
            mTabButton_3.setBackgroundColor(Color.TRANSPARENT);
        }

        if (mTabButton_4 != null) {
            mTabButton_4.setBackgroundColor(Color.TRANSPARENT);
        }

        switch(button_index) {
            case 0:
                mTabButton_1.setBackgroundResource(R.drawable.puppy_tab_selected);
                break;
            case 1:
                mTabButton_2.setBackgroundResource(R.drawable.puppy_tab_selected);
                break;
            case 2:
                mTabButton_3.setBackgroundResource(R.drawable.puppy_tab_selected);
                break;
            case 3:
                mTabButton_4.setBackgroundResource(R.drawable.puppy_tab_selected);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Login state is read again because it can change while this screen is hidden. The
        // bookshelf request and the tab-4 login check use these fields.
        SharedPreferences prefs = getSharedPreferences("puppy_user", Context.MODE_PRIVATE);
        mUserNameString = prefs.getString("shared_pref_user_name", null);
        mAccessToken = prefs.getString("shared_pref_access_token", null);

        if (mAdapter != null) {
            mAdapter.refreshBuyButtons();
        }
    }

    /**
     * Runs once per first-page response. Only the tab matching searchType gets its label, count
     * and click listener. The other tabs keep whatever earlier responses gave them, and the tab on
     * show stays on show, with its list as it now stands.
     */
    private void showNewSearchResultLists(SearchResponseNewBean srb, String searchType) {
        // Looked up on every call. The first call is what makes the tab fields non-null.
        mTabButton_1 = findViewById(R.id.tab_button_all);
        mTabButton_2 = findViewById(R.id.tab_button_cutting);
        mTabButton_3 = findViewById(R.id.tab_button_ebook);
        mTabButton_4 = findViewById(R.id.tab_button_bookshelf);

        mTabAndProductBox.setVisibility(View.VISIBLE);
        mSearchingMessageBox.setVisibility(View.INVISIBLE);
        mNoResultBox.setVisibility(View.INVISIBLE);

        // One listener instance serves all four tabs and tells them apart by comparing the clicked
        // view.
        OnTabButtonClickListener cl = new OnTabButtonClickListener();

        if (searchType.equals(SEARCH_TYPE_ALL)) {
            // 全部
            list_1_max_size = srb.getResultCount();
            // find total_count
            ((TextView) mTabButton_1.findViewById(R.id.textview_category)).setText("全部");
            ((TextView) mTabButton_1.findViewById(R.id.textview_count)).setText("(" + list_1_max_size + ")");

            mTabButton_1.setOnClickListener(cl);
        } else if (searchType.equals(SEARCH_TYPE_CUTTING)) {
            // Cutting
            list_2_max_size = srb.getResultCount();
            // find total_count
            ((TextView) mTabButton_2.findViewById(R.id.textview_category)).setText("Cutting");
            ((TextView) mTabButton_2.findViewById(R.id.textview_count)).setText("(" + list_2_max_size + ")");

            mTabButton_2.setOnClickListener(cl);
        } else if (searchType.equals(SEARCH_TYPE_EBOOK)) {
            // e書
            list_3_max_size = srb.getResultCount();
            // find total_count
            ((TextView) mTabButton_3.findViewById(R.id.textview_category)).setText("eBook");
            ((TextView) mTabButton_3.findViewById(R.id.textview_count)).setText("(" + list_3_max_size + ")");

            mTabButton_3.setOnClickListener(cl);
        } else if (searchType.equals(SEARCH_TYPE_BOOKSHELF)) {
            // 我的書櫃
            list_4_max_size = srb.getResultCount();
            // find total_count
            ((TextView) mTabButton_4.findViewById(R.id.textview_category)).setText("我的書櫃");
            ((TextView) mTabButton_4.findViewById(R.id.textview_count)).setText("(" + list_4_max_size + ")");

            mTabButton_4.setOnClickListener(cl);
        }

        // List Section ----------------------------------------------------
        String layoutType = SEARCH_TYPE_ALL;
        if (FLAG_SHOWING_LIST_INDEX == 1) {
            changeSelectedTabBackground(0);
            mProductList = rList_1;
        } else if (FLAG_SHOWING_LIST_INDEX == 2) {
            changeSelectedTabBackground(1);
            mProductList = rList_2;
            layoutType = SEARCH_TYPE_CUTTING;
        } else if (FLAG_SHOWING_LIST_INDEX == 3) {
            changeSelectedTabBackground(2);
            mProductList = rList_3;
            layoutType = SEARCH_TYPE_EBOOK;
        } else if (FLAG_SHOWING_LIST_INDEX == 4) {
            changeSelectedTabBackground(3);
            mProductList = rList_4;
            layoutType = SEARCH_TYPE_BOOKSHELF;
        }

        // A stored setting of 0 means a grid with the column count from resources; any other value
        // gives a single column.
        int list_ui_type = SharedPrefUtil.getSetting_int(mActivity, "SHARED_PREF_PRODUCT_LIST_TYPE", 0);

        // Each first-page response builds a fresh adapter over the current tab's list and binds it
        // to the grid.
        mAdapter = new SearchProductListAdapter(mActivity, mProductList, list_ui_type);
        mAdapter.setLayoutType(layoutType);
        // Switch the view type of the the list
        if (list_ui_type == 0) {
            mGrid.setNumColumns(mActivity.getResources().getInteger(R.integer.product_grid_column_num));
            mGrid.setAdapter(mAdapter);
        } else {
            mGrid.setNumColumns(1);
            mGrid.setAdapter(mAdapter);
        }
    }

    public void onSearchDone_first_time(SearchResponseNewBean srb, String searchType) {
        // FLAG_IS_FETCHING belongs to a pending load-more, whose own response lowers it.
        if (srb != null) {
            Log.d(SearchResultActivity.class.getSimpleName(), srb.getSearchType());
            // From here on, scrolling to the end can start load-more requests.
            LOAD_FIRST_TIME_DONE = true;

            // Only the list named by searchType is replaced. getlist may give null, and every
            // check below allows for that.
            if (searchType.equals(SEARCH_TYPE_ALL)) {
                // ALL
                rList_1 = srb.getlist();
            } else if (searchType.equals(SEARCH_TYPE_CUTTING)) {
                // Cutting
                rList_2 = srb.getlist();
            } else if (searchType.equals(SEARCH_TYPE_EBOOK)) {
                // e書
                rList_3 = srb.getlist();
            } else if (searchType.equals(SEARCH_TYPE_BOOKSHELF)) {
                // 我的書櫃
                rList_4 = srb.getlist();
            }

            // ---------------------------------------------------------------------------------
            if (rList_1 != null && rList_1.size() > 0) {
                // The cursor is the number of rows already shown. For example, 30 rows give
                // offset 30.
                list_1_offset = rList_1.size();
            } else {
                // An empty or missing list gets cursor 0.
                list_1_offset = 0;
            }

            if (rList_2 != null && rList_2.size() > 0) {
                list_2_offset = rList_2.size();
            } else {
                list_2_offset = 0;
            }

            if (rList_3 != null && rList_3.size() > 0) {
                list_3_offset = rList_3.size();
            } else {
                list_3_offset = 0;
            }

            // no result when every list is missing or empty
            if ((rList_1 == null || rList_1.size() <= 0) && (rList_2 == null || rList_2.size() <= 0)
                    && (rList_3 == null || rList_3.size() <= 0) && (rList_4 == null || rList_4.size() <= 0)) {
                showNoResultText();
            } else {
                showNewSearchResultLists(srb, searchType);
            }
            // ---------------------------------------------------------------------------------

        } else {
            // On a failed response, the searching box and results box are hidden; the no-result
            // box keeps its state.
            PuppyToaster.showToast(this, "連線失敗\n請檢查您的網路連線");
            mTabAndProductBox.setVisibility(View.INVISIBLE);
            mSearchingMessageBox.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adds a page to the list of the tab that asked for it (searchType), also when another tab is
     * shown by the time the response arrives.
     */
    public void onSearchDone_load_more(SearchResponseNewBean srb, String searchType) {
        if (srb != null) {
            Log.d(SearchResultActivity.class.getSimpleName(), srb.getSearchType());
            // A switch on a String compares with equals; the bookshelf type falls to default and
            // changes no list.
            switch(searchType) {
                case SEARCH_TYPE_ALL:
                    rList_1 = removeLoadMoreAndAddNewItems(rList_1, srb.getlist());
                    mProductList = rList_1;
                    break;
                case SEARCH_TYPE_CUTTING:
                    rList_2 = removeLoadMoreAndAddNewItems(rList_2, srb.getlist());
                    mProductList = rList_2;
                    break;
                case SEARCH_TYPE_EBOOK:
                    rList_3 = removeLoadMoreAndAddNewItems(rList_3, srb.getlist());
                    mProductList = rList_3;
                    break;
                default:
                    break;
            }
            Log.e("Search Done", "Final List Size: " + mProductList.size());

            if (mAdapter != null) {
                // Tells the grid to redraw after the rows were changed.
                mAdapter.notifyDataSetChanged();
            }
        } else {
            Log.e("Search Done", "Num of product: NULL");
        }

        // Lowered on success and on failure alike, so a failed page does not block further
        // scrolling.
        FLAG_IS_FETCHING = false;
    }

    /**
     * On tabs 1 to 3, a product number containing "C" opens its ref in a web view, and any other
     * opens the detail screen by product id. On the bookshelf tab, the item is opened as an owned
     * book.
     */
    private class OnGridViewItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View arg1, int position, long arg3) {
            ProductBean product = (ProductBean) adapterView.getItemAtPosition(position);

            if (FLAG_SHOWING_LIST_INDEX != 4) {
                if (product.getProductNumber().contains("C")) {
                    Intent intent = new Intent(mActivity, WebViewActivity.class);
                    intent.putExtra("title", product.getBookName());
                    intent.putExtra("url", product.getRef());
                    mActivity.startActivity(intent);
                } else {
                    Intent intent = new Intent(mActivity, BookDetailAndBuyActivity.class);
                    intent.putExtra("product_id", product.getProductId());
                    mActivity.startActivity(intent);
                }
            } else {
                clickMyBookItem(product);
            }
        }
    }

    /**
     * The id is kept in a field because the login screen's result arrives later in
     * onActivityResult under request code 103.
     */
    public void show_login_screen_for_collect_cutting(String cutting_id) {
        m_cutting_id_to_be_collected = cutting_id;
        Intent i = new Intent(mActivity, LoginActivity.class);
        mActivity.startActivityForResult(i, ACTIVITY_RESULT_LOGIN_AND_CUT);
    }

    /**
     * Token and nickname are read from preferences here, defaulting to "" rather than null, so the
     * keys are always present in the request.
     */
    public void sendCollectCuttingRequest(String cutting_id) {
        SharedPreferences prefs = getSharedPreferences("puppy_user", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("shared_pref_access_token", "");
        String nickname = prefs.getString("shared_pref_user_nickname", "");

        JSONObject jo = new JSONObject();
        try {
            jo.put("accessToken", accessToken);
            jo.put("ownerDisplayName", nickname);
            jo.put("bookId", cutting_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String param = jo.toString();
        CollectCuttingInSearchTask cct = new CollectCuttingInSearchTask(mActivity);
        cct.execute(Jalnovel_API_URL.getInstance().get_COLLECT_CUTTING(), param);
    }

    /**
     * 200 reports success, 805 reports already collected, 806 reports a blacklisted page, and any
     * other code gets the connection-failure message.
     */
    public void onCuttingTaskDone(int resultCode) {
        if (resultCode == 200) {
            showDialog("收藏Cutting", "已成功收藏Cutting");
        } else if (resultCode == 805) {
            showDialog("收藏Cutting", "此Cutting已收藏");
        } else if (resultCode == 806) {
            showDialog("收藏Cutting", "此網頁已被列入黑名單，不能進行Cutting");
        } else {
            showDialog("收藏Cutting", "未成功收藏Cutting, 請檢查您的網路連線");
        }
    }

    private class OnSearchButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The raw box text is passed on. If it is empty, sendSearchRequest reads the box again
            // and, still finding nothing, sends no request.
            String search_key = mSearchKeyEditText.getText().toString();
            sendSearchRequest(search_key);
        }
    }

    private class OnTabButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // 變更為要顯示的list 及Button Backgorund
            if (v.equals(mTabButton_1)) {
                mProductList = rList_1;
                FLAG_SHOWING_LIST_INDEX = 1;
                changeSelectedTabBackground(0);
            } else if (v.equals(mTabButton_2)) {
                mProductList = rList_2;
                FLAG_SHOWING_LIST_INDEX = 2;
                changeSelectedTabBackground(1);
            } else if (v.equals(mTabButton_3)) {
                mProductList = rList_3;
                FLAG_SHOWING_LIST_INDEX = 3;
                changeSelectedTabBackground(2);
            } else if (v.equals(mTabButton_4)) {
                mProductList = rList_4;
                FLAG_SHOWING_LIST_INDEX = 4;
                changeSelectedTabBackground(3);
            }

            // 轉換Layout-----------------------------------------------------------
            int list_ui_type = SharedPrefUtil.getSetting_int(mActivity, "SHARED_PREF_PRODUCT_LIST_TYPE", 0);

            // 將 ADAPTER 轉變為新的 LIST, 或改變原先的 LIST 類型
            mAdapter = new SearchProductListAdapter(mActivity, mProductList, list_ui_type);
            switch (FLAG_SHOWING_LIST_INDEX) {
                case 1:
                    mAdapter.setLayoutType(SEARCH_TYPE_ALL);
                    break;
                case 2:
                    mAdapter.setLayoutType(SEARCH_TYPE_CUTTING);
                    break;
                case 3:
                    mAdapter.setLayoutType(SEARCH_TYPE_EBOOK);
                    break;
                case 4:
                    mAdapter.setLayoutType(SEARCH_TYPE_BOOKSHELF);
                    break;
                default:
                    mAdapter.setLayoutType(SEARCH_TYPE_ALL);
                    break;
            }

            if (list_ui_type == 0) {
                mGrid.setNumColumns(mActivity.getResources().getInteger(R.integer.product_grid_column_num));
                mGrid.setAdapter(mAdapter);
            } else {
                mGrid.setNumColumns(1);
                mGrid.setAdapter(mAdapter);
            }

            // The bookshelf tab with no token opens login. The bookshelf list is already bound
            // above; onActivityResult re-sends the bookshelf search with the new token.
            if (v.equals(mTabButton_4)) {
                if (mAccessToken == null || mAccessToken.equals("")) {
                    Intent i = new Intent(mActivity, LoginActivity.class);
                    mActivity.startActivityForResult(i, ACTIVITY_RESULT_LOGIN);
                }
            }

            //----------------------------------------------------------------------
        }

    }

    /**
     * Neither the back key nor an outside touch closes it; only the button does.
     */
    private void showDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Login state is read before anything else so the bookshelf request below carries any
        // token saved by the login screen.
        SharedPreferences prefs = getSharedPreferences("puppy_user", Context.MODE_PRIVATE);
        mUserNameString = prefs.getString("shared_pref_user_name", null);
        mAccessToken = prefs.getString("shared_pref_access_token", null);

        // Runs for any resultCode. The response goes through the first-time path as a bookshelf
        // result, which replaces rList_4 and its tab count.
        if (requestCode == ACTIVITY_RESULT_LOGIN) {
            // Back from the login screen. Reload the My Book Shelf section
            // ------ 從登入完成後, 重回原本的搜尋行為
            // STEP 1. get search key
            String search_key = mSearchKeyEditText.getText().toString();

            // STEP 2. generate form-data
            String param = genBookShelfParam(search_key);

            // STEP 3. send request
            new SearchRequestNewTask(this, "first_time", SEARCH_TYPE_BOOKSHELF).execute(Jalnovel_API_URL.getInstance().get_SEARCH_BOOKSHELF(), param);
            // -----------------------------------------
        }

        if (requestCode == ACTIVITY_RESULT_LOGIN_AND_CUT) {
            if (data != null) {
                // The login screen reports success through its "result" extra holding "good"; only
                // then is the stored cutting id collected.
                if (data.getStringExtra("result").equals("good")) {
                    // logged in
                    sendCollectCuttingRequest(m_cutting_id_to_be_collected);    // send the actual Cutting Request
                } else {
                    // not login successfully
                    showDialog("未登入成功", "您必須登入以收藏Cutting");
                }
            } else {
                Log.e("Error", "data object is null");
            }
        }
    }

    /**
     * The checks run in order: removed by its owner (only when the owner is the current user),
     * removed by the platform, non-zero conversion status, not yet downloaded, then read. Example:
     * a book with no local file and a stored token is downloaded; with no token nothing happens.
     */
    private void clickMyBookItem(ProductBean book) {
        String book_id = book.getProductId();

        String contentFilePath = getContentFilePath(book_id);
        String my_email = SharedPrefUtil.getSetting_string(mActivity, "shared_pref_user_name", "");

        if (EbookStatusUtil.isRemoved(book.getStatus()) && book.getOwnerUID().equals(my_email)) {
            String message = "此書籍已被刪除。";
            AlertDialog ad = getAlertDialog("書籍無法閱讀", message);
            ad.show();
        } else if (EbookStatusUtil.isRemovedByPlatform(book.getStatus())) {
            String message = "此書籍因受著作權保護而被刪除。";
            AlertDialog ad = getAlertDialog("書籍無法閱讀", message);
            ad.show();
        } else if (book.getConvStatus() != 0) {
            String message = "App暫不支援Word格式, 請前往 www.ebook-site.example 閱讀此檔案。";
            AlertDialog ad = getAlertDialog("Word檔案", message);
            ad.show();
        } else if (contentFilePath == null) {
            // does not download this book's content file yet, download first
            String accessToken = SharedPrefUtil.getSetting_string(mActivity, "shared_pref_access_token", "");
            if (accessToken.length() > 0) {
                downloadBook(accessToken, book);
            }
        } else {
            // book has been downloaded, go to read it!
            goToReader(book_id, contentFilePath, book.getPrivacy());
        }
    }

    /**
     * Scans every downloaded-book row and returns the first path whose id matches, or null when
     * none does.
     */
    private String getContentFilePath(String book_id) {
        DownloadedBookListDBManipulator dbm = DownloadedBookListDBManipulator.getDBManipulator(mActivity);
        List<DownloadedBookListNode> downloaded_list = dbm.selectAll();

        for (DownloadedBookListNode node : downloaded_list) {
            if (node.getBook_id().equals(book_id)) {
                return node.getBook_file_path();
            }
        }
        return null;
    }

    /**
     * Returns the dialog without showing it; callers call show. Unlike showDialog, it keeps the
     * default cancel behavior.
     */
    private AlertDialog getAlertDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(title);
        builder.setMessage(message);

        // Yes Button
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    private void downloadBook(String accessToken, ProductBean book) {
        DownloadBookRequestTask dbrt = new DownloadBookRequestTask(mActivity, book.getProductId(), book.getBookName(),
                book.getAuthor(), book.getOwnerUID(), book.getCover_file_name(), book.getPrivacy());
        // The task is given the download URL, the token and the product id.
        dbrt.execute(Jalnovel_API_URL.getInstance().get_DOWNLOAD(), accessToken, book.getProductId());
    }

    @Override
    public void onTaskDone_downloadBook(boolean isSuccessful, String product_id, String book_title, String book_author,
                                        String book_owner_id, String cover_file_name, String local_image_file_path, String local_content_file_path, String book_privacy) {

        // Copied into final locals so the anonymous listeners below can use them.
        final String f_local_content_file_path = local_content_file_path;
        final String f_book_uid = product_id;
        final String f_book_privacy = book_privacy;

        // 命名的Listener Object ---------------------------------------------------------------------------------------------------------------------
        DialogInterface.OnClickListener successDialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    // Positive opens the reader with the downloaded file; negative only closes the
                    // dialog.
                    case DialogInterface.BUTTON_POSITIVE:

                        // Jump to ReaderActivity --------------------------------------------
                        Intent intent = new Intent(mActivity, ReaderActivity.class);
                        intent.putExtra("local_content_file_path", f_local_content_file_path);
                        intent.putExtra("book_uid", f_book_uid);
                        intent.putExtra("book_privacy", f_book_privacy);
                        mActivity.startActivity(intent);
                        //--------------------------------------------------------------------------------

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };

        DialogInterface.OnClickListener failDialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };
        // -------------------------------------------------------------------------------------------------------------------------------------------

        if (isSuccessful) {

            // 1. update DB
            DownloadedBookListDBManipulator dbm = DownloadedBookListDBManipulator.getDBManipulator(mActivity);
            // Deleting before inserting leaves one row per product, which getContentFilePath then
            // finds on the next tap.
            dbm.delete(product_id);
            dbm.insert(product_id, local_content_file_path, "", local_image_file_path, "");

            // 2. Show Dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setCancelable(false);

            builder.setTitle("下載完成!");
            builder.setMessage("成功下載: " + book_title);
            // Both buttons share one listener, which tells them apart by the which argument.
            builder.setPositiveButton("立即閱讀", successDialogClickListener);
            builder.setNegativeButton("回到主畫面", successDialogClickListener);

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

        } else {

            // Show Dialog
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
     * Sends the same extras the download-success dialog uses to open the reader.
     */
    private void goToReader(String book_uid, String content_file_path, String book_privacy) {
        Intent intent = new Intent(mActivity, ReaderActivity.class);
        intent.putExtra("book_uid", book_uid);
        intent.putExtra("local_content_file_path", content_file_path);
        intent.putExtra("book_privacy", book_privacy);
        mActivity.startActivity(intent);
    }
}
