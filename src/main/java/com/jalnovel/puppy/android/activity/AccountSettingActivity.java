/*
 * Lets a logged-in user change their password. On creation, and again when Save is pressed, an
 * empty stored access token sends the user to LoginActivity for a result. The screen closes if
 * that login returns no data or a "bad" result. Save checks the three password fields in a fixed
 * order, then builds a JSON body and runs a ChangePasswordRequestTask. onTaskDone_ChangePassword
 * handles the response bean: on success it stores the returned login data with the new password
 * and shows a dialog whose only button finishes the screen.
 */
package com.jalnovel.puppy.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.model.ChangePasswordResponseBean;
import com.jalnovel.puppy.android.task.ChangePasswordRequestTask;
import com.jalnovel.puppy.android.util.LoginDataUtil;
import com.jalnovel.puppy.android.util.SharedPrefUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSettingActivity extends ActionBarActivity {
	private AccountSettingActivity mActivity;

	private EditText mPasswordET1;
	private EditText mPasswordET2;
	private EditText mPasswordET3;

	private Button mCancelButton;
	private Button mSaveChangesButton;

	/**
	 * Latest request task, kept so onStop can detach it; it stays null until the first send, and
	 * each new send replaces it.
	 */
	private ChangePasswordRequestTask cprt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden when the screen opens, even though it holds text fields.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		this.getSupportActionBar().setTitle("帳號管理");
		setContentView(R.layout.activity_account_setting);

		mActivity = this;

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		connectViewWithObject();

		// check login
		String accessToken = SharedPrefUtil.getSetting_string(mActivity,
				"shared_pref_access_token", "");
		// The lookup defaults to "", so a missing or empty token both count as not logged in.
		if (accessToken.length() <= 0) {
			Intent i = new Intent(mActivity, LoginActivity.class);
			mActivity.startActivityForResult(i, START_ACTIVITY_LOGIN);
		}
	}

	// any action bar item (the up icon) closes this screen
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		mActivity.finish();
		return true;
	}

	private void connectViewWithObject() {
		mPasswordET1 = (EditText) findViewById(R.id.password_field_1);
		mPasswordET2 = (EditText) findViewById(R.id.password_field_2);
		mPasswordET3 = (EditText) findViewById(R.id.password_field_3);

		mCancelButton = (Button) findViewById(R.id.button_2);
		mSaveChangesButton = (Button) findViewById(R.id.button_1);

		OnButtonClickListener obc = new OnButtonClickListener();

		mCancelButton.setOnClickListener(obc);
		mSaveChangesButton.setOnClickListener(obc);
	}

	/**
	 * Request code shared by both login launches in this class, so onActivityResult can match
	 * either one.
	 */
	private final int START_ACTIVITY_LOGIN = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null Intent closes the screen, as does a "result" extra equal to "bad"; any other
		// result leaves the screen open for editing.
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

	/**
	 * Each call builds a fresh task, because the same task object is not executed twice here.
	 */
	private void sendRequest(String accessToken, String old_pw, String new_pw) {
		String param = genParam(accessToken, old_pw, new_pw);
		cprt = new ChangePasswordRequestTask(mActivity);
		cprt.execute(param);
	}

	public void onTaskDone_ChangePassword(ChangePasswordResponseBean resultBean) {
		// A null bean and any result code other than 200 both get the same failure dialog.
		if (resultBean == null
				|| resultBean.getResultCode() != 200) {
			AlertDialog ad = getAlertDialog("密碼設定", "密碼設定未完成");
			ad.show();
		} else {
			// SUCCESS
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			// Back and outside touches are blocked, so the dialog's only button, which finishes
			// the activity, is the single way out.
			builder.setCancelable(false);
			builder.setTitle("密碼設定");
			builder.setMessage("密碼設定成功");
			builder.setNegativeButton("結束",
					new ChangePasswordDialogClickListener_success());
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

			// The second field is read again when the response arrives, so whatever it holds then
			// is what gets saved as the password.
			LoginDataUtil.storeLoginInfo_sharedPref(
					mActivity,
					resultBean.getAccount(),
					mPasswordET2.getText().toString(), // new_password
					resultBean.getAccessToken(),
					resultBean.getNicknameOnRegister(),
					resultBean.getUserLevel());

		}// end SUCCESS
	}// end onTaskDone_ChangePassword

	/**
	 * Returns the JSON text with accessToken, oldPassword and newPassword; if put fails it logs
	 * and returns "", which sendRequest still passes to the task.
	 */
	private String genParam(String accessToken, String old_pw, String new_pw) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("accessToken", accessToken);
			jo.put("oldPassword", old_pw);
			jo.put("newPassword", new_pw);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("Gen Param Error", "-> Change Password");
			return "";
		}
		return jo.toString();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only detaches a task that has been created; the reference is kept, so a later send
		// simply replaces it.
		if (cprt != null)
			cprt.detach();
	}

	private class OnButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.equals(mCancelButton)) {
				mActivity.finish();
			}
			// Checks run in order: token, current password, new password, repeat, match, and only
			// the first failure is shown; e.g. old "a", new "b", repeat "" gives the
			// repeat-new-password prompt.
			if (v.equals(mSaveChangesButton)) {
				String old_pw = mPasswordET1.getText().toString();
				String new_pw_1 = mPasswordET2.getText().toString();
				String new_pw_2 = mPasswordET3.getText().toString();

				// check login
				String accessToken = SharedPrefUtil.getSetting_string(
						mActivity,
						"shared_pref_access_token", "");
				if (accessToken.length() <= 0) {
					Intent i = new Intent(mActivity, LoginActivity.class);
					mActivity.startActivityForResult(i, START_ACTIVITY_LOGIN);
				}
				else if (old_pw.length() == 0) {
					AlertDialog ad = getAlertDialog("密碼設定", "請輸入現在密碼");
					ad.show();
				}
				else if (new_pw_1.length() == 0) {
					AlertDialog ad = getAlertDialog("密碼設定", "請輸入新密碼");
					ad.show();
				}
				else if (new_pw_2.length() == 0) {
					AlertDialog ad = getAlertDialog("密碼設定", "請再次輸入新密碼");
					ad.show();
				}
				else if (!new_pw_1.equals(new_pw_2)) {
					AlertDialog ad = getAlertDialog("密碼設定", "請確認新密碼和再次輸入的新密碼相同");
					ad.show();
				}
				else {//all fill and equal
					//send save change request
					sendRequest(accessToken, old_pw, new_pw_1);
				}
				
				
			}
		}
	}// end OnButtonClickListener


	private class ChangePasswordDialogClickListener_success implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			mActivity.finish();
		}
	}// end ChangePasswordDialogClickListener_success

	/**
	 * Builds an alert with one button that only dismisses it; callers must call show themselves.
	 */
	private AlertDialog getAlertDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}// end getAlertDialog

}// end AccountSettingActivity
