/*
 * Turns the touch stream given to onTouchEvent into the action ids of the table and passes them to
 * the Callback. A down resets the shared GestureData and arms the delayed long-press runnable.
 * Moves mark when the finger leaves the slop and report drags. An up picks one outcome and then
 * always reports release. Tap runs span several touches: tapsDone reports a double tap after a
 * quiet gap, while a third tap fires at once.
 */
package com.elvator.common.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns the touches on a view into touch action ids. The table of ids:
 * <pre>
 *   1  one finger swipes up     (the finger lifts within 0.3 s of touching)
 *   2  one finger swipes down
 *   3  one finger swipes left
 *   4  one finger swipes right
 *  20  double tap
 *  21  triple tap
 *  23  long press: one finger held still for 0.6 s; with long press off, only a hold that
 *      follows a tap (tap, then touch and hold), so a slow drag is not taken for one
 *  25  drag: each move of one finger that has left its spot and is held longer than a swipe
 *  27  release: the last finger lifts (after any touch)
 * -10  two fingers swipe right (multi-touch on)
 * -11  two fingers swipe left  (multi-touch on)
 * </pre>
 */
public class GestureHandler {
    public static final int SWIPE_UP = 1, SWIPE_DOWN = 2, SWIPE_LEFT = 3, SWIPE_RIGHT = 4,
            DOUBLE_TAP = 20, TRIPLE_TAP = 21, LONG_PRESS = 23, DRAG = 25, RELEASE = 27,
            TWO_FINGER_SWIPE_RIGHT = -10, TWO_FINGER_SWIPE_LEFT = -11;

    /**
     * Milliseconds, compared with MotionEvent event times.
     */
    private static final long SWIPE_TIME = 300, TAP_GAP = 300, LONG_PRESS_TIME = 600;

    /** The view a gesture was made on, and the touch. */
    public static class Target {
        public final View view;
        public final GestureData.TouchInfo info;

        public Target(View view, GestureData.TouchInfo info) {
            this.view = view;
            this.info = info;
        }
    }

    public interface Callback {
        void onTouchAction(int id, MotionEvent event, GestureData.TouchInfo info);
    }

    private final Callback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GestureData data = new GestureData();
    /**
     * swipeDistance is 50 density-independent pixels, e.g. 150 px at density 3.
     */
    private final int slop, swipeDistance;
    private boolean longPressEnabled = true, multiTouchEnabled = false;
    /** Copy of the last down or up event, handed to actions that fire later. */
    private MotionEvent lastEvent;

    /**
     * Runs only if no up, cancel, slop-leaving move or second finger removed it within
     * LONG_PRESS_TIME; clearing taps ends the tap run.
     */
    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            data.longPressed = true;
            data.taps = 0;
            fire(LONG_PRESS, lastEvent);
        }
    };

    private final Runnable tapsDone = new Runnable() {
        @Override
        public void run() {
            // A run of one tap reports nothing here; two taps followed by a quiet gap report a
            // double tap.
            if (data.taps == 2) fire(DOUBLE_TAP, lastEvent);
            data.taps = 0;
        }
    };

    public GestureHandler(Context context, Callback callback) {
        this.callback = callback;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        swipeDistance = (int) (50 * context.getResources().getDisplayMetrics().density);
    }

    public void setLongPressEnabled(boolean enabled) {
        longPressEnabled = enabled;
    }

    public void setMultiTouchEnabled(boolean enabled) {
        multiTouchEnabled = enabled;
    }

    public boolean onTouchEvent(MotionEvent event) {
        GestureData.TouchInfo info = data.info;
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // A down within the gap cancels the pending report, so the run can reach three.
            handler.removeCallbacks(tapsDone);
            // Example: after an up at 1000 ms, a down at 1250 ms keeps the count, but a down at
            // 1400 ms starts a new run.
            if (event.getEventTime() - data.lastUpTime > TAP_GAP) data.taps = 0;
            info.downX = info.x = event.getX();
            info.downY = info.y = event.getY();
            info.pointerCount = 1;
            data.downTime = event.getEventTime();
            data.moved = data.dragging = data.longPressed = data.multi = false;
            keep(event);
            // With long press off, arming only when taps > 0 makes tap-then-hold the only long
            // press.
            if (longPressEnabled || data.taps > 0) handler.postDelayed(longPress, LONG_PRESS_TIME);
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            if (multiTouchEnabled) {
                data.multi = true;
                info.pointerCount = Math.max(info.pointerCount, event.getPointerCount());
                handler.removeCallbacks(longPress);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            info.x = event.getX(0);
            info.y = event.getY(0);
            // One-way: once moved, the touch stays moved and its long press is cancelled.
            if (!data.moved && Math.hypot(info.x - info.downX, info.y - info.downY) > slop) {
                data.moved = true;
                handler.removeCallbacks(longPress);
            }
            // Moves within the first 300 ms are left for a swipe; later ones each report DRAG with
            // the live event.
            if (data.moved && !data.multi && !data.longPressed && event.getEventTime() - data.downTime > SWIPE_TIME) {
                data.dragging = true;
                fire(DRAG, event);
            }
            break;
        case MotionEvent.ACTION_UP:
            handler.removeCallbacks(longPress);
            info.x = event.getX(0);
            info.y = event.getY(0);
            keep(event);
            float dx = info.x - info.downX, dy = info.y - info.downY;
            // The larger axis decides: a 40 by 60 px move is far when swipeDistance is 50.
            boolean far = Math.max(Math.abs(dx), Math.abs(dy)) >= swipeDistance;
            if (data.multi) {
                data.taps = 0;
                // Vertical two-finger moves report only release.
                if (far && Math.abs(dx) > Math.abs(dy)) fire(dx > 0 ? TWO_FINGER_SWIPE_RIGHT : TWO_FINGER_SWIPE_LEFT, event);
            } else if (data.longPressed || data.dragging) {
                data.taps = 0;
            } else if (data.moved) {
                data.taps = 0;
                if (far) {
                    // A tie goes to the vertical axis: dx 60, dy 60 reports swipe down.
                    if (Math.abs(dx) > Math.abs(dy)) fire(dx > 0 ? SWIPE_RIGHT : SWIPE_LEFT, event);
                    else fire(dy > 0 ? SWIPE_DOWN : SWIPE_UP, event);
                }
            } else {
                // Only a touch that stayed inside the slop counts as a tap; lastUpTime lets the
                // next down tell whether it continues the run.
                data.taps++;
                data.lastUpTime = event.getEventTime();
                if (data.taps >= 3) {
                    data.taps = 0;
                    fire(TRIPLE_TAP, event);
                } else {
                    handler.postDelayed(tapsDone, TAP_GAP);
                }
            }
            fire(RELEASE, event);
            break;
        // Cancel clears the timers and the tap run but reports no release.
        case MotionEvent.ACTION_CANCEL:
            handler.removeCallbacks(longPress);
            handler.removeCallbacks(tapsDone);
            data.taps = 0;
            break;
        }
        return true;
    }

    /**
     * Keeps a copy of its own, recycling the previous one, because delayed actions fire after the
     * delivered event has been handled.
     */
    private void keep(MotionEvent event) {
        if (lastEvent != null) lastEvent.recycle();
        lastEvent = MotionEvent.obtain(event);
    }

    /**
     * All actions share one TouchInfo, whose fields change with later events.
     */
    private void fire(int id, MotionEvent event) {
        callback.onTouchAction(id, event, data.info);
    }
}
