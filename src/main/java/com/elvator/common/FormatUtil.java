/*
 * Formats byte counts and millisecond timestamps with the platform formatters, which follow the
 * device locale and the user's date and 12- or 24-hour time settings.
 */
package com.elvator.common;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.Formatter;

import java.util.Date;

/** Sizes and times as they are shown and spoken. */
public class FormatUtil {
    /** For example "1.23 MB". */
    public static String formatSize(Context context, long bytes) {
        return Formatter.formatFileSize(context, bytes);
    }

    /** The date and time of a moment in milliseconds, in the user's formats. */
    public static String formatTime(Context context, long millis) {
        Date date = new Date(millis);
        // Date first, then time, joined by one space.
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }
}
