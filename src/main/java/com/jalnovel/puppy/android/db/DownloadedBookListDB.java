package com.jalnovel.puppy.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local files of downloaded books and covers.
 * Its own database file, so onCreate makes this table.
 */
public class DownloadedBookListDB extends SQLiteOpenHelper {
	private static final String TABLE_NAME = "downloaded_book_list";

	public DownloadedBookListDB(Context context) {
		super(context, "downloaded_book_list.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
				+ "book_id TEXT, book_file_path TEXT, book_file_name TEXT, "
				+ "cover_file_path TEXT, cover_file_name TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public String getTableName() {
		return TABLE_NAME;
	}
}
