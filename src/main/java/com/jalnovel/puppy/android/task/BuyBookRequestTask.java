/*
 * Posts a purchase request for one book and reports the server's resultCode to
 * BookDetailAndBuyActivity. onPreExecute shows a non-cancelable dialog. doInBackground sends
 * accessToken and bookId as a JSON body and keeps the raw reply in responseString, which carries
 * it to the main thread. onPostExecute closes the dialog, parses resultCode and calls
 * onTaskDone_BuyBook.
 */
package com.jalnovel.puppy.android.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.jalnovel.puppy.android.activity.BookDetailAndBuyActivity;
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

public class BuyBookRequestTask
extends AsyncTask<String, Integer, Boolean> {

	private ProgressDialog dialog;
	private BookDetailAndBuyActivity mActivity;

	private String mProductId = "";
	private String mAccessToken = "";
	private String responseString = null;

	public BuyBookRequestTask(BookDetailAndBuyActivity activity,
			String product_id, String access_token) {
		mActivity = activity;
		mProductId = product_id;
		mAccessToken = access_token;
	}
	/**
	 * Clears the references so a finishing task no longer touches a gone activity; onPostExecute
	 * then skips both the dismiss and the callback.
	 */
	public void detach() {
		dialog = null;
		mActivity = null;
	}
	@Override
    protected void onPreExecute() {
        // The dialog is created here rather than in the constructor, so mActivity must still be
        // set when execute is called.
        dialog = new ProgressDialog(mActivity);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage("處理購買中...");
        
        // 設定進度條的樣式為水平
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        
        dialog.setCancelable(false);
        dialog.show();
    }

	@Override
    protected Boolean doInBackground(String... urls) {
		boolean requestResult = false;
		try {
				String url =
					Jalnovel_API_URL.getInstance().get_BUY();

			JSONObject jo = new JSONObject();
			jo.put("accessToken", mAccessToken);
			jo.put("bookId", mProductId);
			
			String param = jo.toString();  
            HttpClient httpClient = new DefaultHttpClient();
            
            HttpPost httppost = new HttpPost(url);
             
            StringEntity se = new StringEntity(param, "UTF-8");
          
            //sets the post request as the resulting string
            httppost.setEntity(se);
            HttpResponse httpResponse = httpClient.execute(httppost);
            
            InputStream inputStream =
            	httpResponse.getEntity().getContent();
            
            responseString = StringUtil.convertInputStream(inputStream);
			// True only means a reply body was read, not that the purchase was accepted;
			// acceptance is decided by resultCode.
			requestResult = true;
		} catch (Exception e) {
			e.printStackTrace();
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
		
		// -1 is passed when no reply was read or the reply lacks an integer resultCode; for
		// example, a body of {} gives -1.
		int result_code = -1;
		if(responseString != null) {
			try {
				JSONObject jo = new JSONObject(responseString);
				
				result_code = jo.getInt("resultCode");
				
			} catch (JSONException e) {
				e.printStackTrace();
				result_code = -1;
			}
		}
		
		if(mActivity != null) {
			mActivity.onTaskDone_BuyBook(result_code);
		}
	}
}
