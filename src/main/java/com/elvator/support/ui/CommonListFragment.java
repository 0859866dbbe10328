/*
 * Base for the pages CommonListActivity shows. Subclasses supply the rows, a spoken title and
 * click handling, and refreshFragment asks the hosting activity to refill if this page is the
 * current level.
 */
package com.elvator.support.ui;

import android.app.Activity;

import com.elvator.common.ListItem;
import com.elvator.common.MenuEntry;

import java.util.List;

/**
 * One page of a CommonListActivity, entered with enter(page) as a level of its own: it fills the
 * rows, names the page (spoken on entering it) and handles clicks on its command rows.
 */
public abstract class CommonListFragment {

    /** Asked to show a page again (source -> refreshFragment()), for instance when an engine it lists has started. */
    public interface RefreshRequestHandler {
        void onRefreshRequest(Object source);
    }

    /**
     * The host activity; refreshFragment acts only when it is a CommonListActivity and otherwise
     * does nothing.
     */
    protected Activity mActivity;

    public CommonListFragment(Activity activity) {
        mActivity = activity;
    }

    public abstract void fillListView(List<MenuEntry> itemList);

    public abstract String getPromptText();

    public abstract void onCmdItemClicked(ListItem item);

    /** Fills the rows again if this page is the one shown; otherwise it is refilled when shown again. */
    public void refreshFragment() {
        if (mActivity instanceof CommonListActivity) {
            ((CommonListActivity) mActivity).refreshPage(this);
        }
    }
}
