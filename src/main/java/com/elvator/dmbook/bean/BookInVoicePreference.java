/*
 * Sends the int reads and writes of InVoicePreference through an ordered map parsed from a
 * per-book string. getReadConf writes the map back in the same form, keeping keys in
 * first-insertion order. Reads fall back to the parent for keys the map lacks, so only values set
 * in the string or through putInt are stored here.
 */
package com.elvator.dmbook.bean;

import android.content.Context;

import com.elvator.support.tts.InVoicePreference;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A voice kept in one string ("key=value;key=value", see getReadConf) instead of the preferences.
 * A value the string does not hold is the one of the app's voice settings. The handler is called
 * after each change.
 */
public class BookInVoicePreference extends InVoicePreference {
    public interface ChangeHandler {
        void onChange(InVoicePreference config);
    }

    private final Map<String, Integer> values = new LinkedHashMap<>();
    private ChangeHandler handler;

    public BookInVoicePreference(Context context, String conf, ChangeHandler handler) {
        super(context, false);
        this.handler = handler;
        if (conf == null) return;
        // Example: "speed=5;pitch=x;=3;vol" keeps only speed 5: "pitch=x" fails to parse, "=3" has
        // no key, and "vol" has no '='.
        for (String pair : conf.split(";")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            try {
                values.put(pair.substring(0, eq), Integer.parseInt(pair.substring(eq + 1)));
            } catch (NumberFormatException e) {
                // an unreadable value keeps the app's one
            }
        }
    }

    public void setHandler(ChangeHandler handler) {
        this.handler = handler;
    }

    @Override
    public int getInt(String key, int def) {
        Integer value = values.get(key);
        return value != null ? value : super.getInt(key, def);
    }

    @Override
    public void putInt(String key, int value) {
        // Writing a key already present keeps its place in getReadConf's output.
        values.put(key, value);
        reloadPrefix();
        if (handler != null) handler.onChange(this);
    }

    public String getReadConf() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : values.entrySet()) {
            if (sb.length() > 0) sb.append(';');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
