/*
 * A menu entry whose shown and spoken text are both the hit's sentence, with the offset kept for
 * jumping to the hit.
 */
package com.elvator.book;

import com.elvator.common.MenuEntry;

/**
 * One hit of a book search: the byte offset of the hit and the sentence around it.
 */
public class SearchResult extends MenuEntry {
    private final Integer pos;
    private final String sentence;

    public SearchResult(Integer pos, String sentence) {
        this.pos = pos;
        this.sentence = sentence;
    }

    public int getStartPos() {
        // Unboxes pos, so a null offset throws NullPointerException here.
        return pos;
    }

    @Override
    protected String getItem() {
        return sentence;
    }

    @Override
    protected String getSpeakString() {
        return sentence;
    }
}
