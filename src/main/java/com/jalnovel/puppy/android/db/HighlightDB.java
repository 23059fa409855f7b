package com.jalnovel.puppy.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Highlights of all books; uids are not unique.
 * Its own database file, so onCreate makes this table.
 */
public class HighlightDB extends SQLiteOpenHelper {
	private static final String TABLE_NAME = "highlight";

	public HighlightDB(Context context) {
		super(context, "highlight.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
				+ "highlight_uid TEXT, book_uid TEXT, word_cursor_start INTEGER, "
				+ "word_cursor_end INTEGER, added_time TEXT, preview TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public String getTableName() {
		return TABLE_NAME;
	}
}
