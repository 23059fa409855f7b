/*
 * Screen that lets a user either sign in or create an account, with two tab buttons switching
 * between a login form and a registration form, starting on the login form. Pressing a send button
 * builds a JSON body and starts a background request task with an endpoint URL and that body. The
 * public onTaskDone_Login and onTaskDone_Register methods take the parsed responses. On success
 * they store credentials, token and user level in shared preferences, set an OK result with a
 * "good" extra and close the screen; on failure they show an alert and keep it open. Registration
 * input is checked locally first, including a policy checkbox whose linked label opens the terms
 * or privacy text in a dialog.
 */
package com.jalnovel.puppy.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.model.LoginResponseBean;
import com.jalnovel.puppy.android.model.RegisterResponseBean;
import com.jalnovel.puppy.android.other.Jalnovel_API_URL;
import com.jalnovel.puppy.android.task.LoginRequestTask;
import com.jalnovel.puppy.android.task.RegisterRequestTask;
import com.jalnovel.puppy.android.util.LoginDataUtil;
import com.jalnovel.puppy.android.util.PuppyToaster;
import com.jalnovel.puppy.android.util.SharedPrefUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ActionBarActivity {
	
	/**
	 * Set to this activity in onCreate and used as the Context for dialogs, tasks, preferences and
	 * toasts, including from the inner listener classes.
	 */
	private LoginActivity mActivity;
	
	private Button mTabButton_1, mTabButton_2, mSendLoginButton, mSendRegisterButton;
	/**
	 * mBox1 is the registration form and mBox2 the login form; selectButton_1 and selectButton_2
	 * each show one and hide the other.
	 */
	private RelativeLayout mBox1, mBox2;
	/**
	 * Holds the most recently opened agreement dialog so that the confirm button's listener can
	 * cancel it.
	 */
	private Dialog mAgreementDialog;
	/**
	 * Its selected state serves as the checkbox value; registration is refused unless it is
	 * selected.
	 */
	private ImageButton m_policy_check_box;
	private TextView m_policy_link_tv;
	private EditText m_login_account_et, m_login_password_et, m_reg_nickname_et, m_reg_email_et, m_reg_pw1_et, m_reg_pw2_et;
	
	/**
	 * Kept so onStop can detach a running request; each send press replaces the field with a new
	 * task.
	 */
	private LoginRequestTask lrt;
	private RegisterRequestTask rrt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle("登入/註冊");
		setContentView(R.layout.activity_login);
		
		// Views must be bound before selectButton_2 runs, because it reads both tab buttons and
		// both boxes.
		connectViewWithObject();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Assigned after binding, but listeners only read it when clicked, which cannot happen
		// before onCreate returns.
		mActivity = this;
		
		selectButton_2();

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item, including the Up arrow enabled in onCreate, closes the screen without
		// calling setResult, so the caller gets the default canceled result, unlike onBackPressed.
		mActivity.finish();
		return true;
	}
	
	private void connectViewWithObject(){
		
		mTabButton_1 = (Button) findViewById(R.id.button_1);
		mTabButton_2 = (Button) findViewById(R.id.button_2);
		// One listener serves both tabs and tells them apart by comparing the clicked view.
		OnClickListener tabL = new OnTabButtonClickListener();
		mTabButton_1.setOnClickListener(tabL);
		mTabButton_2.setOnClickListener(tabL);
		
		mBox1 = (RelativeLayout) findViewById(R.id.register_box);
		m_reg_nickname_et = (EditText) findViewById(R.id.reg_field_nickname);
		m_reg_email_et = (EditText) findViewById(R.id.reg_field_email);
		m_reg_pw1_et = (EditText) findViewById(R.id.reg_field_pw);
		m_reg_pw2_et = (EditText) findViewById(R.id.reg_field_pw_re);
		m_policy_link_tv = (TextView) findViewById(R.id.policy_link_tv);
		m_policy_check_box = (ImageButton) findViewById(R.id.check_read);
		// Starts unchecked each time the views are bound, so agreement must be given again.
		m_policy_check_box.setSelected(false);
		m_policy_check_box.setOnClickListener(new OnPolicyCheckBoxClickListener());
		
		ClickableSpan clickableSpan_1 = new ClickableSpan() {
			  @Override
			  public void onClick(View textView) {
				showAgreementDialog(DEAL_TEXT);
			  }
		};
		
		ClickableSpan clickableSpan_2 = new ClickableSpan() {
			  @Override
			  public void onClick(View textView) {
				showAgreementDialog(PRIVACY_TEXT);
			  }
		};
		
		SpannableString string = new SpannableString("已詳閱約定條款、隱私權聲明");
		
		// Offsets index the label text: characters 3 to 6 (end 7 is exclusive) carry the terms
		// link and characters 8 to 12 the privacy link, while the comma at index 7 stays unlinked.
		// Editing the label text requires moving these offsets.
		string.setSpan(clickableSpan_1, 3, 7, 0);
		string.setSpan(clickableSpan_2, 8, 13, 0);
		m_policy_link_tv.setText(string);
		// Without this movement method the spans are drawn but clicks on them are not delivered.
		m_policy_link_tv.setMovementMethod(LinkMovementMethod.getInstance());
		
		mBox2 = (RelativeLayout) findViewById(R.id.login_box);
		m_login_account_et = (EditText) findViewById(R.id.login_field_account);
		m_login_password_et = (EditText) findViewById(R.id.login_field_pw);
		mSendLoginButton = (Button) findViewById(R.id.login_send_button);
		mSendLoginButton.setOnClickListener(new OnSendButtonsClickListener());
		mSendRegisterButton = (Button) findViewById(R.id.reg_send_button);
		mSendRegisterButton.setOnClickListener(new OnSendButtonsClickListener());

	}
	
	private void showAgreementDialog(String message){
		// A new dialog is built on every open and replaces mAgreementDialog; touches outside are
		// ignored, so the confirm button or the back key closes it.
		mAgreementDialog = new Dialog(mActivity);
		mAgreementDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mAgreementDialog.setContentView(R.layout.agreement_dialog_long);
		mAgreementDialog.setCanceledOnTouchOutside(false);
		
		TextView agreementTV = (TextView) mAgreementDialog.findViewById(R.id.agreement_tv);
		agreementTV.setText(message);
		
		Button ok_button = (Button) mAgreementDialog.findViewById(R.id.button_confirm);
		ok_button.setOnClickListener(new OnAgreementDialogCliclListener());
		
		mAgreementDialog.show();
	}
	
	/**
	 * Makes the first tab look active (white background, black text), dims the second, and shows
	 * only the registration form.
	 */
	private void selectButton_1(){
		mTabButton_1.setBackgroundResource(R.color.theme_color_white);
		mTabButton_1.setTextColor(getResources().getColor(R.color.theme_color_black));
		mTabButton_2.setBackgroundResource(R.color.puppy_dark_grey);
		mTabButton_2.setTextColor(getResources().getColor(R.color.theme_color_white));
		mBox1.setVisibility(View.VISIBLE);
		mBox2.setVisibility(View.GONE);
	}
	
	/**
	 * Mirror of selectButton_1: makes the second tab active and shows only the login form.
	 */
	private void selectButton_2(){
		mTabButton_1.setBackgroundResource(R.color.puppy_dark_grey);
		mTabButton_1.setTextColor(getResources().getColor(R.color.theme_color_white));
		mTabButton_2.setBackgroundResource(R.color.theme_color_white);
		mTabButton_2.setTextColor(getResources().getColor(R.color.theme_color_black));
		mBox1.setVisibility(View.GONE);
		mBox2.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Maps a registration response to an outcome. Null and any code not listed both give the
	 * connection message; each listed failure code picks a message about the e-mail, nickname or
	 * password, with codes 1001 to 1005 sharing one password message. Only code 200 counts as
	 * success.
	 */
	public void onTaskDone_Register(RegisterResponseBean rrb){
				
		if(rrb == null){
			AlertDialog ad = getAlertDialog("未成功註冊", "請檢查您的網路連線");
			ad.show();
		}
		else if(rrb.getResultCode() == 802){
			AlertDialog ad = getAlertDialog("未成功註冊", "電子郵件已被其他人註冊");
			ad.show();
		}
		else if(rrb.getResultCode() == 803){
			AlertDialog ad = getAlertDialog("未成功註冊", "暱稱已被其他人註冊");
			ad.show();
		}
		else if(rrb.getResultCode() == 812){
			AlertDialog ad = getAlertDialog("未成功註冊", "電子郵件和暱稱已被其他人註冊");
			ad.show();
		}
		else if(rrb.getResultCode() == 1001 || rrb.getResultCode() == 1002 || rrb.getResultCode() == 1003
				|| rrb.getResultCode() == 1004 || rrb.getResultCode() == 1005){
			AlertDialog ad = getAlertDialog("未成功註冊", "請檢查您的密碼格式\n*密碼由6-12個英文字母與數字組成");
			ad.show();
		}
		else if(rrb.getResultCode() == 1101){
			AlertDialog ad = getAlertDialog("未成功註冊", "請檢查您的暱稱格式\n*暱稱由中、英、數字6-20個字母組成");
			ad.show();
		}
		else if(rrb.getResultCode() == 1100){
			AlertDialog ad = getAlertDialog("未成功註冊", "請檢查您的電子郵件格式\n*範例: xxx@xxx.com");
			ad.show();
		}
		else if(rrb.getResultCode() == 200){
			// A non-empty registration id from the server overwrites the stored one; null or empty
			// leaves the stored value as it was.
			String gcm_reg_id = rrb.getGcm_reg_id();
			if(gcm_reg_id != null && gcm_reg_id.length() > 0){
				SharedPrefUtil.storeSetting_string(mActivity, "shared_pref_device_gcm_reg_id", gcm_reg_id);
			}
			// E-mail, password and nickname are read from the form fields at this moment, not from
			// the response; only the access token and user level come from rrb.
			LoginDataUtil.storeLoginInfo_sharedPref(mActivity, m_reg_email_et.getText().toString(), m_reg_pw1_et.getText().toString(), 
					rrb.getAccessToken(), m_reg_nickname_et.getText().toString(), rrb.getUserLevel());
			
			// Back press also returns RESULT_OK, so callers tell success apart by this "result"
			// extra.
			Intent returnIntent = new Intent();
			returnIntent.putExtra("result", "good");
			setResult(RESULT_OK, returnIntent);
			
			PuppyToaster.showToast(mActivity, "註冊成功\n歡迎加入Yiabi!");
			
			finish();				
		}
		else{
			AlertDialog ad = getAlertDialog("未成功註冊", "請檢查您的網路連線");
			ad.show();
		}
	}
	
	/**
	 * Only a non-null response with code 200 is a success; every other case, including null, shows
	 * the wrong account or password alert.
	 */
	public void onTaskDone_Login(LoginResponseBean lrb){
		if(lrb != null && lrb.getResultCode() == 200){
			String user_setting_json_string = lrb.getUser_setting_json_string();
			if(user_setting_json_string != null){
				// Settings returned by the server are restored into local preferences before the
				// login info is stored.
				SharedPrefUtil.restoreJSON(mActivity, user_setting_json_string);
			}
			
			String gcm_reg_id = lrb.getGcm_reg_id();
			if(gcm_reg_id != null && gcm_reg_id.length() > 0){
				SharedPrefUtil.storeSetting_string(mActivity, "shared_pref_device_gcm_reg_id", gcm_reg_id);
			}
			
			// Unlike registration, account and nickname come from the response, while the password
			// is taken from the login field.
			LoginDataUtil.storeLoginInfo_sharedPref(mActivity, lrb.getAccount(), m_login_password_et.getText().toString(), lrb.getAccessToken(), 
					lrb.getNickname(), lrb.getUserLevel());
			
			Intent returnIntent = new Intent();
			returnIntent.putExtra("result", "good");
			setResult(RESULT_OK, returnIntent);
			PuppyToaster.showToast(mActivity, "登入成功");
			finish();
		}
		else{
			AlertDialog ad = getAlertDialog("登入失敗", "帳號或密碼輸入錯誤");
			ad.show();
		}
	}
	
	/**
	 * Builds the dialog without showing it, so every caller calls show itself; its single confirm
	 * button only dismisses it.
	 */
	private AlertDialog getAlertDialog(String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("確定", new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	private boolean validateEmailAddress(String email_addr){
		String EMAIL_REGEX = "^[\\w-_\\.+]*[\\w-_\\.]\\@([\\w]+\\.)+[\\w]+[\\w]$";
		 
		return email_addr.matches(EMAIL_REGEX);
	}
	 
	/**
	 * String.matches needs the whole nickname to fit: 1 to 20 characters drawn from dots, ASCII
	 * letters, digits, underscores and CJK unified ideographs. "puppy_01" passes, while "a b"
	 * fails on the space.
	 */
	private boolean validateNickname(String nickname){
		String pattern = "[\\.a-zA-Z0-9_\\p{InCJKUnifiedIdeographs}]{1,20}";
		if(nickname != null && nickname.length() >= 1 && nickname.matches(pattern)){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Produces a body such as {"account":"x","password":"y"}; returns null if a put throws.
	 */
	private String genParam_login(String account, String pw){
		JSONObject jo = new JSONObject();
		try {
			jo.put("account", account);
			jo.put("password", pw);
			return jo.toString();
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The e-mail is sent as the account; the remaining profile keys are sent as empty strings.
	 */
	private String genParam_reg(String nickname, String email, String pw){
		JSONObject jo = new JSONObject();
		try {
			jo.put("account", email);
			jo.put("nickname", nickname);
			jo.put("password", pw);
			jo.put("firstName", "");
			jo.put("lastName", "");
			jo.put("birthDay", "");
			jo.put("gender", "");
			jo.put("phoneNumber", "");
			jo.put("mobile", "");
			return jo.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	// back button pressed
	@Override
	public void onBackPressed(){
		// Back press returns RESULT_OK with "bad" rather than canceling, so the caller reads the
		// extra to learn that no login happened.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("result", "bad");
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Detaches both tasks when the screen stops; a task still running keeps working but is
		// told to let go of this activity.
		if(lrt != null){
			lrt.detach();
		}
		if(rrt != null){
			rrt.detach();
		}
	}

	private class OnPolicyCheckBoxClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			// Toggles the selected state on each tap.
			if(m_policy_check_box.isSelected()){
				m_policy_check_box.setSelected(false);
			}
			else{
				m_policy_check_box.setSelected(true);
			}
		}
	}
	
	private class OnAgreementDialogCliclListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			// Closes whichever agreement dialog was opened most recently.
			mAgreementDialog.cancel();
		}
	}
	
	private class OnSendButtonsClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			// The two checks are independent ifs; login input goes to the server with no local
			// validation.
			if(v.equals(mSendLoginButton)){
				String input_account = m_login_account_et.getText().toString();
				String input_password = m_login_password_et.getText().toString();

				lrt = new LoginRequestTask(mActivity);
				String param = genParam_login(input_account, input_password);
				// The task receives the URL first and the JSON body second.
				lrt.execute(new String[] { Jalnovel_API_URL.getInstance().get_LOGIN(), param });
			}
			if(v.equals(mSendRegisterButton)){
				String nickname = m_reg_nickname_et.getText().toString();
				String email = m_reg_email_et.getText().toString();
				
				String pw1 = m_reg_pw1_et.getText().toString();
				String pw2 = m_reg_pw2_et.getText().toString();
				
				// Every check runs, even after one fails, so the alert lists all problems at once.
				String message = "";
				boolean all_good = true;
				
				if(nickname.length() == 0){
					message += "*請填入暱稱\n";
					all_good = false;
				}
				else{
					if(!validateNickname(nickname)){
						message += "*暱稱: 由中、英、數字6-20個字母組成\n";
						all_good = false;
					}
				}
				
				if(pw1.length() == 0){
					message += "*請填入密碼\n";
					all_good = false;
				}
				if(pw2.length() == 0){
					message += "*請再次確認密碼\n";
					all_good = false;
				}
				// Checked even when a field is empty: pw1 "" with pw2 "abc" adds both the
				// missing-password line and the mismatch line.
				if(!pw1.equals(pw2)){
					message += "*密碼不相符，請再次確認\n";
					all_good = false;
				}
				
				if(email.length() == 0){
					message += "*請填入電子郵件\n";
					all_good = false;
				}
				else{
					if(!validateEmailAddress(email)){
						message += "*電子郵件格式錯誤(範例: xxx@xxx.com)\n";
						all_good = false;
					}
				}
				
				// This last message has no trailing newline because it is always the final entry.
				if(!m_policy_check_box.isSelected()){
					message += "*請確認已詳閱約定條約與隱私權聲明";
					all_good = false;
				}
				
				// The request starts only when every check passed; otherwise the gathered messages
				// are shown and nothing is sent.
				if(all_good){
					String param = genParam_reg(nickname, email, pw1);
					
					rrt = new RegisterRequestTask(mActivity);
					rrt.execute(new String[] { Jalnovel_API_URL.getInstance().get_REGISTER(), param });
				}
				else{
					AlertDialog ad = getAlertDialog("註冊", message);
					ad.show();
				}
			}				
		}
		
	}
	
	private class OnTabButtonClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			if(v.equals(mTabButton_1)){
				selectButton_1();
			}
			if(v.equals(mTabButton_2)){
				selectButton_2();
			}
		}
		
	}
	
	/**
	 * Paragraph separator used when building the two agreement texts below.
	 */
	private static final String two_new_line = "\n\n";

	/**
	 * Privacy text shown in the agreement dialog when the second link in the policy label is
	 * tapped.
	 */
	private static final String PRIVACY_TEXT = "關於個人資料保護，請參閱以下Yiabi 的隱私權聲明："+two_new_line+
			"Yiabi是由「範例科技」所經營；"+
			"為了支持個人資料保護，維護個人隱私權，Yiabi謹以下列聲明，向您說明Yiabi蒐集個人資料之目的、類別、利用範圍及方式、以及您所得行使之權利等事項；"+two_new_line+
			"如果您對於Yiabi的隱私權聲明、以下相關告知事項、或與個人資料保護有關之相關事項有任何疑問，可以和Yiabi服務中心聯絡，Yiabi將儘快回覆說明。"+two_new_line+

			"■ 適用範圍"+two_new_line+
			"Yiabi隱私權聲明及其所包含之告知事項，僅適用於Yiabi所擁有及經營的網站。Yiabi網站內可能包含許多連結、或其他合作夥伴所提供的服務，"+
			"關於該等連結網站或合作夥伴網站的隱私權聲明及與個人資料保護有關之告知事項，請參閱各該連結網站或合作夥伴網站。"+two_new_line+

			"■ 個人資料蒐集之目的與類別"+two_new_line+
			"Yiabi為了行銷、客戶管理與服務、提供電子書及其他電子商務服務、履行法定或合約義務、保護當事人及相關利害關係人之權益、售後服務、以及經營合於營業登記項目或組織章程所定之業務等目的，"+
			"依照各該服務之性質，可能蒐集您的姓名、連絡方式(包括但不限於電話、E-M A IL及地址等)、服務單位、職稱、為完成收款或付款所需之資料、ＩＰ位址、及其他得以直接或間接識別使用者身分之個人資料。"+two_new_line+
			
			"此外，為提升服務品質，Yiabi會依照所提供服務之性質，記錄使用者的IP位址、以及在Yiabi相關網站內的瀏覽活動(例如，使用者所使用的軟硬體、所點選的網頁、所上傳或選擇下載之電子書)等資料，但是這些資料僅供作流量分析和網路行為調查，以便於改善Yiabi相關網站的服務品質，這些資料也只是總量上的分析，不會和特定個人相連繫。"+two_new_line+

			"■ 個人資料的利用"+two_new_line+
			"Yiabi所蒐集的足以識別使用者身分的個人資料，都僅供Yiabi於其內部、依照蒐集之目的進行處理和利用，除非事先說明、或為完成提供服務或履行合約義務之必要、或依照相關法令規定或有權主管機關之命令或要求，否則Yiabi不會將足以識別使用者身分的個人資料提供給第三人（包括境內及境外）、或移作蒐集目的以外之使用。"+two_new_line+
			
			"在合約有效期間內，以及法令所定應保存之期間內，Yiabi會持續保管、處理及利用相關資料。"+two_new_line +

			"■ 資料安全"+two_new_line+
			"Yiabi將以合於產業標準之合理技術及程序，維護個人資料之安全。"+two_new_line+

			"■ 資料當事人之權利"+two_new_line+
			"資料當事人可以請求查詢、閱覽本人的個人資料或要求給予複本，但Yiabi得酌收必要成本和費用。若您的個人資料有變更、或發現您的個人資料不正確，可以向Yiabi要求修改或更正。當蒐集個人資料之目的消失或期限屆滿時，您可要求刪除、停止處理或利用個人資料。但因Yiabi執行職務或業務所必須者，不在此限。"+two_new_line+

			"■ Cookie"+two_new_line+
			"為了便利使用者，Yiabi網站可能使用cookie技術，以便於提供更適合使用者個人需要的服務；cookie是網站伺服器用來和使用者瀏覽器進行溝通的一種技術，它可能在使用者的電腦中儲存某些資訊，Yiabi網站也會讀取儲存在使用者電腦中的cookie資料。"+
			"使用者可以經由瀏覽器的設定，取消、或限制此項功能，但可能因此無法使用部份網站功能。若您想知道如何取消、或限制此項功能，請與Yiabi服務中心聯絡。"+two_new_line+

			"■ 影響"+two_new_line+
			"依照各該服務之性質，為使相關服務得以順利提供、或使相關交易得以順利完成或履行完畢，若您不願意提供各該服務或交易所要求的相關個人資料予Yiabi，並同意Yiabi就該等個人資料依法令規定、以及本隱私權聲明及其相關告知內容為相關之個人資料蒐集、處理、利用及國際傳輸，Yiabi將尊重您的決定，但依照各該服務之性質或條件，您可能因此無法使用該等服務或完成相關交易，Yiabi並保留是否同意提供該等相關服務或完成相關交易之權利。"+two_new_line+

			"■ 修訂之權利"+two_new_line+
			"Yiabi有權隨時修訂本隱私權聲明及相關告知事項，並得於修訂後公佈在Yiabi網站上之適當位置，不另行個別通知，您可以隨時在Yiabi網站上詳閱修訂後的隱私權聲明及相關告知事項。";
	
	/**
	 * Terms text shown in the agreement dialog when the first link in the policy label is tapped.
	 */
	private static final String DEAL_TEXT = "Yiabi服務約定條款"+two_new_line+
			
			"歡迎您使用Yiabi服務。Yiabi服務係由「範例科技」(以下稱本公司)所建置提供，所有使用Yiabi服務的使用者，都應該詳細閱讀下列約定條款。"+
			"這些約定條款訂立的目的，是為了保護本公司及使用者的權益，並構成使用者與本公司之間的契約。"+
			"使用者完成註冊程序、或開始使用Yiabi服務時，即視為已知悉、了解並同意本約定條款的所有約定："+two_new_line+

			"一、Yiabi服務"+two_new_line+
			
			"1. Yiabi是電子書雲端存取服務平台，由使用者自行上傳電子書或其它可供閱讀之內容，供自己或不特定第三人存取或下載閱讀。"+two_new_line+
			
			"2. 使用者依Yiabi當時所定之方式及程序完成註冊後，得依Yiabi系統當時所建置之功能及方式，使用Yiabi服務；本公司得隨時新增、減少、或變更Yiabi服務內容、功能及使用條件之全部或一部。"+two_new_line+
			
			"3. Yiabi部分內容或服務可能為付費後始得使用之內容或服務；關於付費內容或服務之費率及收費方式等，均依Yiabi當時所定之收費辦法定之。"+two_new_line+
			
			"4. Yiabi可能會主動、或依會員之訂閱，寄送定時或不定時的各式電子報給會員，若會員不想收到會員電子報，可以到下列網址取消訂閱：newsletter@mail.example。"+two_new_line+

			"二、帳號、密碼與安全性"+two_new_line+
			
			"1. 使用者應依Yiabi當時所定之方式及程序完成註冊，並擔保所提供的所有資料均為正確且即時之資料。如使用者所提供之資料事後有變更，使用者應即時更新所留存之資料。如使用者未即時提供資料、未按指定方式提供資料、或所提供之資料不正確或與事實不符，本公司保留不經事先通知，隨時拒絕或暫停對該使用者提供相關服務之全部或一部。"+two_new_line+
			
			"2. 使用者得自行選擇帳號名稱(或暱稱)和密碼，但使用者有妥善自行保管及保密之義務，不得透漏或提供予第三人使用，對於以特定帳號名稱(或暱稱)及其相應密碼使用相關服務之行為、以及登入系統後之所有行為，均應由持有該帳號名稱(或暱稱)和密碼之使用者負責。"+two_new_line+
			
			"3. 使用者如發現或懷疑其帳號名稱(或暱稱)和密碼被第三人冒用或不當使用，應立即通知本公司，以利本公司及時採取適當之因應措施；但該等因應措施不得解釋為本公司因此而明示或默示對該使用者負有任何形式之賠償或補償義務。"+two_new_line+

			"三、個人資料保護"+two_new_line+
			
			"1. 本公司會保護每一位使用者的個人資料，對於使用者所提供的個人資料，除了使用者可能涉及違法、侵權、違反約定條款、或經本人同意外，本公司不會將使用者個人資料提供給第三人，包括贊助的廣告廠商。"+two_new_line+
			
			"2. 部分服務可能是由本公司合作夥伴所經營或提供服務，為對使用者提供該等\t服務，可能必須將使用者的個人資料提供給該等合作夥伴，如果使用者不願意將個人資料揭露給該等合作夥伴，可以選擇不使用各該特定服務，但如使用者選擇使用該等特定服務，本公司會在適當頁面告知使用者後，將使用者個人資料揭露給該等特定服務的合作夥伴。"+two_new_line+
			
			"3. 在下列情況下，本公司有可能會查看、或將使用者個人資料提供給相關政府\t機關、或主張其權利受侵害並提出適當證明之第三人："+two_new_line+
			
			"(1) 依法令規定、或依司法機關或其他相關政府機關之命令；"+two_new_line+
			
			"(2) 使用者涉及違反法令、侵害第三人權益、或違反約定條款；"+two_new_line+
			
			"(3) 為維護其他使用者、Yiabi服務經營者、或其他第三人之合法權益；"+two_new_line+
			
			"(4) 為維護本系統之安全及其正常運作。"+two_new_line+

			"四、資料儲存"+two_new_line+
			
			"1. 使用者應自行備份其所上傳、刊載或儲存於Yiabi服務系統內的所有資料。\tYiabi將依當時系統所設定之方式及處理能量，定期備份使用者所儲存的資料，但不擔保使用者所儲存的資料將全部被完整備份；使用者同意，除有重大過失外，本公司不需對未及時儲存或備份之資料、或儲存或備份失敗的資料負責。"+two_new_line+
			
			"2. 本公司不擔保使用者所上載的資料將被正常顯示、亦不擔保資料傳輸的正確\t性；如使用者發現本系統有錯誤或疏失，應立即通知本公司。"+two_new_line+

			"五、使用者行為"+two_new_line+
			
			"1. 使用者上傳或刊載於Yiabi服務系統之資料（包括且不限於文字、圖片、及其他資料），均由電腦系統自動依使用者之指令，上傳、刊載或儲存於服務系統內，並依使用者之選擇，於上傳後供使用者自己或不特定第三人存取或下載，本公司不負責審查、核對或編輯。"+two_new_line+
			
			"2. 使用者應擔保其所上傳之所有資料，絕無違反法令或侵害第三人權益之虞，包括但不限於涉及侵害他人智慧財產權、誹謗或妨害他人名譽或商譽、詐欺、猥褻、色情、或賭博等。"+two_new_line+
			
			"3. 如使用者所上傳、刊載、或儲存之任何文字、圖片、或其他著作或資料，有任何違反法令或侵害第三人權益之虞、或違反本約定條款、或經第三人或主管機關主張涉及侵權或其他合法性爭議，本公司得隨時不經事先通知，直接加以刪除、移置或停止存取；涉及該等情事之使用者，除應自負因此所生之法律\t責任外，對於本公司因此所受之損害及所支出之費用，並應負賠償及償還之責任。"+two_new_line+

			"六、權利歸屬及授權"+two_new_line+
			
			"使用者自行上傳、刊載及儲存於Yiabi服務系統內之所有著作及資料，其著作權或其他智慧財產權仍歸屬於原合法權利人所有；但使用者除應擔保該等著作或資料絕無違反法令或侵害第三人權益之虞外，並同意授權本公司得儲存、刊載\t於Yiabi服務系統上，並得經由Yiabi服務系統，以本公司所認為適當之方式，\t包括為配合不同軟體或硬體設備所製作或轉換之各種不同版本或格式，例如適合於不同作業系統或硬體之不同版本或格式等，提供予特定或不特定之人於線上瀏覽、查詢、檢索、下載、離線閱讀或接收。使用者並同意授權本公司得自行挑選使用者已上傳、刊載及儲存於Yiabi服務系統內之著作及資料，單獨、彙整、或與其他使用者之著作及資料集結後發行電子報或類似電子訊息，包括但不限於使用於為配合本公司及各項服務之行銷或推廣目的所發送之電子報及相關訊息。除了隨同Yiabi服務一起移轉或再授權外，本公司不會將使用者所上\t傳、刊載及儲存的著作及資料單獨轉讓或再授權予第三人，也不會單獨、或集結後以專書之形式印刷出版。"+two_new_line+

			"七、責任排除及限制"+two_new_line+
			
			"1. 本公司所提供之Yiabi服務，僅依當時所定之功能及現況提供使用，對於使用者之特定要求或需求，包括但不限於速度、安全性、可靠性、完整性、正確性及不會斷線和出錯等，本公司不負任何明示或默示之擔保或保證責任。"+two_new_line+
			
			"2. 本公司不保證任何檔案或資料之傳送及儲存均係可靠且正確無誤，亦不保證所儲存或所傳送之檔案或資料之安全性、可靠性、完整性、正確性及不會斷線和出錯等，因各該檔案或資料傳送或儲存失敗、遺失或錯誤等所致之損害，除因重大過失所致者外，本公司不負賠償責任。"+two_new_line+

			"八、終止服務"+two_new_line+
			
			"1. 基於公司運作，本公司保留隨時停止提供Yiabi服務之全部或一部之權利，除付費服務依當時所定退費辦法處理外，本公司不因此而對使用者負賠償或補償之責任。"+two_new_line+
			
			"2. 如使用者違反本約定條款，本公司得對該使用者暫停或終止提供服務，且不\t因此而對該使用者負任何賠償或補償之責任。"+two_new_line+

			"九、約定條款之修改"+two_new_line+
			
			"本公司保留隨時修改本約定條款之權利。修改後的內容，將經由Yiabi服務系統公告或通知使用者；如使用者繼續使用Yiabi服務，即視為同意修改後之內容。"+two_new_line+

			"十、準據法及管轄權"+two_new_line+
			
			"本約定條款如有未盡事宜，應依中華民國法令解釋及補充之。因Yiabi服務、或本約定條款所發生之爭議，如因此而涉訟，除中華民國法令另有強制規定者應依其規定外，以台灣台北地方法院為第一審管轄法院。";

}
