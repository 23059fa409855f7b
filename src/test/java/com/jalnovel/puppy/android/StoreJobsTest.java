/*
 * Robolectric tests drive searching, a book's detail page and opening a Cutting in the web view,
 * each starting from MainActivity against the test service that the shared Host runs. Each test
 * types into a search bar, taps a grid cell or a tab, follows the activity that was started, and
 * then checks tab labels, grid contents and cell views. Helper methods here wrap the search bar,
 * grid taps and tab labels; start, text, grid, count and publish come from BrowseJobsTest. Host is
 * built again for each test and stopped after it.
 */
package com.jalnovel.puppy.android;

import static com.jalnovel.puppy.android.BrowseJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.activity.BookDetailAndBuyActivity;
import com.jalnovel.puppy.android.activity.LoginActivity;
import com.jalnovel.puppy.android.activity.MainActivity;
import com.jalnovel.puppy.android.activity.SearchResultActivity;
import com.jalnovel.puppy.android.activity.WebViewActivity;
import com.jalnovel.puppy.android.adapter.SearchProductListAdapter;
import com.jalnovel.puppy.android.model.ProductBean;
import com.jalnovel.puppy.android.other.Jalnovel_API_URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

/** Search, a book's detail and a Cutting's page: B6, B7, B9, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

	private final Host host;

	public StoreJobsTest() throws Exception {
		host = new Host();
	}

	@After
	public void stop() {
		host.stop();
	}

	/** Types a keyword into the home page's search bar and taps search. */
	private static void search(MainActivity main, String keyword) {
		// The home page's search bar sits inside content_frame, so the search is run against that
		// view.
		search(main.findViewById(R.id.content_frame), keyword);
	}

	/** Types a keyword into the search bar of a screen and taps search. */
	private static void search(View screen, String keyword) {
		View bar = screen.findViewById(R.id.search_bar);
		((EditText) bar.findViewById(R.id.keyword_edit_text)).setText(keyword);
		bar.findViewById(R.id.button_do_search).performClick();
	}

	private static void tap(AdapterView<?> list, int position) {
		// A row view is built by the adapter with no view to reuse and passed to performItemClick
		// with id 0, so the click listener gets the same position that was tapped.
		list.performItemClick(list.getAdapter().getView(position, null, (ViewGroup) list), position, 0);
	}

	private static String tab(View root, int id) {
		View tab = root.findViewById(id);
		// A tab's label is its category text followed by its count text, which gives values such
		// as "eBook(3)".
		return text(tab, R.id.textview_category) + text(tab, R.id.textview_count);
	}

	@Test
	public void b6_searchShowsFourTabsWithCounts() {
		MainActivity main = start(host);
		host.login("writer@example.com", "writer123");
		// An empty keyword must not start any activity, which is what the null check on the next
		// started activity shows.
		search(main, "");
		assertNull(shadowOf(host.app).getNextStartedActivity());
		search(main, "the");
		SearchResultActivity result = host.follow(SearchResultActivity.class).get();
		final View root = result.getWindow().getDecorView();
		// All four tabs must have labels before their counts are compared, since the counts can
		// fill in at different times.
		host.until(() -> tab(root, R.id.tab_button_bookshelf).length() > 0 && tab(root, R.id.tab_button_all).length() > 0
				&& tab(root, R.id.tab_button_cutting).length() > 0 && tab(root, R.id.tab_button_ebook).length() > 0);
		assertEquals("全部(4)", tab(root, R.id.tab_button_all));
		assertEquals("Cutting(1)", tab(root, R.id.tab_button_cutting));
		assertEquals("eBook(3)", tab(root, R.id.tab_button_ebook));
		assertEquals("我的書櫃(3)", tab(root, R.id.tab_button_bookshelf));
		GridView grid = (GridView) result.findViewById(R.id.book_grid);
		assertEquals(4, grid.getAdapter().getCount());
		// Tapping the eBook tab narrows the grid from 4 products to 3, so index 2 is the last
		// eBook.
		root.findViewById(R.id.tab_button_ebook).performClick();
		grid = (GridView) result.findViewById(R.id.book_grid);
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("The Tell-Tale Heart", ((ProductBean) grid.getAdapter().getItem(2)).getBookName());

		// A second search from the results screen's own bar reuses that activity, and a keyword
		// with no matches shows the no-result box.
		search(root, "zzz");
		host.until(() -> root.findViewById(R.id.no_result_message_box).getVisibility() == View.VISIBLE);
		assertEquals("查無相關結果", text(root, R.id.no_result_message_box));
	}

	@Test
	public void b6_emptyKeywordOnTheResultsLeavesThem() {
		search(start(host), "the");
		SearchResultActivity result = host.follow(SearchResultActivity.class).get();
		final View results = result.findViewById(R.id.tab_and_product_grid_box);
		host.until(() -> results.getVisibility() == View.VISIBLE);
		// An empty keyword on the results screen leaves the grid box visible and shows no
		// searching box.
		search(result.getWindow().getDecorView(), "");
		assertEquals(View.VISIBLE, results.getVisibility());
		assertNotEquals(View.VISIBLE, result.findViewById(R.id.searching_message_box).getVisibility());
	}

	/** Results that come after the user turned to another tab go to their own tab. */
	@Test
	public void b6_moreResultsComeOnceInTheirOwnTab() throws Exception {
		publish(host, 32, 201);
		search(start(host), "New");
		SearchResultActivity result = host.follow(SearchResultActivity.class).get();
		final View root = result.getWindow().getDecorView();
		host.until(() -> tab(root, R.id.tab_button_all).equals("全部(32)") && tab(root, R.id.tab_button_ebook).length() > 0);
		final GridView grid = (GridView) result.findViewById(R.id.book_grid);
		// The 32 matches arrive in pages, and the first page fills 30 cells.
		assertEquals(30, grid.getAdapter().getCount());
		CountDownLatch turned = new CountDownLatch(1);
		// The API base URL now goes through host.relay, with /searchAll held until the latch
		// turned is counted down.
		Jalnovel_API_URL.getInstance().baseUrl = host.relay(Host.holding("/searchAll", turned));
		// Selecting row 29, the last of 30, asks for the next page, which is the second searchAll
		// call the test then waits for.
		grid.setSelection(29);
		host.until(() -> Collections.frequency(host.service.calls, "/pus/EBookServlet2/searchAll") == 2);
		// The eBook tab is chosen while the second page is still held, and only then is it
		// released.
		root.findViewById(R.id.tab_button_ebook).performClick();
		turned.countDown();
		host.settle();
		root.findViewById(R.id.tab_button_all).performClick();
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			ids.add(((ProductBean) grid.getAdapter().getItem(i)).getProductId());
		}
		assertEquals(32, grid.getAdapter().getCount());
		// 32 distinct ids in 32 rows means no product is duplicated, and the next check shows that
		// no loading placeholder is left behind.
		assertEquals(32, ids.size());
		assertFalse(ids.contains("loading_row"));
	}

	/** The bookshelf tab stays shown, with its own list, when that list comes after a login. */
	@Test
	public void b6_theChosenTabStaysWhenItsListComes() {
		search(start(host), "the");
		SearchResultActivity result = host.follow(SearchResultActivity.class).get();
		final View root = result.getWindow().getDecorView();
		host.until(() -> tab(root, R.id.tab_button_bookshelf).length() > 0 && tab(root, R.id.tab_button_all).length() > 0
				&& tab(root, R.id.tab_button_cutting).length() > 0 && tab(root, R.id.tab_button_ebook).length() > 0);
		root.findViewById(R.id.tab_button_bookshelf).performClick();
		// The bookshelf tab starts a login for a result; the request is kept here so the login's
		// result intent can be fed back to the results activity.
		ShadowActivity.IntentForResult asked = shadowOf(result).peekNextStartedActivityForResult();
		LoginActivity login = host.logIn(host.follow(LoginActivity.class).get(), "writer@example.com", "writer123");
		shadowOf(result).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		host.until(() -> tab(root, R.id.tab_button_bookshelf).equals("我的書櫃(3)"));
		GridView grid = (GridView) result.findViewById(R.id.book_grid);
		assertEquals(3, grid.getAdapter().getCount());
		// Bookshelf cells hide the price view.
		assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.price_tv).getVisibility());
	}

	/** Whatever kind of row a results cell showed last, it shows the kind of its tab now. */
	@Test
	public void b6_resultCellsFollowTheirTab() {
		search(start(host), "e");
		SearchResultActivity result = host.follow(SearchResultActivity.class).get();
		final View root = result.getWindow().getDecorView();
		host.until(() -> tab(root, R.id.tab_button_cutting).length() > 0);
		root.findViewById(R.id.tab_button_cutting).performClick();
		final GridView grid = (GridView) result.findViewById(R.id.book_grid);
		SearchProductListAdapter cells = (SearchProductListAdapter) grid.getAdapter();
		host.until(() -> grid.getChildCount() > 0);
		assertNotNull(grid.getChildAt(0).findViewById(R.id.save_button));
		String[] kinds = {SearchResultActivity.SEARCH_TYPE_BOOKSHELF, SearchResultActivity.SEARCH_TYPE_ALL};
		int[] price = {View.GONE, View.VISIBLE};
		for (int k = 0; k < kinds.length; k++) {
			// The same first cell is redrawn under each layout type; the assertion message names
			// the kind that failed.
			cells.setLayoutType(kinds[k]);
			cells.notifyDataSetChanged();
			host.settle();
			assertEquals(kinds[k], price[k], grid.getChildAt(0).findViewById(R.id.price_tv).getVisibility());
		}

		// a Cutting's time is on the 24-hour clock: 15:xx in a zone where it was made in the afternoon
		cells.setLayoutType(SearchResultActivity.SEARCH_TYPE_CUTTING);
		long made = Long.parseLong(((ProductBean) cells.getItem(0)).getCreateDate());
		// The hour in UTC is worked out from the creation millis, and the zone shift that turns it
		// into 15 is wrapped into 0..23. For example, hour 20 gives (15-20)%24 = -5, then +24 and
		// %24 gives 19.
		int offset = ((15 - (int) (made / 3600000 % 24)) % 24 + 24) % 24;
		TimeZone zone = TimeZone.getDefault();
		// Shifts above 12 hours are taken as negative, so 19 becomes UTC-5 and hour 20 UTC shows
		// as 15:xx local; on a 12-hour clock that would read 03.
		TimeZone.setDefault(new SimpleTimeZone((offset > 12 ? offset - 24 : offset) * 3600000, "afternoon"));
		try {
			assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(made)),
					text(cells.getView(0, null, grid), R.id.date_tv));
		} finally {
			// The JVM-wide default zone is put back so other tests keep their own clock.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void b7_bookDetail() {
		MainActivity main = start(host);
		Host.menu(main, 1);
		final View frame = main.findViewById(R.id.content_frame);
		// Menu item 1 fills the product grid, and the test waits for all 8 books.
		host.until(() -> count(grid(frame, R.id.product_grid_view)) == 8);
		GridView books = grid(frame, R.id.product_grid_view);
		int b1 = 0;
		// The position of the book with id b1 is looked up instead of assumed.
		while (!((ProductBean) books.getItemAtPosition(b1)).getProductId().equals("b1")) {
			b1++;
		}
		tap(books, b1);
		final BookDetailAndBuyActivity detail = host.follow(BookDetailAndBuyActivity.class).get();
		final View root = detail.getWindow().getDecorView();
		host.until(() -> text(root, R.id.b_b_s_book_title).length() > 0
				&& ((ImageView) root.findViewById(R.id.b_b_s_book_cover_image_view)).getDrawable() != null);
		assertEquals("靜夜思", text(root, R.id.b_b_s_book_title));
		ViewGroup rows = root.findViewById(R.id.book_info_text_layout);
		StringBuilder info = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Each info row adds its label, then its value, then ';'. The publication date in the
			// middle is not fixed, so only the start and the end of the string are checked.
			info.append(text(rows.getChildAt(i), R.id.label_tv)).append(text(rows.getChildAt(i), R.id.value_tv)).append(';');
		}
		assertTrue(info.toString(), info.toString().startsWith("瀏覽數:1;下載數:3;作者:李白;出版社:古書坊;出版日期:"));
		assertTrue(info.toString(), info.toString().endsWith(";內容分級:普遍級;"));
		assertEquals(View.VISIBLE, root.findViewById(R.id.tab_box_3).getVisibility());
		assertTrue(text(root, R.id.book_description_tv).startsWith("床前明月光"));
		// The second and third tabs swap the description text for other content of the same book.
		root.findViewById(R.id.tab_button_3_2).performClick();
		assertEquals("唐詩兩首：靜夜思與春曉。", text(root, R.id.book_description_tv));
		root.findViewById(R.id.tab_button_3_3).performClick();
		assertEquals("靜夜思\n春曉", text(root, R.id.book_description_tv));
	}

	@Test
	public void b9_cuttingOpensInTheWebView() {
		MainActivity main = start(host);
		final GridView feed = grid(main.findViewById(R.id.content_frame), R.id.product_grid_view);
		host.until(() -> count(feed) == 3);
		tap(feed, 1);
		WebViewActivity page = host.follow(WebViewActivity.class).get();
		// The url label shows only the host name, while the web view loads the full address.
		assertEquals("gutenberg.org", text(page.getWindow().getDecorView(), R.id.url_tv));
		assertEquals("https://www.gutenberg.org/", shadowOf((WebView) page.findViewById(R.id.the_web_view)).getLastLoadedUrl());

		// A search for "blocked" returns one Cutting, and its page opens in the web view with the
		// page title in the action bar.
		search(main, "blocked");
		SearchResultActivity result = host.follow(SearchResultActivity.class).get();
		final GridView found = (GridView) result.findViewById(R.id.book_grid);
		host.until(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
		tap(found, 0);
		page = host.follow(WebViewActivity.class).get();
		assertEquals("A page on a blocked site", page.getSupportActionBar().getTitle());
		assertEquals("https://blocked.example/page", shadowOf((WebView) page.findViewById(R.id.the_web_view)).getLastLoadedUrl());
	}
}
