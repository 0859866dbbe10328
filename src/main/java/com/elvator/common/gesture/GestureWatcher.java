/*
 * Attaches a GestureHandler to one view as its touch listener and serves as the handler's
 * callback. Each action id is routed to the one listener registered for it, and ids with no
 * listener are dropped.
 */
package com.elvator.common.gesture;

import android.app.Activity;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

/**
 * Watches the touches on a view and calls the listener added for each touch action id (the
 * table is in {@link GestureHandler}).
 */
public class GestureWatcher implements GestureHandler.Callback {

    public interface OnTouchActionListener {
        void onTouchActionPerformed(MotionEvent event, GestureHandler.Target target);
    }

    private final View view;
    private final GestureHandler gestures;
    /**
     * Keyed by action id; adding a listener for an id already present replaces the earlier one.
     */
    private final SparseArray<OnTouchActionListener> listeners = new SparseArray<>();

    public GestureWatcher(Activity activity, View view) {
        this.view = view;
        gestures = new GestureHandler(activity, this);
        // Replaces any touch listener the view had; the handler returns true for every event, so
        // the view's own touch handling is skipped.
        view.setOnTouchListener((v, event) -> gestures.onTouchEvent(event));
    }

    public void setLongPressEnabled(boolean enabled) {
        gestures.setLongPressEnabled(enabled);
    }

    public void setMultiTouchEnabled(boolean enabled) {
        gestures.setMultiTouchEnabled(enabled);
    }

    public void addListener(int id, OnTouchActionListener listener) {
        listeners.put(id, listener);
    }

    @Override
    public void onTouchAction(int id, MotionEvent event, GestureData.TouchInfo info) {
        OnTouchActionListener listener = listeners.get(id);
        // A new Target is built for each action, all sharing the handler's one TouchInfo.
        if (listener != null) listener.onTouchActionPerformed(event, new GestureHandler.Target(view, info));
    }
}
