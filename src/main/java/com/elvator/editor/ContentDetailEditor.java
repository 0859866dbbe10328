/*
 * Activity that takes a text and title through intent extras, shows the text in a scroll view and
 * queues it for speech with the title first. The text is also split into trimmed non-blank lines.
 * The up and down keys step through these lines, and each step cuts off the current speech.
 */
package com.elvator.editor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvator.book.kc.R;
import com.elvator.common.VoiceOutput;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a text to read: it is spoken whole when the screen opens, up and down read it a line at a
 * time, back closes.
 */
public class ContentDetailEditor extends Activity {
    private static final String EXTRA_TEXT = "text";
    private static final String EXTRA_TITLE = "title";

    private final List<String> lines = new ArrayList<>();
    private int line = -1;

    public static void open(Activity activity, String text, String title) {
        Intent intent = new Intent(activity, ContentDetailEditor.class);
        intent.putExtra(EXTRA_TEXT, text);
        intent.putExtra(EXTRA_TITLE, title);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = getIntent().getStringExtra(EXTRA_TEXT);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (text == null) text = "";
        // A null or empty title leaves the default activity title and is left out of the speech.
        if (title != null && title.length() > 0) setTitle(title);
        // Example: "a\n\n  b " gives the lines "a" and "b", while the view still shows the
        // untrimmed text.
        for (String s : text.split("\n")) {
            if (s.trim().length() > 0) lines.add(s.trim());
        }
        TextView view = new TextView(this);
        view.setText(text);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(view);
        setContentView(scroll);
        VoiceOutput.getInstance().speak((title != null && title.length() > 0 ? title + ". " : "") + text);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // With no lines, both keys are consumed silently.
                if (lines.isEmpty()) return true;
                line = keyCode == KeyEvent.KEYCODE_DPAD_UP ? Math.max(0, line - 1) : Math.min(lines.size() - 1, line + 1);
                VoiceOutput.getInstance().speakNow(lines.get(line));
                return true;
            case KeyEvent.KEYCODE_BACK:
                // Spoken with speakNow before finish, so the notice cuts off any reading still
                // under way.
                VoiceOutput.getInstance().speakNow(getString(R.string.back));
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
