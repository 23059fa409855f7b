package com.jalnovel.puppy.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The user's shelf, in the order the rows were inserted.
 * Its own database file, so onCreate makes this table.
 */
public class MyBookListDB extends SQLiteOpenHelper {
	private static final String TABLE_NAME = "my_book_list";

	public MyBookListDB(Context context) {
		super(context, "my_book_list.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
				+ "book_id TEXT, book_title TEXT, book_author TEXT, book_owner_id TEXT, "
				+ "cover_file_name TEXT, privacy TEXT, book_type TEXT, "
				+ "event_time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public String getTableName() {
		return TABLE_NAME;
	}
}
