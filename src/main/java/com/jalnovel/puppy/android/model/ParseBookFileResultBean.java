/*
 * Carries the result of parsing a book file: a chapter list, an edit-type string and the full
 * content text. The list and the type start as null and the content starts as empty text, so
 * callers must check the first two before use.
 */
package com.jalnovel.puppy.android.model;

import java.util.List;

public class ParseBookFileResultBean {
	private List<Chapter> chapters = null;
	private String edit_type = null;
	private String bookContent = "";
	public List<Chapter> getChapters() {
		return chapters;
	}
	public void setChapters(List<Chapter> chapters) {
		this.chapters = chapters;
	}
	public String getEdit_type() {
		return edit_type;
	}
	public void setEdit_type(String edit_type) {
		this.edit_type = edit_type;
	}
	public String getBookContent() {
		return bookContent;
	}
	public void setBookContent(String bookContent) {
		this.bookContent = bookContent;
	}

}
