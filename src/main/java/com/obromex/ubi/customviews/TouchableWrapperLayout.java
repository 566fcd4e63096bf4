package com.obromex.ubi.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds the map. While the camera follows a driving vehicle (setMoveCamera(false)) touches stop
 * here, so the user can't pan the map away; otherwise they reach the map.
 */
public class TouchableWrapperLayout extends FrameLayout {
    private boolean moveCamera = true;

    public TouchableWrapperLayout(Context context) {
        super(context);
    }

    public TouchableWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMoveCamera(boolean moveCamera) {
        this.moveCamera = moveCamera;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercepting from ACTION_DOWN on keeps the whole gesture away from the map.
        return !moveCamera || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true keeps the gesture here, so it doesn't reach the parent either.
        return !moveCamera || super.onTouchEvent(event);
    }
}
