/*
 * Supplies the speech service's client tag, a device identifier joined from build fields, and
 * spoken names for characters taken from their Unicode names, filtered by character type and the
 * caller's three flags.
 */
package com.elvator.common;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

public class CommonUtil {
    /** Names this app to the speech service. */
    public static String clientTag = "book";

    public static String getDeviceModel() {
        return Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.PRODUCT;
    }

    /**
     * The spoken name of a space, punctuation mark or symbol (each kind when its flag is set), for
     * example "comma" or "ideographic full stop"; null for letters, digits and ideographs, which the
     * speech service explains.
     */
    public static String getCharExplanation(Context context, Character c, boolean spaces, boolean punctuation,
            boolean symbols) {
        if (c == null) return null;
        boolean named;
        switch (Character.getType(c)) {
            case Character.SPACE_SEPARATOR:
            case Character.LINE_SEPARATOR:
            case Character.PARAGRAPH_SEPARATOR:
            case Character.CONTROL:
                // Separators and control characters share one flag, but a control character is
                // named only if it counts as whitespace, so a tab can be named while a bell
                // character never is.
                named = spaces && (Character.isWhitespace(c) || Character.isSpaceChar(c));
                break;
            case Character.CONNECTOR_PUNCTUATION:
            case Character.DASH_PUNCTUATION:
            case Character.START_PUNCTUATION:
            case Character.END_PUNCTUATION:
            case Character.INITIAL_QUOTE_PUNCTUATION:
            case Character.FINAL_QUOTE_PUNCTUATION:
            case Character.OTHER_PUNCTUATION:
                named = punctuation;
                break;
            case Character.MATH_SYMBOL:
            case Character.CURRENCY_SYMBOL:
            case Character.MODIFIER_SYMBOL:
            case Character.OTHER_SYMBOL:
                named = symbols;
                break;
            default:
                named = false;
        }
        String name = named ? Character.getName(c) : null;
        return name == null ? null : name.toLowerCase(Locale.ENGLISH);
    }
}
