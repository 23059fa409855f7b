/*
 * Posts a body to a URL without any UI and routes the reply's resultCode to one of four listener
 * callbacks. execute takes the URL first and the body second. doInBackground returns the code, and
 * onPostExecute picks the callback on the main thread.
 */
package com.jalnovel.puppy.android.task;

import android.os.AsyncTask;

import com.jalnovel.puppy.android.util.StringUtil;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class CuttingTask extends AsyncTask<String, Void, Integer> {

	private CuttingTaskListener mCuttingTaskListener;
	private String requestResult;
	/**
	 * Holds the HTTP status briefly, then the JSON resultCode that replaces it.
	 */
	private int returnCode;
	
	public CuttingTask(CuttingTaskListener listener) {
		mCuttingTaskListener = listener;
	}
	public void detach() {
		requestResult = null;
		mCuttingTaskListener = null;
	}
	@Override
    protected void onPreExecute() {
		
	}
	@Override
    protected Integer doInBackground(String... urls) {
		
		try {
			String url = urls[0];
			String param = urls[1];
            HttpClient httpClient = new DefaultHttpClient();
            
            HttpPost httppost = new HttpPost(url);
             
            StringEntity se = new StringEntity(param, "UTF-8");
          
            //sets the post request as the resulting string
            httppost.setEntity(se);
            HttpResponse httpResponse = httpClient.execute(httppost);
            returnCode = httpResponse.getStatusLine().getStatusCode();

            InputStream inputStream = httpResponse.getEntity().getContent();

            requestResult = StringUtil.convertInputStream(inputStream);

            JSONObject jo = new JSONObject(requestResult);
            // The JSON code overrides the HTTP status, so an HTTP 200 reply whose resultCode is
            // 805 reports 805.
            returnCode = jo.getInt("resultCode");

		} catch (Exception e) {
			e.printStackTrace();
			requestResult = "";
			// Any failure, including a reply with no resultCode, becomes 500, which falls through
			// to onFail.
			returnCode = 500;
		}
		
		return returnCode;
	}
	
	@Override
    protected void onPostExecute(Integer returnCode) {
		
		// Only 200, 805 and 806 have their own callbacks, and every other code goes to onFail;
		// after detach, no callback runs.
		if(returnCode.intValue() == 200) {
			if(mCuttingTaskListener != null) {
				mCuttingTaskListener.onComplete();
			}
		} else if(returnCode.intValue() == 805) {
			if(mCuttingTaskListener != null) {
				mCuttingTaskListener.onHadCutted();
			}
		} else if(returnCode.intValue() == 806) { 
			if(mCuttingTaskListener != null) {
				mCuttingTaskListener.onBlockCutting();
			}
		} else {
			if(mCuttingTaskListener != null) {
				mCuttingTaskListener.onFail();
			}
		}
    }
	
	/**
	 * Exactly one of these methods is called per finished task, unless the task was detached
	 * first.
	 */
	public interface CuttingTaskListener {
		void onComplete();
		void onHadCutted();
		void onBlockCutting();
		void onFail();
	}
}
