/*
 * Only touch interception is guarded. onTouchEvent is inherited unchanged, and any other exception
 * type still propagates.
 */
package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

/**
 * ViewPager for zoomable images (PhotoView): ViewPager can throw IllegalArgumentException
 * ("pointerIndex out of range") while a pinch zoom ends; such events are not intercepted.
 */
public class HackyViewPager extends ViewPager {

    private static final String TAG = "HackyViewPager";

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "onInterceptTouchEvent: " + e.getMessage());
            // Returning false leaves the event with the child view, so the zoomed page keeps
            // handling the gesture instead of a page swipe starting.
            return false;
        }
    }
}
