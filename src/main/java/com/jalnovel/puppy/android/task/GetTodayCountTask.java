/*
 * Fetches a URL with a GET on a background thread, builds a BookStatisticBean from the reply on
 * the main thread and passes it to the listener's onTaskDone_GetTodayBookCount. A failed or empty
 * reply produces no callback at all, so the listener hears nothing on error.
 */
package com.jalnovel.puppy.android.task;

import android.os.AsyncTask;

import com.jalnovel.puppy.android.model.BookStatisticBean;
import com.jalnovel.puppy.android.model.GetBookCountInterface;
import com.jalnovel.puppy.android.util.StringUtil;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetTodayCountTask extends AsyncTask<String, Void, Boolean> {
	private GetBookCountInterface mInstance;
	private String requestResult;

	public GetTodayCountTask(GetBookCountInterface instance) {
		mInstance = instance;
	}

	public void detach() {
		mInstance = null;
		requestResult = null;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		Boolean b = true;
		try {
			String url = urls[0];

			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response;
			response = httpClient.execute(httpGet);
			InputStream content = response.getEntity().getContent();

			requestResult = StringUtil.convertInputStream(content);
		} catch (Exception e) {
			e.printStackTrace();
			b = false;
			// The empty string set here is what onPostExecute tests for: length 0 yields no bean
			// and therefore no callback.
			requestResult = "";
		}

		return b;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		BookStatisticBean result_bean = null;
		if (requestResult != null && requestResult.length() > 0) {
			result_bean = new BookStatisticBean(requestResult);
		}

		// Both a live listener and a bean are required, so after detach or a failed fetch this is
		// silently skipped.
		if (mInstance != null && result_bean != null) {
			mInstance.onTaskDone_GetTodayBookCount(result_bean);
		}
	}
}
