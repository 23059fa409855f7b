/*
 * Builds absolute paths under the external storage root for the "jalnovel_ebook" folder and its
 * "book" and "cover" subfolders. The results are plain strings; nothing here creates the folders
 * or checks that storage is mounted.
 */
package com.jalnovel.puppy.android.util;

import android.os.Environment;

public class DeviceStorageUtil
{
    private DeviceStorageUtil()
    {
    }

    public static String getJalnovelRootFolderPath()
    {
        String storagePath = Environment.getExternalStorageDirectory().getPath();
        return (storagePath + "/jalnovel_ebook");
    }

    public static String getBookFolderPath()
    {
        String storagePath = Environment.getExternalStorageDirectory().getPath();
        return (storagePath + "/jalnovel_ebook/book");
    }

    public static String getCoverFolderPath()
    {
        String storagePath = Environment.getExternalStorageDirectory().getPath();
        return (storagePath + "/jalnovel_ebook/cover");
    }
}
