/*
 * Draws a progress ring: a grey full circle as the track, then a coloured arc from the top going
 * clockwise over the progress share of 360 degrees, with the number centred inside. setProgress
 * clamps the value and asks for a redraw, and onDraw sizes the ring and text to the smaller side
 * of the view.
 */
package com.obromex.ubi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that fills clockwise from the top in proportion to its progress (0 to 100) and shows the
 * progress as a number in its middle.
 */
public class DonutProgress extends View {

    private static final int MAX = 100;
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    /**
     * Always within 0 to MAX through setProgress; it starts at 0, so a new view shows an empty
     * ring and "0".
     */
    private int progress;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        unfinishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setStrokeWidth(10 * density);
        unfinishedPaint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
        finishedPaint.setStyle(Paint.Style.STROKE);
        finishedPaint.setStrokeWidth(10 * density);
        finishedPaint.setColor(Color.rgb(0x00, 0xA1, 0xCB));
        textPaint.setColor(Color.rgb(0x33, 0x33, 0x33));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // For example, 130 is stored as 100 and -5 as 0.
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = finishedPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        // A stroke is centred on the oval's edge, so the ring is inset by half the stroke to keep
        // it inside the square. For example, a 200 by 100 view with a 10 px stroke gives size 100
        // and the oval 55,5 to 145,95.
        float left = (getWidth() - size) / 2 + stroke / 2, top = (getHeight() - size) / 2 + stroke / 2;
        ring.set(left, top, left + size - stroke, top + size - stroke);
        canvas.drawArc(ring, 0, 360, false, unfinishedPaint);
        // -90 degrees is the top; progress 25 sweeps 90 degrees, a quarter of the ring.
        canvas.drawArc(ring, -90, 360f * progress / MAX, false, finishedPaint);
        textPaint.setTextSize(size / 3);
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the glyphs sit centred on the middle.
        canvas.drawText(String.valueOf(progress), getWidth() / 2f,
                getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
