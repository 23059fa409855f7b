/*
 * Toggles the overlay when started with do_action "turn_on_or_off". It reads the stored on flag
 * and broadcasts the opposite goggle action to FilterService, then finishes at once, so the
 * notification button flips the filter without showing a screen. Any other do_action value does
 * nothing.
 */
package com.jalnovel.goggle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class NotificationButtonHandlerActivity extends Activity {
	
	public static final String PERFORM_NOTIFICATION_BUTTON = "perform_notification_button";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.e("NotificationButtonHandlerActivity", "onCreate()");
        
        String action = (String) this.getIntent().getExtras().get("do_action");
        
        if (action != null) {
        	if (action.equals("turn_on_or_off")) {
        		SharedPreferences prefs = this.getSharedPreferences("jalnovel_goggle", Context.MODE_PRIVATE);
        		// Defaults to off here, unlike the other readers, which default to on, so with no
        		// stored flag the first tap sends goggle_on.
        		boolean goggle_is_on = prefs.getBoolean(Constants.SHARED_PREF_GOGGLE_IS_ON, false);
        		if (goggle_is_on) {
        			Intent intent = new Intent();
        			intent.setAction("goggle_off");
        			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        		}
        		else {
        			Intent intent = new Intent();
        			intent.setAction("goggle_on");
        			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        		}
        		
        	}
        }
        
        
        finish();
	}
}
