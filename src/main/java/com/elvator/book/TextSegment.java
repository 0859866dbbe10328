/*
 * An immutable value with public final fields and no logic.
 */
package com.elvator.book;

/**
 * One sentence handed to the speaker: its text, whether the sub voice switches to the other role (the
 * sentence starts a quote), and whether a sub voice reads it (the quote ends in it). BookContentRead
 * builds it from those two quote flags, in that order, as BookSpeaker's own speak path reads them.
 */
public class TextSegment {
    public final String text;
    public final boolean subVoice;
    public final boolean switchVoice;

    /**
     * switchVoice comes before subVoice here, the reverse of the field order, so positional
     * arguments must follow the parameter list.
     */
    public TextSegment(String text, boolean switchVoice, boolean subVoice) {
        this.text = text;
        this.subVoice = subVoice;
        this.switchVoice = switchVoice;
    }
}
