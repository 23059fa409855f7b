/*
 * Pairs a book UID with a word index; the index starts at 0 and the UID at null until the setters
 * run.
 */
package com.jalnovel.puppy.android.model;

public class ReadingProgress {
	private String bookUID;
	private int word_index;
	
	public String getBookUID() {
		return bookUID;
	}
	public void setBookUID(String bookUID) {
		this.bookUID = bookUID;
	}
	public int getWord_index() {
		return word_index;
	}
	public void setWord_index(int word_index) {
		this.word_index = word_index;
	}

}
