/*
 * Wraps the system clipboard, the platform's navigation click sounds and the package manager's
 * version lookup in static helpers. appendToClipboard reads the first item of the current clip and
 * rewrites the whole clip through copyToClipboard; playEffect finds its context through
 * ActivityHelper.
 */
package com.elvator.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

/** The clipboard, the short navigation sounds and the app's version. */
public class ClipboardUtil {
    /** Navigation sounds, played through AudioManager's sound effects. */
    public enum EffectType {
        EFFECT_TYPE_LINE_SWITCH(AudioManager.FX_FOCUS_NAVIGATION_DOWN),
        EFFECT_TYPE_NAV_RIGHT(AudioManager.FX_FOCUS_NAVIGATION_RIGHT);

        final int effect;

        EffectType(int effect) {
            this.effect = effect;
        }
    }

    public static void copyToClipboard(String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /** Adds the text on a new line after what the clipboard holds. */
    public static void appendToClipboard(String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        // Only the first item counts, and coerceToText turns a non-text item into text; for
        // example "abc" held and "def" added gives "abc\ndef", while an empty or missing clip
        // gives just "def".
        CharSequence old = clip != null && clip.getItemCount() > 0 ? clip.getItemAt(0).coerceToText(context) : null;
        copyToClipboard(old == null || old.length() == 0 ? text : old + "\n" + text, context);
    }

    public static void playEffect(EffectType type) {
        Context context = ActivityHelper.context();
        // With no context known yet the sound is skipped rather than failing.
        if (context == null) return;
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(type.effect);
    }

    /** The version name of the package, or "" when it is not installed. */
    public static String getAppVersion(Context context, String packageName) {
        try {
            String name = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            // A package may declare no version name, which also gives "".
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
