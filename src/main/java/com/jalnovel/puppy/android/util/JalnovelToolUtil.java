package com.jalnovel.puppy.android.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class JalnovelToolUtil {

	/**
	 * Returns jalnovel.ini from the jalnovel_tool folder on external storage as one string. It returns
	 * "" when storage is not mounted writable, the file is missing or reading fails.
	 */
	public static String loadServerSetting() {
		String status; // 儲存外置裝置的狀態
		String tempWords = "";

		status = Environment.getExternalStorageState(); // 取得外置裝置的狀態

		// 判斷外置裝置是否已正確安裝並可讀取與寫入
		boolean mExternalStorageWriteable = false;
		// A read-only mount also yields "", since reading runs only in the writable state.
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			// 可讀取與寫入
			mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
			// 可讀取
			mExternalStorageWriteable = false;
		} else {
			// 無法讀取與或寫入
			mExternalStorageWriteable = false;
		}

		// 讀取 NandFlash 上的檔案(自訂目錄名稱 jalnovel_tool)
		if (mExternalStorageWriteable) {
			String mFilePath = Environment.getExternalStorageDirectory()
					.getPath() + "/jalnovel_tool";
			File fileDir = new File(mFilePath);

			// 若指定名稱目錄不存在，則建立此一目錄(此處請自行設定)
			if (!fileDir.exists())
				fileDir.mkdir();

			// 開啟指定檔案，代入file object
			File myFile = new File(mFilePath, "jalnovel.ini");

			try {
				FileInputStream fIn = new FileInputStream(myFile);
				BufferedReader inbuffer = new BufferedReader(
						new InputStreamReader(fIn));
				String aDataRow = "";

				// 取出指定檔案內容，直到沒資料可read
				while ((aDataRow = inbuffer.readLine()) != null) {
					// readLine drops line breaks, so rows are joined with no separator: "a\nb"
					// becomes "ab".
					tempWords += aDataRow;
				}
				inbuffer.close();
			} catch (Exception e) {
				// 開啟檔案失敗
				Log.e("Jalnovel Tool", "Open File Error!");
				tempWords = "";
			}
		}

		return tempWords;
	}

}
