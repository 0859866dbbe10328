/*
 * Holds the app-wide context and applies the window and audio settings every screen needs.
 * initContext stores the application context, and context() falls back to the one VoiceOutput
 * keeps, so settings and sounds work once either has been set. setup keeps the screen on and
 * onReadingStopped lets it sleep again; initActivity hands the real screen size to VoiceOutput.
 */
package com.elvator.common;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/** The set-up every screen of the app shares. */
public class ActivityHelper {
    private static Context appContext;

    /** The volume keys set the reading volume, and the screen stays on until reading stops. */
    public static void setup(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Keeps the application context for the library's settings and sounds. */
    public static void initContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /** Takes the screen size from the first screen. */
    public static void initActivity(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        VoiceOutput.getInstance().setScreenSize(metrics.widthPixels, metrics.heightPixels);
    }

    /** Lets the screen turn off once nothing is read aloud. */
    public static void onReadingStopped(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    static Context context() {
        // Null when neither initContext nor VoiceOutput.init has run; callers such as playEffect
        // and SettingStore then fall back to doing nothing or to their defaults.
        return appContext != null ? appContext : VoiceOutput.getInstance().context;
    }
}
