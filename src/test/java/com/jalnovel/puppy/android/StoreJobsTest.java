package com.jalnovel.puppy.android;

import static com.jalnovel.puppy.android.BrowseJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.activity.BookDetailAndBuyActivity;
import com.jalnovel.puppy.android.activity.MainActivity;
import com.jalnovel.puppy.android.activity.SearchResultActivity;
import com.jalnovel.puppy.android.activity.WebViewActivity;
import com.jalnovel.puppy.android.model.ProductBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		search(main.findViewById(R.id.content_frame), keyword);
	}

	/** Types a keyword into the search bar of a screen and taps search. */
	private static void search(View screen, String keyword) {
		View bar = screen.findViewById(R.id.search_bar);
		((EditText) bar.findViewById(R.id.keyword_edit_text)).setText(keyword);
		bar.findViewById(R.id.button_do_search).performClick();
	}

	private static void tap(AdapterView<?> list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, (ViewGroup) list), position, 0);
	}

	private static String tab(View root, int id) {
		View tab = root.findViewById(id);
		return text(tab, R.id.textview_category) + text(tab, R.id.textview_count);
	}

	@Test
	public void b6_searchShowsFourTabsWithCounts() {
		MainActivity main = start(host);
		host.login("writer@example.com", "writer123");
		search(main, "");
		assertNull(shadowOf(host.app).getNextStartedActivity());
		search(main, "the");
		SearchResultActivity result = host.follow(SearchResultActivity.class).get();
		final View root = result.getWindow().getDecorView();
		host.until(() -> tab(root, R.id.tab_button_bookshelf).length() > 0 && tab(root, R.id.tab_button_all).length() > 0
				&& tab(root, R.id.tab_button_cutting).length() > 0 && tab(root, R.id.tab_button_ebook).length() > 0);
		assertEquals("全部(4)", tab(root, R.id.tab_button_all));
		assertEquals("Cutting(1)", tab(root, R.id.tab_button_cutting));
		assertEquals("eBook(3)", tab(root, R.id.tab_button_ebook));
		assertEquals("我的書櫃(3)", tab(root, R.id.tab_button_bookshelf));
		GridView grid = (GridView) result.findViewById(R.id.book_grid);
		assertEquals(4, grid.getAdapter().getCount());
		root.findViewById(R.id.tab_button_ebook).performClick();
		grid = (GridView) result.findViewById(R.id.book_grid);
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("The Tell-Tale Heart", ((ProductBean) grid.getAdapter().getItem(2)).getBookName());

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
		search(result.getWindow().getDecorView(), "");
		assertEquals(View.VISIBLE, results.getVisibility());
		assertNotEquals(View.VISIBLE, result.findViewById(R.id.searching_message_box).getVisibility());
	}

	@Test
	public void b7_bookDetail() {
		MainActivity main = start(host);
		Host.menu(main, 1);
		final View frame = main.findViewById(R.id.content_frame);
		host.until(() -> count(grid(frame, R.id.product_grid_view)) == 8);
		GridView books = grid(frame, R.id.product_grid_view);
		int b1 = 0;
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
			info.append(text(rows.getChildAt(i), R.id.label_tv)).append(text(rows.getChildAt(i), R.id.value_tv)).append(';');
		}
		assertTrue(info.toString(), info.toString().startsWith("瀏覽數:1;下載數:3;作者:李白;出版社:古書坊;出版日期:"));
		assertTrue(info.toString(), info.toString().endsWith(";內容分級:普遍級;"));
		assertEquals(View.VISIBLE, root.findViewById(R.id.tab_box_3).getVisibility());
		assertTrue(text(root, R.id.book_description_tv).startsWith("床前明月光"));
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
		assertEquals("gutenberg.org", text(page.getWindow().getDecorView(), R.id.url_tv));
		assertEquals("https://www.gutenberg.org/", shadowOf((WebView) page.findViewById(R.id.the_web_view)).getLastLoadedUrl());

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
