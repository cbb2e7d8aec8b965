/*
 * Holds the result-intent extra keys read and written around the upload activity, a byte-size
 * formatter for list rows, and a debug logger that prefixes each line with the calling thread id.
 */
package com.mediatek.FileSharingClient;

import android.util.Log;

public class FileSharingClientUtility {
	public static final String TAG = "FileSharingClient";
	
	public static final String ACTIVITY_RESULT_PARENT = "com.mediatek.FileSharingClient.FileSharingClientUtility.ACTIVITY_RESULT_PARENT";
	public static final String ACTIVITY_RESULT_NAMES = "com.mediatek.FileSharingClient.FileSharingClientUtility.ACTIVITY_RESULT_NAMES";
	public static final String ACTIVITY_RESULT_TYPES = "com.mediatek.FileSharingClient.FileSharingClientUtility.ACTIVITY_RESULT_TYPES";

    /**
     * Divides by the largest fitting unit and truncates to two decimals.
     */
    public static String fileSizeToString(final long filesize){
    	String sRet = "";
    	
    	// Greater or equal than 1GB
		if (filesize >= 1024 * (1024 * 1024)) {	    	    	
			// The "000" suffix guarantees two digits after the point: 1536 gives "1.5", then
			// "1.5000", cut to "1.50KB".
			int sub_index = (String.valueOf((filesize / (1024 * 1024 * 1024F)))).indexOf(".");
			sRet = ((filesize / (1024 * 1024 * 1024F)) + "000").substring(0, sub_index + 3) + "GB";
		// Greater or equal than 1MB
		} else if (filesize >= 1024 * 1024) {	    	    	
			int sub_index = (String.valueOf((filesize / (1024 * 1024F)))).indexOf(".");
			sRet = ((filesize / (1024 * 1024F)) + "000").substring(0, sub_index + 3) + "MB";
		// Greater or equal than 1KB
		} else if (filesize >= 1024) {
			int sub_index = (String.valueOf((filesize / (float) 1024)))
					.indexOf(".");
			sRet = ((filesize / (float) 1024) + "000").substring(0,
					sub_index + 3)
					+ "KB";
		} else if (filesize < 1024) {
			sRet = String.valueOf(filesize) + "B";
		}
		return sRet;
	}

    public static void log(final String text) {
		Log.d(TAG, android.os.Process.myTid() + " " + text);
	}
}
