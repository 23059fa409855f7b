package com.jalnovel.puppy.android.util;

import android.content.Context;
import android.content.Intent;

import com.jalnovel.puppy.android.activity.MainActivity;

/**
 * Sets the number on Bookery's launcher icon through the badge broadcast that launchers with
 * badges listen to. Launchers without badges ignore it.
 */
public class IconBadgeUtil {

	private IconBadgeUtil() {
	}

	public static void addBadges(Context context, int count) {
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		// The package has two launcher entries (the screen filter's first), so Bookery's is named.
		intent.putExtra("badge_count_class_name", MainActivity.class.getName());
		context.sendBroadcast(intent);
	}

	public static void removeBadges(Context context) {
		addBadges(context, 0);
	}
}
