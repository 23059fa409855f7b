package com.jalnovel.puppy.android.model;

/**
 * A chapter of a book: its index, its title and its word range [start, end) in the book.
 */
public class Chapter {
	private int book_word_cursor_start;
	private int book_word_cursor_end;
	private int chapterIndex;
	private String title = "";

	public int getBook_word_cursor_start() {
		return book_word_cursor_start;
	}
	public void setBook_word_cursor_start(int book_word_cursor_start) {
		this.book_word_cursor_start = book_word_cursor_start;
	}
	public int getBook_word_cursor_end() {
		return book_word_cursor_end;
	}
	public void setBook_word_cursor_end(int book_word_cursor_end) {
		this.book_word_cursor_end = book_word_cursor_end;
	}
	public int getChapterIndex() {
		return chapterIndex;
	}
	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
}
