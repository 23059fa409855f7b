/*
 * Turns a search response JSON object into a result code, a list of ProductBean and a count,
 * reading one of two shapes chosen by search_type. For "bookshelf" it reads the top-level
 * "queryResult" array, and the count is the number of entries parsed. For any other type it walks
 * data.searchResult; each group replaces the list and count, so only the last group is kept. A
 * JSONException is only logged, and fields keep whatever was set before the failure.
 */
package com.jalnovel.puppy.android.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResponseNewBean {
	private String mResultCode ="";
	private List<ProductBean> mList = null; 
	private int mResultCount = 0;
	private String mSearchType = "";
	
	public SearchResponseNewBean(JSONObject response,String search_type){
		JSONObject serverReturn = null;
		JSONArray jsonArray1 = null;
		try {

			
			serverReturn = response;

			mResultCode = serverReturn.getString("resultCode");
			mSearchType = search_type;
			// A null search_type throws NullPointerException here, which the JSONException handler
			// does not catch.
			if (search_type.equals("bookshelf")==false){
				JSONObject json_data = serverReturn.getJSONObject("data");
				jsonArray1 = json_data.getJSONArray("searchResult");
				for(int i=0;i<jsonArray1.length();i++){
					JSONObject jsonObj2 = (JSONObject)jsonArray1.get(i);
					int search_result_count = jsonObj2.getInt("totalCount");	
					JSONArray jsonArray2 = jsonObj2.getJSONArray("list");	
					List<ProductBean> temp_list = new ArrayList<ProductBean>();
					for (int j = 0;j<jsonArray2.length();j++){
						JSONObject jsonObj3 = (JSONObject)jsonArray2.get(j);
						ProductBean pb = new ProductBean(jsonObj3);
						temp_list.add(pb);
					}
					// totalCount comes from the server and can differ from the list size; with two
					// groups, the second group's values overwrite the first's.
					mResultCount = search_result_count;
					mList = temp_list;
					
				}
			}else{
				List<ProductBean> temp_list = new ArrayList<ProductBean>();
				jsonArray1 = serverReturn.getJSONArray("queryResult");

				for(int i=0;i<jsonArray1.length();i++){
					JSONObject jsonObj2 = (JSONObject)jsonArray1.get(i);	
					
					ProductBean pb = new ProductBean(jsonObj2);
					temp_list.add(pb);
					
				}
				mResultCount = jsonArray1.length();
				mList = temp_list;
			}

		} catch (JSONException e) {
			// After a failure, mList may still be null, so callers of getlist must allow for it;
			// for example, resultCode parses but "data" is absent.
			Log.e("JSON Parsing Error", "SearchResponseNewBean: "
					+ e.getMessage());
		}
	}
	
	public String getResultCode() {
		return mResultCode;
	}
	
	public List<ProductBean> getlist(){
		return mList;
	}
	
	public int getResultCount(){
		return mResultCount;
	}
	
	public String getSearchType(){
		return mSearchType;
	}
	

}
