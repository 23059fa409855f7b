/*
 * Syncs the user's book list from the server into two local tables and hands the merged result to
 * the bookshelf activity. The request runs in the background with a URL and JSON body supplied by
 * the caller; everything else happens on the UI thread in onPostExecute. There the reply is parsed
 * and its product list is sorted newest first by event time. That list overwrites the book-list
 * table and rebuilds the book-status table. Both tables are then read back, and each book takes
 * its status from the status row with the same id. A parse failure or an error result is reported
 * as null, and doCancelSync or detach suppresses this whole second stage.
 */
package com.jalnovel.puppy.android.task;

import android.os.AsyncTask;
import android.util.Log;

import com.jalnovel.puppy.android.activity.BookShelfAcitivty;
import com.jalnovel.puppy.android.model.BookStatusBean;
import com.jalnovel.puppy.android.model.MyBookListBean;
import com.jalnovel.puppy.android.model.SyncBookResponseBean;
import com.jalnovel.puppy.android.util.BookStatusDBManipulator;
import com.jalnovel.puppy.android.util.MyBookListDBManipulator;
import com.jalnovel.puppy.android.util.MyBookListDBUtil;
import com.jalnovel.puppy.android.util.StringUtil;

import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMyBookListRequestTask extends AsyncTask<String, Void, Boolean>{

    private BookShelfAcitivty mActivity;
    private String requestResult;
    /**
     * Set by doCancelSync and read only in onPostExecute.
     */
    private boolean isCancel = false;

    public GetMyBookListRequestTask(BookShelfAcitivty activity){
    	this.mActivity = activity;
    }

    public void detach(){
    	this.mActivity = null;
    	this.requestResult = null;
    }
    
    /**
     * Does not stop a running request; it only makes onPostExecute skip parsing, the database
     * writes and the callback.
     */
    public void doCancelSync(){
    	this.isCancel = true;
    }

    @Override
    protected void onPreExecute() {
    	super.onPreExecute();

    }


    @Override
    protected Boolean doInBackground(String... params) {

    	Boolean result = true;

        try{
        
        	// params[0] is the URL and params[1] the JSON body; both are logged before the request
        	// is sent.
        	String url_string = params[0];
            String parameter_json = params[1];

            Log.i("Send Request", url_string);
            Log.i("Send Request", parameter_json);
            
            // prepare HttpRequest
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url_string);

            // send data
            httppost.setEntity(new StringEntity(parameter_json,"UTF-8"));

            // get result
            HttpResponse response = httpClient.execute(httppost);
            InputStream content = response.getEntity().getContent();
            String jsonresult = StringUtil.convertInputStream(content);

            requestResult = jsonresult;

            result = true;

        }catch(ClientProtocolException e){
            e.printStackTrace();
            // A failed request leaves requestResult null, which onPostExecute reports as an error.
            result = false;
        }catch(Exception e){
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {

    	// When cancelled or detached, nothing is parsed or stored and no callback is made: the
    	// tables are written with the activity as their context.
    	if(!isCancel && mActivity != null){
    	
    		// parse JSON data
    		JSONObject resultJO = null;
    		try
    		{
    			// A null reply skips parsing and falls through to the error callback.
    			if(requestResult != null)
    				resultJO = new JSONObject(requestResult);
    			
    		}catch(JSONException e){
    			e.printStackTrace();
    			resultJO = null;
    		}

    		boolean isJSONError = false;
    		if(resultJO != null)
    		{

    			// rb.isError decides between the error callback and the sync path.
    			SyncBookResponseBean rb = new SyncBookResponseBean(resultJO);

    			// check result code
    			if(rb.isError())
    			{
    	            isJSONError = true;
    			}else
    			{
    				
    				/* Part 1, organize list from network */
    				
    				List<MyBookListBean> sbn_list = rb.getProduct_list();
    				// sort list by eventTime in decreasing order
    				Collections.sort(sbn_list, new Comparator<MyBookListBean>(){
    					// The arguments are swapped in the comparison to sort by decreasing
    					// eventTime; for example, times 100, 300 and 200 end up ordered 300, 200,
    					// 100.
    					@Override
    					public int compare(MyBookListBean o1,
    							MyBookListBean o2)
    					{
    						Long o1_e = o1.getEventTime();
    						Long o2_e = o2.getEventTime();
    						return o2_e.compareTo(o1_e);
    					}
    					
    				});
    				
    				
    				// Overwrite local database
    				MyBookListDBUtil.overwriteMyBookListDB(mActivity, sbn_list);
    				
    				//BookStatus converter
        	        BookStatusDBManipulator bsdbm = new BookStatusDBManipulator(mActivity);
        	        // The status table is emptied before the insert, so afterwards it holds only
        	        // the rows from this reply.
        	        bsdbm.deleteAllRows();
        	        bsdbm.insert(sbn_list);
    				
    	            /* Part 2 - Select local database */
    	        	MyBookListDBManipulator dbm = MyBookListDBManipulator.getDBManipulator(mActivity);
    	        	// The list passed to the activity is what the table returns, not the sorted
    	        	// list from the reply.
    	        	List<MyBookListBean> final_list = dbm.selectAll();

    	            //BookStatus converter
        	        BookStatusDBManipulator bsdbm2 = new BookStatusDBManipulator(mActivity);
        	        List<BookStatusBean> bs_list = bsdbm2.selectAll();
        	        
        	        // Every status row is scanned for each book. When several rows share an id,
        	        // the last one's availability wins, and books with no matching row keep the
        	        // status they were read with.
        	        for(MyBookListBean node : final_list)
        	        {
        	        	
        	        	String book_id = node.getBook_id();
        	        	for(BookStatusBean bs : bs_list)
        	        	{
        	        		
        	        		if(book_id.equals(bs.getBook_id()))
        	        		{
        	                    node.setStatus(bs.getAvailable());
        	        		}
        	        		
        	        	}
        	        	
        	        }
    	            
        	        // Complete, refresh UI
    	            if(mActivity != null){
    	            	// On success the activity receives the merged list; null is sent only on
    	            	// the error paths below.
    	            	mActivity.onTaskDone_syncBook(final_list);
    	            }
    	            
    			}

    		}else{
    			isJSONError = true;
    		}

    		// isJSONError covers both unparsable JSON and an error result code, and both are
    		// reported to the activity as null.
    		if(isJSONError)
    		{
    			if(mActivity != null){
    	            mActivity.onTaskDone_syncBook(null);
    	        }
    		}
    	
    	}
    	

    }

}
