/*
 * Forwards errors to the Android log; a null message is written as "null".
 */
package com.elvator.support;

/** The library's log, written to the Android log. */
public class Log {
    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }
}
