/*
 * Registers a new account on a background thread behind a modal progress dialog, then returns a
 * RegisterResponseBean to LoginActivity.onTaskDone_Register. On resultCode 200 it also registers
 * with Google Cloud Messaging and forwards a non-empty id to the server before the callback. It
 * follows the same flow as LoginRequestTask, except that no user settings are fetched and the
 * result is an Integer that is always 1.
 */
package com.jalnovel.puppy.android.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalnovel.puppy.android.activity.LoginActivity;
import com.jalnovel.puppy.android.model.RegisterResponseBean;
import com.jalnovel.puppy.android.util.StringUtil;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class RegisterRequestTask extends AsyncTask<String, Void, Integer> {
	private LoginActivity mActivity;
	private ProgressDialog dialog;
	private RegisterResponseBean m_rrb;

	public RegisterRequestTask(LoginActivity activity) {
		mActivity = activity;
	}
	
	public void detach(){
		mActivity = null;
		dialog = null;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(mActivity);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle("註冊中");
		dialog.setMessage("請稍候...");
		dialog.show();
	}

	/**
	 * Any failure in the request or in JSON parsing is swallowed and yields null.
	 */
	private RegisterResponseBean doRegister(String url, String param) {
		RegisterResponseBean rrb = null;

		try {

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			StringEntity se = new StringEntity(param, "UTF-8");
			httppost.setEntity(se);

			HttpResponse response;

			response = httpClient.execute(httppost);
			InputStream content = response.getEntity().getContent();
			String requestResult = StringUtil.convertInputStream(content);

			rrb = new RegisterResponseBean(new JSONObject(requestResult));

		} catch (Exception e) {
		}

		return rrb;
	}

	@Override
	protected Integer doInBackground(String... urls) {
		try {
			String url = urls[0];
			String param = urls[1];
			m_rrb = doRegister(url, param);

			// The null check lets a failed request fall through to the callback with m_rrb null.
			if (m_rrb != null && m_rrb.getResultCode() == 200) {
				// Register GCM here //
				GoogleCloudMessaging gcm = GoogleCloudMessaging
						.getInstance(mActivity);

				// If this throws, the catch keeps m_rrb but without a GCM id, as login keeps its bean.
				String regid = gcm.register("YOUR_GCM_SENDER_ID");

				Log.i("GCM", "Device registered");

				if (regid != null && regid.length() > 0) {
					SendGcmIdToJalnovelServerOperation sgityso = new SendGcmIdToJalnovelServerOperation();
					sgityso.execute(regid, m_rrb.getAccessToken());
				}

				m_rrb.setGcm_reg_id(regid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The return value is constant, so onPostExecute ignores it and the outcome is read from
		// m_rrb.
		return 1;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Dismisses the dialog before the callback, which fires whether registration succeeded or
		// not.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}

		if (mActivity != null) {
			mActivity.onTaskDone_Register(m_rrb);
		}
	}
}
