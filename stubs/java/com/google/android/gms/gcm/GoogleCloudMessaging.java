// A small stand-in for the push service client of this package, written from its callers in the
// app: registration gives a local id and every message intent with extras counts as a message.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private final String packageName;

	private GoogleCloudMessaging(Context context) {
		packageName = context.getPackageName();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/**
	 * Never throws; the id is made from the package name and the sender ids.
	 */
	public String register(String... senderIds) {
		StringBuilder id = new StringBuilder(packageName);
		for (String sender : senderIds) {
			id.append(':').append(sender);
		}
		return id.toString();
	}

	/**
	 * The "message_type" extra if given, else MESSAGE_TYPE_MESSAGE for an intent with extras.
	 */
	public String getMessageType(Intent intent) {
		if (intent == null || intent.getExtras() == null) {
			return null;
		}
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
