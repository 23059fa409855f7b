/*
 * Posts a search request on a background thread, parses the reply into a SearchResponseBean on the
 * main thread and passes it to SearchResultActivity. A fetch type fixed at construction decides
 * whether the result goes to onSearchDone_first_time or onSearchDone_load_more. No search type is
 * carried, unlike in SearchRequestNewTask.
 */
package com.jalnovel.puppy.android.task;

import android.os.AsyncTask;

import com.jalnovel.puppy.android.activity.SearchResultActivity;
import com.jalnovel.puppy.android.model.SearchResponseBean;
import com.jalnovel.puppy.android.util.StringUtil;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class SearchRequestTask extends AsyncTask<String, Void, Boolean> {
	private SearchResultActivity mActivity;
	private String responseString;
	/**
	 * Only "first_time" is tested for; every other value is treated as a load-more fetch.
	 */
	private String fetch_type;

	public SearchRequestTask(SearchResultActivity activity, String fetch_type) {
		mActivity = activity;
		this.fetch_type = fetch_type;
	}
	
	public void detach(){
		mActivity = null;
		responseString = null;
		fetch_type = null;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		Boolean b = true;
		try {
			String url = urls[0];
			String param = urls[1];

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			StringEntity se = new StringEntity(param, "UTF-8");
			httppost.setEntity(se);

			HttpResponse response;
			response = httpClient.execute(httppost);
			InputStream content = response.getEntity().getContent();

			// On failure responseString keeps its value, which is null because it is assigned only
			// here, so onPostExecute builds no bean.
			responseString = StringUtil.convertInputStream(content);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			b = false;
		} catch (Exception e) {
			e.printStackTrace();
			b = false;
		}

		return b;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		SearchResponseBean srb = null;
		// Parse errors are caught here, so a bad reply becomes a null bean. The activity is still
		// called and must handle null.
		if (responseString != null) {
			try {
				JSONObject result_object = new JSONObject(responseString);
				srb = new SearchResponseBean(result_object);
			} catch (Exception e) {
				e.printStackTrace();
				srb = null;
			}
		}

		if (mActivity != null) {
			if (fetch_type.equals("first_time")) {
				mActivity.onSearchDone_first_time(srb);
			} else {
				mActivity.onSearchDone_load_more(srb);
			}
		}
	}
}
