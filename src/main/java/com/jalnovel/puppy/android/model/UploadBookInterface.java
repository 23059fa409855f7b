/*
 * Callback that reports whether a book upload succeeded.
 */
package com.jalnovel.puppy.android.model;

public interface UploadBookInterface {
	public void onUploadDone(boolean isSuccess);
}
