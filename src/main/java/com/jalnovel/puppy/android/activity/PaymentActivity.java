/*
 * Shows a purchase confirmation screen for one book, filled from the launching intent's extras,
 * and makes sure a user is signed in before the account name is shown. onCreate binds the views,
 * attaches the shared button listener, reads the extras and only then checks the stored access
 * token, because every text setter writes into the bound views. With no token it starts the login
 * screen with request code 1 and waits for onActivityResult, which either shows the saved user
 * name or closes the screen. onDownloadBookDone reports a failed download in a dialog, and onStop
 * detaches the download task when one is held.
 */
package com.jalnovel.puppy.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.task.DownloadBookRequestTask;
import com.jalnovel.puppy.android.util.SharedPrefUtil;

public class PaymentActivity extends Activity {
		
	/**
	 * Set to this in onCreate; the inner and anonymous listeners use it to reach the activity.
	 */
	private PaymentActivity mActivity;
	private Context mContext;
	
	private ImageView mBookCoverImageView;
	private TextView mBookTitle;
	private TextView mBookAuthor;
	private TextView mBookPrice;
	private TextView mUserAccountName;
	private Button mConfirmButton;
	private Button mCancelButton;
	
	/**
	 * Copied from the intent extras in getExtraData; any key the caller left out stays null.
	 */
	private String book_title;
	private String book_author;
	private String product_id;
	private String image_file_url;
	private String image_file_name;
	private String content_file_url;
	private String content_file_name;
	/**
	 * Decoded cover, or null when the extras carry no cover bytes or the bytes do not decode.
	 */
	private Bitmap coverImage;
	
	private DownloadBookRequestTask dbrt;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment);
		// Keeps the soft keyboard hidden when the window opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		mActivity = this;
		mContext = this;
		
		// Must run before the two calls below, since both the listener setup and the extras step
		// write into these views.
		connectLayoutWithObjects();
		
		setButtonListeners();
		
		getExtraData();
		
		// Either fills in the account name now or starts the login flow, whose answer arrives
		// later in onActivityResult.
		checkLoginStatus();
	
	}
	
	private void checkLoginStatus() {
		
		// An empty string is the default, so a missing token and an empty saved token both count
		// as signed out.
		String access_token = SharedPrefUtil.getSetting_string(mActivity, "shared_pref_access_token", "");
		if (access_token.length() > 0) {
	
			
			updateUserAccountName();
			
		}
		else {
			
			Intent i = new Intent(mActivity, LoginActivity.class);
			// Request code 1 is the value onActivityResult checks for.
			mActivity.startActivityForResult(i, 1);
			
		}
		
	}
	
	private void updateUserAccountName() {
		// Falls back to an empty string, which shows the label with nothing after it.
		String account_name = SharedPrefUtil.getSetting_string(mActivity, "shared_pref_user_name", "");
		setUserAccountName(account_name);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes, and any result code but RESULT_OK, leave the screen as it is.
		if (requestCode == 1) {
			if(resultCode == RESULT_OK) {
				String result = data.getStringExtra("result");
				// Result text other than good or bad is ignored, leaving the account label
				// untouched and the screen open.
				if (result.equals("good")) {
					updateUserAccountName();
				}
				else if (result.equals("bad")) {
					finish();
				}
			}
		}
	}
	
	
	private void getExtraData() {
		// Callers must start this screen with an extras bundle, because getExtras() returns null
		// otherwise and this first lookup would fail.
		product_id = getIntent().getExtras().getString("product_id");
		book_title = getIntent().getExtras().getString("book_title");
		book_author = getIntent().getExtras().getString("book_author");
		image_file_url = getIntent().getExtras().getString("image_file_url");
		image_file_name = getIntent().getExtras().getString("image_file_name");
		content_file_url = getIntent().getExtras().getString("content_file_url");
		content_file_name = getIntent().getExtras().getString("content_file_name");
		// The price is only displayed, so it is kept as a local rather than a field.
		String bookPrice = getIntent().getExtras().getString("book_price");
		
		byte[] cover_byteArray = getIntent().getExtras().getByteArray("cover_image");
		// Absent cover bytes give a null bitmap instead of a decode call.
		if (cover_byteArray == null) {
			coverImage = null;
		}
		else {
			coverImage = BitmapFactory.decodeByteArray(cover_byteArray, 0, cover_byteArray.length);
		}
		
		// A null string prints as the word null after its label, because the setters concatenate
		// it.
		setBookAuthor(book_author);
		setBookTitle(book_title);
		setBookPrice(bookPrice);
		setBookCover(coverImage);
	}

	
	
	private void setUserAccountName(String name) {
		mUserAccountName.setText("您的帳號: " + name);
	}

	/**
	 * One listener serves both buttons and tells them apart by comparing the clicked view.
	 */
	private class OnBuyButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// the confirm button has no action yet; only cancel closes the screen
			if(v.equals(mCancelButton)) {
				mActivity.finish();
			}
		}
	}
	
	/**
	 * Null is ignored, so the layout's own image stays in place.
	 */
	private void setBookCover(Bitmap image) {
		if (image != null) {
			mBookCoverImageView.setImageBitmap(image);
		}
	}

	private void setBookPrice(String text) {
		// Callers pass the bare amount: 120 becomes 刷卡金額: NT$120.
		mBookPrice.setText("刷卡金額: NT$" + text);
	}

	private void setBookAuthor(String name) {
		mBookAuthor.setText("作者: " + name);
	}

	private void setBookTitle(String text) {
		mBookTitle.setText("書名: " + text);
	}
	
	
	private void setButtonListeners() {
		View.OnClickListener listener = new OnBuyButtonClickListener();
		mConfirmButton.setOnClickListener(listener);
		mCancelButton.setOnClickListener(listener);
	}
	
	
	
	/**
	 * Looks up each view by id in the layout set in onCreate; this must run after setContentView
	 * or the lookups find nothing.
	 */
	private void connectLayoutWithObjects() {
		mBookCoverImageView = (ImageView) findViewById(R.id.b_b_s_book_cover_image_view);
		mBookTitle = (TextView) findViewById(R.id.b_b_s_book_title);
		mBookAuthor = (TextView) findViewById(R.id.b_b_s_book_author);
		mBookPrice = (TextView) findViewById(R.id.b_b_s_price);
		mUserAccountName = (TextView) findViewById(R.id.p_s_buyer_account);
		mConfirmButton = (Button) findViewById(R.id.a_p_confirm_button);
		mCancelButton = (Button) findViewById(R.id.a_p_cancel_button);
	
	}
	
	
	
	/**
	 * Called with the outcome of a book download; only a failure is acted on here, through a
	 * dialog the user must dismiss with its single button.
	 */
	public void onDownloadBookDone(boolean isSuccessful, String product_id, String book_title, String book_author, String local_image_file_path, String local_content_file_path, String book_privacy) {

		// Final copies let the anonymous listener below capture the parameters.
		final String f_local_content_file_path = local_content_file_path;
		final String f_product_id = product_id;
		DialogInterface.OnClickListener okDialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        // Opens the reader on the downloaded file, keyed by product id, then closes this
		        // screen.
		        case DialogInterface.BUTTON_POSITIVE:
		        	Intent intent = new Intent(mContext, ReaderActivity.class);
		        	intent.putExtra("local_content_file_path", f_local_content_file_path);
		        	intent.putExtra("book_uid", f_product_id);
		        	mActivity.startActivityForResult(intent, 1);
		        	
					dialog.cancel();
					mActivity.finish();
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		        	dialog.cancel();
					mActivity.finish();
		            break;
		        }
		    }
		};
		
		// The failure dialog has only a negative button, so only that case is handled, and the
		// screen stays open after dismissal.
		DialogInterface.OnClickListener failDialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_NEGATIVE:
		        	dialog.cancel();
		            break;
		        }
		    }
		};
		
		if (!isSuccessful) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			// Neither back nor an outside touch closes the dialog; the 確定 button is the only way
			// out.
			builder.setCancelable(false);
			builder.setTitle("購買失敗");
			builder.setMessage("書籍下載失敗, 請重新下載").setNegativeButton("確定", failDialogClickListener);
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
		
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		if (dbrt != null) {
			dbrt.detach();
		}
	}
	
}
