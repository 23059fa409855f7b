/*
 * Parses a statistics JSON string into a total count and a count of today's public uploads, both 0
 * unless read.
 */
package com.jalnovel.puppy.android.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BookStatisticBean {
	
	private int total_count = 0;
	private int today_upload_public_count = 0;
	
	public BookStatisticBean(String jsonString){
		// totalNum is read first, so a missing todayUploadPublicNum still leaves the total set;
		// the error is logged, not thrown.
		try{
			JSONObject jObj = new JSONObject(jsonString);
			total_count = jObj.getInt("totalNum");
			today_upload_public_count = jObj.getInt("todayUploadPublicNum");
		}catch(JSONException e){
			e.printStackTrace();
			Log.e("JSON Parse Error",  "Class: BookStatisticBean");
		}
	}

	public int getToday_upload_public_count() {
		return today_upload_public_count;
	}

	public int getTotal_count() {
		return total_count;
	}

}
