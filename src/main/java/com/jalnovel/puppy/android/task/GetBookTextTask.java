/*
 * Loads a book's detail, including its text, for the upload screen. A progress dialog is shown on
 * the UI thread, and a JSON body supplied by the caller is posted to a URL supplied by the caller
 * in the background. The dialog is dismissed before the reply is parsed into a book-detail bean
 * and handed to the activity. Any request failure leaves the reply null, so the activity then
 * receives a null bean.
 */
package com.jalnovel.puppy.android.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.jalnovel.puppy.android.activity.UploadBookActivity;
import com.jalnovel.puppy.android.model.GetBookDetailResponseBean;
import com.jalnovel.puppy.android.util.StringUtil;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/*
 * Go to Jalnovel's API to fetch data
 * Fetch a book's detail including its text
 */
public class GetBookTextTask extends AsyncTask<String, Void, Boolean>{

    private UploadBookActivity mActivity = null;
    private String requestResult;
    /**
     * Created in onPreExecute and cleared once it has been dismissed.
     */
    private ProgressDialog dialog;

    public GetBookTextTask(UploadBookActivity act){

        this.mActivity = act;
    }

    /**
     * Drops the dialog reference without dismissing it, so onPostExecute then skips both the
     * dismiss step and the callback.
     */
    public void detach(){

        this.mActivity = null;
        this.requestResult = null;
        this.dialog = null;

    }

    /**** Start of Sending request ****/

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The activity is the dialog's context, so the task has to be executed before detach is
        // called.
        dialog = new ProgressDialog(mActivity);
        // Touches outside the dialog do not close it; onPostExecute dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle("載入書籍");
        dialog.setMessage("載入中, 請稍候...");
        dialog.show();

    }

    @Override
    protected Boolean doInBackground(String... params) {

        Boolean result;

        try{

            // params[0] is the URL and params[1] the JSON body.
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

        }catch(ClientProtocolException cpe){
            cpe.printStackTrace();
            // Failures here leave the reply null rather than empty, which turns into a null bean
            // for the activity.
            this.requestResult = null;
            result = false;
        }catch(Exception e){
            e.printStackTrace();
            this.requestResult = null;
            result = false;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {

        // isShowing keeps the task from dismissing a dialog that is already closed, and the
        // reference is cleared afterwards.
        if(dialog != null && dialog.isShowing()){

            dialog.dismiss();
            dialog = null;

        }

        GetBookDetailResponseBean gbdrb = null;
        if(this.requestResult != null){

            gbdrb = new GetBookDetailResponseBean(requestResult);

        }

        if(this.mActivity != null){

            // send data back to activity
            mActivity.onFetchTextDone(gbdrb);
        }

    }
    /**** End of Sending request ****/
}
