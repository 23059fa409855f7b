/*
 * Downloads a book's content file in the background behind a progress dialog with a cancel button,
 * then reports the outcome to the caller. doInBackground first POSTs a JSON check to the
 * download-check endpoint. Only when that reply's resultCode is 200 does it GET the download URL,
 * whose JSON reply gives a file URL and an MD5. downloadFile streams that file into the book
 * folder as the product id plus .xml or .zip, and keeps it only if its MD5 matches. The
 * fetchSuccessful flag, written by the cancel button and by the failure paths, goes to
 * onTaskDone_downloadBook in onPostExecute together with local_content_file_path.
 */
package com.jalnovel.puppy.android.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.jalnovel.puppy.android.model.OnDownloadBookDoneInterface;
import com.jalnovel.puppy.android.other.Jalnovel_API_URL;
import com.jalnovel.puppy.android.util.DeviceStorageUtil;
import com.jalnovel.puppy.android.util.SharedPrefUtil;
import com.jalnovel.puppy.android.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadBookRequestTask extends AsyncTask<String, Integer, Boolean> {
	/**
	 * Held as the callback interface but cast to Activity and Context for the dialog and the
	 * preferences, so the object passed in must be an Activity. detach nulls it, and onPostExecute
	 * then skips the callback.
	 */
	private OnDownloadBookDoneInterface mActivity;
	private ProgressDialog dialog;
	private String contentFileName = "";
	/**
	 * Nothing in this class assigns this field, so the callback receives the string "null" as the
	 * cover path.
	 */
	private String local_cover_file_path = "null";
	private String local_content_file_path = "";
	private String product_id = "";
	private String book_title = "";
	private String book_author = "";
	private String book_privacy = "";
	private String book_owner_id = "";
	private String cover_file_name = "";
	/**
	 * Set by the cancel button on the UI thread and polled between reads in downloadFile's copy
	 * loop.
	 */
	private boolean stop = false;
	/**
	 * Starts true and is only ever cleared, so a failure or cancellation at any stage leaves it
	 * false for the callback.
	 */
	private boolean fetchSuccessful = true;
	
	public DownloadBookRequestTask(OnDownloadBookDoneInterface activity, String product_id, 
			String book_name, String book_author, String book_owner_id,
			 String cover_file_name, String privacy) {
		this.mActivity = activity;
		this.book_title = book_name;
		this.book_author = book_author;
		this.product_id = product_id;
		// The product id doubles as the base of the stored content file name, so it must still
		// pass isPlainFileName once an extension is added.
		this.contentFileName = product_id;
		this.book_owner_id = book_owner_id;
		this.cover_file_name = cover_file_name;
		this.book_privacy = privacy;
	}
	
	/**
	 * After this, onProgressUpdate and onPostExecute no longer touch the dialog or call back, but
	 * the background work keeps running to its end.
	 */
	public void detach() {
        this.dialog = null;
        this.mActivity = null;
	}

	@Override
	protected void onPreExecute() {		
		// The dialog cannot be dismissed by back or by an outside touch, so its negative button is
		// the only way to stop the download.
		dialog = new ProgressDialog((Activity) mActivity);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage("書籍下載中...");
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(false);
		dialog.setButton(ProgressDialog.BUTTON_NEGATIVE,"取消下載", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            // This only sets flags. The copy loop sees them after its next read, deletes the
	            // partial file and returns null. If the copy has not started yet, the flags only
	            // mark the result as failed.
	            requestStop();
	        }
	    });
		dialog.show();		
	}

	private void requestStop() {
		fetchSuccessful = false;
		stop = true;
	}
	
	/**
	 * String.valueOf turns a null value into the text "null" before encoding, so a missing value
	 * is sent as that literal.
	 */
	private String encodeParam(String value){
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}
	
	/*
	 * Query string for the download request; k is the logged-in user's e-mail address.
	 */	
	private String genDownloadParam(String access_token, String book_id, String k){
		// Example: token "a b", book "42" and k "x@y" give "?accessToken=a+b&bookId=42&k=x%40y",
		// which is appended straight to the request URL.
		StringBuilder param = new StringBuilder();
		param.append("?");
		param.append("accessToken=");
		param.append(encodeParam(access_token));
		param.append("&");
		param.append("bookId=");
		param.append(encodeParam(book_id));
		param.append("&");
		param.append("k=");
		param.append(encodeParam(k));
		return param.toString();
	}
	
	/*
	 * JSON body for the download check request.
	 */	
	private String genCheckParam(String access_token, String book_id){				
		// JSONObject.quote supplies the surrounding quotes and escapes, e.g. ab"c becomes "ab\"c",
		// so any token keeps the body valid JSON.
		StringBuilder param = new StringBuilder();
		param.append("{");
		param.append("\"accessToken\":");
		param.append(JSONObject.quote(access_token));
		param.append(",");
		param.append("\"bookId\":");
		param.append(JSONObject.quote(book_id));
		param.append("}");
		return param.toString();
	}

	@Override
    protected Boolean doInBackground(String... urls) {
    	
    	Boolean b;
	    try {    	
	    	// Expects three parameters: download URL, access token and product id. Fewer throws,
	    	// and the catch below records a failure. The local product_id shadows the field, so
	    	// the callback still reports the constructor's value.
	    	String request_url = urls[0];
	    	String access_token = urls[1];
	    	String product_id = urls[2];
	    	
	    	String check_url = Jalnovel_API_URL.getInstance().get_CHECK_DOWNLOAD();
	    	String check_param = genCheckParam(access_token, product_id);	    		    	
	    	
	    	HttpClient httpClient = new DefaultHttpClient();
	    	HttpPost httppost = new HttpPost(check_url);
	    	StringEntity se = new StringEntity(check_param, "UTF-8");
	    	httppost.setEntity(se);
	    	HttpResponse httpResponse = httpClient.execute(httppost);
	    	String	check_request_result = StringUtil.convertInputStream(httpResponse.getEntity().getContent());
	    	
	    	JSONObject check_result_json_object = new JSONObject(check_request_result);
	    	// getInt throws when resultCode is missing or not numeric, and so does the JSONObject
	    	// constructor on a non-JSON reply. The catch below treats both as failure.
	    	int result_code = check_result_json_object.getInt("resultCode");
	    	
	    	if(result_code==200){
	    		// Falls back to the literal "null" when no user name is stored.
	    		String user_email = SharedPrefUtil.getSetting_string((Context) mActivity, "shared_pref_user_name", "null");
	    		String k = user_email;
	    		
	    		String download_url = request_url + genDownloadParam(access_token, product_id, k);	    	    		
	    		
	    		// Logs only the base URL, without the query that carries the token.
	    		Log.e("Request: Download Book", "URL: " + request_url);
	    		
	    		// sendRequestToWebServer returns null on network errors. Reading result_code then
	    		// throws, and the outer catch records the failure.
	    		DownloadServerResponseBean dsrb = sendRequestToWebServer(download_url);
	    		if(dsrb.result_code == 200){
	    			String file_url = dsrb.apache_file_url;
	    			String md5sum = dsrb.md5;
	    			String local_file_path = downloadFile(file_url, md5sum);
	    			local_content_file_path = local_file_path;
	    			if(local_file_path == null){
	    				fetchSuccessful = false;
	    			}
	    		}
	    		else{
	    			fetchSuccessful = false;
	    		}
	    		
	    		// True here only means the check passed, even if the download failed.
	    		// onPostExecute ignores this value and reports fetchSuccessful instead.
	    		b = true;
	    	}
	    	else{
	    		fetchSuccessful = false;
	    		b = false;
	    	}
 

		} catch (Exception e) {
			e.printStackTrace();
			fetchSuccessful = false;
			b = false;
		} 
    	return b;
    }
	
	/**
	 * Returns the parsed reply, or null when the GET throws. A reply that is not JSON still yields
	 * a bean whose result_code is -1.
	 */
	private DownloadServerResponseBean sendRequestToWebServer(String url){		
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		try {
			HttpResponse response = httpClient.execute(httpGet); 
			InputStream content = response.getEntity().getContent(); 
			String responseString = StringUtil.convertInputStream(content);
			DownloadServerResponseBean dsrb = new DownloadServerResponseBean(responseString);
			return dsrb;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

    /* Checks if external storage is available for read and write */
    private boolean checkExternalStorageWritable() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            return true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            return false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            return false;
        }
    }
	
	/**
	 * Each field keeps its default when its key is absent or the JSON is invalid, so a reply
	 * without resultCode reads as -1 and fails the 200 test.
	 */
	private class DownloadServerResponseBean{
		int result_code = -1;
		String md5 = "";
		String apache_file_url = "";
		
		public DownloadServerResponseBean(String jsonString){
			try {
				JSONObject jo = new JSONObject(jsonString);
				if(jo.has("md5"))
					md5 = jo.getString("md5");
				if(jo.has("resultCode"))
					result_code = jo.getInt("resultCode");
				if(jo.has("apache_url"))
					apache_file_url = jo.getString("apache_url");
			} catch (JSONException e) {
				Log.e("JSON Parsing Error", "DownloadServerResponseBean: " + e.getMessage());
			}			
		}
	}
			
	/**
	 * Returns the absolute path of the stored file only when the status is 200, external storage
	 * is writable, the name is plain, the copy ends without stop, and the MD5 matches. Otherwise
	 * it returns null.
	 */
	private String downloadFile(String fileURL, String md5sum) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;

    	String target_folder_path = "";
    	String file_extension = ".xml";
    	File file = null;
    	
    	boolean mExternalStorageWriteable = checkExternalStorageWritable();
    	
        try {
            connection = (HttpURLConnection) new URL(fileURL).openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            	fetchSuccessful = false;
            	return null;
            }
            
            // xml content is stored as .xml, anything else as .zip
            String incoing_content_type = connection.getContentType();
            // A type such as text/xml or application/xml gives .xml, and any other type gives
            // .zip.
            if(incoing_content_type.indexOf("xml")>=0){
            	file_extension = ".xml";
            }
            else{
            	file_extension = ".zip";
            }
            
            // make storage dir
            
            String full_file_name = contentFileName + file_extension;
            // Rejects names with a path separator as well as "." and "..", so the file is created
            // directly inside the book folder.
            if (!isPlainFileName(full_file_name)){
            	fetchSuccessful = false;
            	return null;
            }
            if (mExternalStorageWriteable){
            	target_folder_path = DeviceStorageUtil.getBookFolderPath();            	
            	File appFolder = new File(target_folder_path);
            	if (!appFolder.exists()){
            		appFolder.mkdirs();
            	}
            	// Records the root folder in preferences the first time a book is stored; the file
            	// itself goes into the book folder.
            	String stored_path = SharedPrefUtil.getSetting_string((Activity) mActivity, "s_f_LOCAL_STORAGE_FOLDER_PATH", "");
            	if(stored_path.equals("")){
            		stored_path = DeviceStorageUtil.getJalnovelRootFolderPath();
            		SharedPrefUtil.storeSetting_string((Activity) mActivity, "s_f_LOCAL_STORAGE_FOLDER_PATH", stored_path);
            	}
                file = new File(target_folder_path, full_file_name);
            }

            
    		// file stays null when storage is not writable, which leads to the else branch.
    		if (file != null){
    			// Get file absolute path
    			String final_local_file_path = file.getAbsolutePath();
    			
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(file);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while (true) {
                    count = input.read(data);
                    // allow canceling from the dialog's cancel button or cancel()
                	if (count == -1 || isCancelled() || stop) {
                		output.close();
                    	if (stop && file != null){
                    		file.delete();
                    		return null;
                    	}
                    	break;
                    }
                    total += count;
                    // publishing the progress, only if total length is known
                    if (fileLength > 0)
                    	publishProgress((int) (total * 100 / fileLength));
                	
                    output.write(data, 0, count);
                }
	         	
				String local_md5_string = "";

				// If hashing throws, the empty string is what gets compared with the server's MD5.
				try {
					byte[] fileContent = readFile(final_local_file_path);
					MessageDigest mdEnc;
					mdEnc = MessageDigest.getInstance("MD5");
					mdEnc.update(fileContent);
					// Signum 1 keeps the digest positive; the format gives 32 lowercase hex digits,
					// leading zeros kept, as the server sends it.
					BigInteger bi = new BigInteger(1, mdEnc.digest());
					local_md5_string = String.format("%032x", bi);

				} catch (Exception e2) {
					System.out.println("Exception while encrypting to md5");
					e2.printStackTrace();
				}

				// A mismatch returns null but leaves the written file on disk. Only exceptions,
				// and cancellation through stop, delete it.
				if (!local_md5_string.equals(md5sum)){
					return null;
				}
	         	
	            return final_local_file_path;
            }
            else{
            	Log.e("NO Internal Storage!!!!", "NO Internal Storage!!!!");
            	return null;
            }
        } catch (Exception e) {
        	e.printStackTrace();
        	// Removes whatever was written when any step throws, including the content-type check
        	// when the header is absent.
        	if (file != null){
        		file.delete();
        	}
            return null;
        } finally {
            try {
            	if (output != null){
            		output.close();
            	}
            	if (input != null){
            		input.close();
            	}
            } catch (IOException ignored) {
            }

            if (connection != null) {
            	connection.disconnect();
            }
        }
    }


	/**
	 * Example: "42.zip" passes. "a/42.zip" fails because getName gives "42.zip". The empty string
	 * and ".." fail explicitly.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && name.length() > 0
				&& !name.equals(".") && !name.equals("..")
				&& new File(name).getName().equals(name);
	}

	private byte[] readFile(String file) throws IOException {
		return readFile(new File(file));
	}

	private byte[] readFile(File file) throws IOException {
		// Open file
		RandomAccessFile f = new RandomAccessFile(file, "r");
		try {
			// Get and check length
			long longlength = f.length();
			// The int cast detects files of 2 GB or more, which do not fit in one byte array.
			int length = (int) longlength;
			if (length != longlength)
				throw new IOException("File size >= 2 GB");
			// Read file and return data
			byte[] data = new byte[length];
			f.readFully(data);
			return data;
		} finally {
			f.close();
		}
	}

    @Override
    protected void onProgressUpdate(Integer... values) {
    	// The dialog is null after detach or after onPostExecute has dismissed it.
    	if (dialog != null) {
    		dialog.setProgress(values[0]);
    	}
    }

    @Override
    protected void onPostExecute(Boolean b) {
		if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
		
		if (mActivity != null){
			// Sends the constructor's book details with the download outcome. product_id here is
			// the field, not the value passed to execute.
			mActivity.onTaskDone_downloadBook(fetchSuccessful, product_id, book_title,
					book_author, book_owner_id, cover_file_name, local_cover_file_path, 
					local_content_file_path, book_privacy);
		}

    }
}
