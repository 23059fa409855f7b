package com.jalnovel.puppy.android.util;

import android.content.Context;
import android.content.Intent;

/**
 * Sets the number on the app's launcher icon through the badge broadcast that launchers with
 * badges listen to. Launchers without badges ignore it.
 */
public class IconBadgeUtil {

	private IconBadgeUtil() {
	}

	public static void addBadges(Context context, int count) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName());
		if (launch == null || launch.getComponent() == null) {
			return;
		}
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
		context.sendBroadcast(intent);
	}

	public static void removeBadges(Context context) {
		addBadges(context, 0);
	}
}
