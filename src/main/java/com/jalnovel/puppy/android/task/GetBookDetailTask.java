/*
 * Fetches one book's detail for the detail-and-buy screen by sending up to three POST requests one
 * after another on a background thread, then hands a single response bean back to the activity on
 * the UI thread. The detail request runs first because its parsed bean supplies the owner UID that
 * the book-text request needs. The browse-count request runs last and depends on neither of the
 * others. Raw results are kept in instance fields between doInBackground and onPostExecute, where
 * the parsed count and the text are written into the detail bean just before the activity
 * callback.
 */
package com.jalnovel.puppy.android.task;

import android.os.AsyncTask;

import com.jalnovel.puppy.android.activity.BookDetailAndBuyActivity;
import com.jalnovel.puppy.android.model.GetBookDetailResponseBean;
import com.jalnovel.puppy.android.model.MoreContentResponseBean;
import com.jalnovel.puppy.android.other.Jalnovel_API_URL;
import com.jalnovel.puppy.android.util.SharedPrefUtil;
import com.jalnovel.puppy.android.util.StringUtil;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Go to Jalnovel's API to fetch data
 * Get detail information of specified product
 */
public class GetBookDetailTask extends AsyncTask<String, Void, Boolean>{

    /**
     * Receives the result and is the context for reading the stored access token; once detach sets
     * it to null, onPostExecute makes no callback.
     */
    private BookDetailAndBuyActivity mActivity = null;
    private String mBookId = null;

    /**
     * Raw JSON reply of the detail request, or null when that request threw.
     */
    private String requestResult_detail = null;
    /**
     * Raw JSON reply of the browse-count request, or null when that request threw; it is parsed
     * only in onPostExecute.
     */
    private String requestResult_browse_num = null;
    /**
     * Stays empty when the detail request fails, because the text request is then skipped;
     * otherwise it holds the parsed content or a fixed placeholder.
     */
    private String requestResult_book_text = "";

    /**
     * Built from the detail reply and null only when that request returned nothing, in which case
     * the activity receives null.
     */
    private GetBookDetailResponseBean m_gbdrb = null;

    public GetBookDetailTask(BookDetailAndBuyActivity activity, String bookId){
        this.mActivity = activity;
        this.mBookId = bookId;
    }

    /**
     * Clearing the activity makes onPostExecute skip its callback; the bean and the text field are
     * left as they are.
     */
    public void detach(){
        this.mActivity = null;
        this.mBookId = null;
        this.requestResult_detail = null;
        this.requestResult_browse_num = null;
    }

    /**** Start of Sending request ****/

    private String requestDetail(){

        // Returns the detail reply, or null when building or sending the request throws, because s
        // is assigned only after the whole body has been read.
        String s = null;
        String url_string = null;
        String parameter_json = null;

        try{

            url_string = Jalnovel_API_URL.getInstance().get_GET_BOOK_DETAIL();
            parameter_json = genParam_1(mBookId);

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url_string);

            // The JSON body is encoded explicitly as UTF-8 so that non-ASCII text is sent intact.
            StringEntity se = new StringEntity(parameter_json, "UTF-8");
            httppost.setEntity(se);

            HttpResponse response = httpClient.execute(httppost);
            InputStream content = response.getEntity().getContent();

            s = StringUtil.convertInputStream(content);

        }catch(ClientProtocolException cpe){
            cpe.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }

        return s;

    }

    /**
     * Builds the content request body from a section index, the owner UID, a section size and a
     * newline as the line separator. A JSONException is only printed, so the returned string can
     * lack keys.
     */
    private String genParam_loadmore(String book_id, int section_index, String ownerId, int howManyCharPerSection){

        JSONObject jo = new JSONObject();
        try{

            jo.put("bookId", book_id);
            jo.put("nth", section_index);
            jo.put("ownerUid", ownerId);
            jo.put("sectionWords", howManyCharPerSection);
            jo.put("linefeed", "\n");

        }catch(JSONException jsone){
            jsone.printStackTrace();
        }

        return jo.toString();
    }

    private String requestBookText(String owner_uid){

        String s = null;
        String url_string = null;
        String parameter_json = null;

        try{

            url_string = Jalnovel_API_URL.getInstance().get_CONTENT_MORE();
            // Asks for section 0 and passes 350000 as sectionWords.
            parameter_json = genParam_loadmore(mBookId, 0, owner_uid, 350000);

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url_string);

            StringEntity se = new StringEntity(parameter_json, "UTF-8");
            httppost.setEntity(se);

            HttpResponse response = httpClient.execute(httppost);
            InputStream content = response.getEntity().getContent();

            s = StringUtil.convertInputStream(content);

        }catch(ClientProtocolException cpe){
            cpe.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }

        return s;
    }

    private String genParam_1(String product_id){

        // A missing token falls back to an empty string, so the request is still sent, with an
        // empty accessToken.
        String access_token = SharedPrefUtil.getSetting_string(mActivity, "shared_pref_access_token", "");

        JSONObject jo = new JSONObject();
        try{

            jo.put("bookId", product_id);
            jo.put("returnContent", true);
            jo.put("accessToken", access_token);

        }catch(JSONException jsone){
            jsone.printStackTrace();
        }

        return jo.toString();
    }

    /**
     * Puts the book id into a one-element fields array, with inc set to 1 and a guest account;
     * parseBrowseCount later matches the same id against the field of each returned entry.
     */
    private String genParam_2(String product_id){

        JSONObject jo = new JSONObject();
        try{

            JSONArray ja = new JSONArray();
            ja.put(product_id);

            jo.put("fields", ja);
            jo.put("inc", 1);
            jo.put("account", "guest");
            jo.put("isJoinUserTracking", false);

        }catch(JSONException jsone){
            jsone.printStackTrace();
        }

        return jo.toString();
    }

    /**
     * Same pattern as the other request methods: it returns the browse-count reply, or null if
     * anything throws.
     */
    private String requestBrowseCount(){

        String s = null;
        String url_string = null;
        String parameter_json = null;

        try{

            url_string = Jalnovel_API_URL.getInstance().get_GET_BROWSE_COUNT();
            parameter_json = genParam_2(mBookId);

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url_string);

            StringEntity se = new StringEntity(parameter_json, "UTF-8");
            httppost.setEntity(se);

            HttpResponse response = httpClient.execute(httppost);
            InputStream content = response.getEntity().getContent();

            s = StringUtil.convertInputStream(content);

        }catch(ClientProtocolException cpe){
            cpe.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }

        return s;

    }

    /**** End of Sending request ****/

    @Override
    protected Boolean doInBackground(String... params) {

        // Detail goes first because the owner UID for the text request comes from its bean.
        this.requestResult_detail = requestDetail();
        if(this.requestResult_detail != null){
            m_gbdrb = new GetBookDetailResponseBean(this.requestResult_detail);
        }

        if(m_gbdrb != null){

            this.requestResult_book_text = requestBookText(m_gbdrb.getOwner_UID());
            // A null or empty text reply is replaced by a fixed placeholder, so a bean from a
            // successful detail request never ends up with null text.
            if(this.requestResult_book_text != null && this.requestResult_book_text.length() > 0){

                MoreContentResponseBean mcrb = new MoreContentResponseBean(this.requestResult_book_text);
                this.requestResult_book_text = mcrb.getContent();

            }else{

                this.requestResult_book_text = "無";

            }

        }

        // The count is requested even when the detail request failed.
        this.requestResult_browse_num = requestBrowseCount();


        // Always returns true; failures show up as null fields instead, and onPostExecute checks
        // each one.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean b) {

        // Stays 0 when the count request returned nothing; parseBrowseCount gives -1 for an error
        // code or bad JSON.
        long browse_count = 0;
        if(this.requestResult_browse_num != null){
            browse_count = parseBrowseCount(this.requestResult_browse_num);
        }

        if(m_gbdrb != null){

            // The bean is filled on the UI thread right before the callback, so the activity gets
            // the count and the text together.
            m_gbdrb.setBroswe_count(browse_count);
            m_gbdrb.setBook_more_text(this.requestResult_book_text);

        }

        if(mActivity != null){
            mActivity.onTaskDone_BookDetail(m_gbdrb);
        }

    }

    /**
     * Returns the count of the entry whose field equals mBookId. For example,
     * {"resultCode":200,"countResult":[{"field":"b1","count":5}]} with mBookId b1 gives 5. A 200
     * reply with no matching entry gives 0, any other resultCode or malformed JSON gives -1, and
     * when several entries match, the last one wins.
     */
    private long parseBrowseCount(String jsonString){

        long result = 0;

        try{

            JSONObject jo = new JSONObject(jsonString);

            int resultcode = jo.getInt("resultCode");
            if(resultcode == 200){

                JSONArray ja = jo.getJSONArray("countResult");
                for(int i=0; i<ja.length(); i++){

                    JSONObject jao = ja.getJSONObject(i);
                    String field = jao.getString("field");

                    if(field.equals(mBookId)){
                        result = jao.getLong("count");
                    }

                }

            }else{

                result = -1;

            }

        }catch(JSONException e){

            e.printStackTrace();
            result = -1;

        }

        return result;

    }

}
