/*
 * Draws a ring chart. setChartSectors turns sector values into angles, and onMeasure sizes a
 * centred square for the outer disc and a smaller one for the hole. onDraw paints a white disc,
 * the coloured wedges over it, and then a white inner disc that cuts out the centre. Sectors must
 * be created through an instance of the view because Sector is an inner class.
 */
package com.obromex.ubi.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PieChartView extends View {

    /**
     * Null until setChartSectors is called; until then onDraw shows only the white disc and the
     * hole.
     */
    private Sector[] sectors;
    /**
     * Both bounds are recomputed in onMeasure and stay empty until the first measure pass.
     */
    private final RectF sectorBounds = new RectF();
    /**
     * White fill, used both for the disc behind the wedges and for the inner hole.
     */
    private final Paint paint = new Paint();
    private final RectF innerBounds = new RectF();

    public PieChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        Paint selected_p = new Paint();
        selected_p.setColor(Color.YELLOW);
        selected_p.setAntiAlias(true);
        selected_p.setStyle(Paint.Style.FILL);
    }

    public PieChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieChartView(Context context) {
        this(context, null);
    }

    public void setChartSectors(Sector[] sectors) {
        float total = 0;
        for (Sector sector : sectors) {
            total += sector.value;
        }
        for (Sector sector : sectors) {
            // Each wedge gets its share of 360 degrees: values 1 and 3 sum to 4, which gives 90
            // and 270 degrees.
            sector.sweepAngle = sector.value / total * 360;
        }
        this.sectors = sectors;
        invalidate();
    }

    protected void onDraw(Canvas canvas) {

        canvas.drawArc(sectorBounds, 0, 360, true, paint);

        // On a Canvas, angles run clockwise from three o'clock, so 270 starts the first wedge at
        // twelve o'clock.
        float start_angle = 270;
        if (sectors != null) {
            if (sectors.length == 1) {
                // A lone sector is drawn as a full circle so that it shows no gap.
                canvas.drawArc(sectorBounds, 0, 360, true, sectors[0].paint);

            } else {
                for (Sector sector : sectors) {
                    // Each wedge is shortened by 1.5 degrees, floored at zero, so the white disc
                    // beneath shows through as a thin separator. The start still advances by the
                    // full sweep, which keeps the gaps evenly placed.
                    canvas.drawArc(sectorBounds, start_angle, Math.max(0f, sector.sweepAngle-1.5f), true, sector.paint);
                    start_angle += sector.sweepAngle;
                }

            }
        }

        canvas.drawArc(innerBounds, 0, 360, true, paint);

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = measureWidth(widthMeasureSpec);
        int heightSize = measureHeight(heightMeasureSpec);
        int diameter = Math.min(widthSize, heightSize);
        sectorBounds.set((widthSize - diameter) / 2, (heightSize - diameter) / 2, (widthSize - diameter) / 2 + diameter, (heightSize - diameter) / 2 + diameter);
        // The hole is 63% of the smaller side. For 200x100 the outer square is (50,0,150,100); the
        // inner diameter of 63 gives (68,18,131,81) under integer division.
        int inner_diameter = (int) (Math.min(widthSize * .63f, heightSize * .63f));
        innerBounds.set((widthSize - inner_diameter) / 2, (heightSize - inner_diameter) / 2, (widthSize - inner_diameter) / 2 + inner_diameter, (heightSize - inner_diameter) / 2 + inner_diameter);
        setMeasuredDimension(widthSize, heightSize);
    }

    private int measureWidth(int measureSpec) {
        // 100 px is the size under UNSPECIFIED and the upper cap under AT_MOST.
        int result = 100;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            // Take the minimum of the spec size and what we want
            result = Math.min(result, specSize);
        }

        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 100;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            // Take the minimal of the spec size and what we want
            result = Math.min(result, specSize);
        }

        return result;
    }

    /**
     * Inner, non-static class, so callers write chart.new Sector(value, color); its paint fills
     * the wedge.
     */
    public class Sector {

        float value;
        float sweepAngle;
        Paint paint;

        public Sector(float value, int color) {
            this.value = value;
            paint = new Paint();
            paint.setColor(color);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
        }
    }

}
