/*
 * Frame layout that never takes touch streams away from its children yet consumes every event
 * reaching its own onTouchEvent, so touches no child handles stop here instead of reaching views
 * behind it.
 */
package com.garbevan.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public final class BaseInterceptLayout extends FrameLayout {

    public BaseInterceptLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaseInterceptLayout(Context context) {
        this(context, null);
    }

    public BaseInterceptLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

}
