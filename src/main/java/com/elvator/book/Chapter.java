/*
 * Represents a chapter by its start offset and title. As a MenuEntry, the trimmed title is both
 * the listed item and the spoken string, and ReadNavigator compares chapter start offsets with the
 * cursor offset to choose the chapter to jump to.
 */
package com.elvator.book;

import com.elvator.common.MenuEntry;

/**
 * 章节
 *
 */
public class Chapter extends MenuEntry {

    private int startPos;
    private String title;

    public Chapter() {
    }

    public Chapter(int id, int startPos, String title) {
        this(startPos, title);
    }

    public Chapter(int startPos, String title) {
        this.startPos = startPos;
        this.title = title;
    }

    @Override
    protected String getItem() {
        // Needs a non-null title, since trim is called directly; the no-argument constructor
        // leaves title null.
        return title.trim();
    }

    public void setId(int id) {

    }

    @Override
    protected String getSpeakString() {
        return this.getItem();
    }


    public int getStartPos() {
        return startPos;
    }

    public String getTitle() {
        return title;
    }
}
