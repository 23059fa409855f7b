package com.jalnovel.puppy.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.activity.LoginActivity;
import com.jalnovel.puppy.android.activity.MainActivity;
import com.jalnovel.puppy.android.util.DownloadedBookListDBManipulator;
import com.jalnovel.puppy.android.util.MyBookListDBManipulator;
import com.jalnovel.stub.BookService;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

/**
 * The device that Bookery runs on in the tests: mounted external storage whose jalnovel.ini points
 * the app at the stand-in book service, and helpers that run what the app starts, as Android would.
 */
public class Host {

	public final Application app = RuntimeEnvironment.getApplication();
	public final BookService service;
	private HttpServer relay;

	public Host() throws Exception {
		// The local tables' helpers are kept in static fields that outlive an earlier test's application.
		for (Class<?> c : new Class<?>[] {MyBookListDBManipulator.class, DownloadedBookListDBManipulator.class}) {
			java.lang.reflect.Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		service = BookService.start(0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "jalnovel_tool");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "jalnovel.ini"));
		out.write(service.baseUrl().getBytes("UTF-8"));
		out.close();
	}

	public void stop() {
		service.stop();
		if (relay != null) {
			relay.stop(0);
		}
	}

	/**
	 * The stand-in behind a relay that hands each JSON reply through edit(path, reply), each
	 * request on its own thread; returns the relay's URL.
	 */
	public String relay(final BiFunction<String, String, String> edit) throws IOException {
		final String target = service.baseUrl();
		if (relay != null) {
			relay.stop(0);
		}
		relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		relay.setExecutor(Executors.newCachedThreadPool());
		relay.createContext("/", ex -> {
			HttpURLConnection c = (HttpURLConnection) new URL(target + ex.getRequestURI()).openConnection();
			c.setRequestMethod(ex.getRequestMethod());
			byte[] body = ex.getRequestBody().readAllBytes();
			if (body.length > 0) {
				c.setDoOutput(true);
				c.getOutputStream().write(body);
			}
			byte[] out = c.getInputStream().readAllBytes();
			if (String.valueOf(c.getContentType()).contains("json")) {
				out = edit.apply(ex.getRequestURI().getPath(), new String(out, "UTF-8")).getBytes("UTF-8");
			}
			ex.getResponseHeaders().set("Content-Type", c.getContentType());
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		relay.start();
		return "http://127.0.0.1:" + relay.getAddress().getPort();
	}

	/** An edit for relay that holds the replies to paths with this ending until the latch opens. */
	public static BiFunction<String, String, String> holding(final String pathEnd, final CountDownLatch open) {
		return (path, reply) -> {
			try {
				if (path.endsWith(pathEnd) && !open.await(15, TimeUnit.SECONDS)) {
					fail("never let go");
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			return reply;
		};
	}

	/** Runs the main looper until the condition holds (background tasks run on their own threads). */
	public void until(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				// Advancing the clock also lets the screen lay out and draw its frames.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting");
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Lets running background tasks finish and their results reach the screen. */
	public void settle() {
		long quietSince = System.currentTimeMillis();
		until(() -> System.currentTimeMillis() - quietSince > 300);
	}

	/** The activity that the app started last, checked by class, started as Android would. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> ActivityController<T> follow(Class<T> type) {
		Intent started = shadowOf(app).getNextStartedActivity();
		assertNotNull("no activity was started", started);
		assertEquals(type.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(type, started).setup();
	}

	/** Starts Bookery from its launcher entry, as a user does; it reads jalnovel.ini there. */
	public MainActivity startMain() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, MainActivity.class.getName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		settle();
		return activity;
	}

	/** Logs in through the app's own login screen, as a user does, and waits until it closes. */
	public LoginActivity login(String account, String password) {
		return logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), account, password);
	}

	/** Fills in and sends an open login screen, and waits until it closes. */
	public LoginActivity logIn(final LoginActivity login, String account, String password) {
		((EditText) login.findViewById(R.id.login_field_account)).setText(account);
		((EditText) login.findViewById(R.id.login_field_pw)).setText(password);
		login.findViewById(R.id.login_send_button).performClick();
		until(() -> login.isFinishing());
		return login;
	}

	/** Taps an item of MainActivity's right-drawer menu. */
	public static void menu(MainActivity main, int item) {
		ListView list = (ListView) main.findViewById(R.id.right_drawer_option_list);
		list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
	}

	/** Taps an item of MainActivity's right-drawer menu and builds the screen it opens. */
	public <T extends Activity> ActivityController<T> menu(MainActivity main, int item, Class<T> type) {
		menu(main, item);
		return follow(type);
	}

	/** Calls the stand-in as the user's other device or the web site would. */
	public JSONObject call(String path, JSONObject request) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(service.baseUrl() + "/pus/services/" + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(request.toString().getBytes("UTF-8"));
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
	}

	/** The text of the latest toast, also of the app's own toasts (PuppyToaster). */
	public static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null || t.getView() == null ? ShadowToast.getTextOfLatestToast()
				: ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
	}

	/** Runs the tap, waits for the next dialog that is not a progress dialog and returns its message. */
	public String dialogAfter(Runnable tap) {
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tap.run();
		until(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != before && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	public <T extends Service> T followService(Class<T> type) {
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("no service was started", started);
		assertEquals(type.getName(), started.getComponent().getClassName());
		return Robolectric.buildService(type, started).create().startCommand(0, 1).get();
	}
}
