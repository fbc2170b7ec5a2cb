package com.bririzo.ui.proxy;

import android.view.MotionEvent;

/**
 * Touch input for an annotation. Coordinates are in the page view; each method returns true when
 * it consumed the event.
 */
public interface IInputEventHandler<T> {
    boolean onSingleTapUp(float x, float y);

    boolean onLongPress(float x, float y);

    boolean onTouchEvent(MotionEvent event);
}
