/*
 * Text entry on top of FullScreenDialog. The EditText takes typing, and the Validator sets the
 * length filter, multi-line mode, the spoken limit and the error that keeps the dialog open.
 * openInput sets hint, input type, validator and starting text, and passes the text to the handler
 * only on a true result. The setters may run in any order, since each reapplies the input type
 * from the current fields.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import com.elvator.book.kc.R;
import com.elvator.common.VoiceOutput;

/**
 * Asks for a line of text. Typing goes to the EditText; enter checks it with the Validator (an
 * error is spoken and the dialog stays), back cancels. A driver fills it with setInput and sends
 * the enter key.
 */
public class InputDialog extends FullScreenDialog {
    public interface IInputHandler {
        void onInput(String input);
    }

    /** Refuses empty input and sets no limit. */
    public static final Validator DefaultValidator = new Validator() {
        @Override
        public String isValid(String input) {
            // Reads the static context, which each InputDialog constructor sets to its application
            // context.
            return input == null || input.length() == 0
                    ? context.getString(R.string.dlg_input_empty) : null;
        }

        @Override
        public int getMaxLength() {
            return -1;
        }

        @Override
        public String getLimitString() {
            return null;
        }

        @Override
        public boolean isMultiLine() {
            return false;
        }
    };

    /** When set, back on a dialog holding text asks before dropping it. */
    private static boolean backConfirm = true;
    /** For DefaultValidator's message; set by every dialog, which is what validates. */
    private static Context context;

    private final EditText editText;
    private final Button cancelButton;
    /**
     * A null validator accepts any input, with no limit and single-line entry.
     */
    private Validator validator = DefaultValidator;
    private int inputType = InputType.TYPE_CLASS_TEXT;
    private boolean numberFirst;

    public InputDialog(Activity activity, String title) {
        super(activity, title);
        context = activity.getApplicationContext();
        editText = new EditText(activity);
        layout.addView(editText);
        editText.requestFocus();
        // The OK button goes through onConfirm so it validates like enter; the cancel button keeps
        // the base finish(false) and skips the discard question.
        addButton(activity.getText(android.R.string.ok), true).setOnClickListener(v -> onConfirm());
        cancelButton = addButton(activity.getText(android.R.string.cancel), false);
        applyInputType();
    }

    public static void setBackConfirm(boolean confirm) {
        backConfirm = confirm;
    }

    public static InputDialog openInput(Activity activity, String title, String hint, String text, int inputType,
            Validator validator, final IInputHandler handler) {
        final InputDialog dialog = new InputDialog(activity, title);
        dialog.editText.setHint(hint);
        dialog.setInputType(inputType);
        dialog.setValidator(validator);
        dialog.setInput(text);
        dialog.setOnResultListener(ok -> {
            if (ok) handler.onInput(dialog.getInput());
        });
        dialog.show();
        return dialog;
    }

    /** The cancel button's text; null hides it (back still cancels). */
    public void setCancelText(String text) {
        cancelButton.setText(text);
        cancelButton.setVisibility(text == null ? Button.GONE : Button.VISIBLE);
    }

    public void setInput(String text) {
        editText.setText(text == null ? "" : text);
        // Null becomes empty, and the cursor moves after the text so typing appends.
        editText.setSelection(editText.length());
    }

    public String getInput() {
        return editText.getText().toString();
    }

    public void setValidator(Validator validator) {
        this.validator = validator;
        int max = validator == null ? -1 : validator.getMaxLength();
        // Example: a max of 20 installs one LengthFilter of 20, while 0 or -1 clears every filter,
        // including earlier ones.
        editText.setFilters(max > 0 ? new InputFilter[]{new InputFilter.LengthFilter(max)} : new InputFilter[0]);
        // Reapplied because the validator decides the multi-line mode.
        applyInputType();
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
        applyInputType();
    }

    /** Soft keyboards open on their digits; any key still types what it types. */
    public void setInputNumberFirst(boolean numberFirst) {
        this.numberFirst = numberFirst;
        applyInputType();
    }

    private void applyInputType() {
        boolean multiLine = validator != null && validator.isMultiLine();
        editText.setInputType(multiLine ? inputType | InputType.TYPE_TEXT_FLAG_MULTI_LINE : inputType);
        // Changes only the keyboard's type, keeping the key listener set from inputType, so any
        // key still types.
        if (numberFirst) editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    protected String getPrompt() {
        CharSequence hint = editText.getHint();
        String text = getInput();
        // Parts: title, hint, the current-text sentence when there is text, the limit string, then
        // key help, with empty ones skipped by join.
        return join(getTitleText(), hint, text.length() > 0 ? activity.getString(R.string.dlg_input_current, text) : null,
                validator == null ? null : validator.getLimitString(), activity.getString(R.string.dlg_input_keys));
    }

    @Override
    protected void onConfirm() {
        String error = validator == null ? null : validator.isValid(getInput());
        if (error != null) {
            // speakNow cuts off other speech so the error is heard at once; the text stays for
            // editing.
            VoiceOutput.getInstance().speakNow(error);
        } else {
            finish(true);
        }
    }

    @Override
    public void onBackPressed() {
        // With text present, back opens a ConfirmDialog on top; answering no leaves this dialog
        // open with its text.
        if (backConfirm && getInput().length() > 0) {
            ConfirmDialog.open(activity, activity.getString(R.string.dlg_input_discard), ok -> {
                if (ok) finish(false);
            });
        } else {
            // Empty input, or backConfirm off, cancels at once with a spoken notice.
            VoiceOutput.getInstance().speak(activity.getString(R.string.dlg_cancelled));
            finish(false);
        }
    }

    /** In a multi-line input the enter key types a line break; the center key confirms. */
    @Override
    protected boolean isCommandKey(int keyCode) {
        // Returning false lets enter reach the EditText through normal dispatch.
        if (keyCode == KeyEvent.KEYCODE_ENTER && validator != null && validator.isMultiLine()) return false;
        return super.isCommandKey(keyCode);
    }
}
