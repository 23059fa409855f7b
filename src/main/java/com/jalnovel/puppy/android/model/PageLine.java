package com.jalnovel.puppy.android.model;

import java.util.List;

/**
 * One drawn line of a page: its vertical extent, the book index of its first word, its words and
 * the left x of each word.
 */
public class PageLine {
	private int top_y;
	private int bottom_y;
	private int line_word_index_start;
	private List<Integer> wordLeftPosArray;
	private List<String> lineWords;

	public int getTop_y() {
		return top_y;
	}
	public void setTop_y(int top_y) {
		this.top_y = top_y;
	}
	public int getBottom_y() {
		return bottom_y;
	}
	public void setBottom_y(int bottom_y) {
		this.bottom_y = bottom_y;
	}
	public int getLine_word_index_start() {
		return line_word_index_start;
	}
	public void setLine_word_index_start(int line_word_index_start) {
		this.line_word_index_start = line_word_index_start;
	}
	public List<Integer> getWordLeftPosArray() {
		return wordLeftPosArray;
	}
	public void setWordLeftPosArray(List<Integer> wordLeftPosArray) {
		this.wordLeftPosArray = wordLeftPosArray;
	}
	public List<String> getLineWords() {
		return lineWords;
	}
	public void setLineWords(List<String> lineWords) {
		this.lineWords = lineWords;
	}
}
