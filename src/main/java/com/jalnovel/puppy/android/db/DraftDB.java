/*
 * Opens draft.db, whose single draft table keeps each draft's id, title and content as text.
 */
package com.jalnovel.puppy.android.db;

import android.content.Context;

/**
 * Saved upload drafts.
 */
public class DraftDB extends TableDB {
	public DraftDB(Context context) {
		super(context, "draft", "draft_id TEXT, draft_title TEXT, draft_content TEXT");
	}
}
