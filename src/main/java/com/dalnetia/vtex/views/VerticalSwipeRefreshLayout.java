/*
 * Keeps pull-to-refresh from taking horizontal swipes: once a touch drifts sideways past the
 * system touch slop, interception is refused for the rest of that gesture so child views can
 * handle it.
 */
package com.dalnetia.vtex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class VerticalSwipeRefreshLayout extends SwipeRefreshLayout {

    private final int touchSlop;

    private float downX;
    private boolean hasMoved;

    public VerticalSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = MotionEvent.obtain(event).getX();
                hasMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float delta = Math.abs(event.getX() - downX);

                // hasMoved latches until the next ACTION_DOWN; e.g. with a slop of 16 px, a down
                // at x=100 and a move to x=120 give delta 20, so every later move in that gesture
                // is left to children.
                if(hasMoved || delta > touchSlop) {
                    hasMoved = true;
                    return false;
                }
                break;
        }

        return super.onInterceptTouchEvent(event);
    }
}
