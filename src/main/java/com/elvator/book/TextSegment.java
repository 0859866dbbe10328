package com.elvator.book;

/**
 * One sentence handed to the speaker: its text, whether a sub voice reads it (quoted speech), and
 * whether the sub voice switches to the other role.
 */
public class TextSegment {
    public final String text;
    public final boolean subVoice;
    public final boolean switchVoice;

    public TextSegment(String text, boolean subVoice, boolean switchVoice) {
        this.text = text;
        this.subVoice = subVoice;
        this.switchVoice = switchVoice;
    }
}
