/*
 * Posts the user's settings content to the settings endpoint in the background. The JSON body
 * holds the access token, a configType of 0 and the content string given to the constructor. The
 * pre- and post-execute hooks are empty, so the result and the stored reply are never reported,
 * and failures are only printed.
 */
package com.jalnovel.puppy.android.task;

import android.os.AsyncTask;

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

public class UploadUserSettingTask extends AsyncTask<String, Void, Boolean> {
	private String mAccessToken;
	private String responseString;
	private String mContent;

	public UploadUserSettingTask(String accessToken, String content) {
		this.mAccessToken = accessToken;
		this.mContent = content;
	}

	public void detach() {
		mAccessToken = null;
		responseString = null;
		mContent = null;
	}

	@Override
	protected void onPreExecute() {

	}

	/**
	 * Reads the token and content fields, which detach sets to null, so the body depends on detach
	 * not having run yet.
	 */
	private String genParam() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("accessToken", mAccessToken);
		jo.put("configType", 0);
		jo.put("content", mContent);
		return jo.toString();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		Boolean b = false;
		try {
			String url = Jalnovel_API_URL.getInstance().get_USER_SETTING_SET();
			String param = genParam();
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
			// true only means a reply body was read; nothing checks what the server answered.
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

	}
}
