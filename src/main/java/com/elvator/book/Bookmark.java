/*
 * Holds a bookmark's start offset, which ReadNavigator compares with the reading offset to pick
 * the next or previous bookmark.
 */
package com.elvator.book;

/**
 * 书签
 *
 */
public class Bookmark {

    private int startPos;

    public Bookmark() {
    }

    public Bookmark(int bookmarkid, String bookid, String note, int startPos, String date) {
        this.startPos = startPos;
    }

    public int getStartPos() {
        return startPos;
    }
}
