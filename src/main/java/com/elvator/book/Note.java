/*
 * Represents a note or mark covering the text between startPos and endPos, with an optional user
 * note. loadText fetches the covered text from BookText and caches it, so getText, contains and
 * the MenuEntry strings see null until loadText is called. When a note is present it is the listed
 * item, with the first 15 characters of the text as its description; otherwise those characters
 * are the item. compareTo orders instances by start offset.
 */
package com.elvator.book;

import android.text.TextUtils;

import com.elvator.common.MenuEntry;

/**
 * 笔记
 *
 */
public class Note extends MenuEntry {
    private int id;
    private int startPos;
    private int endPos;
    private String text;
    private String note;

    public Note() {
    }

    public Note(int id, int startPos, int endPos, String note) {
        this.id = id;
        this.startPos = startPos;
        this.endPos = endPos;
        this.note = note;
    }

    /**
     * 获取正文的前15个字符
     */
    private String getShortText() {
        // A 20-character text yields its first 15 characters; shorter or null text comes back
        // unchanged.
        return text != null && text.length() > 15 ? text.substring(0, 15) : text;
    }

    public String getNote() {
        return note;
    }

    public void loadText(BookText bookText) {
        // Once loaded, the text is kept; later calls do not re-read it, even with another
        // BookText.
        if (text != null) return;
        text = bookText.getText(startPos, endPos);
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getText() {
        return text;
    }

    public boolean hasNote() {
        return !TextUtils.isEmpty(note);
    }

    @Override
    public int compareTo(Object another) {
        // A non-Note argument makes the cast throw ClassCastException; the difference sorts by
        // ascending start offset.
        Note other = (Note) another;
        return this.startPos - other.getStartPos();
    }

    public boolean contains(String keyword) {
        boolean found = false;
        if (!TextUtils.isEmpty(this.text)) {
            found = this.text.contains(keyword);
        }
        // The note is searched only when the text is empty or lacks the keyword; if both are empty
        // the result is false.
        if (!found && !TextUtils.isEmpty(this.note)) {
            found = this.note.contains(keyword);
        }
        return found;
    }

    @Override
    protected String getDescription() {
        return hasNote() ? getShortText() : null;
    }

    public int getId() {
        return this.id;
    }

    @Override
    protected String getItem() {
        return hasNote() ? note : getShortText();
    }

    @Override
    protected String getSpeakString() {
        // With a note, speech gives the note, a full stop and a line break, then the short text.
        return hasNote() ? note + "。\n" + getShortText() : getShortText();
    }


    public int getStartPos() {
        return startPos;
    }

}
