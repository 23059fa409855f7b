/*
 * Starts InitActivity in a new task with start_type set to "boot" when this receiver fires, so the
 * filter service starts without the settings screen opening.
 */
package com.jalnovel.goggle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootDoneReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("BootDoneReceiver", "onReceive()");
		
	    Intent i = new Intent(context, InitActivity.class);  
	    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
	    i.putExtra("start_type", "boot");
	    context.startActivity(i);
	    
	}

}
