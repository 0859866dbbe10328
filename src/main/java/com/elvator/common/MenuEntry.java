/*
 * Defines what every spoken list row supplies and derives its spoken text and sort order from the
 * row's text. Subclasses give getItem and may add a description or an icon, which MenuEntryAdapter
 * shows and the lists speak.
 */
package com.elvator.common;

import android.text.TextUtils;

/**
 * One row of a spoken list: the text shown, an optional description under it, an optional icon,
 * and what is spoken when the row is reached.
 */
@SuppressWarnings("rawtypes")
public abstract class MenuEntry implements Comparable {

    /** The row's text. */
    protected abstract String getItem();

    /** The second line of the row; null or empty for none. */
    protected String getDescription() {
        return null;
    }

    /** Spoken when the row is reached: the text, then the description after a comma. */
    protected String getSpeakString() {
        String item = getItem();
        String des = getDescription();
        if (TextUtils.isEmpty(des)) return item;
        if (TextUtils.isEmpty(item)) return des;
        // Text "Volume" with description "7" speaks "Volume,7"; when either the description or the
        // text is missing, the other is spoken alone.
        return item + "," + des;
    }

    /** A drawable id shown beside the row; 0 for none. */
    protected int getIconResourceId() {
        return 0;
    }

    /** What a list speaks for this row; for lists outside this package. */
    public String getSpokenText() {
        return getSpeakString();
    }

    /** Orders rows by their text. */
    @Override
    public int compareTo(Object another) {
        String a = getItem(), b = ((MenuEntry) another).getItem();
        // Null text sorts first; otherwise String.compareTo orders by character code, so capitals
        // come before lower case ("Zebra" before "apple").
        return a == null ? (b == null ? 0 : -1) : (b == null ? 1 : a.compareTo(b));
    }
}
