/*
 * Parses a book from an input stream on a background thread, splits its content into words and
 * chapters, and hands the result to a BookPageSurfaceView together with the saved reading
 * position. The stream is supplied at construction, and the task drops its reference once parsing
 * is done.
 */
package com.jalnovel.puppy.android.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.jalnovel.puppy.android.model.LoadBookResultBean;
import com.jalnovel.puppy.android.model.ParseBookFileResultBean;
import com.jalnovel.puppy.android.util.BookFileParser;
import com.jalnovel.puppy.android.util.BookFileUtil;
import com.jalnovel.puppy.android.view.BookPageSurfaceView;

import java.io.InputStream;
import java.util.List;

public class LoadBookTask extends AsyncTask<String, Void, Boolean> {
	private String responseString = null;
	private BookPageSurfaceView mMySurfaceView = null;
	private InputStream mFileInputStream = null;
	private LoadBookResultBean getWordResultBean = null;
	private String mFileName;
	/**
	 * Reading position passed unchanged to onLoadBookDone; the task never reads or adjusts it.
	 */
	private int m_progress_word_index;
	/**
	 * Handed to convertBookToWordArrayAndGenChapterArray along with the parsed book content.
	 */
	private int chapter_word_count;
	private ProgressDialog dialog;

	private List<String> m_content_word_array;

	public LoadBookTask(BookPageSurfaceView mySurfaceView,
			InputStream fileInputStream, int progress_word_index,
			int chapter_word_count) {
		mMySurfaceView = mySurfaceView;
		mFileInputStream = fileInputStream;
		m_progress_word_index = progress_word_index;
		this.chapter_word_count = chapter_word_count;
	}

	public void detach() {
		mMySurfaceView = null;
		mFileInputStream = null;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		ParseBookFileResultBean resultBean;

		// A null stream or a null parse result leaves getWordResultBean null. doInBackground still
		// returns true, so the view's onLoadBookDone must treat a null bean as the failure signal.
		if (mFileInputStream != null) {
			resultBean = BookFileParser.parse(mFileInputStream);
		}else{
			resultBean = null;
		}
		
		if (resultBean != null) {
			getWordResultBean = BookFileUtil.convertBookToWordArrayAndGenChapterArray(resultBean.getBookContent(), chapter_word_count);
		}else{
			getWordResultBean = null;
		}

		mFileInputStream = null;
		
		return true;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// After detach the view is null and the loaded result is discarded.
		if (mMySurfaceView != null) {
			mMySurfaceView.onLoadBookDone(getWordResultBean, m_progress_word_index);
		}
	}
}
