/*
 * A MenuEntry whose text and description come straight from its public fields, with an optional
 * explanation added to what is spoken but not to what is shown.
 */
package com.elvator.common;

import android.text.TextUtils;

/**
 * A command row: cmdStrId says which command it is (often the id of its label), cmdStr is its
 * text, cmdDes its value or description, and detailedIntro, when set, is spoken after the row to
 * say what the command does.
 */
public class ListItem extends MenuEntry {
    public int cmdStrId;
    public String cmdStr;
    public String cmdDes;
    public String detailedIntro;

    public ListItem(int cmdStrId, String cmdStr) {
        this(cmdStrId, cmdStr, null);
    }

    public ListItem(int cmdStrId, String cmdStr, String cmdDes) {
        this.cmdStrId = cmdStrId;
        this.cmdStr = cmdStr;
        this.cmdDes = cmdDes;
    }

    @Override
    protected String getItem() {
        return cmdStr;
    }

    @Override
    protected String getDescription() {
        return cmdDes;
    }

    @Override
    public String getSpokenText() {
        String s = getSpeakString();
        // For example text "Speed", value "fast" and no intro give "Speed,fast"; a set intro
        // follows after another comma.
        return TextUtils.isEmpty(detailedIntro) ? s : s + "," + detailedIntro;
    }
}
