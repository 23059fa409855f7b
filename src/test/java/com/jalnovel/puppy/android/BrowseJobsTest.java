/*
 * Drives MainActivity and the screens it opens through Robolectric, checking the feed, the
 * category tree, the all-books and today's-uploads grids, the list-style toggle, the web-site menu
 * items and the login label against the book service that Host starts. Each test gets its own Host
 * and stops it afterwards. The static helpers are shared by the tests: publish and writerToken
 * change the service's books over HTTP as another device would, start clears the first-run
 * dialogs, and pull and setSelection trigger refresh and paging. host.until pumps the main looper
 * until the asynchronous loads reach the views.
 */
package com.jalnovel.puppy.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.activity.LoginActivity;
import com.jalnovel.puppy.android.activity.MainActivity;
import com.jalnovel.puppy.android.activity.ProductOfCategoryActivity;
import com.jalnovel.puppy.android.util.DownloadedBookListDBManipulator;
import com.jalnovel.puppy.android.util.LoginDataUtil;
import com.jalnovel.puppy.android.util.MyBookListDBManipulator;
import com.jalnovel.stub.BookService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


/** The main screen and the store's lists: B1-B5, B15, B26, each from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

	/**
	 * JUnit builds a new BrowseJobsTest for each test method, so each test gets its own Host and
	 * service.
	 */
	private final Host host;

	public BrowseJobsTest() throws Exception {
		host = new Host();
	}

	@After
	public void stop() throws Exception {
		// Stops the service and any relay Host opened, so the next test's Host starts on a new
		// port.
		host.stop();
	}

	/**
	 * Logs in through the service's login endpoint directly, not through the app, and reads the
	 * access token out of the reply's data object; publish and b4 use it to act as the writer.
	 */
	static String writerToken(Host host) throws Exception {
		return host.call("login", new JSONObject().put("account", "writer@example.com").put("password", "writer123"))
				.getJSONObject("data").getString("accessToken");
	}

	/** The writer publishes n books in a category from another device. */
	static void publish(Host host, int n, int category) throws Exception {
		// One token serves all n posts, so there is one login per publish call.
		String token = writerToken(host);
		for (int i = 0; i < n; i++) {
			// Book names run from New 0 to New n-1; with n = 30 the last one posted is New 29,
			// which b3 expects first after a refresh.
			host.call("postBook", new JSONObject().put("accessToken", token).put("bookName", "New " + i)
					.put("bookContent", "text").put("privacy", "public").put("categoryID", category));
		}
	}

	/** Taps away the first-run disclaimer and the instruction overlay. */
	static MainActivity start(Host host) {
		// startMain already settles, so any first-run dialog is showing by the time it is looked
		// for.
		MainActivity main = host.startMain();
		Dialog d = ShadowDialog.getLatestDialog();
		// The disclaimer stays away once it has been confirmed (b1 checks the stored flag), so on
		// a later start the latest dialog may be absent or closed, and then nothing is clicked.
		if (d != null && d.isShowing()) {
			d.findViewById(R.id.button_confirm).performClick();
		}
		main.findViewById(R.id.instruction_layer_layout).performClick();
		return main;
	}

	/** The grid inside a pull-to-refresh view. */
	static GridView grid(View root, int id) {
		// PullToRefreshGridView wraps the grid, and child 1 is taken as the GridView itself, so
		// the cast depends on that child order.
		return (GridView) ((PullToRefreshGridView) root.findViewById(id)).getChildAt(1);
	}

	static int count(GridView g) {
		// -1 means the adapter is not set yet, which keeps conditions such as count == 3 false
		// while a load is running instead of throwing.
		return g.getAdapter() == null ? -1 : g.getAdapter().getCount();
	}

	@Test
	public void b1_startShowsFeedCategoriesAndTheDisclaimerOnce() {
		// Uses startMain rather than start, so the overlay and the disclaimer are still up to be
		// checked.
		MainActivity main = host.startMain();
		final GridView feed = grid(main.findViewById(R.id.content_frame), R.id.product_grid_view);
		// a header row, then the two Cuttings
		host.until(() -> count(feed) == 3);
		// Position 1 is the first Cutting, since position 0 is the header row.
		assertEquals("Free e-books of the public domain", ((TextView) feed.getAdapter().getView(1, null, feed)
				.findViewById(R.id.title_tv)).getText().toString());
		ExpandableListView cats = main.findViewById(R.id.category_list_view);
		host.until(() -> cats.getExpandableListAdapter() != null);
		// 生活 has no public book, so it is left out
		assertEquals(2, cats.getExpandableListAdapter().getGroupCount());
		// Group 0 has three child categories in the service's data.
		assertEquals(3, cats.getExpandableListAdapter().getChildrenCount(0));
		View overlay = main.findViewById(R.id.instruction_layer_layout);
		// The overlay shows on a start before it has been dismissed, and a tap makes it INVISIBLE,
		// not GONE.
		assertEquals(View.VISIBLE, overlay.getVisibility());
		overlay.performClick();
		assertEquals(View.INVISIBLE, overlay.getVisibility());

		// The disclaimer from the first startMain is still the latest dialog after the overlay
		// tap.
		Dialog disclaimer = ShadowDialog.getLatestDialog();
		assertTrue(disclaimer.isShowing());
		assertTrue(((TextView) disclaimer.findViewById(R.id.agreement_tv)).getText().toString().startsWith("免責聲明"));
		disclaimer.findViewById(R.id.button_confirm).performClick();
		assertFalse(disclaimer.isShowing());
		// The default is true, so the assert passes only if confirming wrote false under this key
		// in the puppy_user preferences.
		assertFalse(host.app.getSharedPreferences("puppy_user", Context.MODE_PRIVATE)
				.getBoolean("SHARED_PREF_SHOW_MAIN_SCREEN_AGREEMENT", true));
		// A second start with the flag false opens no new dialog, so the latest one is still the
		// closed disclaimer.
		host.startMain();
		assertSame(disclaimer, ShadowDialog.getLatestDialog());
	}

	/** A downward drag from the top of a pull-to-refresh view. */
	static void pull(View ptr) {
		// All three events share one down time t, as one gesture must; the pointer goes down at
		// y=10, moves to 150 and lifts at 400, a 390-pixel downward drag from the top.
		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 150, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 400, 0));
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void b2_categoryChildShowsItsBooksAndMoreAtTheEnd() throws Exception {
		// With the one book the category already holds, the category has 32: a first page of 30,
		// then 2 more.
		publish(host, 31, 101);
		MainActivity main = start(host);
		main.findViewById(R.id.menu_button_3).performClick();
		final ExpandableListView cats = main.findViewById(R.id.category_list_view);
		host.until(() -> cats.getExpandableListAdapter() != null);
		// Expanding group 0 gives its children flat positions; flat position 1 is its first child,
		// since position 0 is the group row.
		cats.expandGroup(0);
		cats.performItemClick(null, 1, 0);
		ProductOfCategoryActivity cat = host.follow(ProductOfCategoryActivity.class).get();
		assertEquals("詩詞", cat.getSupportActionBar().getTitle());
		final GridView books = grid(cat.getWindow().getDecorView(), R.id.book_grid);
		host.until(() -> count(books) == 30);
		// Selecting the last loaded row, index 29, makes the grid ask for the next page, and the
		// count goes from 30 to 32.
		books.setSelection(29);
		host.until(() -> count(books) == 32);
	}

	@Test
	public void b3_allBooksRefreshAndLoadMore() throws Exception {
		MainActivity main = start(host);
		// Menu item 1 opens the all-books grid, which first shows the service's 8 books.
		Host.menu(main, 1);
		final View frame = main.findViewById(R.id.content_frame);
		host.until(() -> count(grid(frame, R.id.product_grid_view)) == 8);
		// The books are published after the first load, so they show only once the pull refreshes
		// the grid.
		publish(host, 30, 202);
		pull(frame.findViewById(R.id.product_grid_view));
		final GridView books = grid(frame, R.id.product_grid_view);
		// After the refresh the first page is capped at 30, all of them new and newest first, so
		// item 0 is New 29.
		host.until(() -> count(books) == 30);
		assertEquals("New 29", ((com.jalnovel.puppy.android.model.ProductBean) books.getItemAtPosition(0)).getBookName());
		books.setSelection(29);
		// Paging on adds the 8 older books: 30 new plus 8 makes 38.
		host.until(() -> count(books) == 38);
	}

	@Test
	public void b4_todaysUploadsAndNoneLeft() throws Exception {
		MainActivity main = start(host);
		// Menu item 2 opens today's uploads, which starts with the two books removed below.
		Host.menu(main, 2);
		final View frame = main.findViewById(R.id.content_frame);
		host.until(() -> count(grid(frame, R.id.book_grid)) == 2);
		// the writer deletes both of today's books from another device; a pull shows none left
		String token = writerToken(host);
		for (String id : new String[] {"b1", "b3"}) {
			host.call("removeBook", new JSONObject().put("accessToken", token).put("bookId", id));
		}
		pull(frame.findViewById(R.id.book_grid));
		// A refresh that returns no books shows the message box with its empty text instead of an
		// empty grid.
		host.until(() -> "無書籍".equals(text(frame, R.id.message_tv)));
		assertEquals(View.VISIBLE, frame.findViewById(R.id.loading_fail_message_box).getVisibility());
	}

	@Test
	public void b5_tallAndShortListStyle() {
		MainActivity main = start(host);
		Host.menu(main, 1);
		final View frame = main.findViewById(R.id.content_frame);
		host.until(() -> count(grid(frame, R.id.product_grid_view)) == 8);
		View bar = frame.findViewById(R.id.search_bar);
		// The short style is stored as 1 and gives a single-column grid; the tall style is stored
		// as 0 and uses the column count from resources.
		bar.findViewById(R.id.button_set_cell_to_short).performClick();
		// The default 0 differs from the expected 1, so the assert proves the tap wrote the value;
		// the tall check below uses default 1 for the same reason.
		assertEquals(1, host.app.getSharedPreferences("puppy_user", 0).getInt("SHARED_PREF_PRODUCT_LIST_TYPE", 0));
		host.until(() -> grid(frame, R.id.product_grid_view).getNumColumns() == 1);
		assertTrue(bar.findViewById(R.id.button_set_cell_to_short).isSelected());
		bar.findViewById(R.id.button_set_cell_to_tall).performClick();
		assertEquals(0, host.app.getSharedPreferences("puppy_user", 0).getInt("SHARED_PREF_PRODUCT_LIST_TYPE", 1));
		int tall = main.getResources().getInteger(R.integer.product_grid_column_num);
		host.until(() -> grid(frame, R.id.product_grid_view).getNumColumns() == tall);
		assertTrue(bar.findViewById(R.id.button_set_cell_to_tall).isSelected());
	}

	@Test
	public void b26_webSiteMenuItems() {
		MainActivity main = start(host);
		// Items 0 and 9 open web pages through ACTION_VIEW intents, which are taken from the app's
		// queue of started activities in order.
		Host.menu(main, 0);
		Intent web = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.pchome.com.tw", web.getDataString());
		Host.menu(main, 9);
		assertEquals("http://www.bookery.example", shadowOf(host.app).getNextStartedActivity().getDataString());
	}

	/** Also the drawer's login label: the nickname and "登出" when logged in, else "登入", "登入/註冊". */
	@Test
	public void b15_logOutClearsTheAccountOnThisDevice() throws Exception {
		MainActivity main = start(host);
		ListView options = main.findViewById(R.id.right_drawer_option_list);
		assertEquals("登入", text(main.getWindow().getDecorView(), R.id.user_name_tv));
		assertEquals("登入/註冊", options.getAdapter().getItem(10));
		// Tapping the user box starts LoginActivity for a result; the request is kept so the
		// result can be handed back after the login screen finishes.
		main.findViewById(R.id.user_info_box).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(main).peekNextStartedActivityForResult();
		final LoginActivity login = host.logIn(host.follow(LoginActivity.class).get(), "writer@example.com", "writer123");
		// Lets the login's background work finish before the result is delivered.
		host.settle();
		// The login screen's result is passed to MainActivity by hand, paired with the original
		// request intent.
		shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		assertEquals("古書小編", text(main.getWindow().getDecorView(), R.id.user_name_tv));
		assertEquals("登出", options.getAdapter().getItem(10));
		// Rows go into both local tables first, so the later size checks show that logout emptied
		// them.
		MyBookListDBManipulator.getDBManipulator(main).insert_to_beginning("b1", "t", "a", "o", "c", "public", "txt", 1);
		DownloadedBookListDBManipulator.getDBManipulator(main).insert("b1", "/f", "", "/c", "");

		Host.menu(main, 10);
		// This dialog's confirm button is its negative one, with the label asserted here.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("確定", confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Logout calls two service paths off the main thread, so the test waits until
		// host.service.calls holds both.
		host.until(() -> host.service.calls.contains("/pus/services/cmreg/remove")
				&& host.service.calls.contains("/pus/services/usersetting/set"));
		assertEquals("您已經登出", Host.toast());
		// With null as the default, the assert passes only if the token key is gone or null after
		// logout.
		assertNull(host.app.getSharedPreferences("puppy_user", 0).getString("shared_pref_access_token", null));
		assertEquals(0, MyBookListDBManipulator.getDBManipulator(main).selectAll().size());
		assertEquals(0, DownloadedBookListDBManipulator.getDBManipulator(main).selectAll().size());
		assertEquals("登入", text(main.getWindow().getDecorView(), R.id.user_name_tv));
		assertEquals("登入/註冊", options.getAdapter().getItem(10));
	}

	/** Without the service the feed shows its failure box and the categories keep loading; reload fetches again. */
	@Test
	public void feedFailsWithoutTheServiceAndReloads() {
		int port = Integer.parseInt(host.service.baseUrl().replaceAll(".*:", ""));
		host.service.stop();
		MainActivity main = start(host);
		final View frame = main.findViewById(R.id.content_frame);
		host.until(() -> frame.findViewById(R.id.loading_fail_message_box).getVisibility() == View.VISIBLE);
		// The categories' progress bar stays up while the feed already shows its failure box.
		assertEquals(View.VISIBLE, main.findViewById(R.id.category_list_progress_bar).getVisibility());
		// Started before the reload tap and stopped in finally, so a failed wait does not leave
		// the port held.
		BookService again = BookService.start(port);
		try {
			frame.findViewById(R.id.reload_button).performClick();
			// 3 is the header row plus two Cuttings, as in b1.
			host.until(() -> count(grid(frame, R.id.product_grid_view)) == 3);
		} finally {
			again.stop();
		}
	}

	/** A login kept from before this version's first start is dropped once; a later one stays. */
	@Test
	public void loginLabelAfterAnEarlierLogin() {
		// Stored straight into the preferences before any start; the first start drops it, so the
		// label shows the logged-out text.
		LoginDataUtil.storeLoginInfo_sharedPref(host.app, "writer@example.com", "writer123", "t", "古書小編", 400);
		assertEquals("登入", text(start(host).getWindow().getDecorView(), R.id.user_name_tv));
		// A login made after that first start still holds on the next startMain.
		host.login("writer@example.com", "writer123");
		MainActivity main = host.startMain();
		assertEquals("古書小編", text(main.getWindow().getDecorView(), R.id.user_name_tv));
		assertEquals("登出", ((ListView) main.findViewById(R.id.right_drawer_option_list)).getAdapter().getItem(10));
	}
}
