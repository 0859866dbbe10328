/*
 * Runs an IAsyncTask on a new thread while the dialog is shown, then posts the outcome back to the
 * main looper. A null result or a RuntimeException counts as code -1 and goes to onFail. The
 * volatile cancelled flag is set by back on the main thread. It makes the posted result do
 * nothing, though the worker thread itself runs on to the end.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.elvator.book.kc.R;
import com.elvator.common.VoiceOutput;

/**
 * Shows a message while a task works on a worker thread; then, on the main thread, closes and
 * hands 200 to onSuccess and any other code to onFail. Back cancels: the result is dropped and
 * onCanceled runs.
 */
public class AsyncTaskDialog extends FullScreenDialog {
    private final TextView messageView;
    /**
     * Holds the message last passed to open, spoken in the prompt after the title; it stays empty
     * if open gets an empty msg.
     */
    private String spoken = "";
    private volatile boolean cancelled;
    private IAsyncTask task;

    public AsyncTaskDialog(Activity activity, String title, String msg) {
        super(activity, title);
        messageView = new TextView(activity);
        messageView.setText(msg);
        layout.addView(messageView);
    }

    public static AsyncTaskDialog open(Activity activity, String title, String msg, IAsyncTask task) {
        AsyncTaskDialog dialog = new AsyncTaskDialog(activity, title, msg);
        dialog.open(msg, task);
        return dialog;
    }

    /** Shows the dialog, speaking msg when it is not empty, and starts the task. */
    public void open(String msg, final IAsyncTask task) {
        if (msg != null && msg.length() > 0) {
            messageView.setText(msg);
            // Set before show, so the prompt that show speaks includes the message.
            spoken = msg;
        }
        this.task = task;
        show();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int code;
            try {
                Integer result = task.doInBackground(AsyncTaskDialog.this);
                code = result == null ? -1 : result;
            } catch (RuntimeException e) {
                e.printStackTrace();
                code = -1;
            }
            final int done = code;
            main.post(() -> {
                if (cancelled) return;
                dismiss();
                // Runs after dismiss; when the chosen callback returns false, the dialog speaks
                // its generic done or failed message.
                boolean handled = done == 200 ? task.onSuccess() : task.onFail(done);
                if (!handled) {
                    VoiceOutput.getInstance().speak(activity.getString(done == 200 ? R.string.dlg_task_done : R.string.dlg_task_failed));
                }
            });
        }, "AsyncTaskDialog").start();
    }

    @Override
    protected String getPrompt() {
        return join(getTitleText(), spoken);
    }

    /** Enter only repeats the message while the task works. */
    @Override
    protected void onConfirm() {
        // Speaks with speak rather than speakNow, so the repeat queues behind anything still being
        // said.
        VoiceOutput.getInstance().speak(getPrompt());
    }

    @Override
    public void onBackPressed() {
        // Set before dismiss, so a result posted later is ignored; onCanceled then runs on the
        // main thread.
        cancelled = true;
        dismiss();
        VoiceOutput.getInstance().speak(activity.getString(R.string.dlg_cancelled));
        task.onCanceled();
    }
}
