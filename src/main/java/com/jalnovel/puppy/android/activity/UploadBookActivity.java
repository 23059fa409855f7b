/*
 * Lets a signed-in user type a book title and text, pick a language, and send the result to the
 * server as a published book or as a draft, either as a new entry or as an edit of an existing
 * one. onCreate wires the views and opens LoginActivity when no access token is stored. When the
 * launching intent carries extras, it starts GetBookTextTask, which returns the existing title and
 * text through onFetchTextDone. A send or draft button press checks the input, builds the JSON
 * body with genParam and starts UploadBookTask with an action name. The result returns through
 * onUploadDone, which reads m_save_as_type (set at send time) to word its message.
 */
package com.jalnovel.puppy.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.model.GetBookDetailResponseBean;
import com.jalnovel.puppy.android.other.Jalnovel_API_URL;
import com.jalnovel.puppy.android.task.GetBookTextTask;
import com.jalnovel.puppy.android.task.UploadBookTask;
import com.jalnovel.puppy.android.util.EbookStatusUtil;
import com.jalnovel.puppy.android.util.PuppyToaster;
import com.jalnovel.puppy.android.util.SharedPrefUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadBookActivity extends ActionBarActivity
{
	private Button mUploadBook_0;
	private Button mUploadBook_1;
	private Button mUploadDraft_0;
	private Button mUploadDraft_1;
	private EditText mTitleEditText;
	private EditText mContentEditText;
	private RelativeLayout mChooseLanguageRL;
	private TextView mLanguageChoiceTV;
	


	/**
	 * Created on each send press and on each edit-mode launch, and kept as fields so onStop can
	 * detach whichever ones exist.
	 */
	private UploadBookTask ubt;
	private GetBookTextTask gbtt;
	private UploadBookActivity mActivity;


	/**
	 * Language codes stored in mLanguageChoice; they run consecutively from 10, so subtracting
	 * LANGUAGE_CHT gives the 0-based position used by the dialog list and by the code table in the
	 * upload genParam.
	 */
	private final int LANGUAGE_CHT = 10;
	private final int LANGUAGE_CHS = 11;
	private final int LANGUAGE_EN = 12;
	private final int LANGUAGE_JP = 13;
	private final int LANGUAGE_OTHER = 14;
	/**
	 * Stays -1 until connectViewsWithObjects sets it to LANGUAGE_CHT; the upload genParam indexes
	 * its table with this value, so it must hold one of the five codes before any send.
	 */
	private int mLanguageChoice = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		getSupportActionBar().setTitle("簡易上傳");
		setContentView(R.layout.activity_upload_book);
		mActivity  = this;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		connectViewsWithObjects();

		// 確認使用者是否登入
		String accessToken = SharedPrefUtil.getSetting_string(mActivity, "shared_pref_access_token", "");
		// An empty or missing token opens the login screen; onActivityResult then closes this
		// screen if login returns no data or a result of bad.
		if (accessToken.length() <= 0)
		{
			Intent i = new Intent(mActivity, LoginActivity.class);
			mActivity.startActivityForResult(i, START_ACTIVITY_LOGIN);
		}

		// 檢查是否是編輯模式
		Bundle bundle = getIntent().getExtras();
		// Any extras at all switch to edit mode, so a caller that wants a new book must start this
		// activity without extras.
		if (bundle != null)
		{
			getSupportActionBar().setTitle("編輯書籍");
			m_edit_book_id = bundle.getString("edit_book_id");
			m_book_is_draft = bundle.getBoolean("book_is_draft");
			
			// 取得書籍內容
			gbtt = new GetBookTextTask(mActivity);
			String param  = genParam(m_edit_book_id);
			gbtt.execute(Jalnovel_API_URL.getInstance().get_GET_BOOK_DETAIL(), param);
			
		}

	}
	
	/**
	 * Returns 1 after filling the title and text fields from the fetched book, or 0 when bean is
	 * null, in which case the fields keep what they held.
	 */
	public int onFetchTextDone(GetBookDetailResponseBean bean)
	{
		int retVal = 1;
		
		if (bean == null)
		{
			retVal = 0;
			
		}
		else
		{
			mTitleEditText.setText(bean.getBook_name());
			mContentEditText.setText(bean.getBook_text());
		
		}
		
		return retVal;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		// Every menu item, including the up arrow enabled in onCreate, just closes the screen.
		mActivity.finish();
		return true;
	}


	/**
	 * Set to book or draft when an upload starts; onUploadDone reads it to pick the success
	 * message.
	 */
	private String m_save_as_type = ""; // for display message
	private final int START_ACTIVITY_LOGIN = 1;
	/**
	 * Empty means a new book; a non-empty id makes the send buttons edit that book instead.
	 */
	private String m_edit_book_id = "";
	private boolean m_book_is_draft = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		if (requestCode == START_ACTIVITY_LOGIN)
		{
			if (data == null)
			{
				mActivity.finish();
			}
			else
			{
				if (data.getStringExtra("result").equals("bad"))
				{
					mActivity.finish();
				}
			}

		}
	}

	/**
	 * Body for the book detail fetch, carrying the stored access token. Unlike the upload
	 * genParam, a JSONException here is only printed, and whatever was put so far is still
	 * returned.
	 */
	private String genParam(String bookId)
	{
		String accessToken = SharedPrefUtil.getSetting_string(mActivity, "shared_pref_access_token", "");
		JSONObject jo = new JSONObject();
		try
		{
			jo.put("bookId", bookId);
			jo.put("returnContent", true);
			jo.put("accessToken", accessToken);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return jo.toString();
	}

	private void connectViewsWithObjects()
	{
		mUploadBook_0 = (Button) findViewById(R.id.send_button_0);
		mUploadBook_1 = (Button) findViewById(R.id.send_button_1);
		mUploadDraft_0 = (Button) findViewById(R.id.send_draft_button_0);
		mUploadDraft_1 = (Button) findViewById(R.id.send_draft_button_1);

		View.OnClickListener lis = new OnButtonClickListener();
		mUploadBook_0.setOnClickListener(lis);
		mUploadBook_1.setOnClickListener(lis);
		mUploadDraft_0.setOnClickListener(lis);
		mUploadDraft_1.setOnClickListener(lis);

		mTitleEditText = (EditText) findViewById(R.id.title_edit_text);
		mContentEditText = (EditText) findViewById(R.id.content_edit_text);
		
		
		mChooseLanguageRL = (RelativeLayout) findViewById(R.id.select_language_rl);
		mChooseLanguageRL.setOnClickListener(new OnLanguageRLClickListener());
		mLanguageChoiceTV = (TextView) findViewById(R.id.language_selection_tv);
	
		// Default language, shown and stored before the user ever opens the dialog.
		mLanguageChoiceTV.setText("語言: 繁體中文");
		mLanguageChoice = LANGUAGE_CHT;
		
		
	}
	
	private void showChooseLanguageDialog()
	{
		CharSequence[] choices = 
			{
				"繁體中文", "簡體中文", "英文", "日文", "其他"
				
			}; 

		// Converts the stored code to a list position so the dialog opens with the current
		// language checked; -1 leaves nothing checked.
		int current_choice = -1;
		
		switch (mLanguageChoice)
		{
		
		case LANGUAGE_CHT:
			current_choice = 0;
			break;
		case LANGUAGE_CHS:
			current_choice = 1;
			break;
		case LANGUAGE_EN:
			current_choice = 2;
			break;
		case LANGUAGE_JP:
			current_choice = 3;
			break;
		case LANGUAGE_OTHER:
			current_choice = 4;
			break;
		}
		

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("請選擇書籍語言");
		builder.setSingleChoiceItems(choices, current_choice, new OnLanguageDialogClickListener());

		AlertDialog dialog = builder.create();
		dialog.show();
		
	}
	
	private class OnLanguageDialogClickListener implements DialogInterface.OnClickListener
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// The dialog has no confirm button, so tapping a choice closes it at once and applies
			// that choice.
			dialog.cancel();
			
			switch(which)
			{
				case 0:
					mLanguageChoice = LANGUAGE_CHT;
					mLanguageChoiceTV.setText("語言: 繁體中文");
					break;
				case 1:
					mLanguageChoice = LANGUAGE_CHS;
					mLanguageChoiceTV.setText("語言: 簡體中文");
					break;
				case 2:
					mLanguageChoice = LANGUAGE_EN;
					mLanguageChoiceTV.setText("語言: 英文");
					break;
				case 3:
					mLanguageChoice = LANGUAGE_JP;
					mLanguageChoiceTV.setText("語言: 日文");
					break;
				case 4:
					mLanguageChoice = LANGUAGE_OTHER;
					mLanguageChoiceTV.setText("語言: 其他");
					break;
			}
			
		}
		
	}
	
	private class OnLanguageRLClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			showChooseLanguageDialog();
		}
		
	}
	
	private void sendBook(String upload_as)
	{
		if (!upload_as.equals("book"))
		{
			upload_as.equals("draft");
		}
	}

	private class OnButtonClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Credentials are read again on each press; user_level falls back to 400 when none is
			// stored.
			SharedPreferences prefs = mActivity.getSharedPreferences("puppy_user", Context.MODE_PRIVATE);
			String my_access_token = prefs.getString("shared_pref_access_token", "");
			String my_account_name = prefs.getString("shared_pref_user_name", "");
			String user_nickname = prefs.getString("shared_pref_user_nickname", "");
			
			int user_level = prefs.getInt("shared_pref_user_level", 400);
			
			// Trimmed, so a title or text made only of spaces counts as empty and is rejected
			// below.
			String book_title = mTitleEditText.getText().toString().trim();
			String book_content = mContentEditText.getText().toString().trim();

			// Checks run in order: login, then title, then text. Only the first failing one is
			// reported, and nothing is sent.
			if (my_access_token.length() == 0 || my_account_name.length() == 0)
			{
				PuppyToaster.showToast(mActivity, "您必須先登入");
			}
			else if (book_title.length() == 0)
			{
				showDialog("請填入書名");
			}
			else if (book_content.length() == 0)
			{
				showDialog("請填入書本內容");
			}
			else
			{
				
				// launch the task

				ubt = new UploadBookTask(mActivity, my_access_token);
				
				// Both send buttons store the entry as a book and both draft buttons as a draft;
				// the flag is applied to a base of 0.
				int store_type = 0;
				
				if (v.equals(mUploadBook_0) || v.equals(mUploadBook_1)) // 以書籍儲存
				{
					m_save_as_type = "book"; // for dialog display message
					store_type = EbookStatusUtil.setBook(store_type);
				}
				else // 以草稿儲存
				{
					m_save_as_type = "draft"; // for dialog display
					store_type = EbookStatusUtil.setDraft(store_type);
				}


				// The action string tells UploadBookTask which request to make: new, with no
				// bookId, for a fresh book; set_unsearchable_and_save_another when editing a
				// published book; edit when editing a draft. The last two pass the edited book's
				// id.
				if (m_edit_book_id.length() == 0)
				{
					String param = genParam(my_access_token, my_account_name, book_title, book_content, user_nickname, store_type, null, user_level);
					ubt.execute("new", param);
				}
				else // editing mode
				{
					if (m_book_is_draft == false) // 從 [以發表書籍編輯] 來的
					{
						// create a new draft, and set the book as unsearchable
						String param = genParam(my_access_token, my_account_name, book_title, book_content, user_nickname, store_type, m_edit_book_id, user_level);
						ubt.execute("set_unsearchable_and_save_another", param);
					}
					else
					{
						// 從 [草稿編輯] 來的
						String param = genParam(my_access_token, my_account_name, book_title, book_content, user_nickname, store_type, m_edit_book_id, user_level);
						ubt.execute("edit", param);
					}
				}
			}

		}

	}

	/**
	 * This builds the upload body. On JSONException it returns "" instead of partial JSON. The
	 * bookId key is added only when bookId is non-null. The language sent is the one chosen in the
	 * language dialog.
	 */
	private String genParam(String accessToken, String accountName, String title, String content, String user_nickname, int storedType,
			String bookId, int user_level)
	{

		JSONObject jo = new JSONObject();
		try
		{
			jo.put("account", accountName);
			jo.put("privacy", "private");
			jo.put("uploadType", "editor");
			// The codes follow the choices LANGUAGE_CHT to LANGUAGE_OTHER, in that order.
			jo.put("language", new String[] {"zh-Hant", "zh-Hans", "en", "ja", "other"}[mLanguageChoice - LANGUAGE_CHT]);
			jo.put("ownerDisplayName", user_nickname);
			jo.put("categoryID", 0);
			jo.put("categoryName", "");
			jo.put("rating",  "0");
			
			jo.put("bookName", title);
			jo.put("bookAuthor", "");
			jo.put("bookContent", content);
			jo.put("accessToken", accessToken);
			jo.put("storedType", storedType);
			
			if (bookId != null)
				jo.put("bookId", bookId);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			Log.e("Gen Param Error", "-> postBook");
			return "";
		}

		return jo.toString();

	}

	/**
	 * Used for validation messages; back presses and outside touches do not close it, only its
	 * button does.
	 */
	private void showDialog(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setCancelable(false);
		builder.setTitle("上傳書籍");
		builder.setMessage(message);
		builder.setNegativeButton("確定", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();

			}
		});

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Either task may never have been created, for example when no button was pressed or the
		// screen was opened without extras, hence the null checks.
		if (ubt != null)
		{
			ubt.detach();

		}
		
		if (gbtt != null)
		{
			gbtt.detach();
		}

	}

	@Override
	public void onResume()
	{
		super.onResume();

	}

	/**
	 * On success, the dialog's button closes the screen. On failure the screen and its typed text
	 * stay, so the user can send again.
	 */
	public void onUploadDone(boolean success)
	{
		if (success)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setCancelable(false);
			builder.setTitle("上傳書籍");

			// Any saved type other than draft, including the empty initial value, shows the upload
			// message.
			if (m_save_as_type.equals("draft"))
			{
				builder.setMessage("儲存草稿成功!");
			}
			else
			{
				builder.setMessage("上傳成功!");
			}

			builder.setNegativeButton("確定", new UploadDialogClickListener_success());
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
		else
		// if failed
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setCancelable(false);
			builder.setTitle("上傳書籍");
			builder.setMessage("上傳失敗, 請檢查您的網路連線");
			builder.setNegativeButton("確定", new UploadDialogClickListener_failed());
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

	}

	private class UploadDialogClickListener_failed implements DialogInterface.OnClickListener
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.cancel();
		}

	}

	private class UploadDialogClickListener_success implements DialogInterface.OnClickListener
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.cancel();
			mActivity.finish();

		}

	}

}
