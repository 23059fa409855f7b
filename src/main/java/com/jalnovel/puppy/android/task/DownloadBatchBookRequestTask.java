package com.jalnovel.puppy.android.task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.jalnovel.puppy.android.model.MyBookListBean;
import com.jalnovel.puppy.android.other.Jalnovel_API_URL;
import com.jalnovel.puppy.android.util.DeviceStorageUtil;
import com.jalnovel.puppy.android.util.DownloadedBookListDBManipulator;
import com.jalnovel.puppy.android.util.EbookStatusUtil;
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
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadBatchBookRequestTask extends
		AsyncTask<String, Integer, Boolean> {
	private Context mContext;
	private List<MyBookListBean> mBookList;
	private List<Boolean> mCheckList;
	private List<MyBookListBean> mDownloadList;
	private String contentFileName = "";
	private String local_content_file_path = "";
	private AlertDialog mAlertDialog;
	// Set by Cancel on the main thread and read by the download loop.
	private volatile boolean stop = false;
	private int mDownloadSize = 0;
	private int mCurrentIndex = 0;
	private int mDownloadSuccess = 0;
	private int mDownloadFail = 0;
	private boolean[] successArray;
	private DownloadBatchBookListener mDownloadBatchBookListener;
	
	/**
	 * checkList must have at least as many entries as books, because both are read by the same
	 * index.
	 */
	public DownloadBatchBookRequestTask(Context context, List<MyBookListBean> books, List<Boolean> checkList) {
		mContext = context;
		mBookList = books;
		mCheckList = checkList;
		
		prepareDownloadBook();
	}
	
	public void setDownloadBatchBookListener(DownloadBatchBookListener downloadBatchBookListener) {
		mDownloadBatchBookListener = downloadBatchBookListener;
	}
	
	private void prepareDownloadBook() {
		mDownloadList = new ArrayList<MyBookListBean>();
		
		for (int i = 0; i < mBookList.size(); i++) {
			if (mCheckList.get(i)) {
				MyBookListBean book = mBookList.get(i);
				mDownloadList.add(book);
			}
		}
		
		mDownloadSize = mDownloadList.size();
		// Sized to the whole book list, not only the checked books, because it is indexed by
		// position in mBookList.
		successArray = new boolean[mBookList.size()];
	}
	
	/**
	 * After this call, the null checks in onProgressUpdate and onPostExecute skip all dialog work.
	 * The downloads still read the preferences and write the database, so the application context
	 * takes the activity's place.
	 */
	public void detach() {
		mAlertDialog = null;
		mContext = mContext.getApplicationContext();
	}
	
	public static interface DownloadBatchBookListener {
	    public void onComplete(int success, int fail);
	}
	
	@Override
	protected void onPreExecute() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// The dialog cannot be dismissed by back or an outside touch, so its Cancel button is the
		// only way to stop the batch.
		builder.setCancelable(false);
		builder.setTitle("下載中...");
		builder.setMessage("正在下載 0/" + mDownloadSize);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				requestStop();
			}
		});
		
		mAlertDialog = builder.create();
		mAlertDialog.setCanceledOnTouchOutside(false);
		mAlertDialog.show();
	}
	
	private void requestStop() {
		stop = true;
	}
	
	private String genDownloadParam(String access_token, String book_id, String k) throws UnsupportedEncodingException {
		String param = "?accessToken=" + URLEncoder.encode(access_token, "UTF-8") +
				"&bookId=" + URLEncoder.encode(book_id, "UTF-8") +
				"&k=" + URLEncoder.encode(k, "UTF-8");
		return param;
	}
	/**
	 * Builds the JSON body for the check-download POST.
	 */
	private String genCheckParam(String access_token, String book_id) {
		String cj = "{\"accessToken\":\"" + access_token + "\"," +
				"\"bookId\":\"" + book_id + "\"}";
		
		return cj;
	}
	
	@Override
	protected Boolean doInBackground(String... param) {
		String my_email = SharedPrefUtil.getSetting_string(mContext, "shared_pref_user_name", "");
		
		// Walks the full list so that i indexes mCheckList and successArray in the same positions
		// as mBookList. After Cancel the download under way aborts on its next chunk, and no
		// further book is asked for.
		for (int i = 0; i < mBookList.size() && !stop; i++) {
			if (mCheckList.get(i)) {
				// get the bookId
				MyBookListBean book = mBookList.get(i);
				String product_id = book.getBook_id();

				try {
					// Prohibit download because it was removed by the owner
					if (EbookStatusUtil.isRemoved(book.getStatus())
							&& book.getBook_owner_id().equals(my_email)) {
						successArray[i] = false;
						mDownloadFail++;
						continue;
					}
					
					// Prohibit download because it was removed by the platorm
					if (EbookStatusUtil.isRemovedByPlatform(book.getStatus())) {
						successArray[i] = false;
						mDownloadFail++;
						continue;
					}
					
					// Prohibit download of books of type "other"
					if (book.getBook_type().equals("other")) {
						successArray[i] = false;
						mDownloadFail++;
						continue;
					}
					
					String request_url	= param[0];
					String access_token	= param[1];
					
					contentFileName = product_id;
					
					// ask the server whether the book may be downloaded
					String check_url = Jalnovel_API_URL.getInstance().get_CHECK_DOWNLOAD();
					String check_param = genCheckParam(access_token, product_id);
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(check_url);
					StringEntity se = new StringEntity(check_param, "UTF-8");
					httppost.setEntity(se);
					HttpResponse response = httpClient.execute(httppost);
					
					InputStream responseInputStream = response.getEntity().getContent();
					String check_request_result = StringUtil.convertInputStream(responseInputStream);
					
					JSONObject json;
					int result_code = 0;

					json = new JSONObject(check_request_result);
					result_code = json.getInt("resultCode");
					
					// The download step runs only on resultCode 200. A missing resultCode throws
					// JSONException and is counted as a failure.
					if (result_code == 200) {
						String user_email = SharedPrefUtil.getSetting_string(mContext, "shared_pref_user_name", "null");
						
						String k = user_email;
						String download_url = request_url + genDownloadParam(access_token, product_id, k);
						Log.e("Request: Download Book", "URL: "+ request_url);
						DownloadServerResponseBean dsrb = sendRequestToWebServer(download_url);
						
						// A null result from sendRequestToWebServer throws here, and the outer
						// catch counts it as a failure.
						if (dsrb.result_code == 200) {
							local_content_file_path = downloadFile(dsrb.apache_file_url, dsrb.md5, i); 
							if (local_content_file_path == null) {
								successArray[i] = false;
								mDownloadFail++;
							} else {
								successArray[i] = true;
								mDownloadSuccess++;
								
								// A book that finished just before Cancel still counts as a
								// success, but it is not recorded in the database.
								if (!stop) {
									// Insert Downloaded Book DB here
									DownloadedBookListDBManipulator dbm = DownloadedBookListDBManipulator.getDBManipulator(mContext);
									// Deleting first makes the insert replace any existing record
									// for this book.
									dbm.delete(product_id); // Delete if exists
									dbm.insert(product_id, local_content_file_path, "", "null", ""); // insert new record
								}
							}
						} else {
							successArray[i] = false;
							mDownloadFail++;
						}
					} else {
						successArray[i] = false;
						mDownloadFail++;
					}
				} catch (Exception e) {
					e.printStackTrace();
					successArray[i] = false;
					mDownloadFail++;
				}
				
				// Only checked books that reach the server checks advance the counter, so it is
				// measured against mDownloadSize, not mBookList.size().
				mCurrentIndex++;
				publishProgress(mCurrentIndex);
			} else {
				successArray[i] = false;
			}
		}

		return true;
	}
	
	private DownloadServerResponseBean sendRequestToWebServer(String url) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		HttpResponse response;
		
		try {
			response = httpClient.execute(httpGet);
			
			InputStream responseInputStream = response.getEntity().getContent();
			String responseString = StringUtil.convertInputStream(responseInputStream);
			DownloadServerResponseBean dsrb = new DownloadServerResponseBean(responseString);
			return dsrb;
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		// The caller receives null on any network error.
		return null;
	}
	
	/* Checks if external storage is available for read and write */
	private boolean checkExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    boolean mExternalStorageWriteable = false;
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	    	mExternalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // We can only read the media
	    } else {
	        // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
	    	mExternalStorageWriteable = false;
	    }
	    
	    return mExternalStorageWriteable;
	}

	private String downloadFile(String fileURL, String md5sum, int index) {
		OutputStream output = null;
		InputStream input = null;
		HttpURLConnection connection = null;
		
		java.io.File localFile = null;
		
	    boolean mExternalStorageWriteable = checkExternalStorageWritable();
		
		try {
			connection = (HttpURLConnection) new URL(fileURL).openConnection();
			connection.connect();
			
	        // expect HTTP 200 OK, so we don't mistakenly save error report
	        // instead of the file
	        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
	        	successArray[index] = false;
	            return null;
	        }
	        
	        String incoing_content_type = connection.getContentType();
	        String file_extension = "";
	        // Any content type containing "xml" is saved as .xml, and every other type as .zip. A
	        // missing content type throws, and the catch below returns null.
	        if (incoing_content_type.indexOf("xml") >= 0) {
	        	file_extension = ".xml";
	        }
	        else {
	        	file_extension = ".zip";
	        }
	        
	        String full_file_name = contentFileName + file_extension;
	        
	        if (mExternalStorageWriteable) {
	        	String targetFolderPath = DeviceStorageUtil.getBookFolderPath();
		        java.io.File appFolder = new java.io.File(targetFolderPath);
		        if (!appFolder.exists()) {
		        	appFolder.mkdirs();
		        }
		        
		        // Save local storage folder path into preference
		        String stored_path = SharedPrefUtil.getSetting_string(mContext, "s_f_LOCAL_STORAGE_FOLDER_PATH", "");
		        // The root folder path is written only once, while the preference is still empty.
		        if (stored_path.equals("")) {
		        	String rootFolderPath = DeviceStorageUtil.getJalnovelRootFolderPath();
		        	SharedPrefUtil.storeSetting_string(mContext, "s_f_LOCAL_STORAGE_FOLDER_PATH", rootFolderPath);
		        }
		        
		        localFile = new java.io.File(targetFolderPath, full_file_name);
	        }

	        // Stays null only when external storage is not writable.
	        if (localFile == null) {
	        	Log.e("NO Internal Storage!!!!", "NO Internal Storage!!!!");
	        	return null;
	        }
	        
	        final String final_local_file_path = localFile.getAbsolutePath();
	        // The download goes to a side file, which takes the book's place only once its md5
	        // matches, so a cancelled or failed download keeps a copy that was there before.
	        localFile = new java.io.File(final_local_file_path + ".part");

	        // download the file
	        input = connection.getInputStream();
	        output = new FileOutputStream(localFile);
	        
	        byte data[] = new byte[4096];
	        long total = 0;
	        int count;
	        while ((count = input.read(data)) != -1) {
	            // stop when the task is cancelled or the user pressed cancel
	            if (isCancelled() || stop) {
	                output.close();
	                if (stop && localFile != null) {
	                	localFile.delete();
	                	return null;
	                }
	                break;
	            }
	            
	            total += count;
	            output.write(data, 0, count);
	        }
	        
	        String local_md5_string = null;
			try	{
				// Get md5 sum from local file
				local_md5_string = "";
				byte[] fileContent = readFile(localFile.getPath());
				
				MessageDigest mdEnc = MessageDigest.getInstance("MD5");
				mdEnc.update(fileContent, 0, fileContent.length);
			    local_md5_string = String.format("%032x", new BigInteger(1, mdEnc.digest()));
			}
			catch(Exception e) {
				System.out.println("Exception while encrypting to md5");
			    e.printStackTrace();
			}
			
			// The digest is 32 hex digits, leading zeros kept, as the server sends it. If hashing
			// failed above, the string stays empty and this comparison decides the result.
			if (!local_md5_string.equals(md5sum)) {
	            if (output != null)
	                output.close();
	            if (input != null)
	                input.close();
	            
	            if (connection != null) {
					connection.disconnect();
				}
				localFile.delete();
				
	            return null;
			}
			
			output.close();
			if (!localFile.renameTo(new java.io.File(final_local_file_path))) {
				localFile.delete();
				return null;
			}
			return final_local_file_path;
		} catch (Exception e) {
	        e.printStackTrace();
	        if (localFile != null) {
				localFile.delete();
			}
	        return null;
	    } finally {
	        try {
	            if (output != null)
	                output.close();
	            if (input != null)
	                input.close();
	        } catch (IOException ignored) { }

	        if (connection != null) {
				connection.disconnect();
			}
	    }
	}
	
 	private byte[] readFile(String file) throws IOException {
        return readFile(new File(file));
    }
	
	private byte[] readFile(File file) throws IOException {
		RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
        	// Get and check length
			long longlength = f.length();
			// The cast truncates for files of 2^31 bytes or more, so a mismatch means the file
			// cannot fit in one array.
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
	protected void onProgressUpdate(Integer... progress) {
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.setMessage("正在下載 " + progress[0] + "/" + mDownloadSize);
		}
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
		
		// When the user cancelled, the listener is not told the counts.
		if (mDownloadBatchBookListener != null && !stop) {
			mDownloadBatchBookListener.onComplete(mDownloadSuccess, mDownloadFail);
		}
	}
	
	private class DownloadServerResponseBean {
		/**
		 * Starts at -1 so that a missing or unparseable resultCode is never taken as 200.
		 */
		int	result_code = -1;
		String	md5 = "";
		String	apache_file_url = "";
		
		public DownloadServerResponseBean(String jsonString) {
			JSONObject jo;
			try {
				jo = new JSONObject(jsonString);
				
				if (jo.has("md5")) {
					md5 = jo.getString("md5");
				}
				
				if (jo.has("resultCode")) {
					result_code = jo.getInt("resultCode");
				}
				
				if (jo.has("apache_url")) {
					apache_file_url = jo.getString("apache_url");
				}
            } catch (JSONException e) {
	            Log.e("JSON Parsing Error", "DownloadServerResponseBean: " + e.getMessage());
            }
		}
	}
}
