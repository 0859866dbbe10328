/*
 * A stand-in for the work handed to the maker's cloud sign-in (com.elvator.support.auth): runAfter
 * runs on the sign-in's worker thread with the sign-in result and returns a code (200 = go on);
 * postTask then gets that code and a message on the main thread.
 */
package com.elvator.support.auth;

import android.content.Context;

import com.elvator.support.app.AsyncTaskDialog;

public interface IDAuthTask {
    int runAfter(Context context, AsyncTaskDialog dialog, String result);

    void postTask(Context context, int ret, String msg);
}
