/*
 * Feeds hand-made MotionEvents to a GestureHandler and records the ids its listener reports,
 * leaving out RELEASE. The event clock and the main looper's clock advance together in touch, so
 * the handler's timed callbacks fire at the same moments the event times say.
 */
package com.elvator.common.gesture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Touches read as the ids of GestureHandler's table: by distance, time held and taps in a row. */
@RunWith(RobolectricTestRunner.class)
public class GestureHandlerTest {
    private final List<Integer> ids = new ArrayList<>();
    private final GestureHandler gestures = new GestureHandler(RuntimeEnvironment.getApplication(),
            (id, event, info) -> { if (id != GestureHandler.RELEASE) ids.add(id); });
    private long now = 10000;

    private void touch(int action, float x, float y, long after) {
        now += after;
        // Idling first lets any callback due within the gap, such as a hold or tap timeout, run
        // before the next event arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(after));
        gestures.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void tap() {
        touch(MotionEvent.ACTION_DOWN, 100, 100, 50);
        touch(MotionEvent.ACTION_UP, 100, 100, 50);
    }

    @Test
    public void aQuickMoveIsASwipeAndASlowOneADrag() {
        touch(MotionEvent.ACTION_DOWN, 300, 300, 0);
        // 100 px left in 100 ms, then 100 px more in 50 ms: fast enough to be read as SWIPE_LEFT.
        touch(MotionEvent.ACTION_MOVE, 200, 310, 50);
        touch(MotionEvent.ACTION_UP, 100, 310, 50);
        touch(MotionEvent.ACTION_DOWN, 100, 100, 500);
        // 200 px down spread over 450 ms is read as DRAG, not as a swipe.
        touch(MotionEvent.ACTION_MOVE, 100, 300, 400);
        touch(MotionEvent.ACTION_UP, 100, 300, 50);
        assertEquals(Arrays.asList(GestureHandler.SWIPE_LEFT, GestureHandler.DRAG), ids);
    }

    @Test
    public void tapsInARowAndHolds() {
        tap();
        // Two quick taps give one DOUBLE_TAP and no separate single-tap id.
        tap();
        // Only lets 400 ms pass so the next taps start a fresh run; no finger is down for this
        // move.
        touch(MotionEvent.ACTION_MOVE, 100, 100, 400);
        tap();
        tap();
        tap();
        // Held for 700 ms: LONG_PRESS.
        touch(MotionEvent.ACTION_DOWN, 100, 100, 1000);
        touch(MotionEvent.ACTION_UP, 100, 100, 700);
        gestures.setLongPressEnabled(false);
        // With long press off the same hold reports nothing, yet a tap followed by a 700 ms hold
        // below still reports LONG_PRESS.
        touch(MotionEvent.ACTION_DOWN, 100, 100, 1000);
        touch(MotionEvent.ACTION_UP, 100, 100, 700);
        tap();
        touch(MotionEvent.ACTION_DOWN, 100, 100, 50);
        touch(MotionEvent.ACTION_UP, 100, 100, 700);
        assertEquals(Arrays.asList(GestureHandler.DOUBLE_TAP, GestureHandler.TRIPLE_TAP, GestureHandler.LONG_PRESS,
                GestureHandler.LONG_PRESS), ids);
    }
}
