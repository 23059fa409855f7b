/*
 * Posts a caller-built password-change request and returns the server's reply to
 * AccountSettingActivity as a ChangePasswordResponseBean, or as null. onPreExecute shows a dialog.
 * doInBackground sends params[0] as the body and keeps the reply text in responseString.
 * onPostExecute closes the dialog, parses the result code and profile fields on the main thread,
 * and calls onTaskDone_ChangePassword.
 */
package com.jalnovel.puppy.android.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.jalnovel.puppy.android.activity.AccountSettingActivity;
import com.jalnovel.puppy.android.model.ChangePasswordResponseBean;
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

public class ChangePasswordRequestTask
extends AsyncTask<String, Void, Boolean> {

	private AccountSettingActivity mActivity;
	private ProgressDialog dialog;
	private String responseString;
	
	public ChangePasswordRequestTask(AccountSettingActivity ac) {
		mActivity = ac;
	}
	
	/**
	 * Also clears the stored reply, so a later onPostExecute would treat it as empty; with
	 * mActivity null, no callback runs either way.
	 */
	public void detach() {
		mActivity = null;
		dialog = null;
		responseString = null;
	}
	
	@Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(mActivity);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle("設定密碼");
        dialog.setMessage("設定中, 請稍候...");
        dialog.show();
    }
	
	@Override
	protected Boolean doInBackground(String... params) {
		
		boolean requestResult = false;
		
		try {
			String url = Jalnovel_API_URL.getInstance().get_CHANGE_PASSWORD();
			// The caller supplies the complete JSON request body as the first argument; the task
			// adds nothing to it.
			String param = params[0];
			
            HttpClient httpClient = new DefaultHttpClient();
            
            HttpPost httppost = new HttpPost(url);
             
            StringEntity se = new StringEntity(param, "UTF-8");
          
            //sets the post request as the resulting string
            httppost.setEntity(se);
            HttpResponse httpResponse = httpClient.execute(httppost); 
            
            InputStream inputStream =
            	httpResponse.getEntity().getContent();
            
            responseString = StringUtil.convertInputStream(inputStream);
			requestResult = true;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			responseString = null;
			requestResult = false;
		} catch (Exception e) {
			e.printStackTrace();
			responseString = null;
			requestResult = false;
		}
		
		return requestResult;
	}
	
	@Override
	protected void onPostExecute(Boolean success) {
		if(dialog!=null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
		}
		
		// The bean is kept only if resultCode and all three profile strings parse; an empty reply,
		// non-JSON text or any missing key, such as a reply with no profile object, hands null to
		// the activity.
		ChangePasswordResponseBean resultBean = new ChangePasswordResponseBean(); 
		
		if(responseString != null && responseString.length() >0) {
			try {
				JSONObject resultObj = new JSONObject(responseString);
				resultBean.setResultCode(resultObj.getInt("resultCode"));
				JSONObject profileObj = resultObj.getJSONObject("profile");
				resultBean.setNicknameOnRegister(
						profileObj.getString("nicknameOnRegister"));
				resultBean.setAccount(profileObj.getString("account"));
				resultBean.setAccessToken(profileObj.getString("accessToken"));
			} catch (JSONException e) {
				resultBean = null;
			}
		} else {
			resultBean = null;
		}
		
		if(mActivity != null) {
			mActivity.onTaskDone_ChangePassword(resultBean);
		}
	}
	
	
	
}
