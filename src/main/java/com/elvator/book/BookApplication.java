/*
 * Process-wide access to the reader's settings. onCreate stores the instance and opens the default
 * SharedPreferences, and each typed getter and setter reads or writes one key, so getInstance and
 * every accessor depend on onCreate having run. Background music choices are stored as JSON
 * strings, written through JsonHelper and read back with Gson. The book list lives only in memory
 * and starts empty in each process.
 */
package com.elvator.book;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import crash.report.CrashReporter;
import lib.json.util.JsonHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: installs the crash reporter and keeps the reader's settings in the app's
 * SharedPreferences, one key each.
 */
public class BookApplication extends Application {
    public static BookApplication instance;
    private SharedPreferences sp;
    /**
     * Page counts known in this process; BookText.countPages adds to it.
     */
    private final List<BookListItemWrap> bookList = new ArrayList<BookListItemWrap>();

    public static BookApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the crash reporter is installed, so code reached later in startup can already
        // call getInstance.
        instance = this;
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        CrashReporter.install(this);
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public void setInt(String key, int value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        sp.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        sp.edit().remove(key).apply();
    }

    /**
     * The index 0 to 9 of the auto sleep labels; 0 is off.
     */
    public int getAutoSleep() {
        return getInt("BookReadAutoSleepValue", 0);
    }

    public void setAutoSleep(int index) {
        setInt("BookReadAutoSleepValue", index);
    }

    public boolean isAutoNextChapter() {
        return getBoolean("AutoReadNextValue", true);
    }

    public int getFontSize() {
        return getInt("bookfontsize", 24);
    }

    public boolean isLastReadAvailable() {
        return getBoolean("remember_last_reading", true);
    }

    public void setCurrentBookPath(String path) {
        sp.edit().putString("CurrentBookPath", path).apply();
    }

    public String getLastReadPath() {
        return getString("CurrentBookPath", null);
    }

    public boolean isMusicEnabled() {
        return getBoolean("BookPlayBGMusic", false);
    }

    /**
     * The chosen track, or null while the built-in default plays.
     */
    public BgMusicItemWrap getCurrentBgMusic() {
        String json = getString("BgMusicPosition", null);
        // A stored track is rebuilt as a new object on each call, so changing the returned object
        // changes nothing saved until setBgMusic.
        return json == null ? null : new Gson().fromJson(json, BgMusicItemWrap.class);
    }

    public void setBgMusic(BgMusicItemWrap item) {
        sp.edit().putString("BgMusicPosition", JsonHelper.toJson(item)).apply();
    }

    /**
     * Null until a list has been saved.
     */
    public List<BgMusicItemWrap> getBgMusicList() {
        String json = getString("BgMusicList", null);
        // The TypeToken carries the element type, which a plain list class cannot give Gson.
        return json == null ? null
                : new Gson().<List<BgMusicItemWrap>>fromJson(json, new TypeToken<ArrayList<BgMusicItemWrap>>() {
                }.getType());
    }

    public void saveBgMusicList(List<BgMusicItemWrap> list) {
        sp.edit().putString("BgMusicList", JsonHelper.toJson(list)).apply();
    }

    /**
     * The music volume, 0.1 to 1.0.
     */
    public float getVolume() {
        // Half volume when nothing has been stored.
        return sp.getFloat("BgMusicVolume", 0.5f);
    }

    public void setVolume(float volume) {
        sp.edit().putFloat("BgMusicVolume", volume).apply();
    }

    public void setMusicFolder(String folder) {
        sp.edit().putString("MusicFolder", folder).apply();
    }

    public void saveLastDirectory(String folder) {
        sp.edit().putString("BookLastSearchFolder", folder).apply();
    }

    public List<BookListItemWrap> getBookList() {
        // The live list, not a copy: BookText both clears it and adds to it.
        return bookList;
    }
}
