/*
 * Shows and edits reader and app display settings: text size 1–6, product list layout 0 or 1,
 * color theme 0–2 and a goggle on/off switch, plus the app version and the server base URL. Text
 * size, theme and goggle are read and written directly in the "puppy_user" preferences, and list
 * layout goes through SharedPrefUtil. Every click stores one value and then calls
 * showCurrentSettings, which re-reads all values and resets each button's selected state.
 * connectViewWithObject must run before showCurrentSettings, because the latter touches every view
 * field. Like the account screen, an empty access token opens LoginActivity, and a null or "bad"
 * result closes this screen.
 */
package com.jalnovel.puppy.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.other.Jalnovel_API_URL;
import com.jalnovel.puppy.android.util.SharedPrefUtil;

public class AppSettingActivity extends ActionBarActivity {
	private AppSettingActivity mActivity;

	private TextView m_version_num_tv;
	private TextView m_goggle_label_tv;

	/**
	 * Text-size buttons; button N stores size N, and exactly one shows as selected when the stored
	 * size is 1–6.
	 */
	ImageButton m_button_text_size_1;
	ImageButton m_button_text_size_2;
	ImageButton m_button_text_size_3;
	ImageButton m_button_text_size_4;
	ImageButton m_button_text_size_5;
	ImageButton m_button_text_size_6;

	/**
	 * The 1_x pair picks the list layout (0 or 1), 2_0 toggles the goggle, and 2_1 to 2_3 pick
	 * themes 0, 1 and 2.
	 */
	private ImageButton m_choice_1_1;
	private ImageButton m_choice_1_2;
	private ImageButton m_choice_2_0;
	private ImageButton m_choice_2_1;
	private ImageButton m_choice_2_2;
	private ImageButton m_choice_2_3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getSupportActionBar().setTitle("設定");
		setContentView(R.layout.activity_app_setting);

		mActivity = this;

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		connectViewWithObject();

		showCurrentSettings();// after all the views are connected

		showAppVersionNum();

		// check login
		String accessToken = SharedPrefUtil.getSetting_string(mActivity,
				"shared_pref_access_token", "");
		if (accessToken.length() <= 0) {
			Intent i = new Intent(mActivity, LoginActivity.class);
			mActivity.startActivityForResult(i, START_ACTIVITY_LOGIN);
		}
	}

	/**
	 * Request code for the login launch, checked in onActivityResult.
	 */
	private final int START_ACTIVITY_LOGIN = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// No result Intent, or a "result" extra equal to "bad", closes the settings screen; any
		// other answer keeps it open.
		if (requestCode == START_ACTIVITY_LOGIN) {
			if (data == null) {
				// login was left without a result
				mActivity.finish();
			} else {
				if (data.getStringExtra("result").equals("bad")) {
					// login failed
					mActivity.finish();
				}
			}
		}
	}

	private void showAppVersionNum() {
		// Stays "?" when the package lookup throws NameNotFoundException.
		String mVersionNumber = "?";
		try {
			PackageManager pm = getPackageManager();
			String pkg = getPackageName();
			PackageInfo pi = pm.getPackageInfo(pkg, 0);
			mVersionNumber = pi.versionName; // ignore pi.versionCode
		}
		catch (PackageManager.NameNotFoundException e) {
			// keep "?" as the version
		}
		String info_text = "Version: " + mVersionNumber;
		// Adds the base URL held by the Jalnovel_API_URL singleton, so the screen shows which
		// server is in use.
		info_text += "\nServer: " + Jalnovel_API_URL.getInstance().baseUrl;
		m_version_num_tv.setText(info_text);

	}// end showAppVersionNum

	/**
	 * Any action bar item, including the up icon, just closes the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		mActivity.finish();
		return true;
	}

	private void showCurrentSettings() {
		SharedPreferences prefs = getSharedPreferences(
				"puppy_user", Context.MODE_PRIVATE);
		// An unset size reads as 4, which selects the fourth button.
		int text_size_choice = prefs.getInt(
				"shared_pref_reader_text_size", 4);

		//default text size is 4/6
		m_button_text_size_1.setSelected(false);
		m_button_text_size_2.setSelected(false);
		m_button_text_size_3.setSelected(false);
		m_button_text_size_4.setSelected(false);
		m_button_text_size_5.setSelected(false);
		m_button_text_size_6.setSelected(false);

		switch (text_size_choice) {
		case 1: {
			m_button_text_size_1.setSelected(true);
			break;
		}
		case 2: {
			m_button_text_size_2.setSelected(true);
			break;
		}
		case 3: {
			m_button_text_size_3.setSelected(true);
			break;
		}
		case 4: {
			m_button_text_size_4.setSelected(true);
			break;
		}
		case 5: {
			m_button_text_size_5.setSelected(true);
			break;
		}
		case 6: {
			m_button_text_size_6.setSelected(true);
			break;
		}
		}

		int list_choice = loadListUiChoice();
		// Only 0 selects the first layout; any other stored value, not just 1, selects the second.
		if (list_choice == 0) {
			m_choice_1_1.setSelected(true);
			m_choice_1_2.setSelected(false);
		} else {
			m_choice_1_1.setSelected(false);
			m_choice_1_2.setSelected(true);
		}

		int colorThemeChoice = loadColorThemeChoice();
		m_choice_2_1.setSelected(false);
		m_choice_2_2.setSelected(false);
		m_choice_2_3.setSelected(false);
		// Themes outside 0–2 leave all three unselected, because they were cleared just above.
		if (colorThemeChoice == 0) {
			m_choice_2_1.setSelected(true);
		} else if (colorThemeChoice == 1) {
			m_choice_2_2.setSelected(true);
		} else if (colorThemeChoice == 2) {
			m_choice_2_3.setSelected(true);
		}

		// goggle choice
		int goggle_choice = prefs.getInt(
				"shared_pref_reader_goggle", 0);
		// Zero means off, and any nonzero value means on, for both the checkbox and the label
		// text.
		if (goggle_choice == 0) {
			m_choice_2_0.setSelected(false);
			m_goggle_label_tv.setText("護目鏡: 關閉");
		} else {
			m_choice_2_0.setSelected(true);
			m_goggle_label_tv.setText("護目鏡: 開啟");
		}

	}// end showCurrentSettings

	private void connectViewWithObject() {
		m_version_num_tv = (TextView) findViewById(R.id.app_version_tv);
		m_goggle_label_tv = (TextView) findViewById(R.id.google_setting_tv);

		m_choice_1_1 = (ImageButton) findViewById(R.id.choice_1_1_checkbox);
		m_choice_1_2 = (ImageButton) findViewById(R.id.choice_1_2_checkbox);

		m_choice_2_0 = (ImageButton) findViewById(R.id.choice_2_0_checkbox);
		m_choice_2_1 = (ImageButton) findViewById(R.id.choice_2_1_checkbox);
		m_choice_2_2 = (ImageButton) findViewById(R.id.choice_2_2_checkbox);
		m_choice_2_3 = (ImageButton) findViewById(R.id.choice_2_3_checkbox);
		OnChoiceCheckListener listener = new OnChoiceCheckListener();
		m_choice_1_1.setOnClickListener(listener);
		m_choice_1_2.setOnClickListener(listener);
		m_choice_2_0.setOnClickListener(listener);
		m_choice_2_1.setOnClickListener(listener);
		m_choice_2_2.setOnClickListener(listener);
		m_choice_2_3.setOnClickListener(listener);

		m_button_text_size_1 = (ImageButton) findViewById(R.id.button_size_1);
		m_button_text_size_2 = (ImageButton) findViewById(R.id.button_size_2);
		m_button_text_size_3 = (ImageButton) findViewById(R.id.button_size_3);
		m_button_text_size_4 = (ImageButton) findViewById(R.id.button_size_4);
		m_button_text_size_5 = (ImageButton) findViewById(R.id.button_size_5);
		m_button_text_size_6 = (ImageButton) findViewById(R.id.button_size_6);
		OnTextSizeButtonClickListener otsbc = new OnTextSizeButtonClickListener();
		m_button_text_size_1.setOnClickListener(otsbc);
		m_button_text_size_2.setOnClickListener(otsbc);
		m_button_text_size_3.setOnClickListener(otsbc);
		m_button_text_size_4.setOnClickListener(otsbc);
		m_button_text_size_5.setOnClickListener(otsbc);
		m_button_text_size_6.setOnClickListener(otsbc);
	}

	/**
	 * Reads the theme from "puppy_user"; an unset value gives 0, which selects the first theme
	 * button.
	 */
	private int loadColorThemeChoice() {
		SharedPreferences prefs = getSharedPreferences(
				"puppy_user", Context.MODE_PRIVATE);
		int theme_setting = prefs.getInt(
				"shared_pref_reader_color_theme_int",
				0);
		return theme_setting;
	}

	/**
	 * Stored through SharedPrefUtil with a different key style than the direct "puppy_user"
	 * writes; loadListUiChoice reads the same key with a default of 0.
	 */
	private void storeListUiChoice(int choice) {
		SharedPrefUtil.storeSetting_int(mActivity,
				"SHARED_PREF_PRODUCT_LIST_TYPE", choice);
	}

	private int loadListUiChoice() {
		return SharedPrefUtil.getSetting_int(mActivity,
				"SHARED_PREF_PRODUCT_LIST_TYPE",
				0);
	}

	private void storeColorThemeChoice(int choice) {
		SharedPreferences prefs = getSharedPreferences(
				"puppy_user", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putInt("shared_pref_reader_color_theme_int", choice);
		// commit writes synchronously, so the showCurrentSettings that follows reads the new
		// value.
		e.commit();
	}

	private void turnOnOffGoggle() {
		SharedPreferences prefs = getSharedPreferences(
				"puppy_user", Context.MODE_PRIVATE);
		int goggle_choice = prefs.getInt(
				"shared_pref_reader_goggle", 0);
		SharedPreferences.Editor e = prefs.edit();
		// 0 becomes 1 and any other value becomes 0; e.g. a stored 1 turns into 0, and the label
		// then shows off.
		if (goggle_choice == 0) {
			e.putInt("shared_pref_reader_goggle", 1);
		} else {
			e.putInt("shared_pref_reader_goggle", 0);
		}
		e.commit();

		// Refreshes here, and the click listener refreshes again afterwards, so a goggle click
		// redraws twice.
		showCurrentSettings();
	}// end turnOnOffGoggle

	private class OnChoiceCheckListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Exactly one branch matches the clicked view, and the refresh afterwards runs in
			// every case.
			if (v.equals(m_choice_1_1)) {
				storeListUiChoice(0);
			} else if (v.equals(m_choice_1_2)) {
				storeListUiChoice(1);
			} else if (v.equals(m_choice_2_0)) {
				turnOnOffGoggle();
			} else if (v.equals(m_choice_2_1)) {
				storeColorThemeChoice(0);
			} else if (v.equals(m_choice_2_2)) {
				storeColorThemeChoice(1);
			} else if (v.equals(m_choice_2_3)) {
				storeColorThemeChoice(2);
			}

			showCurrentSettings();
		}// end onClick()
	}// end OnChoiceCheckListener

	private class OnTextSizeButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			SharedPreferences prefs = mActivity.getSharedPreferences(
					"puppy_user", Context.MODE_PRIVATE);
			SharedPreferences.Editor e = prefs.edit();

			// Independent checks; each button matches only one, so one size is put, and if none
			// matched commit writes nothing new.
			if (v.equals(m_button_text_size_1)) {
				e.putInt("shared_pref_reader_text_size", 1);
			}
			if (v.equals(m_button_text_size_2)) {
				e.putInt("shared_pref_reader_text_size", 2);
			}
			if (v.equals(m_button_text_size_3)) {
				e.putInt("shared_pref_reader_text_size", 3);
			}
			if (v.equals(m_button_text_size_4)) {
				e.putInt("shared_pref_reader_text_size", 4);
			}
			if (v.equals(m_button_text_size_5)) {
				e.putInt("shared_pref_reader_text_size", 5);
			}
			if (v.equals(m_button_text_size_6)) {
				e.putInt("shared_pref_reader_text_size", 6);
			}
			e.commit();

			showCurrentSettings();
		}// end onClick
	}// end OnTextSizeButtonClickListener

}// end AppSettingActivity
