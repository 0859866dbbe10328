/*
 * Keeps a stack of menu levels with the entry reached on each, and rebuilds one shared entries
 * list from the top level whenever the level changes. push and onBackPressed change the stack;
 * fill reloads entries and clamps the position. move, runSelected and onCommandKey act on the top
 * level. open shows the dialog and then pushes the first level; everything that calls top() needs
 * at least one level pushed.
 */
package com.elvator.book;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.ListView;

import com.elvator.book.kc.R;
import com.elvator.common.ListItem;
import com.elvator.common.MenuEntry;
import com.elvator.common.MenuEntryAdapter;
import com.elvator.common.VoiceOutput;
import com.elvator.support.app.FullScreenDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A full-screen menu of nested levels, each a PopupMenuItem. Entering a level speaks its title;
 * up and down move round its entries and speak each; enter runs onCommand for a ListItem and
 * onItemClick for any other entry (before any entry is reached it repeats the title); back returns
 * to the level before, at the entry reached there, and closes the menu at the first level. Menu
 * calls onRetry on a level that has one, and its title names that key.
 */
public class ListMenuDialog extends FullScreenDialog {
    /**
     * Subclasses supply the title and entries and override only the actions they need; the default
     * actions do nothing.
     */
    public static abstract class PopupMenuItem {
        public abstract String getTitle();

        /**
         * Called on every fill with the cleared shared list; what is added here is what the list
         * shows and what move walks.
         */
        public abstract void populateItems(List<MenuEntry> list);

        public void onCommand(ListMenuDialog dialog, ListItem item) {
        }

        public void onItemClick(ListMenuDialog dialog, MenuEntry entry) {
        }

        /**
         * Overriding this is what hasRetry detects, so a level that overrides it, even with an
         * empty body, gets the retry hint spoken and runs it on the menu key.
         */
        public void onRetry() {
        }
    }

    private final List<PopupMenuItem> levels = new ArrayList<>();
    /** The entry reached on each level below the current one. */
    private final List<Integer> positions = new ArrayList<>();
    private final List<MenuEntry> entries = new ArrayList<>();
    private final MenuEntryAdapter adapter;
    /**
     * Index into entries on the current level; -1 means nothing is reached yet, so the first down
     * picks entry 0 and the first up the last entry.
     */
    private int position = -1;

    public ListMenuDialog(Activity activity, String title) {
        super(activity, title);
        adapter = new MenuEntryAdapter(activity, entries);
        ListView listView = new ListView(activity);
        listView.setAdapter(adapter);
        // A tap selects the tapped entry and runs it at once, the same as reaching it and pressing
        // enter.
        listView.setOnItemClickListener((parent, view, pos, id) -> {
            position = pos;
            runSelected();
        });
        layout.addView(listView);
    }

    public static ListMenuDialog open(Activity activity, String title, PopupMenuItem item) {
        ListMenuDialog dialog = new ListMenuDialog(activity, title);
        dialog.show();
        dialog.push(item);
        return dialog;
    }

    /** Enters a new level. */
    public void push(PopupMenuItem item) {
        // positions gets one element for every level pushed after the first, so it always holds
        // one fewer than levels and back can pop both together.
        if (!levels.isEmpty()) positions.add(position);
        levels.add(item);
        // A new level starts with nothing reached, so enter repeats its title until up or down is
        // pressed.
        position = -1;
        fill();
        speakLevel();
    }

    /** Fills the current level again from its first entry. */
    public void refresh() {
        position = -1;
        fill();
    }

    @Override
    public void onBackPressed() {
        if (levels.size() > 1) {
            levels.remove(levels.size() - 1);
            // Restores the entry reached on the previous level; fill then clamps it if that level
            // now has fewer entries, and it is spoken after the title.
            position = positions.remove(positions.size() - 1);
            fill();
            speakLevel();
            if (position >= 0) VoiceOutput.getInstance().speak(entries.get(position).getSpokenText());
        } else {
            dismiss();
            VoiceOutput.getInstance().speak(getContext().getString(R.string.back));
        }
    }

    /** The dialog's own title is shown; each level speaks its own. */
    @Override
    protected String getPrompt() {
        return "";
    }

    private PopupMenuItem top() {
        return levels.get(levels.size() - 1);
    }

    private void fill() {
        entries.clear();
        top().populateItems(entries);
        // Keeps position in range when the list shrank: with 5 entries, position 7 becomes 4; with
        // no entries it becomes -1.
        if (position >= entries.size()) position = entries.size() - 1;
        adapter.setSelected(position);
    }

    private static boolean hasRetry(PopupMenuItem item) {
        try {
            // getMethod finds the public onRetry whether inherited or overridden; its declaring
            // class differs from PopupMenuItem only when a subclass overrides it.
            return item.getClass().getMethod("onRetry").getDeclaringClass() != PopupMenuItem.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private void speakLevel() {
        PopupMenuItem item = top();
        // null is passed instead of the retry text when the level does not override onRetry.
        VoiceOutput.getInstance().speak(join(item.getTitle(),
                hasRetry(item) ? getContext().getString(R.string.dlg_menu_retry) : null));
    }

    private void move(int step) {
        int count = entries.size();
        // With no entries there is nothing to move to, and the empty-menu notice is spoken in
        // place of an entry.
        if (count == 0) {
            VoiceOutput.getInstance().speakNow(getContext().getString(R.string.dlg_menu_empty));
            return;
        }
        // Wraps round: with 4 entries, position 3 and step 1 gives (3+1+4)%4 = 0, and position 0
        // and step -1 gives (0-1+4)%4 = 3; adding count keeps the left side non-negative before %.
        position = position < 0 ? (step > 0 ? 0 : count - 1) : (position + step + count) % count;
        adapter.setSelected(position);
        VoiceOutput.getInstance().speakNow(entries.get(position).getSpokenText());
    }

    private void runSelected() {
        if (position < 0 || position >= entries.size()) {
            speakLevel();
            return;
        }
        MenuEntry entry = entries.get(position);
        // ListItem entries go to onCommand and every other entry to onItemClick; exactly one of
        // the two is called.
        if (entry instanceof ListItem) {
            top().onCommand(this, (ListItem) entry);
        } else {
            top().onItemClick(this, entry);
        }
    }

    @Override
    protected boolean isCommandKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_MENU || super.isCommandKey(keyCode);
    }

    @Override
    protected void onCommandKey(int keyCode) {
        if (keyCode != KeyEvent.KEYCODE_MENU) {
            super.onCommandKey(keyCode);
        } else if (hasRetry(top())) {
            top().onRetry();
        } else {
            speakLevel();
        }
    }

    @Override
    protected void onConfirm() {
        runSelected();
    }

    /** Up and down move on each press, held keys repeating. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Up and down are consumed for both actions, so the superclass never handles them;
            // only ACTION_DOWN moves.
            if (event.getAction() == KeyEvent.ACTION_DOWN) move(keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
