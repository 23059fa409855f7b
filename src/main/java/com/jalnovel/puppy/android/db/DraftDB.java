package com.jalnovel.puppy.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Saved upload drafts.
 * Its own database file, so onCreate makes this table.
 */
public class DraftDB extends SQLiteOpenHelper {
	private static final String TABLE_NAME = "draft";

	public DraftDB(Context context) {
		super(context, "draft.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
				+ "draft_id TEXT, draft_title TEXT, draft_content TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public String getTableName() {
		return TABLE_NAME;
	}
}
