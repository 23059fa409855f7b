package com.jalnovel.puppy.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One table in a database file of its own (TABLE.db), so that onCreate makes each table. Uids are
 * not unique keys: the tables have none.
 */
public class TableDB extends SQLiteOpenHelper {
	private final String tableName;
	private final String columns;

	public TableDB(Context context, String tableName, String columns) {
		super(context, tableName + ".db", null, 1);
		this.tableName = tableName;
		this.columns = columns;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + tableName + " (" + columns + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public String getTableName() {
		return tableName;
	}
}
