/*
 * Builds the settings page for one voice on top of an InVoicePreference. fillListView reads each
 * current value into five rows keyed by their string id, and onCmdItemClicked matches that id to
 * act. Engine and role step to the next value and wrap around, while speed, volume and pitch open
 * a number-only InputDialog checked by an inline Validator. Every change goes through the
 * preference's putInt, which commits and rebuilds its prefixes; changed then speaks the row label
 * with the new value and asks the page to refill.
 */
package com.elvator.support.tts;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.text.InputType;

import com.elvator.book.kc.R;
import com.elvator.common.ListItem;
import com.elvator.common.MenuEntry;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * The rows of one voice: engine and role step to the next choice on enter; speed, volume and pitch
 * open a number input. Each change is stored in the preference and spoken.
 */
public class InVoiceEngineSettingsFragment extends CommonListFragment {
    /**
     * Every row value is read from it again on each fill, so the page shows whatever was last
     * committed.
     */
    protected final InVoicePreference preference;

    public InVoiceEngineSettingsFragment(Activity activity, InVoicePreference preference) {
        super(activity);
        this.preference = preference;
    }

    @Override
    public void fillListView(List<MenuEntry> itemList) {
        itemList.add(new ListItem(R.string.tts_engine, mActivity.getString(R.string.tts_engine),
                preference.getInVoiceEngine().getName(mActivity)));
        itemList.add(new ListItem(R.string.tts_speed, mActivity.getString(R.string.tts_speed), String.valueOf(preference.getSpeed())));
        itemList.add(new ListItem(R.string.tts_volume, mActivity.getString(R.string.tts_volume), String.valueOf(preference.getVolume())));
        itemList.add(new ListItem(R.string.tts_pitch, mActivity.getString(R.string.tts_pitch), String.valueOf(preference.getPitch())));
        // The role row depends on the engine: getRoleName wraps the stored role by the current
        // engine's role count, so a role stored under another engine still yields a valid name.
        itemList.add(new ListItem(R.string.tts_role, mActivity.getString(R.string.tts_role), getRoleName(preference.getRole())));
    }

    @Override
    public String getPromptText() {
        // The prompt names the current engine, so it changes after the engine row is clicked;
        // CommonListActivity reads it again on each refill.
        return mActivity.getString(R.string.tts_settings_prompt, preference.getInVoiceEngine().getName(mActivity));
    }

    @Override
    public void onCmdItemClicked(ListItem item) {
        if (item.cmdStrId == R.string.tts_engine) {
            InVoiceEngine[] engines = InVoiceEngine.values();
            // Steps to the next ordinal and wraps: with four engines, NaverClovaVoice (3) goes to
            // (3 + 1) % 4 = 0, FollowDMVoice.
            preference.setInVoiceEngine(engines[(preference.getInVoiceEngine().ordinal() + 1) % engines.length]);
            changed(item, preference.getInVoiceEngine().getName(mActivity));
        } else if (item.cmdStrId == R.string.tts_role) {
            // Wraps by the current engine's role count: under ThirdVoice with two phone engines
            // the count is 3, so roles go 0, 1, 2, 0. A stored role above the count, left from
            // another engine, also lands in range.
            int role = (preference.getRole() + 1) % getRoleCount();
            preference.putInt(InVoicePreference.PRE_ROLE, role);
            changed(item, getRoleName(role));
        } else if (item.cmdStrId == R.string.tts_speed) {
            // The upper bound follows the engine, 15 for ThirdVoice and 10 otherwise, the same
            // ceiling getSpeed clamps to.
            askNumber(item, InVoicePreference.PRE_SPEED, preference.getSpeed(), preference.getMaxSpeed());
        } else if (item.cmdStrId == R.string.tts_volume) {
            // Volume and pitch share the fixed ceiling of 10 that their getters clamp to.
            askNumber(item, InVoicePreference.PRE_VOLUME, preference.getVolume(), 10);
        } else if (item.cmdStrId == R.string.tts_pitch) {
            askNumber(item, InVoicePreference.PRE_PITCH, preference.getPitch(), 10);
        }
    }

    private void changed(ListItem item, String value) {
        // Speaks the row label and the new value before redrawing, e.g. the speed label followed
        // by "7".
        Fusion.syncForceTTS(item.cmdStr + " " + value);
        refreshFragment();
    }

    private void askNumber(final ListItem item, final String key, int value, final int max) {
        // The prompt and the limit message both show the range 0..max, and the field starts with
        // the current value.
        InputDialog.openInput(mActivity, mActivity.getString(R.string.tts_enter_value, item.cmdStr, 0, max), null,
                String.valueOf(value), InputType.TYPE_CLASS_NUMBER, new Validator() {
                    public String isValid(String input) {
                        try {
                            // Trims first so surrounding spaces are accepted; empty or non-numeric
                            // text throws and falls through to the range message.
                            int n = Integer.parseInt(input.trim());
                            // With max 15, "12" passes, while "16" and "-1" fail.
                            if (n >= 0 && n <= max) return null;
                        } catch (Exception e) {
                            // not a number
                        }
                        // Text that is not a number and a number out of range get the same answer,
                        // the allowed range.
                        return getLimitString();
                    }

                    public int getMaxLength() {
                        // Two characters cover every value allowed here, since max is at most 15.
                        return 2;
                    }

                    public String getLimitString() {
                        return mActivity.getString(R.string.tts_value_range, 0, max);
                    }

                    public boolean isMultiLine() {
                        return false;
                    }
                }, input -> {
                    // Parsing again assumes the text already passed isValid; both trim the same
                    // way, so " 7 " stores 7.
                    preference.putInt(key, Integer.parseInt(input.trim()));
                    changed(item, input.trim());
                });
    }

    /**
     * The number of roles for the current engine: the phone engines plus one for the system
     * default under ThirdVoice, the Clova speakers of the device language under NaverClovaVoice,
     * and a fixed 10 otherwise.
     */
    private int getRoleCount() {
        switch (preference.getInVoiceEngine()) {
        case ThirdVoice:
            return preference.getThirdEngines().size() + 1;
        case NaverClovaVoice:
            // With language "en" this gives 2 (en_clara, en_matt); a language with no speakers
            // falls back to all nine.
            return InVoicePreference.getNaverClovaRoles(getLanguage()).size();
        default:
            return 10;
        }
    }

    private String getRoleName(int role) {
        // Wraps first so the index fits the current engine; getRole never returns a negative, so
        // the modulo stays non-negative.
        role = role % getRoleCount();
        switch (preference.getInVoiceEngine()) {
        case ThirdVoice:
            if (role == 0) return mActivity.getString(R.string.tts_system_default);
            // Role n is the n-th engine in package order, hence index role - 1.
            ResolveInfo info = preference.getThirdEngines().get(role - 1);
            return String.valueOf(info.loadLabel(mActivity.getPackageManager()));
        case NaverClovaVoice:
            // Drops the two-letter language code and the underscore, so "en_clara" shows as
            // "clara".
            return InVoicePreference.getNaverClovaRole(role, getLanguage()).substring(3);
        default:
            return mActivity.getString(R.string.tts_role_n, role);
        }
    }

    private String getLanguage() {
        // The first locale's language code, e.g. "en"; it is matched against the code before '_'
        // in the Clova speaker list.
        return mActivity.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }
}
