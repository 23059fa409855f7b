/*
 * Reads and saves a book's reading position. Each call creates a new ReadingProgressDBManipulator
 * and treats book_uid as the key of at most one stored row.
 */
package com.jalnovel.puppy.android.util;

import android.content.Context;

import com.jalnovel.puppy.android.model.ReadingProgress;

import java.util.List;

public class ReadingProgressUtil {

	private ReadingProgressUtil() {
		
	}
	
	public static ReadingProgress getReadingProgress( Context context, String book_uid ){
		ReadingProgressDBManipulator dbm = new ReadingProgressDBManipulator(context);
		List<ReadingProgress> list = dbm.select(book_uid); 
		// Stays null when nothing is stored for the book; otherwise the first row the query
		// returns is used.
		ReadingProgress result = null;
		if ( list != null && list.size() > 0 ){
			result = list.get(0);
		}
		return result;
	}
	
	/**
	 * 
	 * @param context 
	 * @param book_uid
	 * @param word_index
	 * @return true for success
	 */
	public static boolean storeReadingProgress( Context context, String book_uid, int word_index ){
		ReadingProgressDBManipulator dbm = new ReadingProgressDBManipulator(context);
		List<ReadingProgress> list = dbm.select(book_uid);
		long result;
		
		// 如果之前存储过该id下的进度（这里以id作为唯一记录），执行的是修改操作
		if ( list != null && list.size() > 0 ){
			ReadingProgress newProgress = new ReadingProgress();
			newProgress.setWord_index( word_index );
			result = dbm.update(book_uid, newProgress);
		} else {
			result = dbm.insert(book_uid, word_index);
		}
		// An update returns a row count and an insert returns a row id or -1, so any value of 0 or
		// more means success; an update that matched 0 rows also returns true.
		return (result > -1);
	}
}
