/*
 * Callback that receives a download's success flag, the book UID, the local content and cover
 * paths, and the book's metadata strings.
 */
package com.jalnovel.puppy.android.model;

public interface OnDownloadBookDoneInterface {
	void onTaskDone_downloadBook(boolean download_status, String book_uid, String book_content_file_path, String book_cover_file_path,
			   String title, String author, String publisher, String status, String bucket_name);
}
