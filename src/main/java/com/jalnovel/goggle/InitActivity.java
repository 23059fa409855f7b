/*
 * Starts FilterService and, unless it was launched with start_type "boot", opens SettingActivity,
 * then finishes at once so it never stays on screen. Its two helpers build the same custom
 * notification the service uses and send goggle on/off broadcasts.
 */
package com.jalnovel.goggle;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;

public class InitActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.e("InitActivity", "onCreate()");

        Log.i("Goggle", "1");
        
        // Start the filterService
    	Intent localIntent = new Intent(this, FilterService.class);
        // Calling startService on a service that is already running only delivers another
        // onStartCommand, which re-reads the stored on flag.
        startService(localIntent);
        
        Log.i("Goggle", "3");
        
        String start_type = this.getIntent().getStringExtra("start_type");
        
        // A null extra, as from a launcher intent, counts as a normal start; only the "boot" value
        // from BootDoneReceiver skips the settings screen.
        if (start_type == null || !start_type.equals("boot")) {
        	Intent i2 = new Intent(this, SettingActivity.class);
        	startActivity(i2);
        }
      	
        Log.i("Goggle", "4");
        // Finishing here keeps this activity out of the back stack, so pressing Back on the
        // settings screen does not return to it.
        finish();

    }
    
    /**
     * Posts the same custom notification as FilterService.genNotification, but directly through
     * NotificationManager under ID 100, which differs from the foreground ID, so the two would
     * appear as separate entries.
     */
    private void addNotification() {
    	// Sets an ID for the notification, so it can be updated
    	int notifyID = 100;
    	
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

    	
    	NotificationManager mNotificationManager =
    	    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	Notification n = mBuilder.build();
    	n.flags |= Notification.FLAG_NO_CLEAR;
    	mNotificationManager.notify(notifyID, n);
    }
    
    
    /**
     * Sends goggle_on or goggle_off as a local broadcast; nothing happens unless a FilterService
     * instance has registered its receiver.
     */
    private void turnOnFilter(boolean turnOn) {
    	if (turnOn) {
    		Intent intent = new Intent();
        	intent.setAction("goggle_on");
        	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    	}
    	else {
    		Intent intent = new Intent();
        	intent.setAction("goggle_off");
        	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    	}
    }


}
