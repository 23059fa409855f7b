/*
 * Runs a full-screen book reader screen. It takes the book's file path, UID and privacy value from
 * the launching intent, connects the layout's overlay views to click listeners, and passes user
 * actions on to a BookPageSurfaceView. Reader settings (text size, goggle overlay, color theme,
 * chapter length) live in the "puppy_user" SharedPreferences file: dialogs read them to preselect
 * buttons, and listeners write them and push each change to the surface view. Bookmarks are added
 * and removed through BookmarkDBManipulator, and a shared flag for whether the bookmark icon is
 * showing decides which of the two a toggle does. Reading progress is saved in onPause, and a
 * first-run instruction overlay steps through three images before sliding up a panel that asks
 * whether to keep showing it.
 */
package com.jalnovel.puppy.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.model.Bookmark;
import com.jalnovel.puppy.android.model.Page;
import com.jalnovel.puppy.android.other.JalnovelConstants;
import com.jalnovel.puppy.android.util.BookmarkDBManipulator;
import com.jalnovel.puppy.android.util.MarkerUtil;
import com.jalnovel.puppy.android.util.PuppyToaster;
import com.jalnovel.puppy.android.util.ReadingProgressUtil;
import com.jalnovel.puppy.android.util.SharedPrefUtil;
import com.jalnovel.puppy.android.view.BookPageSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Public methods let other code read the intent values and show or hide the highlight bar, menu
 * bar, progress layout and bookmark icon. Private listeners handle the buttons, and each listener
 * finds out which button was pressed by comparing the clicked view with these fields.
 */
public class ReaderActivity extends FragmentActivity {

	/**
	 * Chapter length codes. The chapter length dialog maps its choices 0, 1 and 2 to 100, 101 and
	 * 102, passes the code to the surface view, and maps a stored code back to a preselected
	 * choice.
	 */
	public final static int CHAPTER_LENGTH_5 	= 100;
	public final static int CHAPTER_LENGTH_10 	= 101;
	public final static int CHAPTER_LENGTH_15 	= 102;
	public final static int CHAPTER_LENGTH_NONE	= 50;

	/**
	 * Holds null rather than an empty string when the intent gave no path; onCreate does this
	 * conversion.
	 */
	private String m_local_content_file_path;
	private Dialog mThemeDialog;
	private ReaderActivity mActivity;
	/**
	 * These are reassigned each time showThemeSelectionDialog builds a new dialog, so the
	 * listeners compare clicks against the buttons of the most recent dialog.
	 */
	private ImageButton button_goggle, button_white, button_black, button_comfort;
	private String mBookUID;
	private String mBookPrivacy;
	private BookPageSurfaceView mBookPageSurfaceView;
	private LinearLayout mHighlightFunctionBar;
	private Button mHighlightButtonCancel;
	private Button mHighlightButtonOk;
	private View mMenuBar;
	private Button mMenuButton_1, mMenuButton_2, mMenuButton_3, mMenuButton_4, mMenuButton_5, mMenuButton_6;

	private ImageButton mMenuButton_text_size_1, mMenuButton_text_size_2, mMenuButton_text_size_3, mMenuButton_text_size_4, mMenuButton_text_size_5, mMenuButton_text_size_6;

	/**
	 * Changed only by showBookmarkIcon. It decides whether the bookmark toggle deletes or inserts
	 * and which label menu button 1 shows.
	 */
	private boolean bookmark_icon_is_showing = false;
	private ImageButton mBookmarkIconButton;

	private View mGoggleView;

	private ImageView mInstructionIV;
	/**
	 * Counts taps on the instruction image: at 0 a tap shows image 2, at 1 it shows image 3, and
	 * at 2 it hides the image and slides the panel up.
	 */
	private int instruction_click_count = 0;
	private RelativeLayout mLoadProgressLayout;
	private RelativeLayout mNeedInstructionLayout;
	private Button mButton_Instruction_Ok;
	private Button mButton_Instruction_No;
	private Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView. Requesting them afterwards
		// makes the framework throw.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The launching intent must carry all three extras as strings, because the checks below
		// call equals on the path and the UID.
		m_local_content_file_path = this.getIntent().getExtras()
				.getString("local_content_file_path");

		mBookUID = this.getIntent().getExtras()
				.getString("book_uid");

		mBookPrivacy = this.getIntent().getExtras()
				.getString("book_privacy");

		setContentView(R.layout.activity_reader);
		mContext = this;
		mActivity = this;
		
		// An empty path becomes null, so getLocalContentFilePath reports "no local file" as null.
		if(m_local_content_file_path.equals("")) {
			m_local_content_file_path = null;
		}
		// An empty UID is replaced with "XD", so bookmarks, the bookmark list and reading progress
		// are always keyed by a non-empty value.
		if(mBookUID.equals("")) {
			mBookUID = "XD";
		}

		// This has to come after setContentView, because findViewById searches the layout that
		// call inflated.
		connectLayoutWithObjects();
	}

	/**
	 * A stored goggle value of 0, or no stored value, hides the overlay; any other value shows it.
	 * This runs on every resume and after the goggle button is toggled.
	 */
	private void showHideGoggle() {
		SharedPreferences prefs = getSharedPreferences("puppy_user", Context.MODE_PRIVATE);
		int goggle_choice = prefs.getInt("shared_pref_reader_goggle", 0);
		if(goggle_choice == 0) {
			mGoggleView.setVisibility(View.INVISIBLE);
		} else {
			mGoggleView.setVisibility(View.VISIBLE);
		}
		// Asks the parent to recompute the transparent region over the SurfaceView, so the
		// overlay's new visibility is reflected on top of the surface.
		mGoggleView.getParent().requestTransparentRegion(mBookPageSurfaceView);
	}

	public String getBookPrivacy() {
		return mBookPrivacy;
	}

	public String getLocalContentFilePath() {
		return m_local_content_file_path;
	}

	public String getBookUid() {
		return mBookUID;
	}

	/**
	 * bringToFront redraws the bar above its siblings. The transparent-region request has the same
	 * purpose as in showHideGoggle.
	 */
	public void showHighlightFunctionBar(boolean qShow) {
		if(qShow) {
			mHighlightFunctionBar.setVisibility(View.VISIBLE);
			mHighlightFunctionBar.bringToFront();
		} else {
			mHighlightFunctionBar.setVisibility(View.INVISIBLE);
		}
		mHighlightFunctionBar.getParent().requestTransparentRegion(mBookPageSurfaceView);
	}

	/**
	 * Every button group shares one listener instance that dispatches on the clicked view. The
	 * surface view field has to be set here before any listener or public method uses it.
	 */
	private void connectLayoutWithObjects() {
		mBookPageSurfaceView = (BookPageSurfaceView) findViewById(R.id.my_surface_view);

		mHighlightFunctionBar = (LinearLayout) findViewById(R.id.highlight_function_bar);
		mHighlightButtonCancel = (Button) findViewById(R.id.button_highlight_cancel);
		mHighlightButtonOk = (Button) findViewById(R.id.button_highlight_ok);
		OnHighlightButtonClickListener l = new OnHighlightButtonClickListener();
		mHighlightButtonCancel.setOnClickListener(l);
		mHighlightButtonOk.setOnClickListener(l);

		mBookmarkIconButton = (ImageButton) findViewById(R.id.bookmark_icon_image_button);
		mBookmarkIconButton.setOnClickListener(new OnBookmarkIconClickListener());

		mMenuBar = findViewById(R.id.menu_function_bar);
		mMenuButton_1 = (Button) findViewById(R.id.menu_button_1);
		mMenuButton_2 = (Button) findViewById(R.id.menu_button_2);
		mMenuButton_3 = (Button) findViewById(R.id.menu_button_3);
		mMenuButton_4 = (Button) findViewById(R.id.menu_button_4);
		mMenuButton_5 = (Button) findViewById(R.id.menu_button_5);
		mMenuButton_6 = (Button) findViewById(R.id.menu_button_6);
		OnMenuButtonClickListener ombcl = new OnMenuButtonClickListener();
		mMenuButton_1.setOnClickListener(ombcl);
		mMenuButton_2.setOnClickListener(ombcl);
		mMenuButton_3.setOnClickListener(ombcl);
		mMenuButton_4.setOnClickListener(ombcl);
		mMenuButton_5.setOnClickListener(ombcl);
		mMenuButton_6.setOnClickListener(ombcl);

		mGoggleView = findViewById(R.id.goggle_view);

		mInstructionIV = (ImageView) findViewById(R.id.instruction_image_view);
		mInstructionIV.setOnClickListener(new OnInstructionTouchListener());
		// The preference defaults to true, so the instruction image shows until the user taps Ok
		// on the need-instruction panel, which stores false.
		boolean showInstcuction = SharedPrefUtil.getSetting_boolean(mActivity, "shared_pref_show_instruction", true);
		if(showInstcuction) {
			mInstructionIV.setVisibility(View.VISIBLE);
		} else {
			mInstructionIV.setVisibility(View.GONE);
		}
		mLoadProgressLayout = (RelativeLayout) findViewById(R.id.load_progress_layout);
		mNeedInstructionLayout = (RelativeLayout) findViewById(R.id.need_instruction_layout);
		mButton_Instruction_Ok = (Button) findViewById(R.id.button_yes);
		mButton_Instruction_No = (Button) findViewById(R.id.button_no);
		OnNeedInstructionButtonClickListener ll = new OnNeedInstructionButtonClickListener();
		mButton_Instruction_Ok.setOnClickListener(ll);
		mButton_Instruction_No.setOnClickListener(ll);
	}

	public void showProgress(boolean qShow) {
		if(qShow) {
			mLoadProgressLayout.setVisibility(View.VISIBLE);
		} else {
			mLoadProgressLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The labels are refreshed each time the bar opens, so button 1 always matches the current
	 * bookmark icon state.
	 */
	public void showMenuBar(boolean q) {
		if(q) {
			mMenuBar.setVisibility(View.VISIBLE);
			mMenuBar.bringToFront();
			updateMenuButtonText();
		} else {
			mMenuBar.setVisibility(View.INVISIBLE);
		}
		mMenuBar.getParent().requestTransparentRegion(mBookPageSurfaceView);
	}

	/**
	 * The label of button 1 depends on bookmark_icon_is_showing. Button 5 is disabled and greyed
	 * every time the labels are set.
	 */
	private void updateMenuButtonText() {
		if(bookmark_icon_is_showing) {
			mMenuButton_1.setText("移除本頁書籤");
		} else {
			mMenuButton_1.setText("插入書籤");
		}
		mMenuButton_2.setText("所有書籤/重點");
		mMenuButton_3.setText("設定");
		mMenuButton_4.setText("Yiabi首頁");
		mMenuButton_5.setText("搜尋");
		disableSearchButton();
		mMenuButton_6.setText("我的書櫃");
	}

	/**
	 * Disabling buttons 4 and 5 also turns their text dark gray. Enabling only sets them enabled
	 * and does not change their text color.
	 */
	private void enableChapterButtons(boolean q) {
		if(q) {
			mMenuButton_4.setEnabled(true);
			mMenuButton_5.setEnabled(true);
		} else {
			mMenuButton_4.setEnabled(false);
			mMenuButton_4.setTextColor(getResources().getColor(R.color.theme_color_dark_gray));
			mMenuButton_5.setEnabled(false);
			mMenuButton_5.setTextColor(getResources().getColor(R.color.theme_color_dark_gray));
		}
	}

	private void disableSearchButton() {
		mMenuButton_5.setEnabled(false);
		mMenuButton_5.setTextColor(getResources().getColor(R.color.theme_color_dark_gray));
	}


	/**
	 * The size (1 to 6 from the theme dialog) is committed synchronously before it is applied, so
	 * the next showThemeSelectionDialog reads the new value and highlights the matching button.
	 */
	private void changeTextSize(int b) {
		SharedPreferences prefs = mActivity.getSharedPreferences("puppy_user", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putInt("shared_pref_reader_text_size", b);
		e.commit();
		if(mBookPageSurfaceView != null) {
			mBookPageSurfaceView.changeTextSize(b);
		}
	}

	/**
	 * Maps the stored code to the preselected choice. For example, a stored 101 preselects index
	 * 1. An unset preference reads as 0, which matches no code and falls to index 0.
	 */
	private void showChapterLengthDialog() {
		final CharSequence[] choices = {"5分鐘","10分鐘", "15分鐘"};
		int default_choice;
		int current_length_code = loadChapterLengthSetting();
		switch(current_length_code) {
		case ReaderActivity.CHAPTER_LENGTH_5: default_choice = 0; break;
		case ReaderActivity.CHAPTER_LENGTH_10: default_choice = 1; break;
		case ReaderActivity.CHAPTER_LENGTH_15: default_choice = 2; break;
		default: default_choice = 0; break;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("請選擇章節長度");
		builder.setSingleChoiceItems(choices, default_choice, new OnChapterLengthDialogClickListener());
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private int loadChapterLengthSetting() {
		// The same file the other settings use.
		int ch_length_code = getSharedPreferences("puppy_user", Context.MODE_PRIVATE).getInt("shared_pref_chapter_length", 0);
		return ch_length_code;
	}

	/**
	 * A new Dialog is built on every call. Stored values are read with defaults of 4 for text
	 * size, 0 for goggle and 0 for theme. Each button group is cleared before the stored value
	 * selects one button, so a value outside the switch cases leaves none of that group selected.
	 */
	private void showThemeSelectionDialog() {
		mThemeDialog = new Dialog(mActivity);
		mThemeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mThemeDialog.setContentView(R.layout.dialog_reader_theme_select);
		mThemeDialog.setCanceledOnTouchOutside(true);

		button_goggle = (ImageButton) mThemeDialog.findViewById(R.id.button_eye_goggle);
		button_white = (ImageButton) mThemeDialog.findViewById(R.id.button_white_bg_mode);
		button_black = (ImageButton) mThemeDialog.findViewById(R.id.button_black_bg_mode);
		button_comfort = (ImageButton) mThemeDialog.findViewById(R.id.button_comfort_mode);

		mMenuButton_text_size_1 = (ImageButton) mThemeDialog.findViewById(R.id.button_size_1);
		mMenuButton_text_size_2 = (ImageButton) mThemeDialog.findViewById(R.id.button_size_2);
		mMenuButton_text_size_3 = (ImageButton) mThemeDialog.findViewById(R.id.button_size_3);
		mMenuButton_text_size_4 = (ImageButton) mThemeDialog.findViewById(R.id.button_size_4);
		mMenuButton_text_size_5 = (ImageButton) mThemeDialog.findViewById(R.id.button_size_5);
		mMenuButton_text_size_6 = (ImageButton) mThemeDialog.findViewById(R.id.button_size_6);

		SharedPreferences prefs = getSharedPreferences("puppy_user", Context.MODE_PRIVATE);

		int text_size_choice = prefs.getInt("shared_pref_reader_text_size", 4);
		mMenuButton_text_size_1.setSelected(false);
		mMenuButton_text_size_2.setSelected(false);
		mMenuButton_text_size_3.setSelected(false);
		mMenuButton_text_size_4.setSelected(false);
		mMenuButton_text_size_5.setSelected(false);
		mMenuButton_text_size_6.setSelected(false);
		// Sizes 1 to 6 map one-to-one onto buttons 1 to 6.
		switch(text_size_choice) {
		case 1:
			mMenuButton_text_size_1.setSelected(true);
			break;
		case 2:
			mMenuButton_text_size_2.setSelected(true);
			break;
		case 3:
			mMenuButton_text_size_3.setSelected(true);
			break;
		case 4:
			mMenuButton_text_size_4.setSelected(true);
			break;
		case 5:
			mMenuButton_text_size_5.setSelected(true);
			break;
		case 6:
			mMenuButton_text_size_6.setSelected(true);
			break;
		}

		int goggle_choice = prefs.getInt("shared_pref_reader_goggle", 0);
		Log.i("goggle_choice", "-->"+goggle_choice);
		if(goggle_choice == 0) {
			button_goggle.setSelected(false);
		} else {
			button_goggle.setSelected(true);
		}

		// Theme 0 selects the white button, 1 the black button and 2 the comfort button, the same
		// numbers the theme listener stores.
		int current_theme_choice = prefs.getInt("shared_pref_reader_color_theme_int", 0);
		button_white.setSelected(false);
		button_black.setSelected(false);
		button_comfort.setSelected(false);
		switch(current_theme_choice) {
		case 0: button_white.setSelected(true); break;
		case 1: button_black.setSelected(true); break;
		case 2: button_comfort.setSelected(true); break;
		}

		OnTextSizeButtonClickListener otsbc = new OnTextSizeButtonClickListener();
		mMenuButton_text_size_1.setOnClickListener(otsbc);
		mMenuButton_text_size_2.setOnClickListener(otsbc);
		mMenuButton_text_size_3.setOnClickListener(otsbc);
		mMenuButton_text_size_4.setOnClickListener(otsbc);
		mMenuButton_text_size_5.setOnClickListener(otsbc);
		mMenuButton_text_size_6.setOnClickListener(otsbc);

		View.OnClickListener ocl = new OnThemeChoiceDialogClickListener();
		button_goggle.setOnClickListener(ocl);
		button_white.setOnClickListener(ocl);
		button_black.setOnClickListener(ocl);
		button_comfort.setOnClickListener(ocl);

		mThemeDialog.show();
	}

	/**
	 * The bookmark is keyed by the book UID, the current page's chapter index and its first word
	 * index, with a preview taken from the page's text.
	 */
	private void insertBookmark() {
		Page currentPage = mBookPageSurfaceView.getCurrentPage();
		int page_chapter_index = currentPage.getChapter_index();
		int page_word_start_index = currentPage.getContent_word_cursor_start();
		String bookmarkPreview = "";
		// For format V1 (998) the preview is the first 40 page words joined without separators. For
		// example, a 300-word page gives words 0 to 39. Other formats get the preview from the
		// surface view's word range.
		if(mBookPageSurfaceView.getBookFormat() == JalnovelConstants.BOOK_FORMAT_V1) {
			List<String> words = currentPage.getPageWords();
			int counter = 0;
			for(String s:words) {
				if(counter >= 40) {
					break;
				}
				bookmarkPreview += s;
				counter ++;
			}
			// trim break line or else
			bookmarkPreview = bookmarkPreview.trim();
		} else {
			bookmarkPreview = mBookPageSurfaceView.getBookmarkPreviewText(page_word_start_index, currentPage.getContent_word_cursor_end());
		}
		// A new database helper is created for each insert, and the same generated time string is
		// passed in two argument positions.
		BookmarkDBManipulator dbm = new BookmarkDBManipulator(mContext);
		String timeString = MarkerUtil.genTimeString();
		dbm.insert(timeString, mBookUID, page_chapter_index, page_word_start_index, timeString, bookmarkPreview);
		String s = "插入書籤"+"\nch_index: " + page_chapter_index + "\nchar_index: "	+ page_word_start_index;
		PuppyToaster.showToast(mActivity, "插入書籤");
	}

	/**
	 * Saving here records the position whenever the reader leaves the foreground, including when
	 * menu button 6 finishes the activity.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		storeCurrentReadingProgress();
	}

	/**
	 * Both null checks allow for the view not being bound yet or no page being current. Only the
	 * page's start word index is stored, under mBookUID.
	 */
	private void storeCurrentReadingProgress() {
		if(mBookPageSurfaceView != null) {
			Page p = mBookPageSurfaceView.getCurrentPage();
			if(p != null) {
				int start_word_index = p.getContent_word_cursor_start();
				ReadingProgressUtil.storeReadingProgress(mContext, mBookUID, start_word_index);
			}
		}
	}

	/**
	 * Hiding clears the image instead of changing visibility, so the button stays clickable. A tap
	 * on the empty button then inserts a bookmark. Visibility is handled separately by
	 * enableBookmarkIconButton.
	 */
	public void showBookmarkIcon(boolean show) {
		bookmark_icon_is_showing = show;
		if(show) {
			mBookmarkIconButton.setImageResource(R.drawable.bookmark_icon);
		} else {
			mBookmarkIconButton.setImageBitmap(null);
		}
	}

	public void enableBookmarkIconButton(boolean enable) {
		if(enable) {
			mBookmarkIconButton.setVisibility(View.VISIBLE);
		} else {
			mBookmarkIconButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Does the same insert-or-delete toggle as menu button 1, based on bookmark_icon_is_showing.
	 */
	private class OnBookmarkIconClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if(bookmark_icon_is_showing) {
				Page p = mBookPageSurfaceView.getCurrentPage();
				deleteBookmarksOnPage(p);
				showBookmarkIcon(false);
			} else {
				insertBookmark();
				showBookmarkIcon(true);
			}
		}
	}

	/**
	 * Deletes, by UID, every bookmark in the surface view's list for the current page, then shows
	 * a toast with the count. For example, a list of 2 gives two deletes and a count of 2. A null
	 * or empty list does nothing and shows no toast.
	 */
	private void deleteBookmarksOnPage(Page p) {
		ArrayList<Bookmark> currentPageBookmarkList = mBookPageSurfaceView.getCurrentPageBookmarkList();
		if(currentPageBookmarkList != null && currentPageBookmarkList.size() > 0) {
			BookmarkDBManipulator dbm2 = new BookmarkDBManipulator(mContext);
			for(Bookmark bm:currentPageBookmarkList) {
				dbm2.delete(bm.getBookmarkUID());
			}
			PuppyToaster.showToast(mActivity, "已刪除" + currentPageBookmarkList.size() + "筆書籤");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reapplies the goggle setting each time the screen comes back to the foreground.
		showHideGoggle();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.e("On Stop", "ReaderActivity -> On Stop");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Log.e("onWindowFocusChanged", "CALLEDDDD");
	}

	/**
	 * which is the chosen index, 0 to 2. The dialog is cancelled first, and a null surface view
	 * skips the change.
	 */
	private class OnChapterLengthDialogClickListener implements	android.content.DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			if(mBookPageSurfaceView != null) {
				switch (which) {
				case 0:
					mBookPageSurfaceView.changeChapterLength(ReaderActivity.CHAPTER_LENGTH_5);
					break;
				case 1:
					mBookPageSurfaceView.changeChapterLength(ReaderActivity.CHAPTER_LENGTH_10);
					break;
				case 2:
					mBookPageSurfaceView.changeChapterLength(ReaderActivity.CHAPTER_LENGTH_15);
					break;
				}
			}
		}
	}

	/**
	 * Ok saves the current selection as a highlight and then leaves highlight mode. Cancel only
	 * leaves highlight mode.
	 */
	private class OnHighlightButtonClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if(v.equals(mHighlightButtonCancel)) {
				mBookPageSurfaceView.turnOffHighlightMode();
			} else if (v.equals(mHighlightButtonOk)) {
				mBookPageSurfaceView.storeCurrentSelectedAsHighlight();
				mBookPageSurfaceView.turnOffHighlightMode();
			}
		}
	}

	private class OnInstructionTouchListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if(instruction_click_count  == 0) {
				mInstructionIV.setImageResource(R.drawable.reader_instruction_2);
				instruction_click_count ++;
			} else if (instruction_click_count == 1) {
				mInstructionIV.setImageResource(R.drawable.reader_instruction_3);
				instruction_click_count ++;
			} else if (instruction_click_count == 2) {
				mInstructionIV.setVisibility(View.GONE);
				doSlideUp();
			}
		}
	}


	/**
	 * The surface view's menu flag is cleared and the bar is hidden before any action, so the menu
	 * is closed whichever button was pressed.
	 */
	private class OnMenuButtonClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			mBookPageSurfaceView.setFlagMenuIsShowing(false);
			showMenuBar(false);
			if(v.equals(mMenuButton_1)) {
				if(bookmark_icon_is_showing) {
					Page p = mBookPageSurfaceView.getCurrentPage();
					deleteBookmarksOnPage(p);
					showBookmarkIcon(false);
				} else {
					insertBookmark();
					showBookmarkIcon(true);
				}
			} else if(v.equals(mMenuButton_2)) {
				Intent intent = new Intent(ReaderActivity.this, BookmarkListActivity.class);
				intent.putExtra("book_uid", mBookUID);
				mActivity.startActivity(intent);
			} else if(v.equals(mMenuButton_3)) {
				showThemeSelectionDialog();
			} else if(v.equals(mMenuButton_4)) {
				// NEW_TASK together with CLEAR_TOP starts MainActivity and removes the activities
				// above an existing MainActivity instance in its task.
				Intent intent = new Intent(mActivity,	MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mActivity.startActivity(intent);
			} else if(v.equals(mMenuButton_5)) {
			} else if(v.equals(mMenuButton_6)) {
				// Finishing the activity triggers onPause, which saves the reading progress.
				mActivity.finish();
			}
		}
	}

	/**
	 * The panel is made invisible only in the animation's end callback, so it stays on screen
	 * while it slides down.
	 */
	private void doSlideDown() {
		Animation slideDown = setLayoutAnim_slidedown();
		mNeedInstructionLayout.startAnimation(slideDown);
	}

	/**
	 * The panel has to be visible before the animation starts, or the slide would not be seen.
	 */
	private void doSlideUp() {
		mNeedInstructionLayout.setVisibility(View.VISIBLE);
		Animation slideUp = setLayoutAnim_slideup();
		mNeedInstructionLayout.startAnimation(slideUp);
	}

	/**
	 * With RELATIVE_TO_SELF, the Y delta goes from 0 to 1.0, so the view moves down by its own
	 * height over 1000 ms. The method returns the translate animation itself, not the set.
	 */
	public Animation setLayoutAnim_slidedown() {
		AnimationSet set = new AnimationSet(true);
		Animation animation = new TranslateAnimation(
		   Animation.RELATIVE_TO_SELF, 0.0f, 
		   Animation.RELATIVE_TO_SELF, 0.0f,
		   Animation.RELATIVE_TO_SELF, 0.0f, 
		   Animation.RELATIVE_TO_SELF, 1.0f);
		  animation.setDuration(1000);
		  animation.setAnimationListener(new AnimationListener(){
		   @Override
		   public void onAnimationStart(Animation animation) {
		   }

		   @Override
		   public void onAnimationRepeat(Animation animation) {
		   }

		   @Override
		   public void onAnimationEnd(Animation animation) {
		    Log.d("LA", "sliding down ended");
		    mNeedInstructionLayout.setVisibility(View.INVISIBLE); 
		   }});
		  //全部添加到AnimationSet
		  set.addAnimation(animation);
		  
		  //创建控制器
		  
		  LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
		  
		  return animation;
		 
	}
	
	/**
	 * The Y delta goes from 1.0 to 0, so the view starts one height below its place and slides up
	 * into it over 1000 ms. No end action is needed because the panel stays visible.
	 */
	public Animation setLayoutAnim_slideup() {
		AnimationSet set = new AnimationSet(true);
		Animation animation = new TranslateAnimation(
		   Animation.RELATIVE_TO_SELF, 0.0f, 
		   Animation.RELATIVE_TO_SELF, 0.0f,
		   Animation.RELATIVE_TO_SELF, 1.0f, 
		   Animation.RELATIVE_TO_SELF, 0.0f);
		  animation.setDuration(1000);
		  animation.setAnimationListener(new AnimationListener(){
		   @Override
		   public void onAnimationStart(Animation animation) {
		   }

		   @Override
		   public void onAnimationRepeat(Animation animation) {
		   }

		   @Override
		   public void onAnimationEnd(Animation animation) {
		   }});
		  //全部添加到AnimationSet
		  set.addAnimation(animation);
		  
		  //创建控制器
		  
		  LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
		  
		  return animation;
		 
	}

	
	/**
	 * Ok stores false so the instruction image starts hidden the next time the layout is
	 * connected. No stores nothing. Both buttons slide the panel down.
	 */
	private class OnNeedInstructionButtonClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if(v.equals(mButton_Instruction_Ok)) {
				SharedPrefUtil.storeSetting_boolean(mActivity, "shared_pref_show_instruction", false);
			} else if(v.equals(mButton_Instruction_No)) {
			}
			doSlideDown();
		}
	}

	/**
	 * Each size button maps to its number from 1 to 6. The dialog closes after any tap.
	 */
	private class OnTextSizeButtonClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if(v.equals(mMenuButton_text_size_1)) {
				changeTextSize(1);
			}
			if(v.equals(mMenuButton_text_size_2)) {
				changeTextSize(2);
			}
			if(v.equals(mMenuButton_text_size_3)) {
				changeTextSize(3);
			}
			if(v.equals(mMenuButton_text_size_4)) {
				changeTextSize(4);
			}
			if(v.equals(mMenuButton_text_size_5)) {
				changeTextSize(5);
			}
			if(v.equals(mMenuButton_text_size_6)) {
				changeTextSize(6);
			}
			mThemeDialog.cancel();
		}
	}

	/**
	 * The goggle button flips its selection, commits 0 or 1 right away, and refreshes the overlay.
	 * The theme buttons are then cleared on every click, and only a theme button reselects one and
	 * stores 0, 1 or 2. The dialog closes in all cases.
	 */
	private class OnThemeChoiceDialogClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			SharedPreferences prefs = mActivity.getSharedPreferences("puppy_user", Context.MODE_PRIVATE);
			SharedPreferences.Editor e = prefs.edit();
			if (v.equals(button_goggle)) {
				if(button_goggle.isSelected()) {
					button_goggle.setSelected(false);
					e.putInt("shared_pref_reader_goggle", 0);
				} else {
					button_goggle.setSelected(true);
					e.putInt("shared_pref_reader_goggle", 1);
				}
				e.commit();
				showHideGoggle();
			}
			button_white.setSelected(false);
			button_black.setSelected(false);
			button_comfort.setSelected(false);
			if (v.equals(button_white)) {
				button_white.setSelected(true);
				mBookPageSurfaceView.changeColorTheme(0);
				e.putInt("shared_pref_reader_color_theme_int", 0);
			} else if (v.equals(button_black)) {
				button_black.setSelected(true);
				mBookPageSurfaceView.changeColorTheme(1);
				e.putInt("shared_pref_reader_color_theme_int", 1);
			} else if (v.equals(button_comfort)) {
				button_comfort.setSelected(true);
				mBookPageSurfaceView.changeColorTheme(2);
				e.putInt("shared_pref_reader_color_theme_int", 2);
			}
			e.commit();
			mThemeDialog.cancel();
		}
	}
}
