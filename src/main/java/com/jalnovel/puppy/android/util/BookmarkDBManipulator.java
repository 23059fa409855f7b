/*
 * Reads and writes bookmark rows in the local SQLite table that BookmarkDB provides. Each method
 * opens the database from the helper, does one insert, query or delete, and closes it before
 * returning, so no connection is held between calls. The word position is stored in the char_index
 * column, and queries use no ordering clause.
 */
package com.jalnovel.puppy.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnovel.puppy.android.db.BookmarkDB;
import com.jalnovel.puppy.android.model.Bookmark;

import java.util.ArrayList;
import java.util.List;

public class BookmarkDBManipulator {
	private BookmarkDB myDB;

	public BookmarkDBManipulator(Context context) {
		myDB = new BookmarkDB(context);
	}

	/**
	 * Returns the new row id, or -1 when SQLite rejects the insert.
	 */
	public long insert(String bookmark_uid, String book_uid, int chapter_index,
			int word_index, String added_time, String preview) {
		SQLiteDatabase writableDatabase = myDB.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("bookmark_uid", bookmark_uid);
		cv.put("book_uid", book_uid);
		cv.put("chapter_index", chapter_index);
		cv.put("char_index", word_index);
		cv.put("added_time", added_time);
		cv.put("preview", preview);
		long result = writableDatabase.insert(myDB.getTableName(), null, cv);
		writableDatabase.close();
		return result;
	}

	public List<Bookmark> selectAll() {
		List<Bookmark> list = new ArrayList<Bookmark>();
		// Columns are read by position, so the order of this projection must match the getString
		// indices below.
		SQLiteDatabase writableDatabase = myDB.getWritableDatabase();
		Cursor cursor = writableDatabase.query(myDB.getTableName(),
				new String[] { "bookmark_uid", "book_uid", "chapter_index",
						"char_index", "added_time", "preview" }, null, null,
				null, null, null);
		if (cursor.moveToFirst()) {
			do {
				Bookmark mark = new Bookmark();
				mark.setBookmarkUID(cursor.getString(0));
				mark.setBookUID(cursor.getString(1));
				// Integer columns are read as text and parsed; a null or non-numeric value throws
				// NumberFormatException.
				mark.setChapterIndex(Integer.valueOf(cursor.getString(2)));
				mark.setChar_index(Integer.valueOf(cursor.getString(3)));
				mark.setAdded_time(cursor.getString(4));
				mark.setPreview(cursor.getString(5));
				list.add(mark);
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor.close();
		writableDatabase.close();
		return list;
	}

	public List<Bookmark> select(String book_uid) {
		SQLiteDatabase writableDatabase = myDB.getWritableDatabase();
		List<Bookmark> list = new ArrayList<Bookmark>();
		// condition
		String whereClause = "book_uid = ?";
		String[] whereArgs = { book_uid };
		// query
		Cursor cursor = writableDatabase.query(myDB.getTableName(),
				new String[] { "bookmark_uid", "book_uid", "chapter_index",
						"char_index", "added_time", "preview" }, whereClause,
				whereArgs, null, null, null);

		if (cursor.moveToFirst()) {
			do {
				Bookmark mark = new Bookmark();
				mark.setBookmarkUID(cursor.getString(0));
				mark.setBookUID(cursor.getString(1));
				mark.setChapterIndex(Integer.valueOf(cursor.getString(2)));
				mark.setChar_index(Integer.valueOf(cursor.getString(3)));
				mark.setAdded_time(cursor.getString(4));
				mark.setPreview(cursor.getString(5));
				list.add(mark);
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor.close();
		writableDatabase.close();
		return list;
	}

	/**
	 * Returns the number of rows removed, which is 0 when no bookmark has that uid.
	 */
	public int delete(String bookmark_uid) {
		SQLiteDatabase writableDatabase = myDB.getWritableDatabase();
		String whereClause = "bookmark_uid = ?";
		String[] whereArgs = { bookmark_uid };
		int result = writableDatabase.delete(myDB.getTableName(), whereClause,
				whereArgs);
		writableDatabase.close();
		return result;
	}

	public void deleteAllRows() {
		SQLiteDatabase writableDatabase = myDB.getWritableDatabase();
		// A null where clause deletes every row in the table.
		writableDatabase.delete(myDB.getTableName(), null, null);
		writableDatabase.close();
	}

}
