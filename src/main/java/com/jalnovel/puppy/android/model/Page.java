/*
 * Holds one rendered page of a book: the book UID and chapter index, the title and page word
 * lists, sectioned strings, and the word range the page covers, plus two footer strings. Each
 * value is set from outside through setters and nothing is computed here. The content range has
 * two sets of accessors, the _index_ pair and the _cursor_ pair, and both read and write the same
 * two fields.
 */
package com.jalnovel.puppy.android.model;

import java.util.ArrayList;
import java.util.List;

public class Page {
	private String book_uid;
	private int chapter_index;
	
	private List<String> titleWords;

	public List<String> getTitleWords() {
		return titleWords;
	}

	public void setTitleWords(List<String> titleWords) {
		this.titleWords = titleWords;
	}
	
	
	private List<String> pageWords;
	
	public List<String> getPageWords() {
		return pageWords;
	}

	public void setPageWords(List<String> pageWords) {
		this.pageWords = pageWords;
	}
	//--------
	//the following variables record the range of the content shown on this page
	private int chapter_word_index_start = -1;
	/**
	 * Start and end of the displayed content as word indices; both stay -1 until a setter runs, so
	 * -1 marks a page whose range has not been recorded yet.
	 */
	private int content_word_index_start = -1;
	private int content_word_index_end = -1;
	/**
	 * Footer strings start as the text "-1" rather than null, so callers can display or compare
	 * them without a null check.
	 */
	private String footer_percent_text = "-1";
	/**
	 * Nested lists of strings grouped into sections; the getter returns the stored list itself, so
	 * edits made through it change this page.
	 */
	private List<ArrayList<String>> pageSections;
	public List<ArrayList<String>> getPageSections() {
		return pageSections;
	}

	public void setPageSections(List<ArrayList<String>> pageSections) {
		this.pageSections = pageSections;
	}

	public String getBook_uid() {
		return book_uid;
	}

	public int getContent_word_index_start() {
		return content_word_index_start;
	}

	public void setContent_word_index_start(int content_word_index_start) {
		this.content_word_index_start = content_word_index_start;
	}

	public int getContent_word_index_end() {
		return content_word_index_end;
	}

	public void setContent_word_index_end(int content_word_index_end) {
		this.content_word_index_end = content_word_index_end;
	}

	public String get_footer_percent_text() {
		return footer_percent_text;
	}

	public void set_footer_percent_text(String footer_percent_text) {
		this.footer_percent_text = footer_percent_text;
	}

	public String get_footer_chapter_title_text() {
		return footer_chapter_title_text;
	}

	public void set_footer_chapter_title_text(String footer_chapter_title_text) {
		this.footer_chapter_title_text = footer_chapter_title_text;
	}

	/**
	 * Declared below its accessors, which has no effect in Java; like the percent text, it starts
	 * as "-1".
	 */
	private String footer_chapter_title_text = "-1";
	
	
	public int getChapter_word_index_start() {
		return chapter_word_index_start;
	}

	public void setChapter_word_index_start(int chapter_word_index_start) {
		this.chapter_word_index_start = chapter_word_index_start;
	}

	public void setBook_uid(String book_uid) {
		this.book_uid = book_uid;
	}

	public int getChapter_index() {
		return chapter_index;
	}

	public void setChapter_index(int chapter_index) {
		this.chapter_index = chapter_index;
	}

	/**
	 * Alias of getContent_word_index_start, since both read content_word_index_start; a value set
	 * through either name is visible through both.
	 */
	public int getContent_word_cursor_start() {
		return content_word_index_start;
	}

	public void setContent_word_cursor_start(int content_word_index_start) {
		this.content_word_index_start = content_word_index_start;
	}

	/**
	 * Alias of getContent_word_index_end; the cursor and index setters overwrite the same field.
	 */
	public int getContent_word_cursor_end() {
		return content_word_index_end;
	}

	public void setContent_word_cursor_end(int content_word_index_end) {
		this.content_word_index_end = content_word_index_end;
	}

}
