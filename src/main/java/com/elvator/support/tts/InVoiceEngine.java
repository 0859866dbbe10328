/*
 * Lists the speech engines a voice can use, each tied to a string resource for its display name,
 * which getName resolves through the given Context.
 */
package com.elvator.support.tts;

import android.content.Context;

import com.elvator.book.kc.R;

/** The speech engines a preference can read with; the ordinal is what is stored. */
public enum InVoiceEngine {
    /**
     * Declaration order matters because ordinals are stored, so reordering or inserting a constant
     * changes which engine a stored value selects.
     */
    FollowDMVoice(R.string.tts_engine_follow),
    IflytekVoice(R.string.tts_engine_iflytek),
    ThirdVoice(R.string.tts_engine_third),
    NaverClovaVoice(R.string.tts_engine_clova);

    private final int nameId;

    InVoiceEngine(int nameId) {
        this.nameId = nameId;
    }

    public String getName(Context context) {
        return context.getString(nameId);
    }
}
