/*
 * A list item whose shown text and spoken text come from its command string and its description.
 */
package com.elvator.book.command;

import com.elvator.common.ListItem;
import com.elvator.support.Fusion;

public class CommandItem extends ListItem {
    public CommandItem(int id, String title) {
        super(id, title);
    }

    @Override
    protected String getDescription() {
        return this.cmdDes;
    }

    @Override
    protected String getItem() {
        return this.cmdStr;
    }

    @Override
    protected String getSpeakString() {
        // If both are empty the result is an empty string without the prefix. Otherwise the
        // non-empty parts follow it, joined by a comma when both exist, e.g. "[n0]Open,Opens a
        // book".
        if (Fusion.isEmpty(this.cmdStr) && Fusion.isEmpty(this.cmdDes)) {
            return "";
        }
        if (Fusion.isEmpty(this.cmdStr)) {
            return "[n0]" + this.cmdDes;
        }
        if (Fusion.isEmpty(this.cmdDes)) {
            return "[n0]" + this.cmdStr;
        }
        return "[n0]" + this.cmdStr + "," + this.cmdDes;
    }
}
