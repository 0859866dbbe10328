/*
 * Returning false from onFail and onSuccess makes AsyncTaskDialog speak its generic done or failed
 * message; cancelling does nothing.
 */
package com.elvator.support.app;

/** An IAsyncTask that only needs doInBackground; the rest do nothing of their own. */
public abstract class DefaultAsyncTask implements IAsyncTask {
    @Override
    public void onCanceled() {
    }

    @Override
    public boolean onFail(int code) {
        return false;
    }

    @Override
    public boolean onSuccess() {
        return false;
    }
}
