/*
 * Extends Marker with a highlight ID and start and end word cursors. The ID is null and both
 * cursors are 0 until set, and nothing here checks that start does not exceed end.
 */
package com.jalnovel.puppy.android.model;

public class Highlight extends Marker{
	private String highlightUID;
	private int word_cursor_start;
	private int word_cursor_end;
	
	public String getHighlightUID() {
		return highlightUID;
	}
	public void setHighlightUID(String highlightUID) {
		this.highlightUID = highlightUID;
	}
	public int getWord_cursor_start() {
		return word_cursor_start;
	}
	public void setWord_cursor_start(int word_cursor_start) {
		this.word_cursor_start = word_cursor_start;
	}
	public int getWord_cursor_end() {
		return word_cursor_end;
	}
	public void setWord_cursor_end(int word_index_end) {
		this.word_cursor_end = word_index_end;
	}
}
