/*
 * Extends Marker with a bookmark ID string, which is null until set, and an int char_index that
 * defaults to 0.
 */
package com.jalnovel.puppy.android.model;

public class Bookmark extends Marker{
	private String bookmarkUID;

	public void setBookmarkUID(String bookmark_uid) {
		this.bookmarkUID = bookmark_uid;
	}
	public String getBookmarkUID() {
		return bookmarkUID;
	}

	private int char_index;

	public int getChar_index() {
		return char_index;
	}
	public void setChar_index(int char_index) {
		this.char_index = char_index;
	}
}
