/*
 * Abstract base that stores a book UID, an added-time string, a chapter index and a preview
 * string, each read and written through a plain getter and setter pair; subclasses can also use
 * the protected fields directly.
 */
package com.jalnovel.puppy.android.model;

public abstract class Marker {
	protected String bookUID;
	protected String added_time;
	protected int chapterIndex;
	protected String preview;
	
	public String getBookUID() {
		return bookUID;
	}

	public void setBookUID(String bookUID) {
		this.bookUID = bookUID;
	}
	
	public int getChapterIndex() {
		return chapterIndex;
	}

	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}

	public String getAdded_time() {
		return added_time;
	}

	public void setAdded_time(String added_time) {
		this.added_time = added_time;
	}

	public String getPreview() {
		return preview;
	}

	public void setPreview(String preview) {
		this.preview = preview;
	}
	
}
