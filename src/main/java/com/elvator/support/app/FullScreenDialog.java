/*
 * A dialog that fills the screen with a vertical layout whose first child is the title. Subclasses
 * add views to layout and override getPrompt, onConfirm, onBackPressed and isCommandKey. show
 * speaks the prompt. dispatchKeyEvent turns a press and release of enter, center or back into
 * onConfirm or onBackPressed. Every outcome goes through finish, which dismisses before calling
 * the listener.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvator.common.VoiceOutput;

/**
 * A full-screen dialog driven by keys and speech: it speaks its prompt when shown, enter
 * (center or enter key) confirms and back cancels, each on release; the result goes to the
 * onResultListener.
 */
public class FullScreenDialog extends Dialog {
    public interface onResultListener {
        void onResult(boolean ok);
    }

    protected final Activity activity;
    protected final LinearLayout layout;
    private final TextView titleView;
    private onResultListener resultListener;
    /**
     * -1 when no command key is held; otherwise the code of the command key whose first press
     * reached this dialog.
     */
    private int pressedKey = -1;

    public FullScreenDialog(Activity activity, String title) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.activity = activity;
        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(activity);
        titleView.setText(title);
        layout.addView(titleView);
        setContentView(layout);
    }

    public void setOnResultListener(onResultListener listener) {
        resultListener = listener;
    }

    protected String getTitleText() {
        return titleView.getText().toString();
    }

    /** What is spoken when the dialog shows. */
    protected String getPrompt() {
        return getTitleText();
    }

    /** Joins the non-empty parts of a prompt as sentences. */
    protected static String join(CharSequence... parts) {
        StringBuilder sb = new StringBuilder();
        for (CharSequence part : parts) {
            if (part == null || part.length() == 0) continue;
            if (sb.length() > 0) sb.append(".,!?;:。，！？；：".indexOf(sb.charAt(sb.length() - 1)) >= 0 ? " " : ". ");
            sb.append(part);
        }
        return sb.toString();
    }

    @Override
    public void show() {
        super.show();
        String prompt = getPrompt();
        // An empty prompt speaks nothing.
        if (prompt.length() > 0) VoiceOutput.getInstance().speak(prompt);
    }

    /** For touch: a button that ends the dialog with the given result. */
    protected Button addButton(CharSequence text, final boolean result) {
        Button button = new Button(activity);
        button.setText(text);
        // Calls finish directly, bypassing onConfirm; InputDialog replaces this listener on its OK
        // button so the button validates.
        button.setOnClickListener(v -> finish(result));
        layout.addView(button);
        return button;
    }

    protected void finish(boolean ok) {
        dismiss();
        // With no listener, the result is dropped.
        if (resultListener != null) resultListener.onResult(ok);
    }

    protected void onConfirm() {
        finish(true);
    }

    @Override
    public void onBackPressed() {
        finish(false);
    }

    protected boolean isCommandKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_BACK;
    }

    protected void onCommandKey(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK) onBackPressed();
        else onConfirm();
    }

    /**
     * Command keys go to no view: each acts when it is released after being pressed here, so a
     * key that opened this dialog, or one released after it closed, does nothing twice.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (!isCommandKey(keyCode)) return super.dispatchKeyEvent(event);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Auto-repeat downs leave pressedKey alone, so holding a key acts once, on release.
            if (event.getRepeatCount() == 0) pressedKey = keyCode;
        } else if (event.getAction() == KeyEvent.ACTION_UP && pressedKey == keyCode) {
            // Cleared before acting, so a second up for the same press does nothing.
            pressedKey = -1;
            onCommandKey(keyCode);
        }
        // Command keys are consumed on both down and up, whether they act or not.
        return true;
    }
}
