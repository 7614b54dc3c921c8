/*
 * Adds a flag to NestedScrollView that setScrollingEnabled toggles; both touch entry points check
 * it before handing the event to the parent class.
 */
package com.obroria.jelly.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

/**
 * NestedScrollView whose scrolling can be switched off; while locked it ignores touch drags and
 * lets the touches reach its children.
 */
public class LockableNestedScrollView extends NestedScrollView {

    private boolean scrollable = true;

    public LockableNestedScrollView(Context context) {
        super(context);
    }

    public LockableNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockableNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollable = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When locked, the super call is skipped, so this view never takes over a gesture and the
        // children get all of it.
        return scrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false while locked means the touch is not consumed; scrolling from code still
        // works.
        return scrollable && super.onTouchEvent(ev);
    }
}
