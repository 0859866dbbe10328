/*
 * Adds an optional message and OK and cancel buttons to FullScreenDialog. The keys come from the
 * parent: enter finishes with true and back with false. The buttons give the same results by
 * touch. The static open methods set the listener and then show the dialog.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.widget.TextView;

import com.elvator.book.kc.R;

/** A yes/no question: enter answers yes (onResult(true)), back answers no (onResult(false)). */
public class ConfirmDialog extends FullScreenDialog {
    private final String message;

    public ConfirmDialog(Activity activity, String title, String message) {
        super(activity, title);
        this.message = message;
        if (message != null) {
            TextView messageView = new TextView(activity);
            messageView.setText(message);
            layout.addView(messageView);
        }
        addButton(activity.getText(android.R.string.ok), true);
        addButton(activity.getText(android.R.string.cancel), false);
    }

    @Override
    protected String getPrompt() {
        // Spoken when shown: the title, the message if any, then the key help, joined as
        // sentences.
        return join(getTitleText(), message, activity.getString(R.string.dlg_confirm_keys));
    }

    public static ConfirmDialog open(Activity activity, String title, onResultListener listener) {
        // A null message adds no text view and no sentence.
        return open(activity, title, null, listener);
    }

    public static ConfirmDialog open(Activity activity, String title, String message, onResultListener listener) {
        ConfirmDialog dialog = new ConfirmDialog(activity, title, message);
        dialog.setOnResultListener(listener);
        dialog.show();
        return dialog;
    }
}
