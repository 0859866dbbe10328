/*
 * Callbacks that an AsyncTaskDialog calls: doInBackground off the main thread, then onSuccess or
 * onFail, or onCanceled after back, on the main thread.
 */
package com.elvator.support.app;

/**
 * Work run behind an AsyncTaskDialog: doInBackground on a worker thread, then on the main thread
 * onSuccess for 200 or onFail(code) for any other code. Returning false from those lets the dialog
 * say "done" or "failed".
 */
public interface IAsyncTask {
    Integer doInBackground(AsyncTaskDialog dialog);

    void onCanceled();

    boolean onFail(int code);

    boolean onSuccess();
}
