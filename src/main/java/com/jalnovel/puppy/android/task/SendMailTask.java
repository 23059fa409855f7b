/*
 * Sends a prepared Mail off the UI thread while a progress dialog is shown, then hands the outcome
 * back to the feedback screen. doInBackground turns both a false return from send and any
 * exception into false. onPostExecute dismisses the dialog and makes the callback only if detach
 * has not cleared the activity.
 */
package com.jalnovel.puppy.android.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.jalnovel.puppy.android.activity.FeedbackActivity;
import com.jalnovel.puppy.android.mail.Mail;

public class SendMailTask extends AsyncTask<String, Void, Boolean> {
	private ProgressDialog dialog;
	private FeedbackActivity mActivity;
	private Mail mMail;

	public SendMailTask(FeedbackActivity activity, Mail mail) {
		mActivity = activity;
		mMail = mail;
	}

	/**
	 * Once this runs, onPostExecute skips both the dialog and the callback.
	 */
	public void detach() {
		mActivity = null;
		dialog = null;
		mMail = null;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(mActivity);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle("送出中");
		dialog.setMessage("請稍候...");
		dialog.show();
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		Boolean b = false;
		try {
			if (mMail.send()) {
				b = true;
			} else {
				b = false;
			}
		} catch (Exception e) {
			b = false;
		}
		return b;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		if (mActivity != null) {
			mActivity.onSendMessageDone(success);
		}
	}
}
