/*
 * Holds the state of one touch that GestureHandler reads, and resets on each down event. The
 * single TouchInfo instance is reused across touches and handed to every callback, so its fields
 * keep changing.
 */
package com.elvator.common.gesture;

/**
 * The state of the touch being recognised by a GestureHandler.
 */
public class GestureData {

    /** Where the current touch went down and where its first finger is now. */
    public static class TouchInfo {
        public float downX, downY, x, y;
        public int pointerCount = 1;
    }

    TouchInfo info = new TouchInfo();
    long downTime, lastUpTime;
    /** Taps so far in a run of quick taps. */
    int taps;
    /** The first finger has left the spot where it went down. */
    boolean moved;
    boolean dragging, longPressed;
    /** A second finger joined the touch (multi-touch on). */
    boolean multi;
}
