/*
 * Describes one downloaded book by its ID plus a path and file name for the book file and another
 * pair for its cover, all strings that start empty rather than null.
 */
package com.jalnovel.puppy.android.model;

public class DownloadedBookListNode {
	String book_id = "";
	String book_file_path = "";
	String book_file_name = "";
	
	/**
	 * The cover's path and name form a separate pair, set independently of the book file's pair.
	 */
	String cover_file_path = "";
	String cover_file_name = "";
	
	
	public String getBook_id() {
		return book_id;
	}
	public void setBook_id(String book_id) {
		this.book_id = book_id;
	}
	public String getBook_file_path() {
		return book_file_path;
	}
	public void setBook_file_path(String book_file_path) {
		this.book_file_path = book_file_path;
	}
	public String getBook_file_name() {
		return book_file_name;
	}
	public void setBook_file_name(String book_file_name) {
		this.book_file_name = book_file_name;
	}
	public String getCover_file_path() {
		return cover_file_path;
	}
	public void setCover_file_path(String cover_file_path) {
		this.cover_file_path = cover_file_path;
	}
	public String getCover_file_name() {
		return cover_file_name;
	}
	public void setCover_file_name(String cover_file_name) {
		this.cover_file_name = cover_file_name;
	}

}
