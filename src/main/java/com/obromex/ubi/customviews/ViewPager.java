package com.obromex.ubi.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The support ViewPager with swiping that can be switched off, so pages then change only through
 * setCurrentItem (MaintenanceActivity's tabs).
 */
public class ViewPager extends android.support.v4.view.ViewPager {
    private boolean swipeEnabled = true;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With swiping off, touches pass to the children and the parent, and the pager never
        // starts a drag.
        return swipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false as well keeps a gesture that began on the pager from moving pages.
        return swipeEnabled && super.onTouchEvent(ev);
    }
}
