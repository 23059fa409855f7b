/*
 * Sends a POST with a JSON body that adds or removes this device's messaging registration id on
 * the server, then logs the raw reply. The constructor stores the action, id and token.
 * doInBackground builds the body, picks the URL by action and runs the request off the main
 * thread. onPostExecute logs whatever text came back.
 */
package com.jalnovel.puppy.android.task;

import android.os.AsyncTask;
import android.util.Log;

import com.jalnovel.puppy.android.other.Jalnovel_API_URL;
import com.jalnovel.puppy.android.util.StringUtil;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class AddRemoveGcmRegIdTask extends AsyncTask<String, Void, Boolean>  {

	private String m_action;
	private String m_regid;
	private String m_acces_token;
	private String m_requestResult = null;
	
	public AddRemoveGcmRegIdTask(String paramAction, String paramRegid, String paramAccessToken) {
		this.m_regid = paramRegid;
		this.m_acces_token = paramAccessToken;
		this.m_action = paramAction; // add or remove
	}
		
	@Override
	protected Boolean doInBackground(String... params) {
		// The id is sent with an android: prefix, so a regid of abc goes out as android:abc.
		String regid = "android" + ":" + this.m_regid;
		
		JSONObject jo = new JSONObject();
		try {
			jo.put("id", regid);
			jo.put("accessToken", this.m_acces_token);
		}catch (JSONException e) {
			Log.e("Error", "Gen Param Error (AddGcmRegIdTask)");
		}
		
		// If a put failed, the body still goes out with whichever fields were set.
		String Param = jo.toString();
		
		String Url = "";
		
		// The match is exact and case-sensitive: only add picks the add URL, and any other action,
		// such as Add or remove, picks the remove URL.
		if (this.m_action.equals("add")) {
			Url = Jalnovel_API_URL.getInstance().get_CM_REG_ADD();
		} else {
			Url = Jalnovel_API_URL.getInstance().get_CM_REG_REMOVE();
		}
		
		try {
			HttpClient httpClient = new DefaultHttpClient();
			
			HttpPost httppost = new HttpPost(Url);
			 
			StringEntity se = new StringEntity(Param, "UTF-8");
			 
			//sets the post request as the resulting string
			httppost.setEntity(se);
			
			HttpResponse httpResponse = httpClient.execute(httppost);
			InputStream inputStream = httpResponse.getEntity().getContent();
			this.m_requestResult = StringUtil.convertInputStream(inputStream); 
			
		} catch (Exception e) {
			e.printStackTrace();
			// A failed request leaves null here, which the log prints as the text null.
			this.m_requestResult = null;
		}

		// The result is true even when the request failed; only m_requestResult tells the two
		// cases apart.
		return true;
	}

	@Override
    protected void onPostExecute(Boolean success) {
		Log.i("GCM Id Add Result", String.valueOf(this.m_requestResult));
	}
}
