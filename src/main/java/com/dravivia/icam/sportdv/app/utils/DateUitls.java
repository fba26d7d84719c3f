package com.dravivia.icam.sportdv.app.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and duration formatting.
 */
public class DateUitls {

    /**
     * The camera clock format, "yyyy-MM-dd HH:mm:ss".
     */
    public static String getFormatDateTime(Date date) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe; Locale.US keeps
        // ASCII digits.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return format.format(date);
    }

    /**
     * Seconds as "mm:ss"; past an hour the minutes keep counting (e.g. "75:03").
     */
    public static String timeToFormatStrMinAndSec(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Seconds as "hh:mm:ss".
     */
    public static String timeToFormatStrAll(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        // 3723 gives 01:02:03. Past 99 hours the hours take more digits, and a negative value
        // gives 00:00:00.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }
}
