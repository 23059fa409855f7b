/*
 * Parses one book detail JSON response into string and number fields. Only resultCode is required;
 * every other key is read if present, and absent keys leave defaults: empty strings, 0 for
 * numbers, "-1" for the two dates and 0 for convertionStatus. broswe_count and book_more_text are
 * never read from the JSON and change only through their setters.
 */
package com.jalnovel.puppy.android.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBookDetailResponseBean {
	String resultCode = "";
	String book_name = "";
	long download_count = 0;
	long price = 0;
	String owner_name = "";
	String owner_UID = "";
	String book_author = "";
	String publisher = "";
	String upload_date = "-1";
	String publish_date = "-1";
	String language = "";
	String isbn = "";
	String content_rating = "";
	String catalog = "";
	String intro = "";
	String product_id = "";
	String cover_image_file_name = "";
	String book_text = "";
	String productNumber = "";
	long broswe_count = 0;
	String cover_url = "";
	String book_more_text = "";
	int convertionStatus = 0;

	/**
	 * Any JSONException is logged and swallowed, so callers always get a bean and must check
	 * resultCode, which stays empty when parsing fails before it is read.
	 */
	public GetBookDetailResponseBean(String jsonString){
		try{
			JSONObject jo = new JSONObject(jsonString);
			
			// Read with getString and no has check, so an absent key throws here and every other
			// field keeps its default.
			resultCode = jo.getString("resultCode");
			
			// The two image keys are kept apart: coverImage fills cover_image_file_name, while
			// cover fills cover_url.
			if(jo.has("coverImage")){
				cover_image_file_name = jo.getString("coverImage");
			}
			if(jo.has("name")){
				book_name = jo.getString("name");
			}
			if(jo.has("downloadNum")){
				download_count = jo.getLong("downloadNum");
			}
			// Fields are read in this order, so a failure partway leaves the earlier ones set. For
			// example, a non-numeric price throws here after name and downloadNum are stored, and
			// cover through convStatus keep their defaults.
			if(jo.has("price")){
				price = jo.getLong("price");
			}
			if(jo.has("cover")){
				cover_url = jo.getString("cover");
			}
			if( jo.has("ownerDisplayName")){
				owner_name = jo.getString("ownerDisplayName");
			}
			if(jo.has("ownerUid")){
				owner_UID = jo.getString("ownerUid");
			}
			if(jo.has("author")){
				book_author = jo.getString("author");
			}
			if(jo.has("publisher")){
				publisher = jo.getString("publisher");
			}
			// Dates stay strings exactly as received and keep "-1" when the key is absent.
			if(jo.has("date")){
				upload_date = jo.getString("date");
			}
			if(jo.has("publishDate")){
				publish_date = jo.getString("publishDate");
			}
			if(jo.has("language")){
				language = jo.getString("language");
			}
			if(jo.has("isbn")){
				isbn = jo.getString("isbn");
			}
			
			if(jo.has("contentRating")){
				content_rating = jo.getString("contentRating");
			}
			if(jo.has("catalog")){
				catalog = jo.getString("catalog");
			}
			
			if(jo.has("intro")){
				intro = jo.getString("intro");
			}
			if(jo.has("bookId")){
				product_id = jo.getString("bookId");
			}
			if(jo.has("content")){
				book_text = jo.getString("content");
			}
			if(jo.has("productNumber")){
				productNumber = jo.getString("productNumber");
			}
			
			if(jo.has("convStatus")){
				convertionStatus = jo.getInt("convStatus");
			}else{
				// Explicit reset to 0, the same value as the field default.
				convertionStatus = 0;
			}
			
			
		}catch(JSONException e){
			Log.e("JSON Parsing Error",  "GetBookDetailResponseBean: " + e.getMessage());
		}
	}

	public int getConvertionStatus() {
		return convertionStatus;
	}

	public String getProductNumber() {
		return productNumber;
	}

	public long getBroswe_count() {
		return broswe_count;
	}

	public void setBroswe_count(long broswe_count) {
		this.broswe_count = broswe_count;
	}

	public String getBook_text() {
		return book_text;
	}

	public String getResultCode() {
		return resultCode;
	}

	public String getBook_name() {
		return book_name;
	}

	public long getDownload_count() {
		return download_count;
	}

	public long getPrice() {
		return price;
	}

	public String getOwner_name() {
		return owner_name;
	}

	public String getOwner_UID() {
		return owner_UID;
	}

	public String getBook_author() {
		return book_author;
	}

	public String getCover_url() {
		return cover_url;
	}

	public String getPublisher() {
		return publisher;
	}

	public String getLanguage() {
		return language;
	}

	public String getIsbn() {
		return isbn;
	}

	public String getContent_rating() {
		return content_rating;
	}

	public String getCatalog() {
		return catalog;
	}


	public String getIntro() {
		return intro;
	}

	public String getProduct_id() {
		return product_id;
	}

	public String getCover_image_file_name() {
		return cover_image_file_name;
	}

	public String getUpload_date() {
		return upload_date;
	}

	public String getPublish_date() {
		return publish_date;
	}

	public String getBook_more_text() {
		return book_more_text;
	}

	public void setBook_more_text(String book_more_text) {
		this.book_more_text = book_more_text;
	}
}
