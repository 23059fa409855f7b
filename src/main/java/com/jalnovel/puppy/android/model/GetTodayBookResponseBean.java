/*
 * Parses a response holding returnCount, totalCount and a queryResult array into two counts and a
 * list of ProductBean.
 */
package com.jalnovel.puppy.android.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTodayBookResponseBean {
	
	private int totalCount = -1;
	private int returnCount = -1;
	private List<ProductBean> products = new ArrayList<ProductBean>(); 

	public GetTodayBookResponseBean(String jsonString) {
		try {
			
			JSONObject jsonObject = new JSONObject(jsonString);

		  // All three keys are required and read in this order. If totalCount is missing,
		  // returnCount is already set while totalCount stays -1 and the list stays empty; the
		  // exception is only logged.
		  returnCount = jsonObject.getInt("returnCount");
		  totalCount = jsonObject.getInt("totalCount");
		  JSONArray productArray = jsonObject.getJSONArray("queryResult");

		  for (int i = 0; i < productArray.length(); i++) {
		      JSONObject jObj = (JSONObject) productArray.get(i);
		      ProductBean product = new ProductBean(jObj);
		      products.add(product);
		  }
		  
		}catch (JSONException e) {
			
		  Log.e("JSON Parsing Error",  "GetBookListResponseBean: " + e.getMessage());
		  
		}
	}

	public List<ProductBean> getProducts() {
		return products;
	}

	/**
	 * Replaces the parsed list outright rather than adding to it.
	 */
	public void setProducts(List<ProductBean> products) {
		this.products = products;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public int getReturnCount() {
		return returnCount;
	}

}
