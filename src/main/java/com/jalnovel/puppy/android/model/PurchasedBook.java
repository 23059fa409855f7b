/*
 * Plain holder for a book's UID, local content and cover file paths, title and author; every field
 * starts as empty text rather than null, and each field has a matching getter and setter with no
 * checks.
 */
package com.jalnovel.puppy.android.model;

public class PurchasedBook {
	/**
	 * Package-private, so other classes in this package can read and write these fields directly.
	 */
	String book_uid = "";
	String content_file_path = "";
	String cover_file_path = "";
	String book_title = "";
	String book_author = "";
	
	public String getBook_title() {
		return book_title;
	}
	public void setBook_title(String book_title) {
		this.book_title = book_title;
	}
	public String getBook_author() {
		return book_author;
	}
	public void setBook_author(String book_author) {
		this.book_author = book_author;
	}
	public String getBook_uid() {
		return book_uid;
	}
	public void setBook_uid(String book_uid) {
		this.book_uid = book_uid;
	}
	public String getContent_file_path() {
		return content_file_path;
	}
	public void setContent_file_path(String content_file_path) {
		this.content_file_path = content_file_path;
	}
	public String getCover_file_path() {
		return cover_file_path;
	}
	public void setCover_file_path(String cover_file_path) {
		this.cover_file_path = cover_file_path;
	}
	
}
