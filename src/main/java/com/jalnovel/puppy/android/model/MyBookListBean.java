/*
 * Holds one shelf book as read from the shelf table and the status table; the status is kept as an
 * int and can be set either as a number or as its stored text.
 */
package com.jalnovel.puppy.android.model;

/**
 * One book of the user's shelf. Strings start as "" and status as 0.
 */
public class MyBookListBean {
	private String book_id = "";
	private String title = "";
	private String author = "";
	private String book_owner_id = "";
	private String cover_url = "";
	private String cover_file_name = "";
	private String privacy = "";
	private String book_type = "";
	private long eventTime = 0;
	private int status = 0;

	public String getBook_id() {
		return book_id;
	}
	public void setBook_id(String book_id) {
		this.book_id = book_id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getBook_owner_id() {
		return book_owner_id;
	}
	public void setBook_owner_id(String book_owner_id) {
		this.book_owner_id = book_owner_id;
	}
	public String getCover_url() {
		return cover_url;
	}
	public void setCover_url(String cover_url) {
		this.cover_url = cover_url;
	}
	public String getCover_file_name() {
		return cover_file_name;
	}
	public void setCover_file_name(String cover_file_name) {
		this.cover_file_name = cover_file_name;
	}
	public String getPrivacy() {
		return privacy;
	}
	public void setPrivacy(String privacy) {
		this.privacy = privacy;
	}
	public String getBook_type() {
		return book_type;
	}
	public void setBook_type(String book_type) {
		this.book_type = book_type;
	}
	public long getEventTime() {
		return eventTime;
	}
	public void setEventTime(long eventTime) {
		this.eventTime = eventTime;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	/**
	 * The status as stored in the status table, the text of an int.
	 */
	public void setStatus(String status) {
		// parseInt takes only decimal int text such as "1" or "-1"; null, spaces or a fraction
		// throw NumberFormatException and leave status unchanged. BookStatusDBManipulator stores
		// String.valueOf(getStatus()), so a stored value parses back to the same number.
		this.status = Integer.parseInt(status);
	}
}
