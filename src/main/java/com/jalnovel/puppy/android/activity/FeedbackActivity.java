/*
 * Collects a feedback report and emails it to the service address. On entry it prefills product
 * name and id from the intent extras and, with no stored access token, starts LoginActivity for a
 * result and closes if login does not come back good. The user picks a question type in a
 * single-choice dialog, which sets m_question_type_choice and the type label, and writes a
 * message. The send button validates both, builds a Mail and runs SendMailTask, whose result
 * reaches onSendMessageDone to show a success or failure dialog. onStop detaches any running mail
 * task.
 */
package com.jalnovel.puppy.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.mail.Mail;
import com.jalnovel.puppy.android.task.SendMailTask;
import com.jalnovel.puppy.android.util.SharedPrefUtil;

public class FeedbackActivity extends ActionBarActivity {
	
	private FeedbackActivity mActivity;
	
	/**
	 * -1 means no type has been chosen yet; sendMessage refuses to send while it is negative, and
	 * the dialog then preselects the first item.
	 */
	private int m_question_type_choice = -1;
	
	private RelativeLayout mQuestionTypeClickBox;
	
	private TextView mQuestionTypeTextView;
	private EditText mMessageTextET;
	private EditText mProductNameET;
	private EditText mProductIdET;
	private Button mSendButton;
	
	// send email
	private SendMailTask smt;
	/**
	 * Request code used when starting LoginActivity and matched in onActivityResult.
	 */
	private final int START_ACTIVITY_LOGIN = 1;
	
	/**
	 * Both stay empty unless the launching intent has extras; if it does, they take whatever those
	 * extras hold for these keys.
	 */
	private String product_id = "";
	private String product_name = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden when the form opens, even though it has text fields.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		getSupportActionBar().setTitle("意見回饋");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.activity_feedback);
		mActivity = this;
		
		Bundle extra = getIntent().getExtras();
		if(extra != null){
			product_id = extra.getString("product_id");
			product_name = extra.getString("product_name");
		}
		
		connectViewWithObject();
		
		// 一進入就檢查是否為登入狀態，直接強迫登入，若不登入則直接關閉本Activity
		if(SharedPrefUtil.getSetting_string(mActivity, "shared_pref_access_token", "").equals("")){
			Intent in = new Intent(mActivity, LoginActivity.class);
			mActivity.startActivityForResult(in, START_ACTIVITY_LOGIN);
		}
	}
	
	private void showChooseQuestionTypeDialog(){
		
		final CharSequence[] questionChoices = {"內容亂碼", "無法閱讀", "無法購買", "App端問題", "其他"};
		// Reopening the dialog highlights the current choice, or item 0 before any choice is made.
		int poisition = 0;
		if(m_question_type_choice >= 0){
			poisition = m_question_type_choice;
		}
			
		AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(mActivity);
		dialogbuilder.setTitle("請選擇問題類型");
		dialogbuilder.setSingleChoiceItems(questionChoices, poisition, new FeedbackActivity.OnQuestionTypeDialogClickListener());
		
		AlertDialog dialog = dialogbuilder.create();
		dialog.show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, including the home/up arrow, simply closes the activity.
		mActivity.finish();
		return true;
	}
	
	
	// 與物件連結
	private void connectViewWithObject(){
		
		mQuestionTypeClickBox = (RelativeLayout)findViewById(R.id.select_type_rl);
		mQuestionTypeClickBox.setOnClickListener(new OnQuestionTypeClickListener());
		
		mQuestionTypeTextView = (TextView)findViewById(R.id.language_selection_tv);
		
		mMessageTextET = (EditText)findViewById(R.id.message_edit_text);
		
		mProductNameET = (EditText)findViewById(R.id.product_name_et);
		mProductNameET.setText(product_name);
		
		mProductIdET = (EditText)findViewById(R.id.product_id_et);
		mProductIdET.setText(product_id);
		
		mSendButton = (Button)findViewById(R.id.send_button);
		mSendButton.setOnClickListener(new OnSendButtonClickListener());
	}

	private void sendMessage(){
		
		String message_body = mMessageTextET.getText().toString();
		
		// Both a question type and a message are required; for example, choice -1 with any text,
		// or any choice with an empty message, shows the prompt instead. A message of only spaces
		// still counts as filled.
		if(m_question_type_choice < 0
			|| message_body.length() == 0){
			
			showDialog("送出意見回饋", "*請選擇問題選項\n*請填寫問題說明");
			
		} else{
			sendMail();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch(requestCode){
			case START_ACTIVITY_LOGIN:{
				// No result data, as when the user backs out of login, closes the feedback form;
				// so does a result of "bad".
				if(data == null){
					mActivity.finish();
				} else{
					if(data.getStringExtra("result").equals("bad")){
						mActivity.finish();
					}
				}
				break;
			}
		}
	}
	
	private void showDialog(String title, String message){
		
		AlertDialog.Builder dialog_builder = new AlertDialog.Builder(mActivity);
		// The prompt can only be closed with its button, not with back or a touch outside.
		dialog_builder.setCancelable(false);
		dialog_builder.setTitle(title);
		dialog_builder.setMessage(message);
		dialog_builder.setNegativeButton("確定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		final AlertDialog dialog = dialog_builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	// =========================================================================================
	// 寄出意見回饋
	// =========================================================================================
	private void sendMail(){
		// ============= Prepare email parameter ==========================
		// The feedback account's password is a setting of the device (the system property
		// "mail.smtp.password"), so none ships inside the app.
		Mail m = new Mail("feedback@mail.example", System.getProperty("mail.smtp.password", "")); 

		// One recipient; the sender is the same account the Mail was created with.
		String[] toArr = {"service@mail.example"}; 
		m.setTo(toArr); 

		m.setFrom("feedback@mail.example");
		
		String question_type = mQuestionTypeTextView.getText().toString();
		// The label already carries the "類別: " prefix, so choosing item 4 gives the subject
		// "Yiabi意見回饋 - 類別: 其他". sendMessage only gets here once a type has been chosen, so the
		// label has been set.
		m.setSubject("Yiabi意見回饋 - " + question_type); 
		
		String user_email = SharedPrefUtil.getSetting_string(mActivity, "shared_pref_user_name", "");
		// Reads the edit fields, not the fields filled from the extras, so any edits the user made
		// are what gets sent.
		String product_name = mProductNameET.getText().toString();
		String product_id = mProductIdET.getText().toString();
		String message = mMessageTextET.getText().toString();
		String body = "寄件人:\n" + user_email + "\n\n"
				+ "商品名稱:\n" + product_name + "\n\n"
				+ "商品編號:\n" + product_id + "\n\n"
				+ "問題說明:\n" + message;
		
		m.setBody(body);
		// Kept in a field so that onStop can detach the task.
		smt = new SendMailTask(mActivity, m);
		smt.execute("");
	}

	/**
	 * Public so the mail task can report back. On success, the dialog's button closes the
	 * activity; on failure, the form stays open for another try.
	 */
	public void onSendMessageDone(boolean isSentSuccess){
		
		if(isSentSuccess){
			
			AlertDialog ad = getSendMessageResultDialog_success("意見回饋", "意見回饋已成功送出");
			ad.show();
			
		} else{
			
			AlertDialog ad = getAlertDialog("意見回饋未成功送出", "請檢查您的網路連線");
			ad.show();
		}
	}
	
	private AlertDialog getSendMessageResultDialog_success(String title, String message){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mActivity.finish();
			}
		});
		
		AlertDialog ad = builder.create();
		return ad;
	}
	
	private AlertDialog getAlertDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		AlertDialog ad = builder.create();
		return ad;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(smt != null){
			// Only set once a send has started, so it is null until the first send.
			smt.detach();
		}
	}
	
	// =================================================================================================
	// class
	// =================================================================================================
	private class OnQuestionTypeClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			showChooseQuestionTypeDialog();
		}
	}
	
	private class OnQuestionTypeDialogClickListener implements DialogInterface.OnClickListener{

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The dialog closes on the first tap, so one tap both picks the type and dismisses the
			// list.
			dialog.cancel();
			
			// which is the index into questionChoices, so each case stores that index and shows
			// the same label with a prefix.
			switch(which){
			case 0:
				m_question_type_choice = 0;
				mQuestionTypeTextView.setText("類別: 內容亂碼");
				break;
			case 1:
				m_question_type_choice = 1;
				mQuestionTypeTextView.setText("類別: 無法閱讀");
				break;
			case 2:
				m_question_type_choice = 2;
				mQuestionTypeTextView.setText("類別: 無法購買");
				break;
			case 3:
				m_question_type_choice = 3;
				mQuestionTypeTextView.setText("類別: App端問題");
				break;
			case 4:
				m_question_type_choice = 4;
				mQuestionTypeTextView.setText("類別: 其他");
				break;
			}
		}
	}
	
	private class OnSendButtonClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			sendMessage();
		}
	}
}
