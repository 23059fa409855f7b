/*
 * Registers a push-messaging id with the server. execute prefixes the id with "android:", puts it
 * next to the access token in a JSON body, and posts that body as UTF-8 to the registration-add
 * URL on the calling thread. Any failure is only printed and never reaches the caller.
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

public class SendGcmIdToJalnovelServerOperation {

	public SendGcmIdToJalnovelServerOperation() {
	}

	public void execute(String gcm_reg_id, String accessToken) {
		try {
			String paramRedId="android:"+gcm_reg_id;
			JSONObject jo = new JSONObject();
			jo.put("id", paramRedId);
			jo.put("accessToken", accessToken);
			String param = jo.toString();

			// Post
			String url =Jalnovel_API_URL.getInstance().get_CM_REG_ADD();
			// http client
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			// body
			StringEntity se = new StringEntity(param, "UTF-8");
			httppost.setEntity(se);
			// execute
			HttpResponse response = httpClient.execute(httppost);
			InputStream content = response.getEntity().getContent();
			// The reply is read into a string and dropped, so a rejection by the server looks the
			// same as success.
			StringUtil.convertInputStream(content);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
