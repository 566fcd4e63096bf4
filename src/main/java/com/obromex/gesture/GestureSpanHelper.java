/*
 * Static wrappers around the ScaleGestureDetector span getters, annotated for API 11 (HONEYCOMB)
 * so lint accepts the calls. The plain and Compat variants run identical code. Each returns the
 * span the detector reports for the current or previous event.
 */
package com.obromex.gesture;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ScaleGestureDetector;

public class GestureSpanHelper {

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static float currentSpan(ScaleGestureDetector detector) {
        return detector.getCurrentSpan();
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static float currentSpanCompat(ScaleGestureDetector detector) {
        return detector.getCurrentSpan();
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static float previousSpan(ScaleGestureDetector detector) {
        return detector.getPreviousSpan();
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static float previousSpanCompat(ScaleGestureDetector detector) {
        return detector.getPreviousSpan();
    }
}
