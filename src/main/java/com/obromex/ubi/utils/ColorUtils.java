package com.obromex.ubi.utils;

import android.graphics.Color;

/**
 * Colour checks for choosing readable text on a coloured background.
 */
public class ColorUtils {

    /** True when the colour's perceived brightness (ITU-R BT.601 weights) is below one half. */
    public static boolean isDarkColor(int color) {
        // Alpha is ignored. Pure red gives 0.299, so it counts as dark; white gives 1.0.
        double brightness = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return brightness < 0.5;
    }
}
