/*
 * A stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent). The app reports each
 * screen's resume and pause to it; here the counts stay in this process and nothing is sent.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    private static int resumed;
    private static int paused;

    public static synchronized void onResume(Context context) {
        resumed++;
    }

    public static synchronized void onPause(Context context) {
        paused++;
    }
}
