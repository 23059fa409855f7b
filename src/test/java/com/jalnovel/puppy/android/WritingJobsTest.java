/*
 * Robolectric tests for uploading a book or a draft and for sending feedback by mail, each opened
 * from MainActivity's right-drawer menu after a login on the shared Host. Upload tests pick a
 * language from a dialog list, fill the form, and read the dialog that a send button brings up; a
 * shelf sync then writes the local tables, which are joined by book id to check status and
 * language. Feedback tests point SMTP at a local GreenMail server or at a closed port through
 * system properties, and those properties are cleared after each test.
 */
package com.jalnovel.puppy.android;

import static com.jalnovel.puppy.android.AccountJobsTest.type;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.activity.BookShelfAcitivty;
import com.jalnovel.puppy.android.activity.FeedbackActivity;
import com.jalnovel.puppy.android.activity.MainActivity;
import com.jalnovel.puppy.android.activity.UploadBookActivity;
import com.jalnovel.puppy.android.model.BookStatusBean;
import com.jalnovel.puppy.android.model.MyBookListBean;
import com.jalnovel.puppy.android.util.BookStatusDBManipulator;
import com.jalnovel.puppy.android.util.MyBookListDBManipulator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;

/** Writing jobs from MainActivity's right-drawer menu: upload a book or draft (B22), send feedback (B24). */
@RunWith(RobolectricTestRunner.class)
public class WritingJobsTest {

	private final Host host;
	/**
	 * Created only by the mail-sending test, so stop checks it for null.
	 */
	private GreenMail mail;

	public WritingJobsTest() throws Exception {
		host = new Host();
	}

	@After
	public void stop() {
		if (mail != null) {
			mail.stop();
		}
		// System properties are JVM-wide, so the SMTP settings are cleared to keep them from
		// reaching the next test.
		System.clearProperty("mail.smtp.host");
		System.clearProperty("mail.smtp.port");
		System.clearProperty("mail.smtp.password");
		host.stop();
	}

	private MainActivity startLoggedIn() {
		MainActivity main = host.startMain();
		host.login("writer@example.com", "writer123");
		return main;
	}

	private static void tapDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	/** Uploads a book in the language picked at that place of the language list. */
	private String upload(MainActivity main, String title, int language, final int button) {
		// Menu item 4 opens the upload form.
		final UploadBookActivity a = host.menu(main, 4, UploadBookActivity.class).get();
		a.findViewById(R.id.select_language_rl).performClick();
		// The language dialog row is clicked with no view, and both position and id are the list
		// index.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, language, language);
		type(a, R.id.title_edit_text, title);
		type(a, R.id.content_edit_text, "第一章\n從前從前。");
		// The answer is the dialog text that host.dialogAfter returns for the button tap; the
		// negative button then closes the dialog, and the form is expected to finish.
		String answer = host.dialogAfter(() -> a.findViewById(button).performClick());
		tapDialog(AlertDialog.BUTTON_NEGATIVE);
		host.until(a::isFinishing);
		return answer;
	}

	@Test
	public void b22_uploadABookAndSaveADraftThenTheShelfSyncListsThem() throws Exception {
		MainActivity main = startLoggedIn();
		// Index 3 in the language list is later expected to be stored as "ja", and index 0 as
		// "zh-Hant".
		assertEquals("上傳成功!", upload(main, "我的新書", 3, R.id.send_button_0));
		assertEquals("儲存草稿成功!", upload(main, "我的草稿", 0, R.id.send_draft_button_1));

		final BookShelfAcitivty shelf = host.menu(main, 3, BookShelfAcitivty.class).get();
		shelf.findViewById(R.id.sync_books_button).performClick();
		host.until(() -> shelfStatus(shelf).containsKey("我的草稿"));
		assertEquals("0", shelfStatus(shelf).get("我的新書"));
		assertEquals("2", shelfStatus(shelf).get("我的草稿"));
		// each in the language picked for it
		String token = host.app.getSharedPreferences("puppy_user", 0).getString("shared_pref_access_token", "");
		Map<String, String> language = new HashMap<String, String>();
		for (MyBookListBean b : MyBookListDBManipulator.getDBManipulator(shelf).selectAll()) {
			language.put(b.getTitle(), host.call("getBookDetail", new JSONObject().put("bookId", b.getBook_id())
					.put("accessToken", token)).getString("language"));
		}
		assertEquals("ja", language.get("我的新書"));
		assertEquals("zh-Hant", language.get("我的草稿"));
	}

	/** Title to stored status of the books in the shelf's local tables, which its sync writes. */
	private static Map<String, String> shelfStatus(BookShelfAcitivty shelf) {
		// Status is first keyed by book id, then re-keyed by title through the book-list table. A
		// title with no status row maps to null, and two books with the same title keep only the
		// later one.
		Map<String, String> status = new HashMap<String, String>();
		for (BookStatusBean b : new BookStatusDBManipulator(shelf).selectAll()) {
			status.put(b.getBook_id(), b.getAvailable());
		}
		Map<String, String> titles = new HashMap<String, String>();
		for (MyBookListBean b : MyBookListDBManipulator.getDBManipulator(shelf).selectAll()) {
			titles.put(b.getTitle(), status.get(b.getBook_id()));
		}
		return titles;
	}

	@Test
	public void b22_emptyFieldsAreRefusedAndAFailedUploadKeepsTheForm() {
		final UploadBookActivity a = host.menu(startLoggedIn(), 4, UploadBookActivity.class).get();
		Runnable send = () -> a.findViewById(R.id.send_button_1).performClick();
		// A title of spaces only is refused like an empty one.
		type(a, R.id.title_edit_text, "  ");
		type(a, R.id.content_edit_text, "內容");
		assertEquals("請填入書名", host.dialogAfter(send));
		type(a, R.id.title_edit_text, "書名");
		type(a, R.id.content_edit_text, " \n ");
		assertEquals("請填入書本內容", host.dialogAfter(send));
		type(a, R.id.content_edit_text, "內容");
		// With the service stopped the upload fails, and after its dialog the form must stay open.
		host.service.stop();
		assertEquals("上傳失敗, 請檢查您的網路連線", host.dialogAfter(send));
		tapDialog(AlertDialog.BUTTON_NEGATIVE);
		host.settle();
		assertFalse(a.isFinishing());
	}

	private FeedbackActivity openFeedback(int smtpPort) {
		// The SMTP host and port are set before the feedback activity opens, using the port the
		// caller passes: the GreenMail server's port or a closed one.
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(smtpPort));
		return host.menu(startLoggedIn(), 6, FeedbackActivity.class).get();
	}

	private static void chooseType(FeedbackActivity f, int item) {
		f.findViewById(R.id.select_type_rl).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
	}

	@Test
	public void b24_sendFeedbackByMail() throws Exception {
		// the feedback account's password is set on the device, not in the app
		mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		// The login and password for the GreenMail user match the mail.smtp.password property set
		// below.
		mail.setUser("feedback@mail.example", "feedback@mail.example", "set-on-this-device");
		mail.start();
		System.setProperty("mail.smtp.password", "set-on-this-device");
		final FeedbackActivity f = openFeedback(mail.getSmtp().getPort());
		chooseType(f, 3);
		assertEquals("類別: App端問題", ((TextView) f.findViewById(R.id.language_selection_tv)).getText().toString());
		type(f, R.id.message_edit_text, "書打不開");
		assertEquals("意見回饋已成功送出", host.dialogAfter(() -> f.findViewById(R.id.send_button).performClick()));

		MimeMessage[] got = mail.getReceivedMessages();
		assertEquals(1, got.length);
		assertEquals("Yiabi意見回饋 - 類別: App端問題", got[0].getSubject());
		// The mail goes to the service address, not to the logged-in writer.
		assertEquals("service@mail.example", got[0].getAllRecipients()[0].toString());
		String body = (String) got[0].getContent();
		// The body begins with the sender's account and ends with the typed message.
		assertTrue(body, body.startsWith("寄件人:\nwriter@example.com\n") && body.endsWith("問題說明:\n書打不開"));
		tapDialog(AlertDialog.BUTTON_POSITIVE);
		host.until(f::isFinishing);
	}

	@Test
	public void b24_anEmptyMessageIsRefusedAndAFailedSendKeepsTheForm() throws Exception {
		// A loopback port is bound and closed again, so nothing listens there and the send cannot
		// connect.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		closed.close();
		final FeedbackActivity f = openFeedback(closed.getLocalPort());
		Runnable send = () -> f.findViewById(R.id.send_button).performClick();
		assertEquals("*請選擇問題選項\n*請填寫問題說明", host.dialogAfter(send));
		chooseType(f, 0);
		// Choosing item 0 still gives both errors, so that item does not count as a chosen type.
		assertEquals("*請選擇問題選項\n*請填寫問題說明", host.dialogAfter(send));
		type(f, R.id.message_edit_text, "亂碼");
		assertEquals("請檢查您的網路連線", host.dialogAfter(send));
		// After the network error the form stays open.
		tapDialog(AlertDialog.BUTTON_POSITIVE);
		host.settle();
		assertFalse(f.isFinishing());
	}
}
