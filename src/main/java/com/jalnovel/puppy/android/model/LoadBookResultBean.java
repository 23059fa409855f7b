/*
 * Pairs a list of word strings with a list of Chapter objects. Both are null until their setters
 * run, so readers must handle null.
 */
package com.jalnovel.puppy.android.model;

import java.util.List;

public class LoadBookResultBean {
	List<String> wordArray;
	List<Chapter> chapterArray;

	public List<String> getWordArray() {
		return wordArray;
	}

	public void setWordArray(List<String> wordArray) {
		this.wordArray = wordArray;
	}

	public List<Chapter> getChapterArray() {
		return chapterArray;
	}

	public void setChapterArray(List<Chapter> chapterArray) {
		this.chapterArray = chapterArray;
	}

}
