/*
 * A stand-in for the maker's update checker (com.elvator.common.AppHelper). start() asks for the
 * newest version of the app; this stand-in has no update server, so the newest version is the one
 * installed and nothing is offered. onConfirmed (the user accepted an offered update, request
 * 1000) therefore has nothing to install.
 */
package com.elvator.common;

import android.app.Activity;
import android.util.Log;

public class AppHelper {
    private final String appName;
    private final String appKey;
    private final Activity activity;

    public AppHelper(String appName, String appKey, Activity activity) {
        this.appName = appName;
        this.appKey = appKey;
        this.activity = activity;
    }

    public void start() {
        String installed = ClipboardUtil.getAppVersion(activity, activity.getPackageName());
        Log.i("AppHelper", appName + " (" + appKey + ") " + installed + ": no newer version");
    }

    public void onConfirmed() {
    }
}
