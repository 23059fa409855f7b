/*
 * Stores a reading position for each book as a word index keyed by book_uid in one SQLite table.
 * Each method opens a writable database, runs one insert, query, update or delete filtered by
 * book_uid, and closes the database before it returns, so calls share no open connection.
 * ReadingProgressUtil pairs select with insert or update to keep one row per book.
 */
package com.jalnovel.puppy.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnovel.puppy.android.db.ReadingProgressDB;
import com.jalnovel.puppy.android.model.ReadingProgress;

import java.util.ArrayList;
import java.util.List;

public class ReadingProgressDBManipulator {

	private ReadingProgressDB myDB;

	public ReadingProgressDBManipulator(Context context) {
		myDB = new ReadingProgressDB(context);
	}

	public long insert(String book_uid, int word_index) {
		SQLiteDatabase db = myDB.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("book_uid", book_uid);
		cv.put("word_index", word_index);
		// SQLite's insert returns the new row id, or -1 when the insert fails.
		long result = db.insert(myDB.getTableName(), null, cv);
		db.close();
		return result;
	}
	
	public List<ReadingProgress> select( String book_uid ){
		SQLiteDatabase db = myDB.getWritableDatabase(); 
		List<ReadingProgress> list = new ArrayList<ReadingProgress>();
		
		String where = "book_uid = ?"; 
	    String[] whereValue = {book_uid};
	    // No sort is given, so if several rows share a book_uid the caller gets all of them, in
	    // whatever order the query returns them.
	    Cursor cursor = db.query(myDB.getTableName(), new String[]{"book_uid", "word_index"}, where, whereValue , null, null, null ); 
	    
	    if ( cursor.moveToFirst() ){ 
	    	 do {
	    		 ReadingProgress progress = new ReadingProgress();
	    		 progress.setBookUID( cursor.getString(0)); 
	    		 // The stored integer is read as text, for example "120", and parsed back into an
	    		 // int.
	    		 progress.setWord_index((Integer.valueOf( cursor.getString(1)))); 
		         list.add(progress); 
	    	 } while (cursor.moveToNext()); 
	    }
	    if (cursor != null && !cursor.isClosed()) { 
	    		 cursor.close(); 
	    	 } 
	    
		cursor.close();
		 db.close(); 
		 return list;
	}
	
	public int update(String book_uid, ReadingProgress newProgress) { 
	    SQLiteDatabase db = myDB.getWritableDatabase(); 
	    ContentValues cv = new ContentValues();
	    cv.put("book_uid", book_uid); 
	    cv.put("word_index", newProgress.getWord_index() ); 
	    String where = "book_uid = ?"; 
	    String[] whereValue = {book_uid};
	    // Writes both columns of every row with this book_uid and returns how many matched, which
	    // is 0 when none do.
	    int result = db.update(myDB.getTableName(), cv, where, whereValue);
	    db.close(); 
	    return result;
	 }
	
	public int delete(String book_uid) {
		SQLiteDatabase db = myDB.getWritableDatabase();
		String where = "book_uid = ?"; 
		String[] whereValue = { book_uid };
		int result = db.delete(myDB.getTableName(), where, whereValue);
		db.close();
		return result;
	}

	public void deleteAllRows() {
		SQLiteDatabase db = myDB.getWritableDatabase();
		// A null where clause removes every stored position.
		db.delete(myDB.getTableName(), null, null);
		db.close();
	}
}
