/*
 * Runs the main screen: a drawer layout whose content frame shows one book-list fragment at a
 * time, with a left drawer of expandable categories, a right drawer of menu options and a top bar
 * of buttons. onCreate sets the API base URL, wires the views, installs the homepage fragment and
 * starts a task that fetches categories, whose list is handled by onGetCategoryListDone. Menu taps
 * go through selectItem, which either swaps the fragment or starts another activity, and the
 * login, settings and login-then-collect flows come back through onActivityResult by request code.
 * Login state is read from and cleared in shared preferences, both through the "puppy_user" file
 * and through SharedPrefUtil. onResume refreshes the current fragment and the login display, and
 * onStop detaches the background tasks.
 */
package com.jalnovel.puppy.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.adapter.LeftDrawerAdapter;
import com.jalnovel.puppy.android.adapter.RightDrawerAdapter;
import com.jalnovel.puppy.android.fragment.HomepageFragment;
import com.jalnovel.puppy.android.fragment.LatestBooksFragment;
import com.jalnovel.puppy.android.fragment.PopularBookFragment;
import com.jalnovel.puppy.android.fragment.TodayBookFragment;
import com.jalnovel.puppy.android.model.ProductCategoryBean;
import com.jalnovel.puppy.android.other.Cutting_API_URL;
import com.jalnovel.puppy.android.other.Jalnovel_API_URL;
import com.jalnovel.puppy.android.readertest.ReaderTestActivity;
import com.jalnovel.puppy.android.task.AddRemoveGcmRegIdTask;
import com.jalnovel.puppy.android.task.CollectCuttingTask;
import com.jalnovel.puppy.android.task.GetCategoryListTask;
import com.jalnovel.puppy.android.task.GetTodayCountTask;
import com.jalnovel.puppy.android.task.UploadUserSettingTask;
import com.jalnovel.puppy.android.util.CategoryListParser;
import com.jalnovel.puppy.android.util.DBUtil;
import com.jalnovel.puppy.android.util.IconBadgeUtil;
import com.jalnovel.puppy.android.util.PuppyToaster;
import com.jalnovel.puppy.android.util.SharedPrefUtil;
import com.jalnovel.puppy.android.util.JalnovelToolUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
	/**
	 * Always the same object as this; inner listener classes use it as their Context and to start
	 * activities for a result.
	 */
	private MainActivity mActivity;
    private DrawerLayout mDrawerLayout;
    private ExpandableListView mCategoryListView;
    private RelativeLayout mLeftDrawerBox;
    private ListView mDrawerList_Right;
    private RelativeLayout mNewBookInfoBox;
    private RelativeLayout mInstructionLayout, mUserInfoBox;
    private TextView mTestInfoTV, mTodayBookCountTV;
    private TextView mUserNameTV;
    private RelativeLayout mRightDrawerBox;
    private ProgressBar mLeftDrawerProgressBar;
    private int mCurrentFragmentIndex = -1;  // -1 means no content is loaded
    /**
     * These request codes, and ACTIVITY_RESULT_LOGIN_AND_CUT below, must stay distinct, because
     * onActivityResult picks its branch by comparing against each of them.
     */
    private static final int ACTIVITY_RESULT_LOGIN = 1;
    private static final int ACTIVITY_RESULT_SETTING = 2;
    private List<ProductCategoryBean> mCategoryBeanList;
    private Dialog mAgreementDialog;
    private ImageButton mTopBarButtonHome, mTopBarButton1, mTopBarButton2, mTopBarButton3, mTopBarButton4;
    private RightDrawerAdapter mRightDrawerAdapter;
    /**
     * The order must match the case numbers in selectItem, since a tap on row N of the right
     * drawer calls selectItem(N); index 10 is rewritten at runtime by refreshRightDrawer to show
     * either the login or the logout label.
     */
    private String [] mMenuOptionsStrings = {"PChome", "所有書籍", "今日上傳新書", "我的書櫃", "簡易上傳", "所有分類", "意見回饋", "帳號管理", "閱讀器設定", "前往Bookery網站", "登入/登出"};

	/**
	 * A single instance serves all five top-bar buttons and tells them apart by comparing the
	 * clicked view with each stored button.
	 */
	private class OnMenuButtonClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.equals(mTopBarButtonHome)) {
			}
			else if (v.equals(mTopBarButton1)) {
                Intent uploadIntent = new Intent(mActivity, UploadBookActivity.class);
                startActivity(uploadIntent);				
			}
			else if (v.equals(mTopBarButton2)) {
                Intent bookShelfIntent = new Intent(mActivity, BookShelfAcitivty.class);
                startActivity(bookShelfIntent);				
			}
			else if (v.equals(mTopBarButton3)) {
                // Closing the other drawer first keeps at most one drawer open, so button 3
                // toggles only the left drawer and button 4 only the right drawer.
                mDrawerLayout.closeDrawer(mRightDrawerBox);
                if (mDrawerLayout.isDrawerOpen(mLeftDrawerBox)) {
                    mDrawerLayout.closeDrawer(mLeftDrawerBox);
                } else {
                    mDrawerLayout.openDrawer(mLeftDrawerBox);
                }								
			}
			else if (v.equals(mTopBarButton4)) {
                mDrawerLayout.closeDrawer(mLeftDrawerBox);
                if (mDrawerLayout.isDrawerOpen(mRightDrawerBox)) {
                    mDrawerLayout.closeDrawer(mRightDrawerBox);
                } else {
                    mDrawerLayout.openDrawer(mRightDrawerBox);
                }				
			}
		}
	}

	private class OnHomeButtonClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Index 0 is the first menu entry, so this opens the same browser page as the first
			// right-drawer row.
			selectItem(0);		// select home
		}
	}
	
    private class PuppyDrawerListener extends DrawerLayout.SimpleDrawerListener {
        /**
         * Rebuilds the options menu each time a drawer finishes opening, so the menu can reflect
         * the current drawer state.
         */
        @Override public void onDrawerOpened(View drawerView) {
            ActivityCompat.invalidateOptionsMenu(mActivity);
        }
    }
	
	private class OnCategoryListItemClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

		}		
	}
	
	private class OnCategoryListChildClickListener implements OnChildClickListener {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			
			// The cast holds only because updateCagetoryList always installs a LeftDrawerAdapter
			// on this list before the child click listener is attached.
			ProductCategoryBean child = (ProductCategoryBean) ((LeftDrawerAdapter) parent.getExpandableListAdapter()).getChild(groupPosition, childPosition);
			String cat_code = child.getCode();
			String cat_name = child.getName();
			// Show a new activity to show all the books under selected category
			Intent i = new Intent(mActivity, ProductOfCategoryActivity.class);
			// ProductOfCategoryActivity receives the category through the "cat_code" and
			// "cat_name" extras, so these key names must match what that activity reads.
			i.putExtra("cat_code", cat_code);
			i.putExtra("cat_name", cat_name);
			startActivity(i);
			// Returning true marks the click as handled, so the list takes no further default
			// action on it.
			return true;
		}		
	}
	
	private class OnUserInfoBoxClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// This box is made non-clickable by checkAndUpdateLoginStatus while a user is logged
			// in, so in practice this listener fires only when logged out.
			Intent i = new Intent(mActivity, LoginActivity.class);
            mActivity.startActivityForResult(i, ACTIVITY_RESULT_LOGIN);			
		}
	}
	
    /* The click listner for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row position is passed straight through, which is why mMenuOptionsStrings and
            // the cases in selectItem must stay in the same order.
            selectItem(position);
        }
    }

	private class OnInstructionButtonClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// INVISIBLE hides the overlay but keeps its space in the layout, unlike GONE.
			mInstructionLayout.setVisibility(View.INVISIBLE);
		}
	}
	
    /**
     * Holds the cutting id from show_login_screen_for_collect_cutting until onActivityResult gets
     * the login result; it lives only in memory, so it is lost if the activity is recreated in
     * between.
     */
    private String m_cutting_id_to_be_collected = "";
	private class OnAgreementDialogCliclListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (mAgreementDialog != null) {
				// Storing false is what stops onCreate from showing the dialog again; closing it
				// any other way, such as with the back key, leaves the flag true and the dialog
				// returns on the next creation.
				SharedPrefUtil.storeSetting_boolean(mActivity, "SHARED_PREF_SHOW_MAIN_SCREEN_AGREEMENT", false);
				mAgreementDialog.cancel();
			}
		}
	}
	
    /**
     * Background tasks kept as fields so onStop can detach each one that has been created.
     */
    private GetCategoryListTask gclt;
    private GetTodayCountTask gtct;
    private CollectCuttingTask cct;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_main);
		mActivity = this;
		
		// set up the API URL
        String server_url = JalnovelToolUtil.loadServerSetting();
        // An empty saved setting falls back to the built-in base address, and both API singletons
        // always receive the same base URL; this must run before any task builds a URL from them.
        if (server_url.equals("")) {
            Jalnovel_API_URL.getInstance().baseUrl = "http://www.bookery.example";
            Cutting_API_URL.getInstance().baseUrl = "http://www.bookery.example";
        } else {
            Jalnovel_API_URL.getInstance().baseUrl = server_url;
            Cutting_API_URL.getInstance().baseUrl = server_url;
        }
		
		/* Connecting all the views with the corresponding objects */
		connectViewsWithObjects();
		// Must come after connectViewsWithObjects, which assigns mTestInfoTV.
		mTestInfoTV.setVisibility(View.INVISIBLE);
		// Starting the Homepage
		if (savedInstanceState == null) {
			mFragment = HomepageFragment.init();
			mCurrentFragmentIndex = 0;
			// Insert the fragment by replacing any existing fragment
	        FragmentManager fragmentManager = getSupportFragmentManager();
	        fragmentManager.beginTransaction()
	                       .replace(R.id.content_frame, mFragment)
	                       .commit();
	        mDrawerLayout.closeDrawer(mRightDrawerBox);
	        mDrawerLayout.closeDrawer(mLeftDrawerBox);
		}
		gclt = new GetCategoryListTask(mActivity);
		// The second argument is the JSON request body for the category list call; the list
		// appears through onGetCategoryListDone, which hides the drawer's progress bar.
		gclt.execute(new String[]{Jalnovel_API_URL.getInstance().get_GET_CATEGORY_LIST(), "{\"clientType\":\"mobile\"}"});	
        
        // show the agreement dialog
        boolean toShowAgreement = SharedPrefUtil.getSetting_boolean(mActivity, "SHARED_PREF_SHOW_MAIN_SCREEN_AGREEMENT", true);
        if (toShowAgreement) {
        	showAgreementDialog();
        }
    
        handleSharedIntent();
	}

	private void handleSharedIntent() {
		// Only the launch intent is read, so this runs once from onCreate and not for intents
		// delivered to an already running activity.
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String from = bundle.getString("bundle_cutting_share");
			// equalsIgnoreCase returns false for a null argument, so a bundle without the
			// "bundle_cutting_share" extra falls through without effect.
			if ("goToLoginActivity".equalsIgnoreCase(from)) {
				Intent i = new Intent(mActivity, LoginActivity.class);
	            mActivity.startActivityForResult(i, ACTIVITY_RESULT_LOGIN);
			}
		}
	}
	
	private void showAgreementDialog() {
		String message = "免責聲明：\n本網站內之所有內容均由使用者自行上傳或刊載於本網站，由電腦系統自動依使用者之指令上傳、刊載或儲存於服務系統內，並依使用者之選擇，於上傳後供使用者自己或不特定第三人存取或下載，本網站不負責審查、核對或編輯，因此對於電子書之內容、真實性、完整性，本網站亦不做任何保證或承諾。如權利人發現使用者所上傳刊載於本網站之內容有權，請隨時透過「客服中心」、「著作權保護」與我們聯繫。";
		mAgreementDialog = new Dialog(mActivity);
		mAgreementDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mAgreementDialog.setContentView(R.layout.agreement_dialog);
		// Outside taps cannot dismiss the disclaimer; only the OK button, whose listener records
		// acceptance, or the back key close it.
		mAgreementDialog.setCanceledOnTouchOutside(false);
		TextView agreementTV = (TextView) mAgreementDialog.findViewById(R.id.agreement_tv);
		agreementTV.setText(message);
		Button ok_button = (Button) mAgreementDialog.findViewById(R.id.button_confirm);
		ok_button.setOnClickListener(new OnAgreementDialogCliclListener());
		mAgreementDialog.show();
	}

	private void addShortcutIfNeeded() {
		SharedPreferences sp = getSharedPreferences("puppy_user", Context.MODE_PRIVATE);
		// The "IS_ICON_CREATED" flag makes the shortcut broadcast a one-time action; the flag is
		// written right after sending, whether or not any launcher acts on the broadcast.
		boolean short_created = sp.getBoolean("IS_ICON_CREATED", false);
		if (!short_created) {
			// add short cut
			addShortcut_2();
			// make a record in shared pref
			SharedPreferences prefs = getSharedPreferences("puppy_user", Context.MODE_PRIVATE);
			SharedPreferences.Editor e = prefs.edit();
			e.putBoolean("IS_ICON_CREATED", true);
	        // commit writes synchronously and returns only after the flag is stored.
	        e.commit();
		}
	}
	
	private void addShortcut_2() {
	    // The shortcut target is this activity, started with ACTION_MAIN in a new task that clears
	    // any activities above an existing instance.
	    Intent shortcutIntent = new Intent(getApplicationContext(), MainActivity.class);
	    shortcutIntent.setAction(Intent.ACTION_MAIN);
	    
	    shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    
	    Intent addIntent = new Intent();
	    addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
	    addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Bookery");
	    addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.icon_main));
	    // The launcher install broadcast takes the target intent, label and icon resource as
	    // extras; the name shown is fixed here, not taken from a parameter.
	    addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
	    getApplicationContext().sendBroadcast(addIntent);
	}
	
	private boolean isDefaultLauncher() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo res = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		String packageName = res.activityInfo.packageName;
		return false;
	}
	
	/**
	 * Searches in two stages: first the labels of apps that offer ACTION_CREATE_SHORTCUT and have
	 * a launch intent, then, only if nothing matched, the launcher's favorites table.
	 */
	private boolean hasShortcut(String app_name) {
		boolean isFound = false;
		PackageManager pm = this.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT, null);
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo rInfo : list) {
			String pkg = rInfo.activityInfo.applicationInfo.packageName;
			if (pm.getLaunchIntentForPackage(pkg) == null) {
	            continue;
	        }
			String label = rInfo.activityInfo.applicationInfo.loadLabel(pm).toString();
			// Here the app label must start with app_name, the reverse of the favorites check
			// below; for example a label "Reader Plus" matches app_name "Reader".
			if (label != null && label.startsWith(app_name)) {
				isFound = true;
				break;
			}
		}
	
	    if (!isFound) {
	    	String url;
	    	// The favorites content provider authority differs by platform level, so the URL is
	    	// chosen from SDK_INT.
	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
	    		url = "content://com.android.launcher.settings/favorites?notify=true";
	    	} else {
	    		url = "content://com.android.launcher2.settings/favorites?notify=true";
	    	}
	        ContentResolver resolver = this.getContentResolver();
	        Cursor cursor = resolver.query(Uri.parse(url), null, null, null, null);
	        if (cursor != null && cursor.getCount() > 0) {
	            cursor.moveToFirst();
	            do {
	                String title   = cursor.getString(1); // 1: TITLE
	                String package_name = cursor.getString(13); // 13: packageName
		    	  System.out.printf("Home screen--title: %s, pkg: %s\n", title, package_name);
	                // Here app_name must start with the stored title, so a title "Read" matches
	                // app_name "Reader"; rows with a null title are skipped.
	                if (title != null && app_name.startsWith(title)) {
	                      isFound = true;
	                      System.out.printf("Found! --title: %s, pkg: %s\n", title, package_name);
	                      break;
	                }
	            } while (cursor.moveToNext());         
	        }		  
	    }
	    return isFound;
	}
	
	/**
	 * Broadcasts the launcher's uninstall action with the same target intent that the install
	 * broadcast uses, since a launcher can match the shortcut by its name and intent.
	 */
	private void deleteShortCut(String appName) {
	    //这个方法是直接删除 
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN); 
	    shortcutIntent.setClassName(getPackageName(), "com.jalnovel.puppy.android.activity.MainActivity"); 
	    
	    shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    
	    Intent removeIntent = new Intent(); 
	    removeIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent); 
	    removeIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName); 
	    // The "duplicate" extra is sent as false with this removal request.
	    removeIntent.putExtra("duplicate", false); 
	    // 需要和系统添加桌面图标intent区分开
	    removeIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT"); 
	    getApplicationContext().sendBroadcast(removeIntent);
	}

	private void createShortcut(String appName) {
	    /* first intent (shortcutIntent):
	     * we use this intent to tell the launcher which activity should be lauched */
	    Intent shortcutIntent = new Intent();
	    
	    shortcutIntent.setClassName(getPackageName(), "com.jalnovel.puppy.android.activity.MainActivity");
	    shortcutIntent.setAction(Intent.ACTION_MAIN);
	    shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	    
	    /* second intent (addIntent):
	     * This is what actually gets broadcasted to the launcher.
	     * Here we re-use the previous intent as one of the extra data */
	    Intent addIntent = new Intent();
	    addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
	    addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
	    addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.icon_main));
	    // The same intent is broadcast twice, first with the uninstall action and then with the
	    // install action, so in a launcher that honours both, an existing shortcut with this name
	    // and target is removed before the new one is added.
	    addIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
	    getApplicationContext().sendBroadcast(addIntent);
	    // set action to add
	    addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
	    getApplicationContext().sendBroadcast(addIntent);
	}

	
	private void checkAndUpdateLoginStatus() {
		// Get the user-related info from the shared prefs
		SharedPreferences prefs = getSharedPreferences("puppy_user", Context.MODE_PRIVATE);
        String userNameString = prefs.getString("shared_pref_user_name", null); 
        String accessToken = prefs.getString("shared_pref_access_token", null);
        String nickname = prefs.getString("shared_pref_user_nickname", null);
        // A user counts as logged in only when all three values are present; any missing one shows
        // the clickable login box instead.
        if (userNameString != null && accessToken != null && nickname != null) {
            mUserInfoBox.setClickable(false);
            mUserInfoBox.setBackgroundResource(R.color.puppy_category_list_bg_level_1);
        } else {
            mUserInfoBox.setClickable(true);
            mUserInfoBox.setBackgroundResource(R.drawable.user_info_box_bg_selector);
        } 
        // Always ends by updating the right drawer's name label and its login/logout entry.
        refreshRightDrawer();
	}
	
	private void connectViewsWithObjects() {
		// The bar at the top
		mTopBarButtonHome = (ImageButton) findViewById(R.id.home_button);
		mTopBarButton1 = (ImageButton) findViewById(R.id.menu_button_1);
		mTopBarButton2 = (ImageButton) findViewById(R.id.menu_button_2);
		mTopBarButton3 = (ImageButton) findViewById(R.id.menu_button_3);
		mTopBarButton4 = (ImageButton) findViewById(R.id.menu_button_4);
		// One listener object is shared by all five buttons and tells them apart by identity.
		OnClickListener mcl = new OnMenuButtonClickListener();
		mTopBarButtonHome.setOnClickListener(mcl);
		mTopBarButton1.setOnClickListener(mcl);
		mTopBarButton2.setOnClickListener(mcl);
		mTopBarButton3.setOnClickListener(mcl);
		mTopBarButton4.setOnClickListener(mcl);		
		// The home button gets the shared listener but is made non-clickable, so its taps are not
		// delivered.
		mTopBarButtonHome.setClickable(false);
		
		// Navigation Drawer -
		// drawer_layout, content_frame, left-drawer, right-drawer
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// setDrawerListener replaces any earlier listener instead of adding one.
		mDrawerLayout.setDrawerListener(new PuppyDrawerListener());
		// -- left-drawer ( Category list )
		mLeftDrawerBox = (RelativeLayout) findViewById(R.id.left_drawer_relative_layout);
		mLeftDrawerProgressBar = (ProgressBar) findViewById(R.id.category_list_progress_bar);
		mCategoryListView = (ExpandableListView) findViewById(R.id.category_list_view);
		// Returning true consumes every touch, so taps on this placeholder never reach the views
		// beneath it.
		findViewById(R.id.coming_soon).setOnTouchListener(new OnTouchListener() {  // consume all touches on this view
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// -----------------------------
		mUserNameTV = (TextView) findViewById(R.id.user_name_tv);  // show the nickname of the logged-in user
		// -- right-drawer
		mRightDrawerBox = (RelativeLayout) findViewById(R.id.right_drawer);
		mDrawerList_Right = (ListView) findViewById(R.id.right_drawer_option_list);
		// Set drawer shadows and the option list adapter
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow_right, Gravity.END);
		// The adapter is built from mMenuOptionsStrings, the same array refreshRightDrawer edits
		// before asking the adapter to redraw.
		mRightDrawerAdapter = new RightDrawerAdapter(this, mMenuOptionsStrings);
		mDrawerList_Right.setAdapter(mRightDrawerAdapter);
		// Set the list's click listener
		mDrawerList_Right.setOnItemClickListener(new DrawerItemClickListener());
		// -----------------------------
		mInstructionLayout = (RelativeLayout) findViewById(R.id.instruction_layer_layout);
		mInstructionLayout.setOnClickListener(new OnInstructionButtonClickListener());
		mTestInfoTV = (TextView) findViewById(R.id.test_info_tv);
		mUserInfoBox = (RelativeLayout) findViewById(R.id.user_info_box);
		mUserInfoBox.setOnClickListener(new OnUserInfoBoxClickListener());
		mNewBookInfoBox = (RelativeLayout) findViewById(R.id.new_book_count_layout);
		mTodayBookCountTV = (TextView) findViewById(R.id.today_book_count_tv);
	}
	
	/**
	 * Each call swaps in a new adapter built from the given list and stores that list in
	 * mCategoryBeanList; the progress bar is hidden only once a list has arrived.
	 */
	private void updateCagetoryList(List<ProductCategoryBean> categoryList) {
		// Record the data
		mCategoryBeanList = categoryList;
		// Do the work
		mLeftDrawerProgressBar.setVisibility(View.GONE);
		mCategoryListView.setVisibility(View.VISIBLE);
		mCategoryListView.setAdapter(new LeftDrawerAdapter(this, mCategoryBeanList));
		mCategoryListView.setOnChildClickListener(new OnCategoryListChildClickListener());
	}
	
	public void onGetCategoryListDone(List<ProductCategoryBean> result_list) {
		
		// A null list leaves the progress bar showing and the category list hidden.
		if (result_list != null) { // In case there is error
			updateCagetoryList(result_list);
		}
	}
	
	/**
	 * Reads the bundled asset byte by byte into memory, decodes it as UTF-8 and parses it; any
	 * exception is printed and the method returns null.
	 */
	private List<ProductCategoryBean> loadCategories() {
		List<ProductCategoryBean> categoryList = null;
		try {
			InputStream is = getAssets().open("category_list.txt");
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			int inByte;
			while ((inByte = is.read()) != -1) {
			    byteArrayOutputStream.write(inByte);
			}
			is.close();
			// Get the json string from the asset file
			String json_string = byteArrayOutputStream.toString("UTF-8");	
			categoryList = CategoryListParser.parseCategoryList(json_string);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return categoryList;
	}
	
	private class LogoutDialogClickListener implements DialogInterface.OnClickListener{
	    @Override
	    public void onClick(DialogInterface dialog, int which){
	        // In the logout dialog the negative button is the one that confirms, so
	        // BUTTON_NEGATIVE logs out and BUTTON_POSITIVE only closes; any other value is
	        // ignored.
	        switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	            	dialog.cancel();
	                break;
	            case DialogInterface.BUTTON_NEGATIVE:
	                logout();
	                break;
	        }
	    }
	};
    
    /**
     * Deletes depth first, removing files and nested folders before the folder itself; the result
     * reports only whether path itself was deleted, and a path that does not exist reaches
     * path.delete() directly.
     */
    private boolean deleteDirectory(File path) {
        if( path.exists() ) {
            File[] files = path.listFiles();
            if (files == null) {
                return true;
            }
            for(int i=0; i<files.length; i++) {
                if(files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                }
                else {
                    files[i].delete();
                }
            }
        }
        return( path.delete() );
    }
	
	/**
	 * Order matters: the access token and storage path are read before clearLoginInfo removes
	 * those keys, and the login display is refreshed only after clearing, so it shows the
	 * logged-out state.
	 */
	private void logout() { 
        // remove notification badges
        IconBadgeUtil.removeBadges(this.getApplicationContext());
        
        // delete the GCM reg Id from the server
		String accessToken = SharedPrefUtil.getSetting_string(mActivity,  "shared_pref_access_token", "");
		String regId = SharedPrefUtil.getSetting_string(mActivity, "shared_pref_device_gcm_reg_id", "");
		// Removal of the device registration id runs as a background task using the token read
		// just above.
		AddRemoveGcmRegIdTask agrit = new AddRemoveGcmRegIdTask("remove", regId, accessToken);
		agrit.execute(new String[]{""});
		
		// Remove purchased and download book data
    	DBUtil.resetPurchasedBooksDB(mActivity);
    	DBUtil.resetDownloadedBooksDB(mActivity);
		
		// upload the settings
		String prefContent = SharedPrefUtil.getJSON(mActivity);
		// Settings are uploaded only when a token existed, since the request is sent with that
		// token.
		if (accessToken.length() > 0) {
			UploadUserSettingTask uust = new UploadUserSettingTask(accessToken, prefContent);				
			uust.execute(new String[]{""});
		}
		
    	// delete everything under the local storage folder
    	String root_folder_path = SharedPrefUtil.getSetting_string(mActivity, "s_f_LOCAL_STORAGE_FOLDER_PATH", "");
    	// An empty stored path skips deletion, so nothing on disk is removed when no folder was
    	// ever recorded.
    	if (!root_folder_path.equals("")) {
    		File root_folder = new File(root_folder_path);
   			deleteDirectory(root_folder);
    	}
		
		clearLoginInfo();

		checkAndUpdateLoginStatus();
		// The toast follows the UI refresh, without waiting for the background tasks started
		// above.
		PuppyToaster.showToast(mActivity, "您已經登出");
	}
	
	private void showLogoutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setCancelable(false);
        builder.setTitle("登出");
        builder.setMessage("下次登入時Bookery會自動幫您將書本從雲端書庫下載回來, 確定登出?");
        LogoutDialogClickListener ldcl = new LogoutDialogClickListener();
        // The confirm label sits on the negative button and the cancel label on the positive one,
        // matching LogoutDialogClickListener's switch; swapping either side alone would reverse
        // the buttons' effects.
        builder.setNegativeButton("確定", ldcl);
        builder.setPositiveButton("取消", ldcl);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
	}
	
	private void login_logout_option() {
		String accessToken = SharedPrefUtil.getSetting_string(mActivity,  "shared_pref_access_token", "");
		// A non-empty stored access token is the test for being logged in here; a logged-in user
		// gets the logout confirmation and anyone else goes to the login screen.
		if(accessToken.length() > 0) {
			showLogoutDialog();
		} else {
			Intent i = new Intent(mActivity, LoginActivity.class);
            mActivity.startActivityForResult(i, ACTIVITY_RESULT_LOGIN);	
		}
	}
	
	/**
	 * Request code for logging in before collecting a cutting; it must differ from the other two
	 * request codes.
	 */
	private static final int ACTIVITY_RESULT_LOGIN_AND_CUT = 103;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not examined in any branch; the login-and-collect outcome comes only from
		// the "result" extra.
		if (requestCode == ACTIVITY_RESULT_LOGIN) {
			refreshRightDrawer();	  
		} else if (requestCode == ACTIVITY_RESULT_SETTING) {
			   // Settings changes reload the list only when the current fragment is one of the two
			   // list types; instanceof is already false for null.
			   if (mFragment instanceof LatestBooksFragment && mFragment != null) {
				   ((LatestBooksFragment)mFragment).refreshList("first_time");
			   }
			   if (mFragment instanceof PopularBookFragment && mFragment != null) {
				   ((PopularBookFragment)mFragment).refreshList("first_time");
			   }				
		} else if (requestCode == ACTIVITY_RESULT_LOGIN_AND_CUT) {
			if (data != null) {
				String result = data.getStringExtra("result");
				// Only the exact value "good" triggers the collect request, using the id saved by
				// show_login_screen_for_collect_cutting; any other value shows the not-logged-in
				// dialog.
				if (result.equals("good")) {
					sendCollectCuttingRequest(m_cutting_id_to_be_collected);
				} else {
					showDialog("未登入成功", "您必須登入以收藏Cutting");
				}
			} else {
				Log.e("Error", "data object is null");
			}
		}	
	}
	
	/**
	 * Shows a message with a single confirm button; neither the back key nor an outside tap closes
	 * it.
	 */
	private void showDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();			
	}
	
	private class UploadDialogClickListener_success implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			// Index 2 in selectItem installs the today's-uploads fragment and marks that drawer
			// row.
			selectItem(2);  // Switch to "今日上傳新書"
		}
	}
	
	private class UploadDialogClickListener_failed implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
	}
	
	/**
	 * Uses only the stored nickname, defaulting to empty, to choose between showing the name with
	 * the logout label and showing the login labels.
	 */
	private void refreshRightDrawer() {
		String user_nickname = SharedPrefUtil.getSetting_string(mActivity, "shared_pref_user_nickname", "");
		if (user_nickname.length() > 0) {
			mUserNameTV.setText(user_nickname);
			// Changes the array entry in place; notifyDataSetChanged then makes the list redraw so
			// the new label can appear.
			mMenuOptionsStrings[10] = "登出";
		} else {
			mUserNameTV.setText("登入");
			mMenuOptionsStrings[10] = "登入/註冊";
		}
	    mRightDrawerAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The fragment last placed into the content frame, or null if none was placed in this
	 * instance; onResume and onActivityResult pick refresh calls by its type.
	 */
	private Fragment mFragment = null;
	private void selectItem(int position) {
		// Only cases 1 and 2 set this to true; every other case starts an activity, opens a
		// browser or toggles a drawer, and leaves the content and mCurrentFragmentIndex as they
		// were.
		boolean changeFragment = false;
	    // update the main content by replacing fragments
		switch (position) {
		case 0:
			// PChome
			Intent pchomeBrowserIntent = new Intent("android.intent.action.VIEW", 
			Uri.parse("http://www.pchome.com.tw"));
			startActivity(pchomeBrowserIntent);
			break;
		case 1:
			// 所有書籍
		    // Create a new fragment based on position
			mFragment = LatestBooksFragment.init();
		    // For example, position 1 installs LatestBooksFragment, sets the index to 1, and below
		    // marks row 1 as checked and closes both drawers.
		    mCurrentFragmentIndex = position;
			changeFragment = true;
			break;
		case 2:
			// 今日上傳新書
			mFragment = TodayBookFragment.init();
			mCurrentFragmentIndex = position;
			changeFragment = true;
			break;
		case 3:
			// 我的書櫃
			changeFragment = false;
			Intent bookShelfIntent = new Intent(this, BookShelfAcitivty.class);
			startActivity(bookShelfIntent);
			break;
		case 4:
			// 簡易上傳
			changeFragment = false;
			Intent uploadIntent = new Intent(this, UploadBookActivity.class);
			startActivity(uploadIntent);			
			break;
		case 5:
			// 所有分類
			changeFragment = false;
			// Closes the right drawer before opening the left, so the category list is not shown
			// with the menu still open.
			mDrawerLayout.closeDrawer(mRightDrawerBox);
            mDrawerLayout.openDrawer(mLeftDrawerBox);
			break;
		case 6:
			// 意見回饋
			changeFragment = false;
     	   	Intent i = new Intent(this, FeedbackActivity.class);
     	   	startActivity(i);
			break;
		case 7:
			// 帳號管理
			changeFragment = false;
			Intent accountSettingIntent = new Intent(this, AccountSettingActivity.class);
			startActivity(accountSettingIntent);
			break;
		case 8:
			// 閱讀器設定
			changeFragment = false;
			Intent appSettingIntent = new Intent(this, AppSettingActivity.class);
            // Started for a result so that onActivityResult can reload a list fragment after
            // settings change.
            startActivityForResult(appSettingIntent, ACTIVITY_RESULT_SETTING);
			break;
		case 9:
			// 前往網站
			Intent jalnovelBrowserIntent = new Intent("android.intent.action.VIEW", 
			Uri.parse("http://www.bookery.example"));
			startActivity(jalnovelBrowserIntent);
			break;
		case 10:
			// 登入/登出
			changeFragment = false;
			login_logout_option();
			break;
		case 11:
			// 閱讀器測試
			changeFragment = false;
			Intent readerTestIntent = new Intent(this, ReaderTestActivity.class);
			startActivity(readerTestIntent);
			break;
		default:
			break;
		}
		// The checked row follows mCurrentFragmentIndex, which was just set to the same position
		// in case 1 or 2.
		if (changeFragment) {
		    // Highlight the selected item, show the fragment, and close the drawers
		    mDrawerList_Right.setItemChecked(mCurrentFragmentIndex, true);  
	        FragmentManager fragmentManager = getSupportFragmentManager();
	        fragmentManager.beginTransaction()
	                       .replace(R.id.content_frame, mFragment)
	                       .commit();
	        mDrawerLayout.closeDrawer(mRightDrawerBox);
	        mDrawerLayout.closeDrawer(mLeftDrawerBox);
		}
	}
	
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	
	/**
	 * Removes the login keys and the storage folder path from the "puppy_user" file in one
	 * synchronous commit; other keys in that file remain.
	 */
	private void clearLoginInfo() {
		SharedPreferences prefs = mActivity.getSharedPreferences("puppy_user", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.remove("shared_pref_user_name");
		e.remove("shared_pref_access_token");
		e.remove("shared_pref_user_nickname");
		e.remove("shared_pref_user_level");
		e.remove("s_f_LOCAL_STORAGE_FOLDER_PATH");
        e.commit();
	}
	
	private void checkIfNeedToForceLogin() {
		// The flag defaults to true, so on the first run that lacks it the flag is stored as false
		// and the saved login is cleared once; later runs skip this.
		boolean forceLogin = SharedPrefUtil.getSetting_boolean(mActivity, "FORCE_LOGIN_SINCE_THIS_VERSION_0.9.356", true);
		if (forceLogin) {
			SharedPrefUtil.storeSetting_boolean(mActivity, "FORCE_LOGIN_SINCE_THIS_VERSION_0.9.356", false);
			clearLoginInfo();
		}
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        
        // Runs before checkAndUpdateLoginStatus so that a cleared login is already reflected in
        // the drawer below.
        checkIfNeedToForceLogin();
        
        // Each list fragment type gets its own refresh calls; only the homepage also has its cell
        // type updated.
        if (mFragment instanceof HomepageFragment) {
        	((HomepageFragment)mFragment).clearSearchKey();
        	((HomepageFragment)mFragment).refreshBuyButtons();
        	((HomepageFragment)mFragment).onCellTypeChange();
        }
        if (mFragment instanceof LatestBooksFragment) {
        	((LatestBooksFragment)mFragment).clearSearchKey();
        	((LatestBooksFragment)mFragment).refreshBuyButtons();
        }
        if (mFragment instanceof PopularBookFragment) {
        	((PopularBookFragment)mFragment).clearSearchKey();
        	((PopularBookFragment)mFragment).refreshBuyButtons();
        }
        
        // Check and update the login status after calling other onResume method
        // so that to make sure the nickname is updated on the screen!
        checkAndUpdateLoginStatus();
    }
    
	@Override
	protected void onStop() {
		super.onStop();
		// The null checks skip any task that has not been created yet.
		if (gclt != null) {
			gclt.detach();
		}
		if (gtct != null) {
			gtct.detach();
		}
		if (cct != null) {
			cct.detach();
		}
	}
	
	/**
	 * Saves the id first, because the collect request is sent later from onActivityResult once the
	 * login screen returns with request code ACTIVITY_RESULT_LOGIN_AND_CUT.
	 */
	public void show_login_screen_for_collect_cutting(String cutting_id) {
		m_cutting_id_to_be_collected = cutting_id;
		Intent i = new Intent(mActivity, LoginActivity.class);
        mActivity.startActivityForResult(i, ACTIVITY_RESULT_LOGIN_AND_CUT);			
	}
	
	public void sendCollectCuttingRequest(String cutting_id){
		// call CollectCuttingTask
		SharedPreferences prefs = getSharedPreferences("puppy_user", Context.MODE_PRIVATE);  
        String accessToken = prefs.getString("shared_pref_access_token", "");
        String nickname = prefs.getString("shared_pref_user_nickname", "");
        JSONObject jo=new JSONObject();
        try {
        	jo.put("accessToken",accessToken);
        	jo.put("ownerDisplayName",nickname);
        	jo.put("bookId",cutting_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        String param = jo.toString();
        // A new task replaces the field on each call, so onStop detaches only the most recent one.
        cct = new CollectCuttingTask(mActivity);
        // The task takes the endpoint URL first and the JSON body second.
        cct.execute(new String[]{Jalnovel_API_URL.getInstance().get_COLLECT_CUTTING(), param}); 
	}
	
	public void onCuttingTaskDone(int resultCode){
		// 200 is the only success value; 805 and 806 each get their own message, and every other
		// code falls through to the network-connection message.
		if(resultCode == 200){
			showDialog("收藏Cutting","已成功收藏Cutting");
		}else if(resultCode == 805){
			showDialog("收藏Cutting","此Cutting已收藏");
		}else if(resultCode == 806){
			showDialog("收藏Cutting","此網頁已被列入黑名單，不能進行Cutting");
		}else {
			showDialog("收藏Cutting","未成功收藏Cutting, 請檢查您的網路連線");
		}
	}
	
}
