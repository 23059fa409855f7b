/*
 * Stores reader highlights in the HighlightDB table, one row per highlight_uid. Each row holds its
 * book_uid, start and end word positions, added time and a preview string. Rows are written by
 * insert, read back per book by select, and removed singly by highlight_uid or all at once by
 * deleteAllRows. Each call opens and closes its own database handle.
 */
package com.jalnovel.puppy.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnovel.puppy.android.db.HighlightDB;
import com.jalnovel.puppy.android.model.Highlight;

import java.util.ArrayList;
import java.util.List;

public class HighlightDBManipulator
{
    private HighlightDB myDB;

    public HighlightDBManipulator(Context context)
    {
        myDB = new HighlightDB(context);
    }

    /**
     * word_index_start and word_index_end go into the columns word_cursor_start and
     * word_cursor_end. Returns the new row id, or -1 on failure.
     */
    public long insert(String highlight_uid, String book_uid, int word_index_start, int word_index_end,
            String added_time, String preview)
    {
        SQLiteDatabase writableDatabase = myDB.getWritableDatabase();

        ContentValues cv = new ContentValues();

        cv.put("highlight_uid", highlight_uid);
        cv.put("book_uid", book_uid);
        cv.put("word_cursor_start", word_index_start);
        cv.put("word_cursor_end", word_index_end);
        cv.put("added_time", added_time);
        cv.put("preview", preview);

        long result = writableDatabase.insert(myDB.getTableName(), null, cv);

        writableDatabase.close();
        return result;
    }

    /**
     * Returns the highlights of one book, and an empty list when it has none.
     */
    public List<Highlight> select(String book_uid)
    {
        SQLiteDatabase writableDatabase = myDB.getWritableDatabase();
        List<Highlight> list = new ArrayList<Highlight>();
        Cursor cursor = null;

        String whereClause = "book_uid = ?";
        String[] whereArgs = new String[] { book_uid };

        cursor = writableDatabase.query(myDB.getTableName(), new String[] { "highlight_uid",
                "book_uid", "word_cursor_start", "word_cursor_end",
                "added_time", "preview" }, whereClause, whereArgs, null, null, null);

        // The column list above fixes the indexes read here. Positions 2 and 3 come back as text
        // and are parsed with Integer.valueOf, so a stored 12 is read as "12" and becomes 12. A
        // non-numeric value throws NumberFormatException.
        if (cursor.moveToFirst())
        {
            do
            {
                Highlight hl = new Highlight();

                hl.setHighlightUID(cursor.getString(0));
                hl.setBookUID(cursor.getString(1));
                hl.setWord_cursor_start(Integer.valueOf(cursor.getString(2)));
                hl.setWord_cursor_end(Integer.valueOf(cursor.getString(3)));
                hl.setAdded_time(cursor.getString(4));
                hl.setPreview(cursor.getString(5));

                list.add(hl);
            }
            while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed())  // 判断Cursor是否已经关闭
        {
            cursor.close();  // 判断完之后关闭Cursor
        }

        cursor.close();
        writableDatabase.close();

        return list;
    }

    // 根据hightlight_uid删除highlight的记录
    public int delete(String highlight_uid)
    {
        // Returns how many rows were deleted, 0 for an unknown id.
        SQLiteDatabase writableDatabase = myDB.getWritableDatabase();
        String whereClause = "highlight_uid = ?";
        String[] whereArgs = new String[] { highlight_uid };

        int result = writableDatabase.delete(myDB.getTableName(), whereClause, whereArgs);
        writableDatabase.close();

        return result;
    }

    /**
     * DBUtil.resetHighlightDB calls this to clear the highlights of every book.
     */
    public void deleteAllRows()
    {
        SQLiteDatabase writableDatabase = myDB.getWritableDatabase();

        writableDatabase.delete(myDB.getTableName(), null, null);
        writableDatabase.close();
    }
}
