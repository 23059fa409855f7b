package com.jalnovel.puppy.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The last read word of each book.
 * Its own database file, so onCreate makes this table.
 */
public class ReadingProgressDB extends SQLiteOpenHelper {
	private static final String TABLE_NAME = "reading_progress";

	public ReadingProgressDB(Context context) {
		super(context, "reading_progress.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
				+ "book_uid TEXT, word_index INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public String getTableName() {
		return TABLE_NAME;
	}
}
