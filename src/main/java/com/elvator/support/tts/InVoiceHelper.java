/*
 * Keeps a preference's prefix strings in static fields so code without the preference can read
 * them; they stay empty strings until reloadPrefix is first called and hold only the values of the
 * latest reload.
 */
package com.elvator.support.tts;

/** The prefixes of the current preference, taken when reloadPrefix is called. */
public class InVoiceHelper {
    private static String prefix = "", cnPrefix = "", enPrefix = "";

    public static void reloadPrefix(InVoicePreference preference) {
        preference.reloadPrefix();
        prefix = preference.getPrefix();
        cnPrefix = preference.getCNPrefix();
        enPrefix = preference.getENPrefix();
    }

    public static String getPrefix() {
        return prefix;
    }

    public static String getCNPrefix() {
        return cnPrefix;
    }

    public static String getENPrefix() {
        return enPrefix;
    }
}
