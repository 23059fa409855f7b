/*
 * Holds a book id and an availability value as two strings that start empty rather than null and
 * change only through the setters.
 */
package com.jalnovel.puppy.android.model;

public class BookStatusBean {
	private String book_id = "";
	private String available = "";
	
	public String getBook_id() {
		return book_id;
	}
	public void setBook_id(String book_id) {
		this.book_id = book_id;
	}
	public String getAvailable() {
		return available;
	}
	public void setAvailable(String available) {
		this.available = available;
	}
}
