/*
 * Turns a search response into three lists of ProductBean, one per search type, plus the total
 * count reported for each type. The constructor walks data.searchResult, builds a ProductBean from
 * each entry of an item's "list", and files the finished list under name, author or publisher
 * according to the item's searchType. The getters then return these results unchanged.
 */
package com.jalnovel.puppy.android.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResponseBean {
	private String resultCode = "";

	/**
	 * A list stays null when the response has no item of that type, so callers must check it
	 * before iterating.
	 */
	private List<ProductBean> name_list = null;
	private List<ProductBean> author_list = null;
	private List<ProductBean> publisher_list = null;
	
	private int result_count_name = 0;
	private int result_count_author = 0;
	private int result_count_publisher = 0;
	
	public SearchResponseBean(JSONObject jsonObject) {
		try {
			// resultCode, data and searchResult are required; if any of them is missing, the loop
			// never runs and all three lists stay null.
			resultCode = jsonObject.getString("resultCode");
			
			JSONArray search_result_array = jsonObject.getJSONObject("data").getJSONArray("searchResult");
			
//			các hạng mục search
			for(int i=0; i<search_result_array.length(); i++) {
				JSONObject search_result = (JSONObject)search_result_array.get(i);
				String search_type = search_result.getString("searchType");
				// Stored as reported; it is kept apart from the list's size and never checked
				// against it.
				int search_result_count = search_result.getInt("totalCount");
				
				JSONArray product_array = search_result.getJSONArray("list");
				
//				trả lại các sách thuộc trong mục search 名称, 作者, 出版者之一
				List<ProductBean> temp_list = new ArrayList<ProductBean>();
				
				for(int j=0; j<product_array.length(); j++) {
					JSONObject product = (JSONObject)product_array.get(j);
					// ProductBean catches its own parse errors, so one bad entry still yields a
					// partly filled bean instead of stopping the search.
					ProductBean pb = new ProductBean(product);
					temp_list.add(pb);
				}
				
				// An unknown searchType is dropped; if a type appears twice, the later item
				// replaces the earlier list and count.
				if(search_type.equals("name")) {
					result_count_name = search_result_count;
					name_list = temp_list;
				} else if(search_type.equals("author")) {
					result_count_author = search_result_count;
					author_list = temp_list;
				} else if(search_type.equals("publisher")) {
					result_count_publisher = search_result_count;
					publisher_list = temp_list;
				}
				
			}
		} catch (JSONException e) {
			Log.e("JSON Parsing Error", "SearchResponseBean: " + e.getMessage());
		}
		
	}
	
	public String getResultCode() {
		return resultCode;
	}

	public List<ProductBean> getName_list() {
		return name_list;
	}

	public List<ProductBean> getAuthor_list() {
		return author_list;
	}

	public List<ProductBean> getPublisher_list() {
		return publisher_list;
	}

	public int getResult_count_name() {
		return result_count_name;
	}

	public int getResult_count_author() {
		return result_count_author;
	}

	public int getResult_count_publisher() {
		return result_count_publisher;
	}

}
