/*
 * Posts a JSON body supplied by the caller to a URL supplied by the caller in the background and
 * reduces the reply to a single shelf count for the listener. The count is the reply's total only
 * when resultCode is present and equals 200. Every other outcome, including a failed request, a
 * missing field or unparsable JSON, is reported as -1, so the listener always receives a number
 * unless it has been detached.
 */
package com.jalnovel.puppy.android.task;

import android.os.AsyncTask;
import android.util.Log;

import com.jalnovel.puppy.android.model.GetBookShelfCountInterface;
import com.jalnovel.puppy.android.util.StringUtil;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Go to Jalnovel's API to fetch data
 */
public class GetBookShelfCountTask extends AsyncTask<String, Void, Boolean>{

    /**
     * Raw reply; after a failed request it is an empty string, which then fails JSON parsing and
     * yields -1.
     */
    private String requestResult;
    private GetBookShelfCountInterface mSender;

    public GetBookShelfCountTask(GetBookShelfCountInterface g){
        this.mSender = g;
    }

    public void detach(){
        this.mSender = null;
        this.requestResult = null;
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

            // params[0] is the URL and params[1] the JSON request body.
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

        // -1 is the failure value and is replaced only by a fully valid reply. For example,
        // {"resultCode":200,"total":7} gives 7, while {"resultCode":500,"total":7} stays -1.
        int result_count = -1;

        if(requestResult != null){

            try{

                JSONObject jsonObject = new JSONObject(this.requestResult);
                // Starts at -1 so that a reply without resultCode counts as an error.
                int isOK = -1;

                if(jsonObject.has("resultCode")){
                    isOK = jsonObject.getInt("resultCode");
                }
                if(jsonObject.has("total") && isOK == 200){
                    result_count = jsonObject.getInt("total");
                }
            }catch(JSONException e){
                Log.e("JSON Parsing Error", "GetBookShelfCountTask: " + e.getMessage());
                result_count = -1;
            }

        }else{

            Log.e("Request Error", "GetBookShelfCountTask Error");
            result_count = -1;

        }

        // Null after detach; the count is then computed but not delivered.
        if(this.mSender != null){
            mSender.onTaskDone_getBookShelfCount(result_count);
        }

    }
    /**** End of Sending request ****/
}
