/*
 * The contract an input dialog uses to judge typed text: accept or give an error, a length cap, a
 * spoken limit and a multi-line flag.
 */
package com.elvator.support.app;

/** Checks what is typed into an InputDialog. */
public interface Validator {
    /** null when the input is accepted, else the error to speak. */
    String isValid(String input);

    /** The most characters allowed, or -1 for no limit. */
    int getMaxLength();

    /** Spoken with the prompt, or null. */
    String getLimitString();

    boolean isMultiLine();
}
