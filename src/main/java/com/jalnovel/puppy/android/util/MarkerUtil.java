/*
 * Returns the first 15 characters of Time.toString for the current local time, which is the
 * yyyyMMddTHHmmss part.
 */
package com.jalnovel.puppy.android.util;

import android.text.format.Time;

public class MarkerUtil
{
    private MarkerUtil()
    {
    }

    public static String genTimeString()
    {
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();

        return now.toString().substring(0, 15);
    }
}
