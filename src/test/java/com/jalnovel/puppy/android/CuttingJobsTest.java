/*
 * Exercises collecting Cuttings from the feed and from search, sharing text to the app to cut a
 * page, the overlay service, and the new-book push, each against the book service of a new Host
 * created before each test. The private helpers do the steps the tests share: row finds a visible
 * list item by its title, save taps that item's save button, loginFor completes or abandons the
 * login screen the app opened and hands its result back, and share resolves a SEND intent through
 * the manifest. expectDialog and expectToast wait for the app's answer. Some tests call host.stop
 * partway through so that later requests fail, and @After stops it again.
 */
package com.jalnovel.puppy.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnovel.goggle.Manifest;
import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.activity.BookShelfAcitivty;
import com.jalnovel.puppy.android.activity.CuttingTaskActivity;
import com.jalnovel.puppy.android.activity.CuttingTaskService;
import com.jalnovel.puppy.android.activity.LoginActivity;
import com.jalnovel.puppy.android.activity.MainActivity;
import com.jalnovel.puppy.android.activity.SearchResultActivity;
import com.jalnovel.puppy.android.gcm.GcmIntentService;
import com.jalnovel.puppy.android.other.Jalnovel_API_URL;
import com.jalnovel.puppy.android.task.CollectCuttingInSearchTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;

/** Cuttings and push: collect a Cutting (B10), share a URL to cut (B11), the new-book push (B25). */
@RunWith(RobolectricTestRunner.class)
public class CuttingJobsTest {

	private Host host;

	@Before
	public void start() throws Exception {
		host = new Host();
	}

	@After
	public void stop() {
		host.stop();
	}

	/** The row of the shown list whose title is the given one, bound by the list's own adapter. */
	private static View row(View root, String title) {
		// Hidden subtrees are skipped, so a list on an inactive tab or a closed box is never
		// matched.
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		// An adapter view is searched by asking its adapter for each row rather than walking its
		// children, so rows not laid out are still found; the returned row is a newly built view,
		// not the one on screen.
		if (root instanceof AdapterView && ((AdapterView<?>) root).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) root;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View v = list.getAdapter().getView(i, null, list);
				TextView tv = (TextView) v.findViewById(R.id.title_tv);
				// Rows without a title_tv are passed over.
				if (tv != null && title.equals(tv.getText().toString())) {
					return v;
				}
			}
		} else if (root instanceof ViewGroup) {
			// Other view groups are searched depth-first, child by child, and the first match is
			// returned.
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = row(((ViewGroup) root).getChildAt(i), title);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void save(final Activity screen, final String title) {
		// The list fills asynchronously, so the row is waited for first; it is then looked up
		// again because row builds a new view on each call.
		host.until(() -> row(screen.getWindow().getDecorView(), title) != null);
		row(screen.getWindow().getDecorView(), title).findViewById(R.id.save_button).performClick();
	}

	/** Waits for the dialog with this message, then closes it with its button. */
	private void expectDialog(final String message) {
		host.until(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Matching the exact message means an older dialog that is still showing with other
			// text does not end the wait.
			return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString());
		});
		// Closing it with the negative button keeps a later expectDialog from matching this same
		// dialog again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
	}

	/** Logs in on the login screen the caller opened, and hands its result back to the caller. */
	private void loginFor(Activity caller, String account, String password, boolean good) {
		// follow fails unless the app has just started the login screen.
		LoginActivity login = host.follow(LoginActivity.class).get();
		if (good) {
			host.logIn(login, account, password);
		} else {
			// Backing out instead of sending leaves the caller without a login, which
			// b10_collectFailures expects.
			login.onBackPressed();
		}
		// The login screen's own intent is passed as the request, together with its result code
		// and data, so the caller sees whatever the login screen set.
		shadowOf(caller).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
	}

	/** Shares text to the app as a browser does: the manifest's filter picks the activity. */
	private CuttingTaskActivity share(String text) {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
		// Exactly one activity must accept plain-text SEND; its class name is then set on the
		// intent so that activity is built with it.
		List<ResolveInfo> found = host.app.getPackageManager().queryIntentActivities(send, 0);
		assertEquals(1, found.size());
		send.setClassName(host.app, found.get(0).activityInfo.name);
		return Robolectric.buildActivity(CuttingTaskActivity.class, send).setup().get();
	}

	private void expectToast(final CuttingTaskActivity cut, final String text) {
		// Both must hold: the activity finishes after it toasts, and Host.toast also reads the
		// app's own custom toasts.
		host.until(() -> cut.isFinishing() && text.equals(Host.toast()));
	}

	@Test
	public void b10_collectFromTheFeed() {
		MainActivity main = host.startMain();
		// The first save is made while logged out, which opens the login screen; the collect
		// continues once loginFor hands back a good login.
		save(main, "Free e-books of the public domain");
		loginFor(main, "reader@example.com", "reader123", true);
		expectDialog("已成功收藏Cutting");
		// Saving the same Cutting again is refused as already collected.
		save(main, "Free e-books of the public domain");
		expectDialog("此Cutting已收藏");
		// A Cutting whose site is blocked is refused.
		save(main, "A page on a blocked site");
		expectDialog("此網頁已被列入黑名單，不能進行Cutting");
	}

	@Test
	public void b10_collectFromSearch() {
		MainActivity main = host.startMain();
		EditText key = (EditText) main.findViewById(R.id.search_bar).findViewById(R.id.keyword_edit_text);
		key.setText("e");
		main.findViewById(R.id.search_bar).findViewById(R.id.button_do_search).performClick();
		final SearchResultActivity search = host.follow(SearchResultActivity.class).get();
		// The wait ends once the Cutting tab shows its label text.
		host.until(() -> "Cutting".equals(((TextView) search.findViewById(R.id.tab_button_cutting)
				.findViewById(R.id.textview_category)).getText().toString()));
		// Opening the tab makes its list visible, because row skips hidden lists.
		search.findViewById(R.id.tab_button_cutting).performClick();
		save(search, "Free e-books of the public domain");
		loginFor(search, "reader@example.com", "reader123", true);
		expectDialog("已成功收藏Cutting");
		save(search, "A page on a blocked site");
		expectDialog("此網頁已被列入黑名單，不能進行Cutting");
	}

	/** Backing out of the login collects nothing; a failed request reads as a network fault. */
	@Test
	public void b10_collectFailures() {
		MainActivity main = host.startMain();
		save(main, "Free e-books of the public domain");
		// Abandoning the login gives the must-log-in dialog.
		loginFor(main, "", "", false);
		expectDialog("您必須登入以收藏Cutting");
		// Logs in and then stops the service, so the next collect's request fails.
		host.login("reader@example.com", "reader123");
		host.stop();
		save(main, "Free e-books of the public domain");
		expectDialog("未成功收藏Cutting, 請檢查您的網路連線");
	}

	/** A collect that its search screen let go of before the answer came drops the answer. */
	@Test
	public void b10_aCollectLetGoBeforeItsAnswerIsDropped() throws Exception {
		host.startMain();
		host.login("reader@example.com", "reader123");
		// Built directly, not through the main screen's search bar, with the keyword in the
		// search_key extra.
		SearchResultActivity search = Robolectric.buildActivity(SearchResultActivity.class,
				new Intent().putExtra("search_key", "e")).setup().get();
		host.settle();
		// Run by hand against the search screen so the test can detach it after the answer arrives
		// but before the result is handled.
		CollectCuttingInSearchTask collect = new CollectCuttingInSearchTask(search);
		collect.execute(Jalnovel_API_URL.getInstance().get_COLLECT_CUTTING(), "{}");
		// get blocks until the background request ends, and the result step waits on the main
		// looper, so detach runs before that step does.
		collect.get();
		collect.detach();
		host.settle();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/** The overlay service runs in the foreground with a notification, and its view draws. */
	@Test
	public void cuttingOverlayServiceStarts() {
		// create() runs only onCreate, which must already put the service in the foreground and
		// add its views.
		CuttingTaskService s = Robolectric.buildService(CuttingTaskService.class).create().get();
		assertNotNull(shadowOf(s).getLastForegroundNotification());
		View hud = null;
		// Scans the views added to the window manager for the one whose class is named HUDView,
		// keeping the last match.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(s.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			if (v.getClass().getSimpleName().equals("HUDView")) {
				hud = v;
			}
		}
		// willNotDraw being false means the view's onDraw gets called.
		assertFalse(hud.willNotDraw());
	}

	@Test
	public void b11_shareAPageToCut() {
		host.startMain();
		CuttingTaskActivity cut = share("https://www.example.org/story");
		// Sharing while logged out finishes with the login toast and opens the main screen and
		// then the login screen, in that order.
		expectToast(cut, "請先登入yiabi電子書再進行cutting，謝謝！");
		host.follow(MainActivity.class);
		LoginActivity login = host.follow(LoginActivity.class).get();
		((EditText) login.findViewById(R.id.login_field_account)).setText("reader@example.com");
		((EditText) login.findViewById(R.id.login_field_pw)).setText("reader123");
		login.findViewById(R.id.login_send_button).performClick();
		host.until(() -> login.isFinishing());

		// The same URL shared twice is cut the first time and reported as existing the second
		// time; a blocked host is refused.
		expectToast(share("https://www.example.org/story"), "cutting成功！");
		expectToast(share("https://www.example.org/story"), "cutting已存在。");
		expectToast(share("https://blocked.example/other"), "此網址不支援Cutting。");
		final MainActivity feed = host.startMain();
		// The new Cutting shows in the feed, titled with the URL minus its scheme.
		host.until(() -> row(feed.getWindow().getDecorView(), "www.example.org/story") != null);
	}

	/** The URL check: only text that is a web address as a whole is sent; anything else fails. */
	@Test
	public void b11_urlCheckAndFailure() {
		host.startMain();
		host.login("reader@example.com", "reader123");
		// Plain words, a URL embedded in other text, and empty text each fail the check, and none
		// of them opens another screen.
		for (String text : Arrays.asList("just some words", "see https://www.example.org/a", "")) {
			expectToast(share(text), "非有效網址，無法cutting。");
			assertNull(shadowOf(host.app).getNextStartedActivity());
		}
		// A host without a scheme still passes as a web address.
		expectToast(share("news.example.org/today"), "cutting成功！");
		// With the service stopped, a valid URL gets the failure toast.
		host.stop();
		expectToast(share("https://www.example.org/b"), "cutting失敗！");
	}

	private Intent badge() {
		// Searches the broadcasts in the order they were sent and returns the first badge update,
		// or null if there is none.
		for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
			if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) {
				return i;
			}
		}
		return null;
	}

	@Test
	public void b25_newBookPush() throws Exception {
		host.startMain();
		PackageInfo info = host.app.getPackageManager().getPackageInfo(host.app.getPackageName(),
				PackageManager.GET_PERMISSIONS);
		// The app declares C2D_MESSAGE as its first permission and also requests it.
		assertEquals(Manifest.permission.C2D_MESSAGE, info.permissions[0].name);
		assertTrue(Arrays.asList(info.requestedPermissions).contains(Manifest.permission.C2D_MESSAGE));

		// The message broadcast carries the package as its category and a total of 3 as a string.
		host.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(host.app.getPackageName()).putExtra("total", "3"));
		// Idling the main looper delivers the broadcast, whose receiver starts GcmIntentService;
		// followService then runs its start command.
		shadowOf(Looper.getMainLooper()).idle();
		host.followService(GcmIntentService.class);
		final NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The badge broadcast comes from the service's background work, so it is waited for.
		host.until(() -> badge() != null);
		Notification n = shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("尚有3本書等候下載", n.extras.getString(Notification.EXTRA_TITLE));
		// The string total 3 becomes the integer badge 3, and the title shows the same number.
		assertEquals(3, badge().getIntExtra("badge_count", -1));
		assertEquals(MainActivity.class.getName(), badge().getStringExtra("badge_count_class_name"));
		// Sending the notification's content intent opens the bookshelf, which follow checks.
		n.contentIntent.send();
		host.follow(BookShelfAcitivty.class);
	}
}
