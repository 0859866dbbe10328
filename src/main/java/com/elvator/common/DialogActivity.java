/*
 * Builds a question screen in code and ends it with a result for the caller: confirm sets
 * RESULT_OK, and onBackPressed speaks a cancellation and sets RESULT_CANCELED. Every input path
 * (buttons, gestures, keys) ends in one of the two. The prompt and the key hint become the enter
 * string, which TouchFormActivity speaks each time the screen resumes.
 */
package com.elvator.common;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvator.book.kc.R;
import com.elvator.common.gesture.GestureHandler;
import com.elvator.common.gesture.GestureWatcher;

/**
 * A spoken yes/no confirmation of the question in the extra "PromptString": enter (or a double
 * tap, or the Yes button) ends it with RESULT_OK, back (or a swipe left, or No) with
 * RESULT_CANCELED.
 */
public class DialogActivity extends TouchFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String prompt = getIntent().getStringExtra("PromptString");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(prompt);
        layout.addView(text);
        Button yes = new Button(this);
        yes.setText(R.string.ui_yes);
        yes.setOnClickListener(v -> confirm());
        layout.addView(yes);
        Button no = new Button(this);
        no.setText(R.string.ui_no);
        no.setOnClickListener(v -> onBackPressed());
        layout.addView(no);
        setContentView(layout);

        GestureWatcher watcher = new GestureWatcher(this, layout);
        watcher.addListener(GestureHandler.DOUBLE_TAP, (event, target) -> confirm());
        watcher.addListener(GestureHandler.SWIPE_LEFT, (event, target) -> onBackPressed());

        // A missing prompt leaves only the key hint; otherwise the prompt comes first, followed by
        // a space. The same text serves as the help.
        mEnterString = (prompt == null ? "" : prompt + " ") + getString(R.string.ui_confirm_keys);
        mContextHelpString = mEnterString;
        ifPlayEnterStringOnResume = true;
    }

    private void confirm() {
        // Keys, taps and buttons can all arrive before the activity is gone; this keeps the result
        // from being set and finish from being called twice.
        if (isFinishing()) return;
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
            // Consumed on press so the dialog reacts only once, on release.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
            confirm();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Same guard as confirm, so a second back does not speak the cancellation again.
        if (isFinishing()) return;
        VoiceOutput.getInstance().speakNow(getString(R.string.ui_cancelled));
        setResult(RESULT_CANCELED);
        finish();
    }
}
