/*
 * Synchronously posts a JSON body holding the access token and a configType of 0 to the
 * user-setting URL and returns the reply's "content" string. It blocks on the network, and
 * LoginRequestTask calls it from doInBackground.
 */
package com.jalnovel.puppy.android.task;

import com.jalnovel.puppy.android.other.Jalnovel_API_URL;
import com.jalnovel.puppy.android.util.StringUtil;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class GetUserPeferenceOperation {
	public String execute(String mAccessToken) {
		String url = Jalnovel_API_URL.getInstance().get_USER_SETTING_GET();

		try {
			JSONObject jo = new JSONObject();
			jo.put("accessToken", mAccessToken);
			jo.put("configType", 0);

			String param = jo.toString();

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			StringEntity se = new StringEntity(param, "UTF-8");
			httppost.setEntity(se);

			HttpResponse response = httpClient.execute(httppost);
			InputStream content = response.getEntity().getContent();
			String responseString = StringUtil.convertInputStream(content);

			// Returns null for an empty reply, a resultCode other than 200, or any exception,
			// including a reply that isn't JSON or lacks resultCode or content; callers can't tell
			// these cases apart.
			if (responseString != null && responseString.length() > 0) {
				JSONObject resultObj = new JSONObject(responseString);
				int resultCode = resultObj.getInt("resultCode");

				if (resultCode == 200) {
					String content_string = resultObj.getString("content");
					return content_string;
				} else {
					return null;
				}
			} else {
				return null;
			}

		} catch (Exception e) {
			return null;
		}
	}
}
