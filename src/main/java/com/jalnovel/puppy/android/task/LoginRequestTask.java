/*
 * Logs in on a background thread while a modal progress dialog is shown, then hands a
 * LoginResponseBean back to LoginActivity. On a resultCode of 200, the same background pass
 * fetches user settings with GetUserPeferenceOperation and registers with Google Cloud Messaging.
 * It sends a non-empty registration id to the server and stores the settings and the id on the
 * bean before onPostExecute delivers it. detach clears the activity and dialog, so a task that
 * finishes late neither dismisses the dialog nor calls back.
 */
package com.jalnovel.puppy.android.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalnovel.puppy.android.activity.LoginActivity;
import com.jalnovel.puppy.android.model.LoginResponseBean;
import com.jalnovel.puppy.android.util.StringUtil;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class LoginRequestTask extends AsyncTask<String, Void, Boolean> {
	private LoginActivity mActivity;
	private ProgressDialog dialog;
	private LoginResponseBean m_lrb = null;

	public LoginRequestTask(LoginActivity activity) {
		mActivity = activity;
	}

	public void detach() {
		mActivity = null;
		dialog = null;
	}

	@Override
	protected void onPreExecute() {
		// mActivity must be set here because the dialog is built against it before the request
		// starts. setCanceledOnTouchOutside(false) keeps a stray tap from closing it while the
		// request runs.
		dialog = new ProgressDialog(mActivity);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle("登入中");
		dialog.setMessage("請稍候...");
		dialog.show();
	}

	/**
	 * Returns null when the request fails or the reply is not JSON, because the catch swallows
	 * every exception; a null reply string also leaves the result null.
	 */
	private LoginResponseBean doLogin(String url, String param) {
		LoginResponseBean lrb = null;

		try {

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			StringEntity se = new StringEntity(param, "UTF-8");
			httppost.setEntity(se);

			HttpResponse response;

			response = httpClient.execute(httppost);
			InputStream content = response.getEntity().getContent();
			String responseString = StringUtil.convertInputStream(content);

			if (responseString != null) {
				JSONObject jsonObject = new JSONObject(responseString);
				lrb = new LoginResponseBean(jsonObject);
			}
		} catch (Exception e) {
		}

		return lrb;
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		Boolean b;
		try {
			String url = urls[0];
			String param = urls[1];
			m_lrb = doLogin(url, param);

			// A result code other than 200 skips settings and GCM entirely; the bean still reaches
			// the activity and b is true.
			if (m_lrb.getResultCode() == 200) {
				// Register GCM here //
				GetUserPeferenceOperation gupo = new GetUserPeferenceOperation();
				// Runs before GCM registration. If registration throws, the login stands without
				// this result and the id.
				String user_setting_json_string = gupo.execute(m_lrb.getAccessToken());

				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mActivity);

				String regid = gcm.register("YOUR_GCM_SENDER_ID");

				Log.i("GCM", "Device registered");

				// Only a non-empty id is sent to the server, but setGcm_reg_id stores whatever
				// register returned.
				if (regid != null && regid.length() > 0) {
					SendGcmIdToJalnovelServerOperation sgityso = new SendGcmIdToJalnovelServerOperation();
					sgityso.execute(regid, m_lrb.getAccessToken());
				}

				m_lrb.setGcm_reg_id(regid);
				m_lrb.setUser_setting_json_string(user_setting_json_string);
			}

			b = true;
		} catch (Exception e) {
			// m_lrb stays as doLogin gave it: null when the login itself failed.
			b = false;
		}

		return b;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// The dialog is dismissed before the callback. The callback runs whether or not b is true,
		// so onTaskDone_Login reads the outcome from m_lrb alone.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}

		if (mActivity != null) {
			mActivity.onTaskDone_Login(m_lrb);
		}
	}
}
