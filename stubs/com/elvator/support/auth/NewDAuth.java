/*
 * A stand-in for the maker's cloud sign-in (com.elvator.support.auth.NewDAuth). It signs in a local
 * account (setting "CloudAccount" of the app's preferences, default "local") whose cloud folder is
 * a folder on this machine: files/cloud/<account>, or the setting "CloudFolder" when set. As the
 * real service does after a login, it then runs the task's runAfter on a worker thread and hands
 * its code to postTask on the main thread.
 */
package com.elvator.support.auth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.DefaultAsyncTask;

import java.io.File;

public class NewDAuth {
    private static NewDAuth instance;

    public static synchronized NewDAuth getInstance() {
        if (instance == null) {
            instance = new NewDAuth();
        }
        return instance;
    }

    public void loginCloud(final Activity activity, final String packageName, final IDAuthTask task) {
        AsyncTaskDialog.open(activity, null, "Signing in", new DefaultAsyncTask() {
            private boolean signedIn;

            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                File folder = getCloudFolder(activity);
                signedIn = folder.isDirectory() || folder.mkdirs();
                String result = "{\"account\":\"" + getAccount(activity) + "\",\"package\":\"" + packageName + "\"}";
                return signedIn ? task.runAfter(activity, dialog, result) : 500;
            }

            @Override
            public boolean onSuccess() {
                task.postTask(activity, 200, null);
                return true;
            }

            @Override
            public boolean onFail(int code) {
                task.postTask(activity, code, signedIn ? null : "Sign-in failed");
                return true;
            }
        });
    }

    /** The signed-in account's cloud folder. */
    public File getCloudFolder(Context context) {
        String folder = prefs(context).getString("CloudFolder", null);
        return folder != null ? new File(folder)
                : new File(context.getFilesDir(), "cloud/" + getAccount(context));
    }

    private String getAccount(Context context) {
        return prefs(context).getString("CloudAccount", "local");
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }
}
