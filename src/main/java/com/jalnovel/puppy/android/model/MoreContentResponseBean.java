/*
 * Parses a JSON response string into a result code, a total book length, an end-of-file flag and a
 * content string, then exposes them read-only. Every key is optional, and a missing key keeps its
 * default of 0, false or empty text.
 */
package com.jalnovel.puppy.android.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreContentResponseBean {
	private int resultCode = 0;
	private int bookTotalLength = 0;
	private boolean isEOF  = false;
	private String content = "";
	public MoreContentResponseBean(String jsonString) {
		JSONObject jo;
		try {

			jo = new JSONObject(jsonString);
			
			if (jo.has("content")) {
				content = jo.getString("content");
			}
			
			if(jo.has("resultCode")){
				resultCode = jo.getInt("resultCode");
			}
			
			if(jo.has("bookTotalLength")){
				bookTotalLength = jo.getInt("bookTotalLength");
			}
			
			if(jo.has("isEOF")){
				isEOF = jo.getBoolean("isEOF");
			}	

		} catch (JSONException e) {
			Log.e("JSON Parsing Error", "ProductBean: " + e.getMessage());
		}
	}
	
	
	public int getResultCode() {
		return resultCode;
	}

	public int getBookTotalLength() {
		return bookTotalLength;
	}

	public boolean isEOF() {
		return isEOF;
	}

	public String getContent() {
		return content;
	}

	
	
	
}
