/*
 * Draws a full-screen tinted window over other apps and keeps it in step with the settings screen.
 * Commands arrive as local broadcasts, handled by an inner receiver that onCreate registers.
 * onStartCommand shows the overlay when the stored on flag allows it. showFilter reloads color and
 * strength from the "jalnovel_goggle" preferences, while the change handlers update one part of
 * the tint and repaint. Showing and hiding also write the on flag that the other screens read to
 * decide which way to toggle.
 */
package com.jalnovel.goggle;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

public class FilterService extends Service {

	/**
	 * Static, so the overlay view outlives a single service instance in the process; it is
	 * non-null from the moment showFilter attaches it until hideFilter removes it.
	 */
	private static View filterView = null;
	
	private static WindowManager windowManager = null;
	
	FilterBroadcastReceiver eventReceiver;
	IntentFilter intentFilter;

	private int m_value_a = 0;
	private int m_value_r = 0xff;
	private int m_value_g = 0xff;
	private int m_value_b = 0x00;
	
	private class FilterBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("FilterBroadcastReceiver", "onReceive()");
			
			String action = intent.getAction();
			
	        Log.d("FilterBroadcastReceiver", "ACTION : " + action);
	        
	        if (action.equals("goggle_on")) {
	        	showFilter();
	        }
	        
	        if (action.equals("goggle_off")) {
	        	hideFilter();
	        }
	        
			// The null check guards changeAlpha and changeFilterColor, which dereference
			// filterView; while the overlay is hidden these broadcasts are dropped here, so the
			// new values reach the overlay only through preferences on the next showFilter.
			if (action.equals("change_alpha")) {
				if (filterView != null) {
					int value = intent.getExtras().getInt("alpha_value");
					changeAlpha(value);
				}
			}
			
			if (action.equals("change_color")) {
				if (filterView != null) {
					int value = intent.getExtras().getInt("color_choice");
					changeFilterColor(value);
				}
			}
			
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}	
	
	@Override
	public void onCreate() {
		Log.d("LayerService", "onCreate");
		super.onCreate();
		
		eventReceiver = new FilterBroadcastReceiver();
    	intentFilter = new IntentFilter();
    	intentFilter.addAction("goggle_on");
    	intentFilter.addAction("goggle_off");
    	intentFilter.addAction("change_alpha");
    	intentFilter.addAction("change_color");
    	// Local broadcasts reach this receiver only from inside the app process, and only while a
    	// service instance exists; onDestroy unregisters it.
    	LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, intentFilter);
		
	}
	

	private void showFilter() {
		
		windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater localLayoutInflater = LayoutInflater.from(this);

		final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		// These flags let touches and key focus pass through to whatever is underneath, so the
		// tint never blocks the apps it covers.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.windowAnimations = android.R.style.Animation_Toast;

		layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
		layoutParams.gravity = Gravity.BOTTOM;
		layoutParams.x = 0;
		layoutParams.y = 0;
		layoutParams.verticalWeight = 1.0f;
		layoutParams.horizontalWeight = 1.0f;
		layoutParams.verticalMargin = 0.0f;
		layoutParams.horizontalMargin = 0.0f;
		
		SharedPreferences prefs = this.getSharedPreferences("jalnovel_goggle", Context.MODE_PRIVATE);
		
		// The color choice defaults to 1 and the seek bar value to 30, the same defaults
		// SettingActivity uses; convertToAlphaValue turns 30 into alpha 48.
		int color_choice = prefs.getInt(Constants.SHARED_PREF_GOGGLE_COLOR, 1);
		setFilterColor(color_choice);
		
		int value = prefs.getInt(Constants.SHARED_PREF_ALPHA_SEEK_BAR_VALUE, 30);
		m_value_a = convertToAlphaValue(value);
		
		if (filterView == null) {
			
			filterView = localLayoutInflater.inflate(R.layout.filter, null);
			filterView.setFocusable(false);
			filterView.setClickable(false);
			filterView.setKeepScreenOn(false);
			filterView.setLongClickable(false);
			filterView.setFocusableInTouchMode(false);
			filterView.setBackgroundDrawable(getBackgroundDrawable());
			windowManager.addView(filterView, layoutParams);
		}
		else {
			// Re-adding an already attached view makes WindowManager throw; the empty catch turns
			// a repeated goggle_on into a repaint with the refreshed background only.
			try {
				filterView.setBackgroundDrawable(getBackgroundDrawable());
				windowManager.addView(filterView, layoutParams);
			}
			catch (Exception e) {
				
			}
		}
		
		Notification n = genNotification();
		// Promotes the service to the foreground with the notification under ID 0x539; hideFilter
		// does not remove it, so its toggle button stays available while the overlay is off.
		startForeground(0x539, n);
		
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean(Constants.SHARED_PREF_GOGGLE_IS_ON, true);
		e.commit();
	}
	
	/**
	 * Builds the ongoing notification from a custom layout: the setting button opens
	 * SettingActivity through a TaskStackBuilder back stack, and the toggle button starts
	 * NotificationButtonHandlerActivity with do_action "turn_on_or_off" under request code 50.
	 */
	private Notification genNotification() {
		RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.notification);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
		        this)
		        .setSmallIcon(R.drawable.icon_yg_main).setContent(remoteViews);
		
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

		
		Notification n = mBuilder.build();
		n.flags |= Notification.FLAG_NO_CLEAR;
		
        return n;
	}
		

		
	/**
	 * Persists the raw seek bar value, converts it and repaints; callers must ensure filterView is
	 * non-null.
	 */
	private void changeAlpha(int value) {
		SharedPreferences prefs = FilterService.this.getSharedPreferences("jalnovel_goggle", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putInt(Constants.SHARED_PREF_ALPHA_SEEK_BAR_VALUE, value);
		e.commit();
		m_value_a = convertToAlphaValue(value);
		filterView.setBackgroundDrawable(getBackgroundDrawable());
	}
	    
	/**
	 * Scales linearly and truncates: 30 gives 48, 100 gives 160 and 0 gives 0, which is fully
	 * transparent.
	 */
	private int convertToAlphaValue(int seekBarValue) {
		// Convert the seek bar value to the alpha value.
		return (int)((seekBarValue*1.6));
	}
	
	/**
	 * Choices outside 1 to 4 match no case and leave the previous RGB values in place.
	 */
	private void setFilterColor(int color_choice) {
		switch (color_choice) {
		
		case 1:
			m_value_r = 110; // 0x6E
			m_value_g = 110;
			m_value_b = 12; // 0x0c
			break;
		case 2:
			m_value_r = 68; // 0x44
			m_value_g = 37; // 0x25
			m_value_b = 0; // 0x00
			break;
		case 3:
			m_value_r = 110; // 0x6E
			m_value_g = 31; // 0x1F
			m_value_b = 31; // 0x1F
			break;
		case 4:
			m_value_r = 25; // 0x19
			m_value_g = 25; // 0x19
			m_value_b = 25; // 0x19
			break;
		}
	}
	
	/**
	 * Unlike changeAlpha, this stores nothing; SettingActivity saves the color choice before it
	 * broadcasts.
	 */
	private void changeFilterColor(int color_choice) {
		setFilterColor(color_choice);
		filterView.setBackgroundDrawable(getBackgroundDrawable());
	}
	    
	/**
	 * A new drawable is built on each call from the current four fields, so every change path must
	 * update the fields first.
	 */
	private Drawable getBackgroundDrawable() {
		Log.i("Filter Service", "Alpha value: " + m_value_a);
		return new ColorDrawable(Color.argb(m_value_a, m_value_r, m_value_g, m_value_b));
	}
	
	
	/**
	 * Removes the view only if it is attached but always records the off state, so a goggle_off
	 * while already hidden just rewrites the flag.
	 */
	private void hideFilter() {
		if (filterView != null) {
			windowManager.removeView(filterView);
			filterView = null;
		}
		
		SharedPreferences prefs = this.getSharedPreferences("jalnovel_goggle", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean(Constants.SHARED_PREF_GOGGLE_IS_ON, false);
		e.commit();
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		SharedPreferences prefs = this.getSharedPreferences("jalnovel_goggle", Context.MODE_PRIVATE);
		// Defaults to on, so the first start after install shows the overlay; START_STICKY asks
		// the system to recreate the service after it is killed, and this check then restores the
		// overlay.
		boolean goggle_is_on = prefs.getBoolean(Constants.SHARED_PREF_GOGGLE_IS_ON, true);
		
		if (goggle_is_on) {
			showFilter();
		}
		
		return START_STICKY;
	}
	
	@Override

	public void onDestroy() {
		// The receiver registered in onCreate goes with the service.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
		super.onDestroy();
	}
}
