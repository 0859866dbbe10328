/*
 * Lets a CommonListFragment be pushed as a level of the list activity. enter wraps the page in a
 * PageLevel whose fill handler rebuilds mItemList from the page and renames the level, and whose
 * click handler forwards command rows to the page. refreshPage refills only while that same page
 * is the current level.
 */
package com.elvator.support.ui;

import android.widget.AdapterView;

import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.MenuEntry;

/**
 * A ListTouchFormActivity whose levels can also be pages (CommonListFragment).
 */
public class CommonListActivity extends ListTouchFormActivity {

    /** A level that shows a page. */
    public static class PageLevel extends LevelInfo {
        private final CommonListFragment page;

        PageLevel(CommonListFragment page, AdapterView.OnItemClickListener listener, ItemListHandler filler) {
            super(null, listener, filler, filler);
            this.page = page;
        }

        public CommonListFragment getCurrentPage() {
            return page;
        }
    }

    /**
     * Enters the page as a new level; its prompt text is spoken as the level's name, taken anew
     * whenever the level is shown, as a page's name can change with its rows.
     */
    public void enter(final CommonListFragment page) {
        ItemListHandler filler = () -> {
            // Clears before the page adds its rows, so a refill does not repeat them.
            mItemList.clear();
            page.fillListView(mItemList);
            String prompt = page.getPromptText();
            // Naming the level here rather than in enter picks up a prompt that depends on current
            // values, such as the engine name in the voice settings prompt.
            currentLevel().setStrings(prompt, prompt);
        };
        AdapterView.OnItemClickListener listener = (parent, view, position, id) -> {
            MenuEntry entry = mItemList.get(position);
            // Only ListItem rows reach the page; other MenuEntry kinds are ignored.
            if (entry instanceof ListItem) {
                page.onCmdItemClicked((ListItem) entry);
            }
        };
        notifyNewLevelEnter(this, new PageLevel(page, listener, filler));
    }

    /** The current level when it shows a page, else null. */
    public PageLevel getCurrentLevel() {
        LevelInfo level = currentLevel();
        return level instanceof PageLevel ? (PageLevel) level : null;
    }

    void refreshPage(CommonListFragment page) {
        PageLevel level = getCurrentLevel();
        // Compares identity: when the level on top is not a page, or shows another page, nothing
        // happens and the page is refilled when shown again.
        if (level != null && level.getCurrentPage() == page) {
            refreshCurrentLevel();
        }
    }
}
