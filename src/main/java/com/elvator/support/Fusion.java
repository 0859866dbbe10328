/*
 * Static shortcuts over VoiceOutput's single instance: speak queues and speakNow interrupts. It
 * also has an empty check that treats null and zero length alike.
 */
package com.elvator.support;

import com.elvator.common.VoiceOutput;

/** Small shared helpers: empty checks and speech that queues or interrupts. */
public class Fusion {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Speaks after what is being said. */
    public static void syncTTS(String text) {
        VoiceOutput.getInstance().speak(text);
    }

    /** Cuts off what is being said and speaks at once. */
    public static void syncForceTTS(String text) {
        VoiceOutput.getInstance().speakNow(text);
    }
}
