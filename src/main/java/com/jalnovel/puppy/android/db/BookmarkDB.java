package com.jalnovel.puppy.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Bookmarks of all books; uids are not unique.
 * Its own database file, so onCreate makes this table.
 */
public class BookmarkDB extends SQLiteOpenHelper {
	private static final String TABLE_NAME = "bookmark";

	public BookmarkDB(Context context) {
		super(context, "bookmark.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
				+ "bookmark_uid TEXT, book_uid TEXT, chapter_index INTEGER, "
				+ "char_index INTEGER, added_time TEXT, preview TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public String getTableName() {
		return TABLE_NAME;
	}
}
