/*
 * Parses a cutting list response: optional returnCount and totalCount, then each queryResult entry
 * into a CuttingBean. The counts stay -1 when absent, and sorting is never read.
 */
package com.jalnovel.puppy.android.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCuttingListResponseBean {
	
	private int totalCount = -1;
	private int returnCount = -1;
	private String sorting = "";
	private List<CuttingBean> cutting_bean_list = new ArrayList<CuttingBean>(); 

	public GetCuttingListResponseBean(String jsonString) {
		try {
		  JSONObject jo_root = new JSONObject(jsonString);
		  
		  if(jo_root.has("returnCount")){
			  returnCount = jo_root.getInt("returnCount");
		  }
		  if(jo_root.has("totalCount")){
			  totalCount  = jo_root.getInt("totalCount");
		  }
		  
		  // Without queryResult the constructor returns early, with the counts already set and the
		  // list empty.
		  if(jo_root.has("queryResult")){
			  JSONArray jo_cutting_array = jo_root.getJSONArray("queryResult");
	
			  for (int i = 0; i < jo_cutting_array.length(); i++) {
			      JSONObject jObj = (JSONObject) jo_cutting_array.get(i);
			      CuttingBean cutting = new CuttingBean(jObj);
			      cutting_bean_list.add(cutting);
			  }
		  }else{
			  return;
		  }

		}catch (JSONException e) {
			Log.e("JSON Parsing Error",  "GetCuttingListResponseBean: " + e.getMessage());
		}
	}

	public int getTotalCount() {
		return totalCount;
	}

	public int getReturnCount() {
		return returnCount;
	}

	public String getSorting() {
		return sorting;
	}

	/**
	 * Returns the live list, so changes the caller makes show up in this bean.
	 */
	public List<CuttingBean> getCutting_bean_list() {
		return cutting_bean_list;
	}

	
	

}
