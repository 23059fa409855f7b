/*
 * Handles each incoming GCM message on the IntentService worker thread by comparing the server's
 * "total" extra with the number of rows in the local book list database. A positive difference
 * posts a notification that opens the book shelf and badges the launcher icon with that number.
 * Zero or less clears the badge. The wake lock taken by GcmBroadcastReceiver is then released.
 */
package com.jalnovel.puppy.android.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalnovel.goggle.R;
import com.jalnovel.puppy.android.activity.BookShelfAcitivty;
import com.jalnovel.puppy.android.model.MyBookListBean;
import com.jalnovel.puppy.android.util.IconBadgeUtil;
import com.jalnovel.puppy.android.util.MyBookListDBManipulator;

import java.util.List;

public class GcmIntentService extends IntentService {
	
	
	
	private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    public static final String TAG = "GCM Demo";

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Only regular GCM messages are handled; other message types are ignored.
        if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                .equals(messageType)) {
            	// Null when the message has no "total" key; Integer.valueOf then throws, the catch
            	// swallows it, and neither the notification nor the badge changes.
            	String book_count_string = extras.getString("total");
            	
            	// Parsing, database and notification failures all land in this catch; the wake
            	// lock release comes after it, so the release still runs.
            	try{
            		int local_book_count = getLocalBookCount();
            		int total_book_count = Integer.valueOf(book_count_string);
            		// Example: a total of 12 with 9 local rows gives 3, which posts a notification
            		// and sets a badge of 3; a total of 5 with 7 rows gives -2, which posts
            		// nothing and removes the badge.
            		int new_book_count = total_book_count - local_book_count;
            		// Only books that wait are told of; the badge is cleared otherwise.
            		if (new_book_count > 0) {
            			sendNotification(new_book_count);
            		}
            		showIconBadge(new_book_count);
            		
            	}catch(Exception ex){
            		ex.printStackTrace();
            	}
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
    
    private int getLocalBookCount(){
    	MyBookListDBManipulator dbm = MyBookListDBManipulator.getDBManipulator(this.getApplicationContext());
    	List<MyBookListBean> final_list = dbm.selectAll();
    	return final_list.size();
    	
    }
    
    /**
     * A count of zero or below removes the badge; a positive count goes to addBadges as the number
     * to show.
     */
    private void showIconBadge(int new_book_count){
    	if(new_book_count <= 0){
    		IconBadgeUtil.removeBadges(getApplicationContext());
    	}else if (new_book_count >0){
    		IconBadgeUtil.addBadges(getApplicationContext(), new_book_count);
    	}
    	
    }
    
    // Put the message into a notification and post it.
    private void sendNotification(int new_book_count) {
    	// The title embeds the count, which the caller keeps above zero.
    	String msg = "尚有" +new_book_count + "本書等候下載";
    	mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, BookShelfAcitivty.class), 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.icon_main_small)
        .setContentTitle(msg)
        .setStyle(new NotificationCompat.BigTextStyle()
        .bigText("輕觸連結至我的書櫃更新"))
        .setContentText("輕觸連結至我的書櫃更新");
        
        mBuilder.setContentIntent(contentIntent);
        Notification n = mBuilder.build();
        // OR-ed onto the built flags so that a tap dismisses the notification without clearing
        // flags the builder already set.
        n.flags = n.flags | Notification.FLAG_AUTO_CANCEL;
        // Because the ID is fixed, a newer count replaces the earlier notification rather than
        // adding a second one.
        mNotificationManager.notify(NOTIFICATION_ID, n);
    }
    
    public final static int NOTIFICATION_ID = 1;
}
