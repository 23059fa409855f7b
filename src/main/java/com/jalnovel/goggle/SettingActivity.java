/*
 * Settings screen for the overlay, with an on/off button, four color buttons and a strength seek
 * bar. Each control either saves to or reads from the shared "jalnovel_goggle" preferences and
 * sends the matching local broadcast to FilterService, which applies it. onCreate reads the stored
 * state and replays it through the same methods, so opening the screen re-sends on/off, color and
 * strength to the service. The on flag itself is written only by FilterService, so the toggle
 * reads it back to choose a direction.
 */
package com.jalnovel.goggle;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

public class SettingActivity extends Activity {
	
	private Activity mActivity;
	private ImageButton mButtonFilterToggle;
	private ImageButton mButton_color_1;
	private ImageButton mButton_color_2;
	private ImageButton mButton_color_3;
	private ImageButton mButton_color_4;
	private SeekBar mSeekBar;
	private TextView mAlphaPercentTV;
	private TextView mVersionTV;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView, because Android refuses window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting);
        
        Log.e("SettingActivity", "onCreate()");
        mActivity = this;
        
        mButtonFilterToggle = (ImageButton) this.findViewById(R.id.button_filter_toggle);

        OnOffClickListener oocl = new OnOffClickListener();

        mButtonFilterToggle.setOnClickListener(oocl);
        
        mButton_color_1 = (ImageButton) this.findViewById(R.id.button_color_1);
        mButton_color_2 = (ImageButton) this.findViewById(R.id.button_color_2);
        mButton_color_3 = (ImageButton) this.findViewById(R.id.button_color_3);
        mButton_color_4 = (ImageButton) this.findViewById(R.id.button_color_4);
        
        OnColorButtonClickListener ocbcl = new OnColorButtonClickListener();
        mButton_color_1.setOnClickListener(ocbcl);
        mButton_color_2.setOnClickListener(ocbcl);
        mButton_color_3.setOnClickListener(ocbcl);
        mButton_color_4.setOnClickListener(ocbcl);
        
        mAlphaPercentTV = (TextView) findViewById(R.id.label_alpha_value);
        mSeekBar = (SeekBar) this.findViewById(R.id.seekBar1);
        mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener());
        
        SharedPreferences prefs = this.getSharedPreferences("jalnovel_goggle", Context.MODE_PRIVATE);
        
        // Defaults to on, matching FilterService.onStartCommand, so a fresh install starts with
        // the overlay shown.
        boolean is_set_to_on =  prefs.getBoolean(Constants.SHARED_PREF_GOGGLE_IS_ON, true);
        
        if (is_set_to_on) {
        	mButtonFilterToggle.setSelected(true);
            turnOnFilter(true);
        }
        else {
        	mButtonFilterToggle.setSelected(false);
            turnOnFilter(false);
        }
        
        int selected_color = prefs.getInt(Constants.SHARED_PREF_GOGGLE_COLOR, 1);
        // Stores the same value again and broadcasts change_color, so an overlay that is already
        // visible matches the selected button.
        changeFilterColor(selected_color);
        
        int value = prefs.getInt(Constants.SHARED_PREF_ALPHA_SEEK_BAR_VALUE, 30);
        // onProgressChanged fires only when the value differs from the bar's current progress; it
        // then sets the label and re-sends change_alpha, while a stored 0 on a fresh bar fires
        // nothing and leaves the label as laid out.
        mSeekBar.setProgress(value);
        
        mVersionTV = (TextView) findViewById(R.id.version_tv);
        
        String pkg;
		PackageInfo packageInfo;
		// This placeholder is shown as it is if the package lookup fails.
		String mVersionNumber = "?";
		try {
			pkg = this.getPackageName();
			packageInfo = getPackageManager().getPackageInfo(pkg, 0);
			mVersionNumber = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
	    }
        mVersionTV.setText("Version: " + mVersionNumber);

    }
    
    /**
     * Clears all four buttons before selecting one, so exactly one is selected for choices 1 to 4
     * and none otherwise; the choice is stored and broadcast either way. Saving here is what lets
     * a hidden overlay pick up the color the next time it is shown.
     */
    private void changeFilterColor(int color_choice) {
    	mButton_color_1.setSelected(false);
    	mButton_color_2.setSelected(false);
    	mButton_color_3.setSelected(false);
    	mButton_color_4.setSelected(false);
		switch (color_choice) {
		
		case 1:
	    	mButton_color_1.setSelected(true);
			break;
		case 2:
	    	mButton_color_2.setSelected(true);
			break;
		case 3:
	    	mButton_color_3.setSelected(true);
			break;
		case 4:
	    	mButton_color_4.setSelected(true);
			break;
		}
		SharedPreferences prefs = SettingActivity.this.getSharedPreferences("jalnovel_goggle", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putInt(Constants.SHARED_PREF_GOGGLE_COLOR, color_choice);
		e.commit();
		
		Intent intent = new Intent();
    	intent.setAction("change_color");
    	intent.putExtra("color_choice", color_choice);
    	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
    
    /**
     * Scans the running services for FilterService's class name and returns false if none matches.
     */
    private boolean isFilterServiceRunning() {
    	ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    	for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
    	    if (FilterService.class.getName().equals(service.service.getClassName())) {
    	        return true;
    	    }
    	}
    	return false;
    }
    
    private class OnOffClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Reads the flag FilterService writes rather than the button's selected state, so the
			// direction follows the last state the service recorded.
			boolean is_set_to_on = mActivity.getSharedPreferences("jalnovel_goggle", Context.MODE_PRIVATE).getBoolean(Constants.SHARED_PREF_GOGGLE_IS_ON, true);
			if (is_set_to_on) {
				turnOnFilter(false);
			}
			else {
				turnOnFilter(true);
			}
		}
	}
	
	private class OnColorButtonClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			// Buttons are matched by identity and mapped to choices 1 to 4, the same numbering
			// FilterService.setFilterColor switches on.
			if (v.equals(mButton_color_1)) changeFilterColor(1);
			if (v.equals(mButton_color_2)) changeFilterColor(2);
			if (v.equals(mButton_color_3)) changeFilterColor(3);
			if (v.equals(mButton_color_4)) changeFilterColor(4);
		}
	}

    
    /**
     * Same notification as InitActivity.addNotification except for the small icon, and posted
     * under the same ID 100, so a later post replaces an earlier one.
     */
    private void addNotification() {
    	// Sets an ID for the notification, so it can be updated
    	int notifyID = 100;
    	
    	RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.notification);
    	
    	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
    	        this)
    	        .setSmallIcon(R.drawable.icon_glass).setContent(remoteViews);
    	
    	Intent resultIntent = new Intent(this, SettingActivity.class);
    	TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
    	// Adds the back stack for the Intent (but not the Intent itself)
    	stackBuilder.addParentStack(SettingActivity.class);
    	// Adds the Intent that starts the Activity to the top of the stack
    	stackBuilder.addNextIntent(resultIntent);
    	PendingIntent resultPendingIntent =
    	        stackBuilder.getPendingIntent(
    	            0,
    	            PendingIntent.FLAG_UPDATE_CURRENT
    	        );
    	remoteViews.setOnClickPendingIntent(R.id.button_setting, resultPendingIntent);
    	
    	
    	Intent buttonsIntent_off = new Intent(this, NotificationButtonHandlerActivity.class);
    	buttonsIntent_off.putExtra("do_action", "turn_on_or_off");
    	PendingIntent pButtonsIntent_off = PendingIntent.getActivity(this, 50, buttonsIntent_off, 0);
    	remoteViews.setOnClickPendingIntent(R.id.button_toggle, pButtonsIntent_off);

    	
    	NotificationManager mNotificationManager =
    	    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	Notification n = mBuilder.build();
    	n.flags |= Notification.FLAG_NO_CLEAR;
    	mNotificationManager.notify(notifyID, n);
    }
    
    
    /**
     * Updates the button at once, before the service reacts; the stored on flag changes only when
     * FilterService handles the broadcast.
     */
    private void turnOnFilter(boolean turnOn) {
    	if (turnOn) {
    		mButtonFilterToggle.setSelected(true);
    		Intent intent = new Intent();
        	intent.setAction("goggle_on");
        	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    	}
    	else {
    		mButtonFilterToggle.setSelected(false);
    		Intent intent = new Intent();
        	intent.setAction("goggle_off");
        	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    	}
    }
    

    /**
     * Every progress change, whether from the user or from setProgress, both persists and
     * broadcasts, so dragging sends a stream of change_alpha broadcasts.
     */
    private class OnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Progress is shown directly as a percent, while FilterService scales it by 1.6 into
			// the alpha channel, so 50 shows as 50% but gives alpha 80.
			mAlphaPercentTV.setText("選擇強度: " + progress + "%");
			// Stored here as the color is, so a hidden overlay still picks up the new strength
			// when shown.
			SharedPreferences.Editor e = getSharedPreferences("jalnovel_goggle", Context.MODE_PRIVATE).edit();
			e.putInt(Constants.SHARED_PREF_ALPHA_SEEK_BAR_VALUE, progress);
			e.commit();
			Intent intent = new Intent();
        	intent.setAction("change_alpha");
        	intent.putExtra("alpha_value", progress);
        	LocalBroadcastManager.getInstance(SettingActivity.this).sendBroadcast(intent);
		}
		
		/**
		 * The tracking callbacks are required by the interface; all the work happens per change in
		 * onProgressChanged.
		 */
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
    }
}
