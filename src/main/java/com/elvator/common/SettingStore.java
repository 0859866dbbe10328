/*
 * Reads ints and booleans from one private SharedPreferences file through a lazily made singleton,
 * with the context taken from ActivityHelper. Before any context is known, and for keys never
 * written, each get returns the caller's default.
 */
package com.elvator.common;

import android.content.Context;
import android.content.SharedPreferences;

/** The settings of the app's earlier versions, read when they are carried over; defaults where none are kept. */
public class SettingStore {
    private static final String FILE = "setting_store";
    private static SettingStore instance;

    public static synchronized SettingStore getInstance() {
        if (instance == null) instance = new SettingStore();
        return instance;
    }

    private SharedPreferences prefs() {
        Context context = ActivityHelper.context();
        // The context is looked up on each call, so reads work once a context appears later.
        return context == null ? null : context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public int get(String key, int def) {
        SharedPreferences prefs = prefs();
        return prefs == null ? def : prefs.getInt(key, def);
    }

    public boolean get(String key, boolean def) {
        SharedPreferences prefs = prefs();
        return prefs == null ? def : prefs.getBoolean(key, def);
    }
}
