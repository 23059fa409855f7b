/*
 * Parses a book list response by reading data.list and turning each array entry into a
 * ProductBean, in array order.
 */
package com.jalnovel.puppy.android.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBookListResponseBean {

	int totalCount = -1;
	int returnCount = -1;
	String sorting = "";
	List<ProductBean> products = new ArrayList<ProductBean>(); 

	public GetBookListResponseBean(String jsonString) {
		try {
		  JSONObject jo = new JSONObject(jsonString);
		  
		  // Both data and list are required; if either is missing, the catch logs it and products
		  // stays empty. A failure inside the loop keeps the entries added before it.
		  JSONObject data = jo.getJSONObject("data");
		  JSONArray productArray = data.getJSONArray("list");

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

	public void setProducts(List<ProductBean> products) {
		this.products = products;
	}

}
