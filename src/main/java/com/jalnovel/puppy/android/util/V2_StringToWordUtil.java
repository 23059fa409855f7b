/*
 * Splits text into words, after removing a leading byte-order mark and outer whitespace: each run
 * of characters with codes below 256 becomes one word, and each other non-whitespace character is
 * its own word.
 */
package com.jalnovel.puppy.android.util;

import java.util.ArrayList;
import java.util.List;

public class V2_StringToWordUtil {

	public static List<String> breakIntoWords(String originalString){
		
		List<String> words = new ArrayList<String>();
		boolean safeToInsertEnSpace = false;
		String enWord = "";
		
		// 將檔案的隱含碼(BOM)做處理
		if(originalString.startsWith("\uFEFF"))
		{
			originalString = originalString.substring(1);
		}

		// 進行中英文的判斷與運作
		originalString = originalString.trim();
		for(int i=0 ; i<originalString.length() ; i++)
		{
			int lenOfString = originalString.length();
		    char c = originalString.charAt(i);
		    int charValue = (int) c;
		    
		    // Codes below 256 build up a Latin word; whitespace ends it, and it is stored with one
		    // trailing space.
		    if(charValue < 256)
			{
		    	if (Character.isWhitespace(c)) {
		    		if (enWord.length() > 0) {
		    			words.add(enWord + " ");
		    		}
		    		enWord = "";
		    	} 
		    	else {
		    		enWord = enWord + c;
		    	}
		    	if(i==lenOfString-1)
		    	{
		    		safeToInsertEnSpace=true;
		    	}
			}
			else
			{
				// A higher character ends the pending word and is stored alone; "ab中c" gives "ab
				// ", "中", "c".
				if (enWord.length() > 0) {
					words.add(enWord + " ");
				}
				enWord="";
				if (!Character.isWhitespace(c)) {
					words.add(c + "");
				}
				if(i==lenOfString-1)
		    	{
					safeToInsertEnSpace=false;
		    	}
			}
		}
		
		//若判斷是英文要存進詞庫，那此時的i會等於到達整個字串的長度
		if(safeToInsertEnSpace && enWord.length() > 0)
		{
			// After the trim the last character is not whitespace, so text ending in Latin letters
			// keeps its last word, which gets no trailing space.
			words.add(enWord);
		}

		return words;
	}

}
