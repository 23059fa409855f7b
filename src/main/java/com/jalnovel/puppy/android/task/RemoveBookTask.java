/*
 * Posts a request on a background thread behind a modal progress dialog and reports a single
 * boolean to BookShelfAcitivty.onRemoveBookDone. doInBackground only stores the raw reply.
 * onPostExecute runs on the main thread, parses that reply as JSON and treats a resultCode of 200
 * as success.
 */
package com.jalnovel.puppy.android.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.jalnovel.puppy.android.activity.BookShelfAcitivty;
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

public class RemoveBookTask extends AsyncTask<String, Void, Boolean> {
	private BookShelfAcitivty mActivity;
	private ProgressDialog dialog;
	private String responseString;

	public RemoveBookTask(BookShelfAcitivty activity) {
		mActivity = activity;
	}

	public void detach() {
		mActivity = null;
		dialog = null;
		responseString = null;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(mActivity);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle("刪除書籍");
		dialog.setMessage("處理中, 請稍候...");
		dialog.show();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		Boolean b = true;
		try {
			String url = params[0];
			String param = params[1];

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			StringEntity se = new StringEntity(param, "UTF-8");
			httppost.setEntity(se);

			HttpResponse response;
			response = httpClient.execute(httppost);
			InputStream content = response.getEntity().getContent();

			// Any network failure leaves responseString null, which onPostExecute reads as a
			// failed removal.
			responseString = StringUtil.convertInputStream(content);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			b = false;
			responseString = null;
		} catch (Exception e) {
			e.printStackTrace();
			b = false;
			responseString = null;
		}

		return b;
	}

	@Override
	protected void onPostExecute(Boolean success) {

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}

		// Starts false, so a null or empty reply, a non-200 code or JSON without resultCode all
		// report failure. For example, {"resultCode":200} gives true and {"resultCode":500} gives
		// false.
		boolean remove_success = false;

		if (responseString != null && responseString.length() > 0) {
			try {
				JSONObject resultObj = new JSONObject(responseString);
				int result_code = resultObj.getInt("resultCode");

				if (result_code == 200) {
					remove_success = true;
				} else {
					remove_success = false;
				}
			} catch (JSONException e) {
				remove_success = false;
			}
		}

		// While the task is attached, the boolean is always delivered, so the activity hears about
		// failures as well as successes.
		if (mActivity != null) {
			mActivity.onRemoveBookDone(remove_success);
		}
	}
}
