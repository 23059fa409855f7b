/*
 * Posts a search request on a background thread and returns the parsed SearchResponseNewBean to
 * SearchResultActivity, choosing the first-page or load-more callback by fetch type. The search
 * type travels with the task: it goes to the bean's constructor and back to the activity in the
 * callback. The raw reply lives in mResponseString between the background and main-thread halves.
 */
package com.jalnovel.puppy.android.task;

import android.os.AsyncTask;

import com.jalnovel.puppy.android.activity.SearchResultActivity;
import com.jalnovel.puppy.android.model.SearchResponseNewBean;
import com.jalnovel.puppy.android.util.StringUtil;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class SearchRequestNewTask extends AsyncTask<String, Void, Boolean> {
	private SearchResultActivity mActivity;
	private String mResponseString;
	private String mFetchType;
	private String mSearchType;

	public SearchRequestNewTask(SearchResultActivity activity, String fetch_type, String searchType) {
		mActivity = activity;
		mFetchType = fetch_type;
		mSearchType = searchType;
	}

	public void detach() {
		mActivity = null;
		mResponseString = null;
		mFetchType = null;
		mSearchType = null;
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
			mResponseString = StringUtil.convertInputStream(content);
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
		SearchResponseNewBean srb = null;

		if (mResponseString != null) {
			// A reply that isn't JSON, or that the bean constructor rejects, gives a null bean
			// rather than an exception on the main thread.
			try {
				JSONObject result_object = new JSONObject(mResponseString);
				srb = new SearchResponseNewBean(result_object, mSearchType);
			} catch (Exception e) {
				e.printStackTrace();
				srb = null;
			}
		}

		if (mActivity != null) {
			// Any fetch type other than "first_time" goes to the load-more callback. Both branches
			// of each inner check make the same call, so the search type matters only as the
			// argument passed along.
			if (mFetchType.equals("first_time")) {
				if (!mSearchType.equals("bookshelf") ){
					mActivity.onSearchDone_first_time(srb, mSearchType);
				}else{
					mActivity.onSearchDone_first_time(srb, mSearchType);
				}
			} else {
				if (!mSearchType.equals("bookshelf")) {
					mActivity.onSearchDone_load_more(srb, mSearchType);
				} else {
					mActivity.onSearchDone_load_more(srb, mSearchType);
				}
			}
		}
	}
}
