/*
 * Gives every screen the same back handling, overridable key codes and a spoken entry: onResume
 * refreshes the shared evaluation flag when the speech service is bound, then speaks mEnterString
 * if asked. Subclasses compare keys against the getters rather than constants, so one override
 * remaps a key for all their handlers.
 */
package com.elvator.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.elvator.book.BookSpeaker;

/**
 * The base of the screens driven by keys, gestures and speech. mEnterString says where the user
 * is and is spoken on resume when ifPlayEnterStringOnResume is set; mContextHelpString tells what
 * can be done here. Back calls onBackPressed.
 */
public class TouchFormActivity extends Activity {
    /** The trial check: true unless the bound speech service says this is not the evaluation version. */
    public static boolean mStaticIsEvaluation = true;

    protected String mEnterString;
    protected String mContextHelpString;
    protected Context mContext;
    protected boolean ifPlayEnterStringOnResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (BookSpeaker.remoteService != null) {
            // The flag is static, so one check serves every screen; with no service bound the
            // value is left as it was.
            mStaticIsEvaluation = BookSpeaker.isEvaluated(this);
        }
        if (ifPlayEnterStringOnResume && !TextUtils.isEmpty(mEnterString)) {
            VoiceOutput.getInstance().speak(mEnterString);
        }
    }

    public int getCenterKeyCode() {
        return KeyEvent.KEYCODE_DPAD_CENTER;
    }

    public int getEnterKeyCode() {
        return KeyEvent.KEYCODE_ENTER;
    }

    public int getUpKeyCode() {
        return KeyEvent.KEYCODE_DPAD_UP;
    }

    public int getDownKeyCode() {
        return KeyEvent.KEYCODE_DPAD_DOWN;
    }

    public int getLeftKeyCode() {
        return KeyEvent.KEYCODE_DPAD_LEFT;
    }

    public int getRightKeyCode() {
        return KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed on press and acted on at release, so onBackPressed runs once per
            // press and subclasses decide what back means.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
