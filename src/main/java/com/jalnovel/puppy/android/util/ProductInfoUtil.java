/*
 * Builds an uploader name. A non-empty nickname wins; otherwise the email is cut before its first
 * @, or kept whole if it has no @.
 */
package com.jalnovel.puppy.android.util;

public class ProductInfoUtil {

	public static String genUploaderName(String nickname, String email_address) {
		String developer = "";
		if (nickname != null && nickname.length() > 0) {
			developer = nickname;
		} else {
			developer = cutAtMouseSymbol(email_address);
		}
		return developer;
	}

	public static String cutAtMouseSymbol(String original) {
		if (original.indexOf("@") > -1) {
			return original.substring(0, original.indexOf("@"));
		}
		return original;
	}
}
