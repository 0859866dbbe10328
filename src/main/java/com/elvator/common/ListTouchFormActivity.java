/*
 * Drives a stack of list levels on one screen: each LevelInfo fills the shared mItemList through
 * its labels and handlers, and show copies the level's strings and remembered row into the
 * activity and the adapter. Keys and the gestures of the TouchListView both end in moveSelection,
 * clickSelected or onBackPressed, which read and write the position kept in the top level.
 * mCurrentLevel always equals the number of levels, so 0 means nothing has been entered yet and 1
 * means the top. The resumed flags decide whether entering or leaving a level speaks at once and
 * whether a resume refills the list.
 */
package com.elvator.common;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.AdapterView;

import com.elvator.book.kc.R;
import com.elvator.common.gesture.GestureHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of spoken lists in levels: level 1 is the top, each notifyNewLevelEnter goes one
 * deeper and notifyBackToPreviousLevel comes back to the row that was reached there. Up and down
 * (or a swipe up and down) move through the rows and speak each; enter (or a double tap) clicks
 * the row; back (or a swipe left) calls onBackPressed, which leaves a level and at the top
 * finishes. Entering a level speaks its enter string; menu, or enter before any row is reached,
 * asks promptAtSituation for help.
 */
public class ListTouchFormActivity extends TouchFormActivity {
    /** Situations of promptAtSituation: after a level is filled (postOnCreate), and help. */
    public static final int SITUATION_LEVEL_CREATED = 0, SITUATION_HELP = 1;

    /** Fills or refills mItemList for a level. */
    public interface ItemListHandler {
        /**
         * Runs after show has rebuilt the rows from labelIds, if any, so it can add to them; with
         * no labelIds the list is left as it was and the handler must clear it itself.
         */
        void doSomethingWithItemList();
    }

    /**
     * One level: rows made from labelIds (each a ListItem whose cmdStrId is the label id) and/or
     * by the handlers, onCreate when the level is entered and onResume when it is shown again.
     */
    public static class LevelInfo {
        final int[] labelIds;
        final AdapterView.OnItemClickListener clickListener;
        final ItemListHandler onCreate, onResume;
        String enterString, promptString;
        /** The row reached, -1 for none yet. */
        int position = -1;

        public LevelInfo(int[] labelIds, AdapterView.OnItemClickListener clickListener, ItemListHandler onCreate,
                ItemListHandler onResume) {
            this.labelIds = labelIds;
            this.clickListener = clickListener;
            this.onCreate = onCreate;
            this.onResume = onResume;
        }

        /** enter: spoken when the level is entered or shown again; prompt: the level's help. */
        public void setStrings(String enter, String prompt) {
            enterString = enter;
            promptString = prompt;
        }
    }

    protected List<MenuEntry> mItemList = new ArrayList<MenuEntry>();
    protected MenuEntryAdapter mListAdapter;
    protected TouchListView mListView;
    protected int mCurrentLevel = 0;
    /**
     * The stack of entered levels, top last; each keeps its own position, so going back restores
     * the row reached there.
     */
    private final ArrayList<LevelInfo> levels = new ArrayList<LevelInfo>();
    /**
     * resumed is true between onResume and onPause; resumedBefore stays true after the first
     * resume, so the first resume does not refill what notifyNewLevelEnter just filled.
     */
    private boolean resumed, resumedBefore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListView = new TouchListView(this);
        mListAdapter = new MenuEntryAdapter(this, mItemList);
        mListView.setAdapter(mListAdapter);
        mListView.setTouchActionListener(GestureHandler.SWIPE_UP, (event, info) -> moveSelection(-1));
        mListView.setTouchActionListener(GestureHandler.SWIPE_DOWN, (event, info) -> moveSelection(1));
        mListView.setTouchActionListener(GestureHandler.SWIPE_LEFT, (event, info) -> onBackPressed());
        mListView.setTouchActionListener(GestureHandler.DOUBLE_TAP, (event, info) -> clickSelected(0, GestureHandler.DOUBLE_TAP));
        setContentView(mListView);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        postOnCreate();
    }

    @Override
    protected void onResume() {
        LevelInfo level = currentLevel();
        // Only a return to this screen refills through onResume, and it does so before
        // super.onResume, so the enter string TouchFormActivity may speak is already the level's.
        if (resumedBefore && level != null && level.onResume != null) {
            show(level, level.onResume);
        }
        resumedBefore = resumed = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    /** Speaks the prompt for the situation of the current level. */
    protected void postOnCreate() {
        // Nothing is prompted before a level is entered. The base promptAtSituation ignores this
        // situation; subclasses that override it may speak here.
        if (mCurrentLevel > 0) {
            promptAtSituation(SITUATION_LEVEL_CREATED, 0, 0);
        }
    }

    /**
     * Says what can be done here. By default only help speaks, the level's prompt string; after
     * a level is filled its enter string has already said where the user is. action is the key
     * code and touchActionId the gesture id that asked, 0 for none.
     */
    protected void promptAtSituation(int situation, int action, int touchActionId) {
        if (situation == SITUATION_HELP && !TextUtils.isEmpty(mContextHelpString)) {
            VoiceOutput.getInstance().speakPrompt(this, mContextHelpString);
        }
    }

    public void notifyNewLevelEnter(Activity activity, LevelInfo level) {
        levels.add(level);
        mCurrentLevel = levels.size();
        level.position = -1;
        show(level, level.onCreate);
        // Before the first resume (a level entered from onCreate) nothing is spoken here; the
        // enter string waits in mEnterString for onResume, which speaks it only if
        // ifPlayEnterStringOnResume is set.
        if (resumed && !TextUtils.isEmpty(level.enterString)) {
            VoiceOutput.getInstance().speak(level.enterString);
        }
    }

    public void notifyBackToPreviousLevel(Activity activity) {
        notifyBackToPreviousLevel(activity, 1);
    }

    /** Goes back the given number of levels (never past the top) and says where the user is. */
    public void notifyBackToPreviousLevel(Activity activity, int levelCount) {
        // Stops at one level: from three levels with a count of 5, two are removed and the top
        // remains.
        for (int i = 0; i < levelCount && levels.size() > 1; i++) {
            levels.remove(levels.size() - 1);
        }
        mCurrentLevel = levels.size();
        LevelInfo level = currentLevel();
        if (level == null) return;
        // show runs first, so a position past the refilled list is pulled back before it is
        // spoken.
        show(level, level.onResume);
        if (resumed) {
            if (!TextUtils.isEmpty(level.enterString)) {
                VoiceOutput.getInstance().speak(level.enterString);
            }
            if (level.position >= 0) {
                // Both are queued with speak, so the row follows the level name rather than
                // cutting it off.
                VoiceOutput.getInstance().speak(mItemList.get(level.position).getSpokenText());
            }
        }
    }

    protected LevelInfo currentLevel() {
        return levels.isEmpty() ? null : levels.get(levels.size() - 1);
    }

    /** Refills the current level as when it is shown again, keeping the row reached. */
    protected void refreshCurrentLevel() {
        LevelInfo level = currentLevel();
        if (level != null) show(level, level.onResume);
    }

    private void show(LevelInfo level, ItemListHandler handler) {
        if (level.labelIds != null) {
            // mItemList is the adapter's own list, so it is cleared and refilled in place rather
            // than replaced.
            mItemList.clear();
            for (int id : level.labelIds) {
                mItemList.add(new ListItem(id, getString(id)));
            }
        }
        if (handler != null) {
            handler.doSomethingWithItemList();
        }
        // Read after the handler, which may name the level anew.
        mEnterString = level.enterString;
        mContextHelpString = level.promptString;
        // Clamped to the last row when the list shrank: position 5 with 3 rows becomes 2, and with
        // no rows it becomes -1, meaning none.
        if (level.position >= mItemList.size()) {
            level.position = mItemList.size() - 1;
        }
        // setSelected also calls notifyDataSetChanged, which is what makes the list redraw after
        // the handler changed mItemList.
        mListAdapter.setSelected(level.position);
        if (level.position >= 0) mListView.setSelection(level.position);
    }

    /** Moves to the next (1) or previous (-1) row, round the ends, and speaks it. */
    protected void moveSelection(int step) {
        LevelInfo level = currentLevel();
        if (level == null) return;
        int count = mItemList.size();
        if (count == 0) {
            VoiceOutput.getInstance().speakNow(getString(R.string.ui_list_empty));
            return;
        }
        int position = level.position;
        if (position < 0 || position >= count) {
            // With no row reached (or one past the end), down starts at the first row and up at
            // the last.
            position = step > 0 ? 0 : count - 1;
        } else {
            // Adding count keeps the remainder non-negative: with 4 rows, 3 + 1 gives 0 and 0 - 1
            // gives 3.
            position = (position + step + count) % count;
        }
        level.position = position;
        mListAdapter.setSelected(position);
        mListView.setSelection(position);
        // speakNow cuts off the previous row, so quick moves do not pile up.
        VoiceOutput.getInstance().speakNow(mItemList.get(position).getSpokenText());
    }

    /** Clicks the row reached; before any row is reached, asks for help instead. */
    protected void clickSelected(int keyCode, int touchActionId) {
        LevelInfo level = currentLevel();
        if (level == null) return;
        int position = level.position;
        if (position < 0 || position >= mItemList.size()) {
            promptAtSituation(SITUATION_HELP, keyCode, touchActionId);
        } else if (level.clickListener != null) {
            // The row's position doubles as its id, matching MenuEntryAdapter.getItemId; no row
            // view is passed.
            level.clickListener.onItemClick(mListView, null, position, position);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Moves happen on key down, so a held key repeats the move.
        if (keyCode == getUpKeyCode()) {
            moveSelection(-1);
            return true;
        }
        if (keyCode == getDownKeyCode()) {
            moveSelection(1);
            return true;
        }
        if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode() || keyCode == KeyEvent.KEYCODE_MENU) {
            // Consumed on press; these act only on release in onKeyUp.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Enter clicks on release, so a held enter can be taken for a long press first. */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
            clickSelected(keyCode, 0);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            promptAtSituation(SITUATION_HELP, keyCode, 0);
            return true;
        }
        if (keyCode == getUpKeyCode() || keyCode == getDownKeyCode()) {
            // Their presses already moved the selection; the releases are consumed so nothing else
            // sees them.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // At level 1, or with no level entered, the default back finishes the activity.
        if (mCurrentLevel > 1) {
            notifyBackToPreviousLevel(this);
        } else {
            super.onBackPressed();
        }
    }
}
