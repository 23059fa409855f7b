/*
 * Runs a chapter text-preparation step in the background behind a progress dialog tied to the
 * given ReaderActivity. The constructor stores the chapter, paints, canvas size and starting
 * character index, and creates the dialog. onPreExecute shows the dialog with the supplied title.
 * doInBackground cleans a text string and appends a fixed trailing notice, and onPostExecute
 * dismisses the dialog. detach drops the activity and dialog references.
 */
package com.jalnovel.puppy.android.task;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.os.AsyncTask;

import com.jalnovel.puppy.android.activity.ReaderActivity;
import com.jalnovel.puppy.android.model.BreakTextResultData;
import com.jalnovel.puppy.android.model.Chapter;

public class BreakChapterTextTask extends AsyncTask<String, Void, Boolean> { 
	
	private ProgressDialog dialog;
	private ReaderActivity mActivity;
	private Chapter mChapter;
	
	private Paint mTitlePaint;
	private Paint mContentPaint;
	
	private int mCanvasWidth;
	private int mCanvasHeight;

	private String mDialogMessage;
	
	private int mStartPageCharIndex;
	
	private BreakTextResultData breakTextResult; // 回傳結果
	
	public BreakChapterTextTask(ReaderActivity activity,
			int start_page_char_index,
			Chapter ch, Paint titlePaint, Paint contentPaint,
			int canvasWidth, int canvasHeight, String dialogMessage)
	{
		this.mActivity = activity;
		this.mChapter = ch; 
		this.mTitlePaint = titlePaint;
		this.mContentPaint = contentPaint;
		this.mCanvasWidth = canvasWidth;
		this.mCanvasHeight = canvasHeight;
		this.mDialogMessage = dialogMessage;
		this.mStartPageCharIndex = start_page_char_index;
		this.dialog = new ProgressDialog(this.mActivity);
	}
	
	/**
	 * Copies every character except line feed, carriage return and tab, so a\r\nb\tc becomes abc;
	 * null input returns null.
	 */
	private String removeNewLineAndTab(String content) {
		String result = "";

		if (content != null) {
			for (int i = 0; i < content.length(); i++) {
				char ch = content.charAt(i);
				if (ch != '\n' && ch != '\r' && ch != '\t') {
					result += ch;
				}
			}
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Each <-p> marker becomes two line breaks, so x<-p>y becomes x, a blank line, then y; the
	 * pattern has no regex metacharacters, so replaceAll matches it literally.
	 */
	private String parseParagraphMarker(String content) {
		if (content == null) {
			return null;
		} else {
			return content.replaceAll("<-p>", paragraph_indent);
		}
	}

	// 用來作段落縮排
	private final String paragraph_indent = "\n\n";
	@Override
    protected void onPreExecute() {
        dialog.setCanceledOnTouchOutside(false);// 設定為不可取消(false)
 
        dialog.setTitle(mDialogMessage); 
        dialog.setMessage("處理中..."); 
        dialog.show();
    }
	
	/**
	 * After detach the dialog field is null, so onPostExecute skips the dismiss.
	 */
	public void detach() {
		this.dialog = null;
		this.mActivity = null;
	}
	
	@Override
    protected Boolean doInBackground(String... urls) { 
		// 原文
		String source = "" ;
		// 章節標題
		String title = mChapter.getTitle();
		int currentTempParagraph = mChapter.getChapterIndex();
        
    	// clean space
    	title = title.trim();
    	
    	// Line breaks are stripped before markers are expanded, so the breaks that the markers add
    	// survive.
    	source = removeNewLineAndTab(source);
		// add paragraph indent
		source = parseParagraphMarker(source);
		
    	//文件尾的版權資訊
		source += "\n\n~本電子書由PChome online電子書製作~";
		source += "\nPChome online電子書提供超過50萬本免費電子書下載";
		source += "\n本電子書由PChome online轉檔製作，提供免費下載閱讀，如有下列情事，歡迎連絡客服信箱service@support.example";
		source += "\n1. 錯字與漏字訂正";
		source += "\n2. 版權問題";
		source += "\n3. 暴力色情與青少年不宜之內容";
		
		return true;
    }
	@Override
	protected void onPostExecute(Boolean success) { 
		dismissPrograssDialog();
	}
	
	private void dismissPrograssDialog() {
		// The null check covers both detach and a repeated call; an exception from dismiss is
		// ignored, and the field then stays set.
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
				dialog = null;
			} catch (Exception e) {

			}
		}
	}
	 
}
