/*
 * Stores writing drafts in the DraftDB table, one row per draft_id with a title and content.
 * selectAll lists drafts with id and title only, while select fetches the full content of the rows
 * for one id. update changes existing rows but never creates one, so new drafts must be written
 * with insert first. Each call opens and closes its own database handle, and every instance builds
 * its own DraftDB helper.
 */
package com.jalnovel.puppy.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalnovel.puppy.android.db.DraftDB;
import com.jalnovel.puppy.android.model.DraftBean;

import java.util.ArrayList;
import java.util.List;

public class DraftDBManipulator
{
    private DraftDB myDB;

    public DraftDBManipulator(Context context)
    {
        myDB = new DraftDB(context);
    }

    /**
     * Returns the new row id, or -1 on failure.
     */
    public long insert(String draft_id, String draft_title, String draft_content)
    {
        SQLiteDatabase writableDatabase = myDB.getWritableDatabase();

        ContentValues cv = new ContentValues();

        cv.put("draft_id", draft_id);
        cv.put("draft_title", draft_title);
        cv.put("draft_content", draft_content);

        long result = writableDatabase.insert(myDB.getTableName(), null, cv);

        writableDatabase.close();
        return result;
    }

    /**
     * Content is not read here, so beans from this list carry only id and title; use select to get
     * the text.
     */
    public List<DraftBean> selectAll()
    {
        List<DraftBean> list = new ArrayList<DraftBean>();
        SQLiteDatabase writableDatabase = myDB.getWritableDatabase();
        Cursor cursor = null;

        cursor = writableDatabase.query(myDB.getTableName(), new String[] { "draft_id",
                "draft_title" }, null, null, null, null, null);

        if (cursor.moveToFirst())
        {
            do
            {
                DraftBean draft = new DraftBean();

                draft.setDraft_id(cursor.getString(0));
                draft.setDraft_title(cursor.getString(1));

                list.add(draft);
            }
            while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed())
        {
            cursor.close();
        }

        cursor.close();
        writableDatabase.close();

        return list;
    }


    /**
     * Returns every row whose draft_id matches, in a list; an unknown id gives an empty list.
     */
    public List<DraftBean> select(String draft_id)
    {
        SQLiteDatabase writableDatabase = myDB.getWritableDatabase();
        List<DraftBean> list = new ArrayList<DraftBean>();
        Cursor cursor = null;

        String whereClause = "draft_id = ?";
        String[] whereArgs = new String[] { draft_id };

        cursor = writableDatabase.query(myDB.getTableName(), new String[] { "draft_id",
                "draft_title", "draft_content" }, whereClause, whereArgs, null, null, null);

        if (cursor.moveToFirst())
        {
            do
            {
                DraftBean draft = new DraftBean();

                draft.setDraft_id(cursor.getString(0));
                draft.setDraft_title(cursor.getString(1));
                draft.setDraft_content(cursor.getString(2));

                list.add(draft);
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

    /**
     * Overwrites title and content of the rows matching draft_id and returns how many changed;
     * with no match it returns 0 and adds nothing.
     */
    public int update(String draft_id, DraftBean newDraft)
    {
        SQLiteDatabase writableDatabase = myDB.getWritableDatabase();

        ContentValues cv = new ContentValues();

        // Writing draft_id again keeps the key as it was, since it equals the where argument.
        cv.put("draft_id", draft_id);
        cv.put("draft_title", newDraft.getDraft_title());
        cv.put("draft_content", newDraft.getDraft_content());

        String whereClause = "draft_id = ?";
        String[] whereArgs = new String[] { draft_id };

        int updated = writableDatabase.update(myDB.getTableName(), cv, whereClause, whereArgs);

        writableDatabase.close();

        return updated;
    }
}
