/*
 * Builds a list of MyBookListBean from the "queryResult" array of a bookshelf sync response,
 * copying each known key into a new bean only when that key is present. Each book's type is
 * derived from "convStatus". A JSONException stops parsing, is logged, and sets the error flag.
 * Books parsed before the failure stay in the list.
 */
package com.jalnovel.puppy.android.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncBookResponseBean {

	List<MyBookListBean> my_books = null;
	private boolean error = false;
	
	public SyncBookResponseBean(JSONObject jsonObj) {
		// The list is created before the try, so getProduct_list never returns null, even when
		// parsing fails at once.
		my_books = new ArrayList<MyBookListBean>();
		try {

			JSONArray jsonArray = jsonObj.getJSONArray("queryResult");
			
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject bookObj = (JSONObject) jsonArray.get(i);

					
					MyBookListBean book_node = new MyBookListBean();
					// Every key is optional; a missing key leaves that bean field at whatever
					// MyBookListBean sets by default.
					if (bookObj.has("author")){
						book_node.setAuthor(bookObj.getString("author"));
					}
					
					if (bookObj.has("bookId")){
						book_node.setBook_id(bookObj.getString("bookId"));
					}
					
					if (bookObj.has("cover")){
						book_node.setCover_url(bookObj.getString("cover"));
					}
					
					// A missing convStatus counts as 0: 0 gives "txt", and any other value, such
					// as 2, gives "other", matching JalnovelConstants.BOOK_TYPE_TXT and
					// BOOK_TYPE_OTHER.
					int book_type = 0;
					if (bookObj.has("convStatus")){
						book_type = bookObj.getInt("convStatus");
					}
						//0 is for txt file
					if (book_type==0){
						book_node.setBook_type("txt");
					}else{
						book_node.setBook_type("other");
					}
					
					if (bookObj.has("ownerUid")){
						book_node.setBook_owner_id(bookObj.getString("ownerUid"));
					}
					
					if (bookObj.has("thumbnailImage")){
						book_node.setCover_file_name(bookObj.getString("thumbnailImage"));
					}
					
					// has() only checks that the key exists; a value of the wrong type makes
					// getLong throw, which ends the whole loop.
					if (bookObj.has("eventTime")){
						book_node.setEventTime(bookObj.getLong("eventTime"));
					}
					
					if (bookObj.has("privacy")){
						book_node.setPrivacy(bookObj.getString("privacy"));
					}
					
					if (bookObj.has("status")){
						book_node.setStatus(bookObj.getInt("status"));
					}
					
					if (bookObj.has("name")){
						book_node.setTitle(bookObj.getString("name"));
					}					
					
					my_books.add(book_node);
				}
		

		} catch (JSONException e) {
			Log.e("JSON Parsing Error", "SyncBookResponseBean: "
					+ e.getMessage());
			// Callers should check isError, because a partial list looks like a normal result
			// otherwise.
			error = true;
		}
	}

	public List<MyBookListBean> getProduct_list() {
		return my_books;
	}
	
	public boolean isError(){
		return this.error;
	}

}
