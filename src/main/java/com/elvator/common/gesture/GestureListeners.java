/*
 * Declares a listener that receives the event and the shared TouchInfo directly, instead of a
 * Target holding a view.
 */
package com.elvator.common.gesture;

import android.view.MotionEvent;

/**
 * Listeners of the touch action ids of {@link GestureHandler} for views that report the touch
 * itself (TouchListView).
 */
public class GestureListeners {
    public interface OnTouchActionListener {
        void onTouchActionPerformed(MotionEvent event, GestureData.TouchInfo info);
    }
}
