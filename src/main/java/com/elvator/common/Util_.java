/*
 * Two small static helpers: an external-storage check and a debug log.
 */
package com.elvator.common;

import android.content.Context;
import android.os.Environment;

public class Util_ {
    /** True when the external storage is mounted for reading and writing. */
    public static boolean isStorageReady(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void log(String tag, String msg) {
        // A null message is logged as the text "null".
        android.util.Log.d(tag, String.valueOf(msg));
    }
}
