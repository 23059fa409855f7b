/*
 * Uploads book data in the background and tells the upload screen whether the server accepted it.
 * The first execute parameter picks the endpoint ("new", "edit" or
 * "set_unsearchable_and_save_another"), and the second is the request body. The access token goes
 * in the query string. doInBackground stores the raw reply in a field, and onPostExecute judges
 * success from that reply's resultCode, not from the boolean it is passed.
 */
package com.jalnovel.puppy.android.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.jalnovel.puppy.android.activity.UploadBookActivity;
import com.jalnovel.puppy.android.other.Jalnovel_API_URL;
import com.jalnovel.puppy.android.util.StringUtil;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadBookTask extends AsyncTask<String, Void, Boolean> {
	private ProgressDialog dialog;
	private UploadBookActivity mActivity;
	private String mAccessToken;
	/**
	 * Raw reply body, written on the worker thread and read in onPostExecute; null after any
	 * failure.
	 */
	private String responseString;

	public UploadBookTask(UploadBookActivity activity, String accessToken) {
		mActivity = activity;
		mAccessToken = accessToken;
	}

	public void detach() {
		mActivity = null;
		dialog = null;
		mAccessToken = null;
		responseString = null;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(mActivity);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle("上傳書籍");
		dialog.setMessage("上傳中, 請稍候...");
		dialog.show();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		Boolean b = false;
		try {
			// Any type other than the three below leaves url as the empty string.
			String url = "";
			String type = params[0];
			if (type.equals("new")) {
				url = Jalnovel_API_URL.getInstance().get_POST_BOOK() + "?accessToken=" + mAccessToken;
			} else if (type.equals("edit")) {
				url = Jalnovel_API_URL.getInstance().get_EDIT_BOOK() + "?accessToken=" + mAccessToken;
			} else if (type.equals("set_unsearchable_and_save_another")) {
				url = Jalnovel_API_URL.getInstance().get_SET_ORIGINAL_UNSEARCHABLE_AND_SAVE_ANOTHER()
						+ "?accessToken=" + mAccessToken;
			}
			// params needs at least two entries; fewer throws ArrayIndexOutOfBoundsException,
			// which the generic catch turns into false.
			String param = params[1];
			// http client
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			// body
			StringEntity se = new StringEntity(param, "UTF-8");
			httppost.setEntity(se);
			// execute
			HttpResponse response = httpClient.execute(httppost);
			InputStream content = response.getEntity().getContent();
			responseString = StringUtil.convertInputStream(content);
			// true only means a body was read, whatever the HTTP status was.
			b = true;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			responseString = null;
			b = false;
		} catch (Exception e) {
			e.printStackTrace();
			responseString = null;
			b = false;
		}
		return b;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		// Success needs a non-empty JSON reply whose integer resultCode is 200. An empty body,
		// non-JSON text or a missing key (getInt throws JSONException) all give false.
		boolean upload_success = false;
		if (responseString != null && responseString.length() > 0) {
			try {
				JSONObject jo = new JSONObject(responseString);
				if (jo.getInt("resultCode") == 200) {
					upload_success = true;
				} else {
					upload_success = false;
				}
			} catch (JSONException e) {
				upload_success = false;
			}
		} else {
			upload_success = false;
		}

		// Skipped once detach has cleared the activity.
		if (mActivity != null) {
			mActivity.onUploadDone(upload_success);
		}
	}
}
