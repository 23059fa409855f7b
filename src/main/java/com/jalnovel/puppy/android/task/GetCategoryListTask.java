/*
 * Fetches the category list for the main activity. A JSON body supplied by the caller is posted to
 * a URL supplied by the caller in the background, and on the UI thread the reply is parsed into
 * category beans by CategoryListParser. The activity is called only with a non-null list, so a
 * failed request, an empty reply or a parse that returns null produces no callback at all.
 */
package com.jalnovel.puppy.android.task;

import android.os.AsyncTask;

import com.jalnovel.puppy.android.activity.MainActivity;
import com.jalnovel.puppy.android.model.ProductCategoryBean;
import com.jalnovel.puppy.android.util.CategoryListParser;
import com.jalnovel.puppy.android.util.StringUtil;

import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/*
 * Go to Jalnovel's API to fetch data
 * Get category list from Jalnovel's API
 */
public class GetCategoryListTask extends AsyncTask<String, Void, Boolean>{

    private MainActivity mInstance;
    /**
     * Raw reply, set to an empty string when the request throws.
     */
    private String requestResult;

    public GetCategoryListTask(MainActivity instance){
        this.mInstance = instance;
    }

    public void detach(){
        this.mInstance = null;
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

        }catch(Exception e){
            e.printStackTrace();
            result = false;
            this.requestResult = "";
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {

        // parse JSON data
        List<ProductCategoryBean> result_list = null;

        // An empty reply, which is what a failed request leaves behind, is never passed to the
        // parser.
        if(requestResult != null){
            if(requestResult.length() > 0){
                result_list = CategoryListParser.parseCategoryList(requestResult);
            }
        }

        if(this.mInstance != null){
            // A null list is not reported to the activity; the activity is simply not called.
            if(result_list != null){
                this.mInstance.onGetCategoryListDone(result_list);
            }
        }

    }
    /**** End of Sending request ****/
}
