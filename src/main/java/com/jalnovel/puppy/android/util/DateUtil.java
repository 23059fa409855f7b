/*
 * Returns the current time as milliseconds since the Unix epoch, boxed into a Long.
 */
package com.jalnovel.puppy.android.util;

import java.util.Calendar;

public class DateUtil
{
    public static Long getCurrentTime()
    {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTimeInMillis();
    }
}
