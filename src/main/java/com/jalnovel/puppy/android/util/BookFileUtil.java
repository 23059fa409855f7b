/*
 * Splits book text into a flat list of reading units and, optionally, into fixed-size chapters
 * over that list. The text is cut on "<-p>" markers, each real paragraph goes through
 * breakStringToWords, and a chapter closes once the unit count reaches the next target. Each
 * character from 256 up becomes its own unit, and runs of Latin-1 characters are grouped into
 * words through storeCache. Chapters hold start and end indices into the returned list, and a
 * chapter size of -1 turns chapters off.
 */
package com.jalnovel.puppy.android.util;

import com.jalnovel.puppy.android.model.Chapter;
import com.jalnovel.puppy.android.model.LoadBookResultBean;

import java.util.ArrayList;
import java.util.List;

public class BookFileUtil {

	private BookFileUtil(){
		
	}
	
	/**
	 * A chapter closes only at the end of a paragraph, so every chapter but the last holds at
	 * least chapter_word_count units. Example with size 1000: paragraphs ending at 600, 1100 and
	 * 1500 units give chapter 0 over 0..1100, then after the loop chapter 1 over 1100..1500.
	 */
	public static LoadBookResultBean convertBookToWordArrayAndGenChapterArray(
			String contentString, int chapter_word_count) {
		List<String> contentWordArray = new ArrayList<String>();
		List<Chapter> chapterArray = new ArrayList<Chapter>();

		boolean is_break_chapter = true;
		if (chapter_word_count == -1) {
			is_break_chapter = false;
		}
		int chapter_index = 0;
		int chapter_cursor_start = 0;
		int chapter_cursor_end = chapter_word_count;
		int book_cursor_end = 0;
		String[] paragraphs = contentString.split("<-p>");
		for (int i = 0; i < paragraphs.length; i++) {
			String p = paragraphs[i].trim();

			// 這個段落只有一堆 "-", 沒有資料
			// 把這個假的 paragraph 刪掉
			if (p.matches("^[-]+$")) {
				p = "";
			}
			if (p.length() > 0) {
				// The two newlines become two "\n" units that mark the paragraph break in the
				// list.
				p += "\n\n";
				contentWordArray = breakStringToWords(contentWordArray, p);
				book_cursor_end = contentWordArray.size();

				if (is_break_chapter && book_cursor_end >= chapter_cursor_end) {
					Chapter ch = new Chapter();
					ch.setBook_word_cursor_start(chapter_cursor_start);
					ch.setBook_word_cursor_end(book_cursor_end);
					ch.setChapterIndex(chapter_index);
					ch.setTitle("");
					chapterArray.add(ch);

					chapter_index++;
					chapter_cursor_start = book_cursor_end;
					chapter_cursor_end = book_cursor_end + chapter_word_count;
				}
			}

			// 字數太多就先 break 掉
			if (contentWordArray.size() > 50000) {
				break;
			}
		}

		// The words after the last closed chapter make the last one; when the book ended right at
		// a close there are none, and no empty chapter is added.
		if (is_break_chapter && chapter_cursor_start < book_cursor_end) {
			// need to add last chapter;
			Chapter ch = new Chapter();
			ch.setBook_word_cursor_start(chapter_cursor_start);
			ch.setBook_word_cursor_end(book_cursor_end);
			ch.setChapterIndex(chapter_index);
			ch.setTitle("");
			chapterArray.add(ch);
		}
		
		// If 文字為空 need to hard code give 'no content'
		if (contentWordArray.size() == 0) {
			contentWordArray.add("無");
			contentWordArray.add("內");
			contentWordArray.add("容");
			Chapter ch = new Chapter();
			ch.setBook_word_cursor_start(0);
			ch.setBook_word_cursor_end(3);
			ch.setChapterIndex(0);
			ch.setTitle("");
			
			chapterArray.clear();
			chapterArray.add(ch);
		}

		// generate 標題 for each chapter
		if (is_break_chapter) {
			int ch_num = chapterArray.size();
			String chapter_length_text = "";
			// Titles come out as "2/5 (每章10分鐘)"; any other size gets no suffix, only a trailing
			// space.
			switch (chapter_word_count) {
			case 1000:
				chapter_length_text = "(每章5分鐘)";
				break;
			case 2000:
				chapter_length_text = "(每章10分鐘)";
				break;
			case 3000:
				chapter_length_text = "(每章15分鐘)";
				break;
			}
			for (int i = 0; i < ch_num; i++) {
				Chapter c = chapterArray.get(i);
				c.setTitle((i+1) + "/" + ch_num + " " + chapter_length_text);
			}
		}

		LoadBookResultBean rb = new LoadBookResultBean();
		if (is_break_chapter) {
			rb.setChapterArray(chapterArray);
		} else {
			rb.setChapterArray(null);
		}
		rb.setWordArray(contentWordArray);
		return rb;
	}
	
	/**
	 * Appends to the given list and returns it. A newline flushes the pending word and adds a "\n"
	 * unit, and other whitespace below 256 flushes the word. Other Latin-1 characters build the
	 * word up. A character from 256 up flushes the word and, unless it is whitespace, becomes a
	 * unit by itself. Example: "ab 中c" gives "ab ", "中", "c ".
	 */
	public static List<String> breakStringToWords(List<String> result_word_array,
			String original_string) {
		String englishWordCache = "";
		boolean final_word_is_english = false;
		for (int i = 0; i < original_string.length(); i++) {
			char c = original_string.charAt(i);
			int value_of_c = (int) c;
			if (value_of_c == 10) {
				result_word_array = storeCache(result_word_array,
						englishWordCache);
				englishWordCache = "";
				result_word_array = storeCache(result_word_array, "\n");
			} else if (value_of_c < 256) {
				if (Character.isWhitespace(c)) {
					result_word_array = storeCache(result_word_array,
							englishWordCache);
					englishWordCache = "";
				} else {
					englishWordCache += c;
				}
				if (i == original_string.length() - 1) {
					final_word_is_english = true;
				}
			} else {
				result_word_array = storeCache(result_word_array,
						englishWordCache);
				englishWordCache = "";
				if (!Character.isWhitespace(c)) {
					result_word_array.add("" + c);
				}
				if (i == original_string.length() - 1) {
					final_word_is_english = false;
				}
			}
		}
		// When the string ends in a newline or a character from 256 up, the cache was already
		// flushed, so skipping the flush here loses nothing.
		return (final_word_is_english ? storeCache(result_word_array,
				englishWordCache) : result_word_array);
	}

	 /**
	  * 加入 處理 paragraph marker "<-p>"
	  */
	private static List<String> storeCache(List<String> array, String cache) {
		// Empty caches are ignored, so runs of whitespace add no empty units.
		if (cache.length() > 0) {
			int value_of_last_char = (int) cache.charAt(cache.length() - 1);
			// A word ending in an ASCII letter gets a trailing space; a word ending in a digit or
			// punctuation does not.
			if ((value_of_last_char >= 65 && value_of_last_char <= 90)
					|| (value_of_last_char >= 97 && value_of_last_char <= 122)) {
				cache += " ";
			}
			
			int index_of_paragraph_marker = cache.indexOf("<-p>");
			// A "<-p>" inside the word splits it. The part before the marker gets a space, and the
			// marker with what follows it is stored recursively. A marker at index 0 is stored as
			// it is.
			if (index_of_paragraph_marker > -1 && index_of_paragraph_marker != 0) {
				array = storeCache(array,
						cache.substring(0, index_of_paragraph_marker) + " ");
				array = storeCache(array,
						cache.substring(index_of_paragraph_marker, cache.length()));
			} else {
				array.add(cache);
			}
		}
		return array;
	}

	
}
