/*
 * Keeps one process-wide object that reads and writes the downloaded-book table of
 * DownloadedBookListDB. Each row holds a book_id together with the book and cover file paths and
 * file names. Every operation gets a handle through getWritableDatabase and closes it before
 * returning, so nothing is needed beyond getDBManipulator. closeDB closes the helper itself.
 */
package com.jalnovel.puppy.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnovel.puppy.android.db.DownloadedBookListDB;
import com.jalnovel.puppy.android.model.DownloadedBookListNode;

import java.util.ArrayList;
import java.util.List;

public class DownloadedBookListDBManipulator
{
    /**
     * Created on the first call to getDBManipulator and kept afterwards, so the Context passed
     * first is the one the database helper holds.
     */
    private static DownloadedBookListDBManipulator instance;
    private DownloadedBookListDB myDB;

    /**
     * Synchronized so that two threads racing on the first call cannot create two instances.
     */
    public static synchronized DownloadedBookListDBManipulator getDBManipulator(Context context)
    {
        if (instance == null)
        {
            instance = new DownloadedBookListDBManipulator(context);
        }

        return instance;
    }


    private DownloadedBookListDBManipulator(Context context)
    {
        myDB = new DownloadedBookListDB(context);
    }


    /**
     * Returns the new row id, or -1 when SQLite rejects the insert.
     */
    public long insert(String book_id, String book_file_path, String book_file_name, String cover_file_path,
            String cover_file_name)
    {
        SQLiteDatabase writableDatabase = myDB.getWritableDatabase();

        ContentValues cv = new ContentValues();

        cv.put("book_id", book_id);
        cv.put("book_file_path", book_file_path);
        cv.put("book_file_name", book_file_name);
        cv.put("cover_file_path", cover_file_path);
        cv.put("cover_file_name", cover_file_name);

        long result = writableDatabase.insert(myDB.getTableName(), null, cv);

        writableDatabase.close();
        return result;
    }


    public List<DownloadedBookListNode> selectAll()
    {
        List<DownloadedBookListNode> list = new ArrayList<DownloadedBookListNode>();

        if (myDB != null)
        {
            SQLiteDatabase writableDatabase = myDB.getWritableDatabase();
            Cursor cursor = null;

            // The column order here fixes the indexes 0 to 4 read below, so adding or reordering
            // columns means changing both places together.
            cursor = writableDatabase.query(myDB.getTableName(), new String[] { "book_id",
                    "book_file_path", "book_file_name",
                    "cover_file_path", "cover_file_name" }, null, null,
                    null, null, null);

            // An empty table makes moveToFirst return false, and the method then returns an empty
            // list, not null.
            if (cursor.moveToFirst())
            {
                do
                {
                    DownloadedBookListNode node = new DownloadedBookListNode();

                    node.setBook_id(cursor.getString(0));
                    node.setBook_file_path(cursor.getString(1));
                    node.setBook_file_name(cursor.getString(2));
                    node.setCover_file_path(cursor.getString(3));
                    node.setCover_file_name(cursor.getString(4));

                    list.add(node);
                }
                while (cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }

            cursor.close();
            writableDatabase.close();
        }

        return list;
    }


    /**
     * Removes every row with this book_id and returns how many were deleted, 0 when none match.
     */
    public int delete(String book_id)
    {
        SQLiteDatabase writableDatabase = myDB.getWritableDatabase();
        String whereClause = "book_id = ?";
        String[] whereArgs = new String[] { book_id };

        int result = writableDatabase.delete(myDB.getTableName(), whereClause, whereArgs);
        writableDatabase.close();

        return result;
    }


    /**
     * Deletes all rows in one statement; DBUtil.resetDownloadedBooksDB relies on this.
     */
    public void deleteAllRows()
    {
        SQLiteDatabase writableDatabase = myDB.getWritableDatabase();

        writableDatabase.delete(myDB.getTableName(), null, null);
        writableDatabase.close();
    }


    public void closeDB()
    {
        myDB.close();
    }
}
