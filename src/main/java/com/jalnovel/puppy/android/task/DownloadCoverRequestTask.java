/*
 * Downloads one cover image into a folder and shows it in an ImageView, with a default cover as
 * fallback. doInBackground ignores its arguments and calls downloadFile with the constructor's
 * URL, folder and file name. downloadFile records the target path in m_file_full_path before
 * connecting. onPostExecute then decodes whatever file lies at that path on the UI thread,
 * whatever the boolean result.
 */
package com.jalnovel.puppy.android.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;

import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.adapter.BookShelfAdapter_tall;
import com.jalnovel.puppy.android.other.Jalnovel_API_URL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadCoverRequestTask extends AsyncTask<String, Integer, Boolean> {
	private BookShelfAdapter_tall mMyBooksAdapter;
	private ImageView m_cover_image_view;
	private String m_target_file_folder;
	private String m_cover_file_name;
	private String m_url;
	private String m_file_full_path;
	
	public DownloadCoverRequestTask(BookShelfAdapter_tall myBooksAdapter, ImageView cover_image_view,
			String target_file_folder, String cover_file_name, String cover_url) {
		this.mMyBooksAdapter = myBooksAdapter;
		this.m_target_file_folder = target_file_folder;
		this.m_cover_file_name = cover_file_name;
		this.m_url = cover_url;
		this.m_cover_image_view = cover_image_view;
		
	}
	
	public void detach() {
	}

	@Override
	protected void onPreExecute() {
	}

	private String genURL(String base_url, String owner_id, String filename){
		StringBuilder param = new StringBuilder();
		param.append(base_url);		
		param.append("ownerUid=");
		param.append(owner_id);
		param.append("&");
		param.append("filename=");
		param.append(filename);		
		return param.toString();
	}
	
	@Override
    protected Boolean doInBackground(String... urls) {
    	Boolean b;
	    try {   
	    	Jalnovel_API_URL.getInstance().get_GET_COVER_IMAGE();
			downloadFile(m_url, m_target_file_folder, m_cover_file_name);
			b = true;
	    	
		} catch (Exception e) {
			e.printStackTrace();
			b = false;
		} 
    	return b;
    }
		
	/**
	 * Returns the absolute path on success, "" for a rejected name or an exception, and null for a
	 * non-200 status. doInBackground discards the value, so the outcome shows only through the
	 * file left at m_file_full_path.
	 */
	private String downloadFile(String fileURL, String target_folder_path, String target_file_name) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;

    	File file = null;    	
    	String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)){
        }
    	
        // Rejects names that carry a path separator, or that are "." or "..", so the cover is
        // written directly inside the target folder. In that case m_file_full_path is never set.
        if (!isPlainFileName(target_file_name)){
        	return "";
        }
    	
        // make storage dir  
        File appFolder = new File(target_folder_path);
        if (!appFolder.exists()){
        	appFolder.mkdirs();
        } 
        // Example: folder "/sdcard/covers" and name "12.jpg" give "/sdcard/covers/12.jpg".
        String full_path = target_folder_path + "/" + target_file_name ;
        m_file_full_path = full_path;
        file = new File(full_path);
                
        try {
            connection = (HttpURLConnection) new URL(fileURL).openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            	// Deletes any earlier copy, so onPostExecute finds no file and shows the default
            	// cover instead of a stale image.
            	file.delete();
            	return null;
            }
                                
    		if (file != null){
    			// Get file absolute path
    			String final_local_file_path = file.getAbsolutePath();
    			
                connection.getContentLength();
                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(file);

                byte data[] = new byte[4096];
                int count;
                // Copies until the end of the stream, with no cancellation check and no progress
                // reports.
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                
        		output.close();
	         	
	            return final_local_file_path;
            }
            else{
            	return "";
            }
        } catch (Exception e) {
        	e.printStackTrace();
        	// Removes the partial file so that decoding fails and the default cover is shown.
        	if (file != null){
        		file.delete();
        	}
            return "";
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
    
    private static boolean isPlainFileName(String name) {
    	return name != null && name.length() > 0
    			&& !name.equals(".") && !name.equals("..")
    			&& new File(name).getName().equals(name);
    }
    
    @Override
    protected void onPostExecute(Boolean b) {      
    	// A missing or partial file decodes to null, which selects the default cover.
    	Bitmap bmp = BitmapFactory.decodeFile(m_file_full_path);
    	
    	if (m_cover_image_view != null && bmp != null){
    		m_cover_image_view.setImageBitmap(bmp);
    	}    	
    	else if (m_cover_image_view != null){
    		m_cover_image_view.setImageResource(R.drawable.default_book_cover);
    	}
		
    }

}
