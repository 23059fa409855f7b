/*
 * Opens a password-protected zip book and answers questions about word offsets in it. The
 * constructor pulls out two entries: offset.txt, with one start,end pair of global word offsets
 * per line, and paragraph.txt, with one section of text per line, so line i of each file describes
 * the same section. Queries map a word offset to a section index with getSectionOffset, fetch that
 * section's text, split it into words with V2_StringToWordUtil, and count from the section's start
 * offset toward the target. If the zip fails to open or either entry is missing, both lists stay
 * null.
 */
package com.jalnovel.puppy.android.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class V2_OpenBookUtil {

	private List<SectionOffsetPair> m_offset_list;
	private List<String> m_section_list;
	private String m_txt_file_name;

	private Context mContext;

	/**
	 * Word range of one section: line_offset_start is the global index of its first word and
	 * line_offset_end is one past its last word, as getSectionOffset tests start <= offset < end.
	 */
	private class SectionOffsetPair {
		int line_offset_start = 0;
		int line_offset_end = 0;
	}

	public V2_OpenBookUtil( Context context, String book_id, String book_file_path ) {
		
		mContext = context;
		
		InputStream offset_is = null;
		InputStream txt_is = null;
		
		try {
			
			ZipFile zipFile = new ZipFile( book_file_path );
			String user_email = SharedPrefUtil.getSetting_string(context, "shared_pref_user_name", "");
			// The zip password is the decimal text of the hashCode of the stored user name
			// followed by a fixed suffix, so the password changes whenever that stored name
			// changes.
			int hash_result = (user_email+"YOUR_BOOK_PASSWORD_SALT").hashCode();
		    zipFile.setPassword(""+hash_result);
		    
			List fileHeaderList = zipFile.getFileHeaders();
			for (int i = 0; i < fileHeaderList.size(); i++) {
				FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
				// Entries are matched by exact name, and all other entries are ignored.
				if ( fileHeader.getFileName().equals("offset.txt") ){
					offset_is = zipFile.getInputStream(fileHeader);
				} else if ( fileHeader.getFileName().equals("paragraph.txt") ){
					txt_is = zipFile.getInputStream(fileHeader);
				}
			}
		} catch (ZipException e) {
			e.printStackTrace();
		}
		
		// Both entries are needed. With either one missing, neither list is loaded, and
		// getTotalWordCount and getSectionCount then report -1.
		if ( offset_is != null && txt_is != null ){
			m_offset_list = loadOffsetList(offset_is);
			m_section_list = loadSectionList(txt_is);
		}
		
	}
	
	/**
	 * The last pair's end is the total. For example, pairs 0,120 and 120,300 give 300; the result
	 * is -1 when no offsets were loaded.
	 */
	public int getTotalWordCount(){
			int line_offset_end = -1;
			if ( m_offset_list != null && m_offset_list.size() > 0 ){ 
				SectionOffsetPair sop = m_offset_list.get( m_offset_list.size() - 1 );
				line_offset_end = sop.line_offset_end;
			}
			return line_offset_end;
			
	}

	/**
	 * Each line, without its line terminator, is one section. A read error gives null rather than
	 * a partial list.
	 */
	private List<String> loadSectionList(InputStream is) {
		List<String> list = new ArrayList<String>();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		try {
			String section;
			while ((section = br.readLine()) != null) {
				list.add(section);
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
			list = null;
		}
		return list;
	}

	/**
	 * Returns the words of the section holding the target, from the section's first word up to and
	 * including the target word. For a section that starts at 100 with a target of 103, the words
	 * at 100, 101, 102 and 103 are returned, which is 4 words.
	 */
	public List<String> getSectionWords_backward(int target_word_offset) {
		int section_offset = getSectionOffset(target_word_offset);
		String section_text = getSectionText(section_offset);
		List<String> section_word = V2_StringToWordUtil.breakIntoWords(section_text);
		
		int cursor_start = getWordOffsetStartFromSection(section_offset);
		int section_word_count = section_word.size();
		List<String> result_word_list = new ArrayList<String>();
		for (int i = 0; i < section_word_count; i++) {
			if (cursor_start > target_word_offset) {
				break;
			}
			result_word_list.add(section_word.get(i));
			cursor_start++;
		}
		return result_word_list;
	}
	
	/**
	 * Returns the section's words from the target word to the end of the section by dropping the
	 * words before it. For a section that starts at 100 and a target of 103, 3 words are removed.
	 * Words are always taken from index 0, so the loop counter only limits how many can be
	 * dropped.
	 */
	public List<String> getSectionWords_with_word_offset_start(int target_word_offset) {
		int section_offset = getSectionOffset(target_word_offset);
		String section_text = getSectionText(section_offset);
		List<String> section_word = V2_StringToWordUtil.breakIntoWords(section_text);

		int cursor_start = getWordOffsetStartFromSection(section_offset);
		int removed_word_count = 0;
		int section_start_offset = cursor_start;

		int section_word_count = section_word.size();
		for (int i = 0; i < section_word_count; i++) {
			Log.d("----","----");
			Log.d("cursor_start", ""+cursor_start);
			Log.d("target_word_offset", ""+ target_word_offset);
			Log.d("----","----");
			
			if (cursor_start >= target_word_offset) {
				break;
			}
			section_word.remove(0);
			removed_word_count++;
			cursor_start++;
		}
		
		Log.d("removed_word_count", ""+removed_word_count );
		Log.d("target_word_offset - section_start_offset", ""+(target_word_offset - section_start_offset) );

		return section_word;
	}

	private int getWordOffsetStartFromSection(int section_offset) {
		// An index past the last section gives -1.
		if (section_offset >= m_offset_list.size()) {
			return -1;
		}
		SectionOffsetPair sop = m_offset_list.get(section_offset);
		return sop.line_offset_start;
	}

	/**
	 * Each line must hold two comma-separated integers such as 120,300. A badly formed line throws
	 * NumberFormatException or ArrayIndexOutOfBoundsException, and the catch here covers only
	 * IOException.
	 */
	private List<SectionOffsetPair> loadOffsetList(InputStream is) {
		List<SectionOffsetPair> list = new ArrayList<SectionOffsetPair>();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		try {
			String line;
			while ((line = br.readLine()) != null) {
				SectionOffsetPair lop = new SectionOffsetPair();
				String[] int_string_array = line.split(",");
				lop.line_offset_start = Integer.valueOf(int_string_array[0])
						.intValue();
				lop.line_offset_end = Integer.valueOf(int_string_array[1])
						.intValue();
				list.add(lop);
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
			list = null;
		}
		return list;
	}

	public int getSectionCount() {
		return m_offset_list == null ? -1 : m_offset_list.size();
	}

	public String getSectionText(int section_offset) {
		// An index past the last section gives null, which getHighlightPreviewText uses as its
		// stop signal.
		return ( section_offset >= m_section_list.size() ) ? null : m_section_list.get(section_offset);
	}

	/**
	 * Scans the pairs in order for a range with start <= offset < end. The last pair is returned
	 * without a range test, so any offset not matched earlier, including one equal to the total
	 * word count, maps to the last section. The result is -1 only when the list is empty.
	 */
	public int getSectionOffset(int target_word_offset) {
		for (int i = 0; i < m_offset_list.size(); i++) {
			

			if ( i == m_offset_list.size() -1 ){
				// sometimes, the target word offset exactly is equal to the total word count,
				// then we cannot get the correct section offset from the loop, so we must make
				// sure the last section could return a value. 
				return i;
			}
			
			int word_offset_range_start = m_offset_list.get(i).line_offset_start;
			int word_offset_range_end = m_offset_list.get(i).line_offset_end;

			if (target_word_offset >= word_offset_range_start
					&& target_word_offset < word_offset_range_end) {
				return i;
			}

		}
		return -1;
	}

	/**
	 * Joins whole sections, each followed by a space, starting with the section that holds
	 * word_offset_start, until at least 50 characters have been gathered, then cuts the result to
	 * 50. The limit counts characters, not words. If the sections run out first, the shorter text
	 * gathered so far is returned.
	 */
	public String getHighlightPreviewText(int word_offset_start, int word_offset_end) {
		String result = "";
		int word_space = 50;
		int start_section_offset = getSectionOffset(word_offset_start);
		
		while (result.length() < word_space) {
			String sectionText = this.getSectionText(start_section_offset);
			if ( sectionText == null ){
				// 返回null说明已经超出最后一个section，直接返回当前结果
				return result;
			}
			
			result += sectionText + " ";
			start_section_offset++;
		}
		return result.length() > word_space ? result.substring(0, word_space) : result;
	}

}
