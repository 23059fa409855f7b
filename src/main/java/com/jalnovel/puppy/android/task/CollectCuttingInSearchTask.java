/*
 * Posts a caller-supplied body to a caller-supplied URL behind a progress dialog, and hands the
 * resultCode from the reply to SearchResultActivity.onCuttingTaskDone. execute takes the URL first
 * and the body second. doInBackground stores the raw reply in requestResult, and onPostExecute
 * parses it on the main thread.
 */
package com.jalnovel.puppy.android.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.jalnovel.puppy.android.activity.SearchResultActivity;
import com.jalnovel.puppy.android.util.StringUtil;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectCuttingInSearchTask extends AsyncTask<String, Void, Boolean> {
	
	private ProgressDialog dialog;

	private String requestResult;
	
	private SearchResultActivity mActivity;
	
	public CollectCuttingInSearchTask(SearchResultActivity ma) {
		this.mActivity = ma;
	}
	
	/**
	 * Leaves the dialog field set, so onPostExecute still dismisses the dialog before returning
	 * early.
	 */
	public void detach() {
		mActivity = null;
		requestResult = null;
	}
	
	@Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(mActivity);
        //設定為不可取消
        dialog.setCanceledOnTouchOutside(false);
        
        dialog.setTitle("Cutting中");
        dialog.setMessage("請稍候...");
        dialog.show();
	}
	@Override
    protected Boolean doInBackground(String... urls) {
		boolean requestSucceeded = false;
		
		try {
			String url = urls[0];
			// Fewer than two arguments throw here and are caught the same way as a network
			// failure.
			String param = urls[1];
            HttpClient httpClient = new DefaultHttpClient();
            
            HttpPost httppost = new HttpPost(url);
             
            StringEntity se = new StringEntity(param, "UTF-8");
          
            //sets the post request as the resulting string
            httppost.setEntity(se);
            
            HttpResponse httpResponse = httpClient.execute(httppost);
            InputStream inputStream = httpResponse.getEntity().getContent();
            
            this.requestResult = StringUtil.convertInputStream(inputStream);

			requestSucceeded = true;
		} catch (Exception e) {
			e.printStackTrace();
			
			// An empty reply after a failure makes the JSON parse below throw, so the activity
			// receives 0.
			this.requestResult = "";
			requestSucceeded = false;
		}
		return requestSucceeded;
	}
	@Override
    protected void onPostExecute(Boolean success) {
		if(dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		// After detach there is no screen for the result, and no result to read.
		if (this.mActivity == null) {
			return;
		}
        
        Log.d("Collect Cutting Task Result", requestResult);
        
        // 0 is passed when the reply has no resultCode or can't be parsed; a reply with resultCode
        // 3 gives 3, and one without the key gives 0.
        int resultCode = 0;
        try {
        	JSONObject jo_root = new JSONObject(requestResult);
            if (jo_root.has("resultCode")) {
            	resultCode = jo_root.getInt("resultCode");
            }
        } catch (JSONException e) {
        	Log.e("Error", "CollectCuttingTask Result Error JSON");
        }
        
        if (this.mActivity != null) {
        	mActivity.onCuttingTaskDone(resultCode);
        }
        
    }
}
