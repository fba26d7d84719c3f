/*
 * Writes info-level messages to the Android log under the caller's tag; the static file fields are
 * not read by logInfo.
 */
package com.dravivia.icam.sportdv.app.common;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class FileLogger
{
    private static FileOutputStream logStream = null;
    private static boolean logEnabled = false;
    private static File logFile = null;
    private static long maxLogSize = 50L * 1024L * 1024L; // 50MB
    
    public static void logInfo(String TAG, String message) {
    	
    	
    	Log.i(TAG, message);
    }
}
