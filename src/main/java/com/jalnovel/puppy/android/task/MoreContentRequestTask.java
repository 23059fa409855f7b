/*
 * Posts a request body on a background thread and passes the reply, wrapped in a
 * MoreContentResponseBean, to BookDetailAndBuyActivity.onLoadMoreContentDone. The raw reply is
 * held in requestResult between doInBackground and onPostExecute, which runs on the main thread.
 */
package com.jalnovel.puppy.android.task;

import android.os.AsyncTask;

import com.jalnovel.puppy.android.activity.BookDetailAndBuyActivity;
import com.jalnovel.puppy.android.model.MoreContentResponseBean;
import com.jalnovel.puppy.android.util.StringUtil;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class MoreContentRequestTask extends AsyncTask<String, Void, Boolean> {
	private String requestResult;
	private BookDetailAndBuyActivity mActivity;

	public MoreContentRequestTask(BookDetailAndBuyActivity activity) {
		mActivity = activity;
	}
	
	public void detach(){
		mActivity = null;
		requestResult = null;
	}

	@Override
	protected void onPreExecute() {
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

			requestResult = StringUtil.convertInputStream(content);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			b = false;
			requestResult = null;
		} catch (Exception e) {
			e.printStackTrace();
			b = false;
			requestResult = null;
		}

		return b;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		MoreContentResponseBean mcrb = null;
		if (requestResult != null) {
			mcrb = new MoreContentResponseBean(requestResult);
		}

		// The callback fires on failure too, with a null bean, so the activity must treat null as
		// the error case; after detach nothing is called.
		if (mActivity != null) {
			mActivity.onLoadMoreContentDone(mcrb);
		}
	}
}
