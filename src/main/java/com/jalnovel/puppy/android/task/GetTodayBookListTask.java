/*
 * Posts a request body to a URL on a background thread and hands the reply to a TodayBookFragment.
 * doInBackground keeps the raw reply in requestResult. onPostExecute runs on the main thread,
 * wraps that reply in a GetTodayBookResponseBean and picks the callback by the mode given at
 * construction. detach clears the fragment so a late reply reaches no callback.
 */
package com.jalnovel.puppy.android.task;

import android.os.AsyncTask;

import com.jalnovel.puppy.android.fragment.TodayBookFragment;
import com.jalnovel.puppy.android.model.GetTodayBookResponseBean;
import com.jalnovel.puppy.android.util.StringUtil;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetTodayBookListTask extends AsyncTask<String, Void, Boolean> {
	private TodayBookFragment mInstance;
	private String requestResult;
	/**
	 * Selects the callback: "load_more" goes to onLoadMoreCallback, "refresh" or "first_time" go
	 * to onRefreshListCallback, and any other value reaches neither.
	 */
	private String mMode = "";

	public GetTodayBookListTask(TodayBookFragment instance, String mode) {
		mInstance = instance;
		mMode = mode;
	}

	public void detach() {
		mInstance = null;
		requestResult = null;
		mMode = null;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		Boolean b = true;
		try {
			// urls[0] is the endpoint and urls[1] the body, sent as UTF-8. On any failure
			// requestResult becomes an empty string rather than null, so onPostExecute still
			// builds a bean from it.
			String url = urls[0];
			String param = urls[1];

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			StringEntity se = new StringEntity(param, "UTF-8");
			httppost.setEntity(se);

			HttpResponse response;
			response = httpClient.execute(httppost);
			InputStream content = response.getEntity().getContent();

			requestResult = StringUtil.convertInputStream(content);
		} catch (Exception e) {
			e.printStackTrace();
			b = false;
			requestResult = "";
		}

		return b;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		GetTodayBookResponseBean lbr = null;
		if (requestResult != null) {
			lbr = new GetTodayBookResponseBean(requestResult);
		}

		if (mInstance != null) {
			if (mMode.equals("load_more")) {
				mInstance.onLoadMoreCallback(lbr);
			} else {
				if (mMode.equals("refresh") || mMode.equals("first_time")){
					mInstance.onRefreshListCallback(lbr, mMode);
				}
			}
		}
	}
}
