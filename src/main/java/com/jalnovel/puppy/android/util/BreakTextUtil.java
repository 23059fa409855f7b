/*
 * Gives the pixel height of text under a Paint from its bounding box; text over 50 characters is
 * measured on its first 49 only.
 */
package com.jalnovel.puppy.android.util;

import android.graphics.Paint;
import android.graphics.Rect;

public class BreakTextUtil {

	private BreakTextUtil(){
		
	}
	
	public static int calculateLineHeight(Paint paint, String text) {
		Rect bounds = new Rect();
		if (text.length() > 50) {
			paint.getTextBounds(text, 0, 49, bounds);
		} else {
			paint.getTextBounds(text, 0, text.length(), bounds);
		}
		return bounds.height();
	}
	
}
