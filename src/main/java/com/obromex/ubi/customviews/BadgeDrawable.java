/*
 * Draws a numeric badge: a filled circle with white, horizontally centred count text, and nothing
 * at all until a count has been set. setCount stores the count as text, picks a dp text size by
 * digit count, converts it to pixels on the text paint and invalidates. draw then sizes and places
 * the circle from the drawable's width and height and the same count, so setCount must run before
 * anything appears.
 */
package com.obromex.ubi.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

public class BadgeDrawable extends Drawable {

    private final float padding = 2;
    private final Context context;
    private final Paint circlePaint, textPaint;
    private String text;
    private float textSize;
    private final Rect textBounds;
    /**
     * Starts false so draw returns at once. Only setCount sets it, and nothing here sets it back
     * to false.
     */
    private boolean visible;

    public BadgeDrawable(Context context, float textSize, int color) {
        super();

        text = "";
        this.textSize = 10;
        textBounds = new Rect();
        this.visible = false;

        this.context = context;

        circlePaint = new Paint();
        // color is a color resource id resolved through the context, not an ARGB value.
        circlePaint.setColor(ContextCompat.getColor(context, color));
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setAntiAlias(true);
        // With CENTER alignment the x passed to drawText is the text's horizontal centre, so the
        // circle's centreX also centres the text.
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!visible) return;

        Rect bounds = getBounds();
        float width = bounds.right - bounds.left;
        float height = bounds.bottom - bounds.top;

        // Position the badge in the top-right quadrant of the icon.
        float radius;
        // Radius is half the smaller side plus a margin: for 24x24 bounds that is 12 + 2.5 = 14.5
        // for counts below 10, or 12 + 4.5 = 16.5 otherwise.
        if (Integer.parseInt(text) < 10) {
            radius = ((Math.min(width, height) / 2)) + 2.5f;
        } else {
            radius = ((Math.min(width, height) / 2)) + 4.5f;
        }
        // Positions use only width and height, from the canvas origin. With width 24 and radius
        // 14.5, centreX = 9.5 + 8.2 = 17.7 and centreY = 14.5 - 15.5 = -1.0.
        float centerX = (width - radius) + 8.2f;
        float centerY = radius - 15.5f;

        // Draw badge circle.
        canvas.drawCircle(centerX, centerY, radius, circlePaint);

        // Draw badge count text inside the circle.
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        float textHeight = textBounds.bottom - textBounds.top;
        // Adding half the measured text height drops the baseline so the glyphs sit around
        // centreY.
        float textY = centerY + (textHeight / 2f);
        // Counts of 10 or more are nudged one pixel left and up.
        if (Integer.parseInt(text) >= 10) {
            centerX -= 1;
            textY -= 1;
            canvas.drawText(text, centerX, textY, textPaint);
        }//when single character then draw without any update in coordinates
        else {
            canvas.drawText(text, centerX, textY, textPaint);
        }

    }

    /*
     * Sets the count (i.e notifications) to display.
     */
    public BadgeDrawable setCount(int count) {
        text = Integer.toString(count);
        // Two-digit counts use 8dp text and single digits use 10dp, which keeps the wider text
        // inside the circle.
        if (count >= 10) {
            textSize = 8;
        } else {
            textSize = 10;
        }
        visible = true;

        /*
         * Force a redraw
         */
        updateTextSize();
        invalidateSelf();

        return this;
    }

    /*
     * Converts the text size from dp to pixels for the current display.
     */
    private void updateTextSize() {
        // The dp value is scaled by display density and truncated, so 10dp at density 2.0 gives
        // 20px.
        int textSizeInPixels = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (float) textSize,
                context.getResources().getDisplayMetrics());
        textPaint.setTextSize(textSizeInPixels);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

}
