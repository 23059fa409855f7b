package com.jalnovel.puppy.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.activity.AccountSettingActivity;
import com.jalnovel.puppy.android.activity.AppSettingActivity;
import com.jalnovel.puppy.android.activity.FeedbackActivity;
import com.jalnovel.puppy.android.activity.LoginActivity;
import com.jalnovel.puppy.android.activity.MainActivity;
import com.jalnovel.puppy.android.activity.UploadBookActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Account jobs B12-B14, B16, B17, each from MainActivity's right-drawer menu. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	private final Host host;

	public AccountJobsTest() throws Exception {
		host = new Host();
	}

	@After
	public void stop() {
		host.stop();
	}

	private SharedPreferences prefs() {
		return host.app.getSharedPreferences("puppy_user", Context.MODE_PRIVATE);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Hands a finished screen's result back to the MainActivity that started it. */
	static void back(MainActivity main, Activity done) {
		// Robolectric matches done's own starting intent to main's startActivityForResult request,
		// then delivers the result code and intent to main's onActivityResult.
		shadowOf(main).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	/** Fills the register tab; returns the tap on its send button. */
	private Runnable register(final LoginActivity login, String nick, String email, String pw1, String pw2, boolean tick) {
		// button_1 switches to the register tab before its fields are filled.
		login.findViewById(R.id.button_1).performClick();
		type(login, R.id.reg_field_nickname, nick);
		type(login, R.id.reg_field_email, email);
		type(login, R.id.reg_field_pw, pw1);
		type(login, R.id.reg_field_pw_re, pw2);
		// The terms box is clicked only when its state differs from tick, so the outcome does not
		// depend on its starting state.
		if (login.findViewById(R.id.check_read).isSelected() != tick) {
			login.findViewById(R.id.check_read).performClick();
		}
		// Returned rather than run, so a caller can wrap the send in dialogAfter or run it
		// directly.
		return () -> login.findViewById(R.id.reg_send_button).performClick();
	}

	@Test
	public void b12_registerFromTheMenu() {
		MainActivity main = host.startMain();
		LoginActivity login = host.menu(main, 10, LoginActivity.class).get();
		register(login, "新作者01", "new@example.com", "secret12", "secret12", true).run();
		// Success finishes LoginActivity, shows a toast and stores the email as the user name; the
		// nickname reaches main only once back delivers the result.
		host.until(login::isFinishing);
		assertEquals("註冊成功\n歡迎加入Yiabi!", Host.toast());
		assertEquals("new@example.com", prefs().getString("shared_pref_user_name", ""));
		back(main, login);
		assertEquals("新作者01", ((TextView) main.findViewById(R.id.user_name_tv)).getText().toString());
	}

	@Test
	public void b12_localChecksRefuseTheFormAndSendNothing() {
		LoginActivity login = host.menu(host.startMain(), 10, LoginActivity.class).get();
		// An empty form lists all five local errors and a malformed one the format and mismatch
		// errors; both keep the screen open and leave the access token empty.
		assertEquals("*請填入暱稱\n*請填入密碼\n*請再次確認密碼\n*請填入電子郵件\n*請確認已詳閱約定條約與隱私權聲明", host.dialogAfter(register(login, "", "", "", "", false)));
		assertEquals("*暱稱: 由中、英、數字6-20個字母組成\n*密碼不相符，請再次確認\n*電子郵件格式錯誤(範例: xxx@xxx.com)\n", host.dialogAfter(register(login, "a b", "x@y", "secret12", "secret13", true)));
		assertFalse(login.isFinishing());
		assertEquals("", prefs().getString("shared_pref_access_token", ""));
	}

	@Test
	public void b12_serverRefusalsShowTheirMessages() {
		LoginActivity login = host.menu(host.startMain(), 10, LoginActivity.class).get();
		// Each server refusal has its own message: email taken, nickname taken, both taken, and a
		// password outside the 6–12 letter and digit format.
		assertEquals("電子郵件已被其他人註冊", host.dialogAfter(register(login, "newbie", "writer@example.com", "secret12", "secret12", true)));
		assertEquals("暱稱已被其他人註冊", host.dialogAfter(register(login, "reader01", "other@example.com", "secret12", "secret12", true)));
		assertEquals("電子郵件和暱稱已被其他人註冊", host.dialogAfter(register(login, "reader01", "reader@example.com", "secret12", "secret12", true)));
		assertEquals("請檢查您的密碼格式\n*密碼由6-12個英文字母與數字組成", host.dialogAfter(register(login, "newbie", "other@example.com", "abc", "abc", true)));
		assertFalse(login.isFinishing());
	}

	@Test
	public void b13_logInFromTheMenu() {
		MainActivity main = host.startMain();
		LoginActivity login = host.menu(main, 10, LoginActivity.class).get();
		type(login, R.id.login_field_account, "writer@example.com");
		type(login, R.id.login_field_pw, "writer123");
		login.findViewById(R.id.login_send_button).performClick();
		host.until(login::isFinishing);
		assertEquals("登入成功", Host.toast());
		// A login must store both a non-empty access token and a GCM registration id.
		assertTrue(prefs().getString("shared_pref_access_token", "").length() > 0);
		assertTrue(prefs().getString("shared_pref_device_gcm_reg_id", "").length() > 0);
		back(main, login);
		assertEquals("古書小編", ((TextView) main.findViewById(R.id.user_name_tv)).getText().toString());
	}

	@Test
	public void b13_wrongPasswordFails() {
		LoginActivity login = host.menu(host.startMain(), 10, LoginActivity.class).get();
		type(login, R.id.login_field_account, "writer@example.com");
		type(login, R.id.login_field_pw, "wrong1");
		host.dialogAfter(() -> login.findViewById(R.id.login_send_button).performClick());
		// A wrong password shows the login failure dialog title and stores no token.
		assertEquals("登入失敗", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(login.isFinishing());
		assertEquals("", prefs().getString("shared_pref_access_token", ""));
	}

	@Test
	public void b14_termsAndPrivacyFromThePolicyLink() {
		LoginActivity login = host.menu(host.startMain(), 10, LoginActivity.class).get();
		login.findViewById(R.id.button_1).performClick();
		TextView link = (TextView) login.findViewById(R.id.policy_link_tv);
		Spanned text = (Spanned) link.getText();
		// The policy text carries two clickable spans, the terms words and then the privacy words;
		// each opens a dialog whose text starts with its own heading and whose confirm button
		// closes it.
		ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
		String[] words = {"約定條款", "隱私權聲明"};
		String[] starts = {"Yiabi服務約定條款", "關於個人資料保護"};
		for (int i = 0; i < 2; i++) {
			assertEquals(words[i], text.subSequence(text.getSpanStart(spans[i]), text.getSpanEnd(spans[i])).toString());
			spans[i].onClick(link);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(((TextView) dialog.findViewById(R.id.agreement_tv)).getText().toString().startsWith(starts[i]));
			dialog.findViewById(R.id.button_confirm).performClick();
			assertFalse(dialog.isShowing());
		}
	}

	private String changePassword(final AccountSettingActivity a, String old, String pw1, String pw2) {
		type(a, R.id.password_field_1, old);
		type(a, R.id.password_field_2, pw1);
		type(a, R.id.password_field_3, pw2);
		// Fills the current, new and repeated password, taps save and returns the message of the
		// dialog that follows.
		return host.dialogAfter(() -> a.findViewById(R.id.button_1).performClick());
	}

	@Test
	public void b16_changePasswordThenLogInWithTheNewOne() {
		MainActivity main = host.startMain();
		host.login("writer@example.com", "writer123");
		String oldToken = prefs().getString("shared_pref_access_token", "");
		AccountSettingActivity a = host.menu(main, 7, AccountSettingActivity.class).get();
		assertEquals("密碼設定成功", changePassword(a, "writer123", "newpass1", "newpass1"));
		String token = prefs().getString("shared_pref_access_token", "");
		// A successful change issues a new token; the dialog's negative button then closes the
		// screen, and logging in with the new password gives yet another token.
		assertNotEquals(oldToken, token);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.until(a::isFinishing);
		host.login("writer@example.com", "newpass1");
		assertNotEquals(token, prefs().getString("shared_pref_access_token", ""));
	}

	@Test
	public void b16_checksAndAWrongOldPasswordKeepThePassword() {
		MainActivity main = host.startMain();
		host.login("writer@example.com", "writer123");
		AccountSettingActivity a = host.menu(main, 7, AccountSettingActivity.class).get();
		// An empty old password, mismatched new ones and a wrong old password each stop with their
		// own message while the screen stays open; the test then logs in again with writer123.
		assertEquals("請輸入現在密碼", changePassword(a, "", "newpass1", "newpass1"));
		assertEquals("請確認新密碼和再次輸入的新密碼相同", changePassword(a, "writer123", "newpass1", "newpass2"));
		assertEquals("密碼設定未完成", changePassword(a, "wrong12", "newpass1", "newpass1"));
		assertFalse(a.isFinishing());
		host.login("writer@example.com", "writer123");
	}

	@Test
	public void b17_readerAndAppSettingsAreStoredAndShown() {
		MainActivity main = host.startMain();
		host.login("writer@example.com", "writer123");
		AppSettingActivity a = host.menu(main, 8, AppSettingActivity.class).get();
		// The version text must end with a line naming the server URL from host.service.
		assertTrue(((TextView) a.findViewById(R.id.app_version_tv)).getText().toString()
				.endsWith("\nServer: " + host.service.baseUrl()));
		// Size 4 is selected by default; the four taps must store text size 2, list type 1, goggle
		// 1 and colour theme 2, and show the goggle as on.
		assertTrue(a.findViewById(R.id.button_size_4).isSelected());
		int[] taps = {R.id.button_size_2, R.id.choice_1_2_checkbox, R.id.choice_2_0_checkbox, R.id.choice_2_3_checkbox};
		for (int id : taps) {
			a.findViewById(id).performClick();
		}
		assertEquals("護目鏡: 開啟", ((TextView) a.findViewById(R.id.google_setting_tv)).getText().toString());
		assertEquals(2, prefs().getInt("shared_pref_reader_text_size", 0));
		assertEquals(1, prefs().getInt("SHARED_PREF_PRODUCT_LIST_TYPE", 0));
		assertEquals(1, prefs().getInt("shared_pref_reader_goggle", 0));
		assertEquals(2, prefs().getInt("shared_pref_reader_color_theme_int", 0));

		// A freshly opened screen must read the stored choices back: the tapped options selected,
		// and size 4 and choice_1_1 no longer, so each tap replaced its group's earlier pick.
		a = host.menu(main, 8, AppSettingActivity.class).get();
		for (int id : taps) {
			assertTrue(a.findViewById(id).isSelected());
		}
		assertFalse(a.findViewById(R.id.button_size_4).isSelected());
		assertFalse(a.findViewById(R.id.choice_1_1_checkbox).isSelected());
	}

	/** Logged out, each account screen sends the user to log in, and backing out of it closes the screen. */
	@Test
	public void loggedOutScreensAskForLoginAndCloseWhenItIsLeft() {
		MainActivity main = host.startMain();
		// Menu items 4, 6, 7 and 8 open upload, feedback, account settings and app settings,
		// paired by index with screens.
		int[] items = {4, 6, 7, 8};
		Class<?>[] screens = {UploadBookActivity.class, FeedbackActivity.class, AccountSettingActivity.class, AppSettingActivity.class};
		for (int i = 0; i < 4; i++) {
			@SuppressWarnings("unchecked")
			Activity screen = host.menu(main, items[i], (Class<Activity>) screens[i]).get();
			LoginActivity login = host.follow(LoginActivity.class).get();
			// Backing out of login gives a result that, played into the screen, must make the
			// screen finish.
			login.onBackPressed();
			shadowOf(screen).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
			assertTrue(screens[i].getSimpleName(), screen.isFinishing());
		}
	}
}
