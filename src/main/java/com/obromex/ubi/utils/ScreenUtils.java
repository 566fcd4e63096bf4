package com.obromex.ubi.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * Contains useful methods related to the screen.
 */
public class ScreenUtils {

    /**
     * Get screen width.
     *
     * @param context any context with resources reference
     * @return screen width
     */
    public static int getScreenWidth(Context context) {
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point screenSize = new Point();
        // Writes the default display's size into the point in pixels and ignores orientation, so
        // the width changes when the screen rotates.
        windowManager.getDefaultDisplay().getSize(screenSize);
        return screenSize.x;
    }

}
