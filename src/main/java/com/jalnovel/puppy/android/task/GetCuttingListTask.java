/*
 * Fetches the cutting list for the homepage fragment. A JSON body supplied by the caller is posted
 * to a URL supplied by the caller in the background, and the raw reply is wrapped in a
 * cutting-list bean on the UI thread. The mode set at construction chooses the handler: load_more
 * goes to the load-more callback, and refresh or first_time go to the refresh callback along with
 * the mode. Any other value delivers nothing.
 */
package com.jalnovel.puppy.android.task;

import android.os.AsyncTask;

import com.jalnovel.puppy.android.fragment.HomepageFragment;
import com.jalnovel.puppy.android.model.GetCuttingListResponseBean;
import com.jalnovel.puppy.android.util.StringUtil;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/*
 * Go to Jalnovel's API to fetch data
 * Get cutting list from Jalnovel API
 */
public class GetCuttingListTask extends AsyncTask<String, Void, Boolean>{

    // How caller should handle this response: load more or refresh?
    private String mMode = "";

    /**
     * Receives the bean; it is null after detach, which stops both callbacks.
     */
    private HomepageFragment mFragment;

    /**
     * Becomes an empty string after a failed request, so the bean is still built and passed on to
     * the fragment.
     */
    private String requestResult;

    public GetCuttingListTask(HomepageFragment frag, String mode){

        this.mFragment = frag;
        this.mMode = mode;
    }

    public void detach(){

        this.mFragment = null;
        this.requestResult = null;
        this.mMode = null;
    }

    /**** Start of Sending request ****/

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Boolean doInBackground(String... params) {

        Boolean result;

        try{

            // params[0] is the URL and params[1] the JSON body; missing params are caught like a
            // network error.
            String url_string = params[0];
            String parameter_json = params[1];

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url_string);

            StringEntity se = new StringEntity(parameter_json, "UTF-8");
            httppost.setEntity(se);

            HttpResponse response = httpClient.execute(httppost);
            InputStream content = response.getEntity().getContent();

            this.requestResult = StringUtil.convertInputStream(content);

            result = true;

        }catch(Exception e){
            e.printStackTrace();
            result = false;
            this.requestResult = "";
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {

        GetCuttingListResponseBean clrb = null;
        // Null only when the stream conversion itself returned null.
        if(requestResult != null){
            clrb = new GetCuttingListResponseBean(this.requestResult);
        }

        if(this.mFragment != null){

            // The mode is compared only after the fragment check, because detach also sets the
            // mode to null.
            if(this.mMode.equals("load_more")){

                mFragment.onTaskDone_GetCuttingList_loadmore(clrb);

            }else if(this.mMode.equals("refresh") || this.mMode.equals("first_time")){

                mFragment.onTaskDone_GetCuttingList_refresh(clrb, this.mMode);

            }

        }

    }
    /**** End of Sending request ****/
}
