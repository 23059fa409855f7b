/*
 * Handles text shared into the app through a send intent and turns it into a cutting request.
 * onCreate first points the Cutting_API_URL singleton at the saved server or a built-in address,
 * then handleSendText checks that the text is a single web URL and reads the login token from the
 * puppy_user preferences. With a token it runs a CuttingTask whose every listener callback shows a
 * toast and closes the activity. Without one, it opens MainActivity flagged for login.
 */
package com.jalnovel.puppy.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Patterns;

import com.jalnovel.puppy.android.other.Cutting_API_URL;
import com.jalnovel.puppy.android.task.CuttingTask;
import com.jalnovel.puppy.android.util.PuppyToaster;
import com.jalnovel.puppy.android.util.JalnovelToolUtil;

public class CuttingTaskActivity extends Activity{
	private Activity mActivity;
	private CuttingTask mCuttingTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = this;
		
		// 未設定server時使用預設網址
		String server_url = JalnovelToolUtil.loadServerSetting();
		// The base address is set before handleSharedIntent runs, because that path asks the same
		// singleton for the cutting URL.
		if(server_url.equals("")){
			Cutting_API_URL.getInstance().baseUrl = "https://www.bookstore.example";
		} else{
			Cutting_API_URL.getInstance().baseUrl = server_url;
		}
		
		handleSharedIntent();
	}

	private void handleSharedIntent() {
		
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		// Only a send action with type text/plain gets past here; any other intent does no work in
		// this activity.
		if(Intent.ACTION_SEND.equals(action) && type != null) {
			if("text/plain".equals(type)) {
				
				handleSendText(intent);
			}
		}
		
	}

	private void handleSendText(Intent intent) {
		
		String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		
		if(sharedText != null) {
			
			// 1. 擷取分享網址
			boolean isUrlValid = Patterns.WEB_URL.matcher(sharedText).matches();
			if(!isUrlValid){
				PuppyToaster.showCuttingToast(mActivity, "非有效網址，無法cutting。");
				mActivity.finish();
			} else{
				
				// ================= 2. 取得使用者登入資訊 ======================
				SharedPreferences pref = getSharedPreferences("puppy_user", Context.MODE_PRIVATE);
				// A missing token reads as null, which counts as logged out; the nickname may also
				// be null and is passed on as it is.
				String access_token = pref.getString("shared_pref_access_token", null);
				String nickname = pref.getString("shared_pref_user_nickname", null);
				if(access_token != null){
					// ================= 3. 開始Cutting ========================
					mCuttingTask = new CuttingTask(new CuttingTask.CuttingTaskListener() {
					
						@Override
						public void onFail() {
							PuppyToaster.showCuttingToast(mActivity, "cutting失敗！");
							mActivity.finish();
						}
						
						@Override
						public void onComplete() {
							PuppyToaster.showCuttingToast(mActivity, "cutting成功！");
							mActivity.finish();
						}
						
						@Override
						public void onHadCutted() {
							PuppyToaster.showCuttingToast(mActivity, "cutting已存在。");
							mActivity.finish();
						}
						
						@Override
						public void onBlockCutting() {
							PuppyToaster.showCuttingToast(mActivity, "此網址不支援Cutting。");
							mActivity.finish();
						}
					});
					// The task gets two arguments: the cutting URL and a parameter built from the
					// token, the shared URL and the nickname.
					mCuttingTask.execute(Cutting_API_URL.getInstance().get_CUTTING_URL(), Cutting_API_URL.getInstance().genCuttingTaskParam(access_token, sharedText, nickname));
					
				} else{
					PuppyToaster.showCuttingToast(mActivity, "請先登入yiabi電子書再進行cutting，謝謝！");
					
					Intent newIntent = new Intent(mActivity, MainActivity.class);
					Bundle bundle = new Bundle();
					// The extra is stored under the key bundle_cutting_share for MainActivity to
					// read.
					bundle.putString("bundle_cutting_share", "goToLoginActivity");
					newIntent.putExtras(bundle);
					startActivity(newIntent);
					mActivity.finish();
				}
			}
		}
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		// The task stays null when no cutting was started, as with an invalid URL or no login.
		if(mCuttingTask != null) mCuttingTask.detach();
	}
	
	/**
	 * Starts the overlay service, then closes this activity.
	 */
	private void showButtons() {
		Intent intent = new Intent(mActivity, CuttingTaskService.class);
		startService(intent);

		mActivity.finish();
	}
}
