package com.jalnovel.puppy.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The status of each shelf book, as the text of an int.
 * Its own database file, so onCreate makes this table.
 */
public class BookStatusDB extends SQLiteOpenHelper {
	private static final String TABLE_NAME = "book_status";

	public BookStatusDB(Context context) {
		super(context, "book_status.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
				+ "book_id TEXT, available TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public String getTableName() {
		return TABLE_NAME;
	}
}
