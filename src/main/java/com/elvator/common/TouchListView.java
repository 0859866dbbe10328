/*
 * Turns raw touches on the list into gesture ids through a GestureHandler, which calls back
 * onTouchAction; each id is looked up among the listeners the activity registered. Touches never
 * reach ListView's own handling, so rows are not clicked or scrolled by touch.
 */
package com.elvator.common;

import android.content.Context;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.ListView;

import com.elvator.common.gesture.GestureData;
import com.elvator.common.gesture.GestureHandler;
import com.elvator.common.gesture.GestureListeners;

/**
 * The list of a ListTouchFormActivity. Touches are read as the gestures of GestureHandler and
 * handed to the listener set for each id; keys are left to the activity, so the list takes no
 * focus.
 */
public class TouchListView extends ListView implements GestureHandler.Callback {
    private final GestureHandler gestures;
    private final SparseArray<GestureListeners.OnTouchActionListener> listeners = new SparseArray<>();

    public TouchListView(Context context) {
        super(context);
        gestures = new GestureHandler(context, this);
        // The list is not focusable, so the D-pad keys reach the activity instead of moving the
        // list's own selection.
        setFocusable(false);
        setFocusableInTouchMode(false);
        setItemsCanFocus(false);
    }

    public void setTouchActionListener(int id, GestureListeners.OnTouchActionListener listener) {
        // One listener per id; setting an id again replaces the earlier listener.
        listeners.put(id, listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    @Override
    public void onTouchAction(int id, MotionEvent event, GestureData.TouchInfo info) {
        GestureListeners.OnTouchActionListener listener = listeners.get(id);
        if (listener != null) listener.onTouchActionPerformed(event, info);
    }
}
