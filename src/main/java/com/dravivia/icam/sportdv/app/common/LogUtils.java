/*
 * Writes error-level logs, using the tag quadcopter_log when the caller gives none.
 */
package com.dravivia.icam.sportdv.app.common;

import android.util.Log;

public class LogUtils {
	public static void logError(String tag, String msg) {
		Log.e(tag, msg);
	}
	
	public static void logError (String msg) {
		logError("quadcopter_log", msg);
	}
}
