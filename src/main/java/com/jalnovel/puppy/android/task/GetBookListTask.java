/*
 * Posts a JSON body supplied by the caller to a URL supplied by the caller on a background thread,
 * then wraps the raw reply in a book-list bean for the listener on the UI thread. The mode given
 * at construction picks the callback: load_more goes to the load-more handler, and refresh or
 * first_time go to the refresh handler along with the mode. Any other mode delivers nothing.
 */
package com.jalnovel.puppy.android.task;

import android.os.AsyncTask;

import com.jalnovel.puppy.android.model.FetchProductRowInterface;
import com.jalnovel.puppy.android.model.GetBookListResponseBean;
import com.jalnovel.puppy.android.util.StringUtil;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/*
 * Go to Jalnovel's API to fetch data
 * Get book list from Jalnovel API
 */
public class GetBookListTask extends AsyncTask<String, Void, Boolean>{

    // How caller should handle this response: load more or refresh?
    private String mMode = "";

    /**
     * Listener for the result; it is null after detach, which stops delivery.
     */
    private FetchProductRowInterface mInstance;

    /**
     * Set to an empty string when the request throws, so the bean is still built and the listener
     * gets a non-null bean even on failure.
     */
    private String requestResult;

    public GetBookListTask(FetchProductRowInterface instance, String mode){

        this.mInstance = instance;
        this.mMode = mode;
    }

    public void detach(){

        this.mInstance = null;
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

            // params[0] is the endpoint URL and params[1] the JSON body; passing fewer than two
            // params throws and is handled like a network failure.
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

        GetBookListResponseBean lbr = null;
        // Null only if the stream conversion returned null; a failed request leaves an empty
        // string here.
        if(requestResult != null){
            lbr = new GetBookListResponseBean(this.requestResult);
        }

        if(this.mInstance != null){

            // The mode is read only after the listener check, because detach sets both to null.
            if(this.mMode.equals("load_more")){

                mInstance.onTaskDone_GetBookList_loadmore(lbr);

            }else if(this.mMode.equals("refresh") || this.mMode.equals("first_time")){

                mInstance.onTaskDone_GetBookList_refresh(lbr, this.mMode);

            }

        }

    }
    /**** End of Sending request ****/
}
