/*
 * Wraps a named SharedPreferences file holding one voice's integer settings and derives from them
 * the tag prefixes sent before spoken text. Most getters supply defaults and clamp stored values
 * into range. putInt commits and rebuilds the cached prefixes at once, and the prefix getters also
 * build them lazily on first use. Engine-specific getters map the shared keys onto the phone
 * engines and Naver Clova, where the role picks an entry from the installed engine list or the
 * Clova speaker list.
 */
package com.elvator.support.tts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One voice: engine, role, speed, volume, pitch and reading options, kept in SharedPreferences.
 * Speed, volume and pitch go 0..10 (5 is the middle); the phone's engine allows speeds up to 15.
 * The prefix is the tag string sent before the text: [m role][s speed][v volume][t pitch], then
 * [n number][h word][e effect][f style] for iFlytek, [g1] / [g2] for Chinese / English.
 */
public class InVoicePreference {
    /**
     * The keys the settings are stored under; the settings fragment passes them to putInt
     * directly.
     */
    public static final String PRE_INVOICE_ORDINAL = "engine", PRE_ROLE = "role", PRE_SPEED = "speed",
            PRE_VOLUME = "volume", PRE_PITCH = "pitch", PRE_NUMBER = "number", PRE_WORD = "word",
            PRE_EFFECT = "effect", PRE_STYLE = "style";
    /** Naver Clova speakers: a language code, '_', the speaker name the server takes. */
    private static final String[] CLOVA_ROLES = { "ko_nara", "ko_nminsang", "en_clara", "en_matt",
            "zh_meimei", "zh_liangliang", "ja_shinji", "es_carmen", "es_jose" };

    public final SharedPreferences sp;
    protected final Context context;
    /**
     * Built together by reloadPrefix and null until then; the lazy getters test only prefix, since
     * all four are set in the same call.
     */
    private String prefix, cnPrefix, enPrefix, iflytekPrefix;

    /** multiProcess: the values are shared with other processes of the app. */
    public InVoicePreference(Context context, boolean multiProcess) {
        this.context = context;
        // MODE_MULTI_PROCESS asks Android to reread the file when another process has changed it.
        sp = context.getSharedPreferences("InVoicePreference",
                multiProcess ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
    }

    public int getInt(String key, int def) {
        return sp.getInt(key, def);
    }

    public void putInt(String key, int value) {
        // commit is synchronous, so the value is stored when putInt returns, and the prefixes are
        // rebuilt right after so no prefix getter returns an old tag.
        sp.edit().putInt(key, value).commit();
        reloadPrefix();
    }

    public InVoiceEngine getInVoiceEngine() {
        // IflytekVoice is the default when nothing is stored; an out-of-range stored ordinal, e.g.
        // 7, also falls back to it rather than throwing.
        int ordinal = getInt(PRE_INVOICE_ORDINAL, InVoiceEngine.IflytekVoice.ordinal());
        InVoiceEngine[] engines = InVoiceEngine.values();
        return engines[ordinal >= 0 && ordinal < engines.length ? ordinal : InVoiceEngine.IflytekVoice.ordinal()];
    }

    public void setInVoiceEngine(InVoiceEngine engine) {
        putInt(PRE_INVOICE_ORDINAL, engine.ordinal());
    }

    /** Highest speed the current engine takes. */
    public int getMaxSpeed() {
        return getInVoiceEngine() == InVoiceEngine.ThirdVoice ? 15 : 10;
    }

    int get(String key, int def, int max) {
        // Clamps into 0..max: with max 10, a stored 12 reads as 10 and -3 reads as 0.
        return Math.max(0, Math.min(max, getInt(key, def)));
    }

    public int getRole() {
        // Only floored at 0, since the upper bound depends on the engine; callers wrap it by their
        // own role count.
        return Math.max(0, getInt(PRE_ROLE, 3));
    }

    public int getSpeed() {
        // The ceiling follows the engine: a stored 13 reads as 13 under ThirdVoice but as 10
        // otherwise.
        return get(PRE_SPEED, 6, getMaxSpeed());
    }

    public int getVolume() {
        return get(PRE_VOLUME, 8, 10);
    }

    public int getPitch() {
        return get(PRE_PITCH, 5, 10);
    }

    public void reloadPrefix() {
        // Speed is capped at 10 here whatever the engine, so a stored 13 appears as [s10]; with
        // the defaults the prefix is [s6][v8][t5].
        prefix = "[s" + get(PRE_SPEED, 6, 10) + "][v" + getVolume() + "][t" + getPitch() + "]";
        cnPrefix = prefix + "[g1]";
        enPrefix = prefix + "[g2]";
        // The number, word, effect and style values are taken unclamped; with the defaults this
        // gives [m3][s6][v8][t5][n0][h0][e0][f1].
        iflytekPrefix = "[m" + getRole() + "]" + prefix + "[n" + getInt(PRE_NUMBER, 0) + "][h" + getInt(PRE_WORD, 0)
                + "][e" + getInt(PRE_EFFECT, 0) + "][f" + getInt(PRE_STYLE, 1) + "]";
    }

    public String getPrefix() {
        // Built lazily on first use; after that only putInt or an explicit reloadPrefix updates
        // it, so a value written to sp directly is not seen until a reload.
        if (prefix == null) reloadPrefix();
        return prefix;
    }

    public String getCNPrefix() {
        if (prefix == null) reloadPrefix();
        return cnPrefix;
    }

    public String getENPrefix() {
        if (prefix == null) reloadPrefix();
        return enPrefix;
    }

    public String getIflytekTtsPrefix() {
        if (prefix == null) reloadPrefix();
        return iflytekPrefix;
    }

    /** The phone's text-to-speech engines, ordered by package; role 0 is the system default, role n the n-th. */
    List<ResolveInfo> getThirdEngines() {
        // Finds the services that answer the TTS service intent; copying into a new list lets it
        // be sorted without touching the list the package manager returned.
        List<ResolveInfo> list = new ArrayList<>(context.getPackageManager().queryIntentServices(
                new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0));
        // Sorting by package name gives a stable order, so a stored role keeps naming the same
        // engine while the installed set is unchanged.
        Collections.sort(list, (a, b) -> a.serviceInfo.packageName.compareTo(b.serviceInfo.packageName));
        return list;
    }

    /** The package of the chosen phone engine, or null for the system default. */
    public String getThirdTtsName() {
        List<ResolveInfo> engines = getThirdEngines();
        // With two engines installed, role 4 gives 4 % 3 = 1, the first engine, while role 0 or 3
        // gives null.
        int role = getRole() % (engines.size() + 1);
        return role == 0 ? null : engines.get(role - 1).serviceInfo.packageName;
    }

    public int getThirdTtsSpeed() {
        return getSpeed();
    }

    public int getThirdTtsVolume() {
        return getVolume();
    }

    public int getThirdTtsPitch() {
        return getPitch();
    }

    public int getNaverClovaRole() {
        return getRole();
    }

    public int getNaverClovaSpeed() {
        // As in the prefix, the Clova speed is capped at 10 whatever the engine.
        return get(PRE_SPEED, 6, 10);
    }

    public int getNaverClovaVolume() {
        return getVolume();
    }

    public int getNaverClovaPitch() {
        return getPitch();
    }

    /** Clova emotion 0..3 (neutral, sad, happy, angry), from the effect value. */
    public int getNaverClovaEmotion() {
        return get(PRE_EFFECT, 0, 3);
    }

    /** Clova emotion strength 0..2, from the style value. */
    public int getNaverClovaEmotionStrength() {
        return get(PRE_STYLE, 1, 2);
    }

    /** The Clova speakers of a language; all of them when it has none. */
    static List<String> getNaverClovaRoles(String language) {
        List<String> roles = new ArrayList<>();
        for (String role : CLOVA_ROLES) {
            // Matching the code together with '_' keeps one language code from matching another
            // code that merely begins the same way.
            if (role.startsWith(language + "_")) roles.add(role);
        }
        // A language without speakers gets the whole list, so the result is never empty and
        // callers can take a modulo by its size.
        if (roles.isEmpty()) Collections.addAll(roles, CLOVA_ROLES);
        return roles;
    }

    /** The role-th Clova speaker of the language, e.g. "en_clara": language code, '_', speaker name. */
    public static String getNaverClovaRole(int role, String language) {
        List<String> roles = getNaverClovaRoles(language);
        // Negative roles become 0 and large ones wrap: role 5 for "en" gives index 5 % 2 = 1,
        // "en_matt".
        return roles.get(Math.max(0, role) % roles.size());
    }
}
