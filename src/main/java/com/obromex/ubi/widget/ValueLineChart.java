/*
 * Draws curves added with addSeries on one shared vertical scale. layoutSamples finds the lowest
 * and highest value across every curve, spaces each curve's samples evenly across the width and
 * scales their values to the height, then stores the index, position and bounds on each sample and
 * the path on its curve. onDraw runs that layout again, draws the axis line, and then clips to the
 * animated share of the width before drawing paths, points, values and labels. startAnimation
 * moves that share from 0 to 1.
 */
package com.obromex.ubi.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obromex.model.Curve;
import com.obromex.model.Marker2;
import com.obromex.model.Point2;
import com.obromex.model.Sample;

import java.util.ArrayList;
import java.util.List;

/**
 * Line chart of one or more curves: each sample is a point labelled on the x axis with its value
 * (plus the indicator unit) above it. Samples of a Marker2 flagged enabled are drawn hollow: they
 * stand for weeks without a value of their own. The line grows from left to right when animated.
 */
public class ValueLineChart extends View {

    /**
     * Curves in drawing order. getDataSeries returns this same list, so changes made through it
     * are laid out at the next draw.
     */
    private final List<Curve> series = new ArrayList<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String indicatorTextUnit = "";
    /**
     * Share of the width that is drawn. It starts at 1, so without startAnimation the whole chart
     * shows at once.
     */
    private float progress = 1f;
    private final float density;

    public ValueLineChart(Context context) {
        this(context, null);
    }

    public ValueLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(10 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        axisPaint.setColor(Color.LTGRAY);
        axisPaint.setStrokeWidth(density);
    }

    public List<Curve> getDataSeries() {
        return series;
    }

    public void addSeries(Curve curve) {
        series.add(curve);
        requestLayout();
        invalidate();
    }

    public void setIndicatorTextUnit(String unit) {
        // A null unit becomes empty, so values print without a trailing "null".
        indicatorTextUnit = unit == null ? "" : unit;
        invalidate();
    }

    /** Draws the curves growing from the first sample to the last. */
    public void startAnimation() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(700);
        animator.addUpdateListener(a -> {
            // Each frame widens the clip; at 0.5 only the left half is drawn.
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 300 by 150 dp is the size asked for when the parent leaves the size open; resolveSize
        // keeps an exact size and caps this one at a maximum.
        int width = resolveSize((int) (300 * density), widthMeasureSpec);
        int height = resolveSize((int) (150 * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutSamples();
    }

    /** Places every sample of every curve in view coordinates and builds each curve's path. */
    private void layoutSamples() {
        // The range spans all curves, so every curve shares one vertical scale.
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (Curve c : series) {
            for (Sample s : c.getSamples()) {
                min = Math.min(min, s.getValue());
                max = Math.max(max, s.getValue());
            }
        }
        // With no samples at all, min is still larger than max and nothing is placed.
        if (min > max) return;
        // Flat data would divide by zero below. All values at 7 become the range 6 to 8, which
        // puts every point at mid-height.
        if (min == max) {
            min -= 1;
            max += 1;
        }
        float pad = 16 * density;
        // The space above the plot leaves room for value texts over the points, and the space
        // below leaves room for the x labels.
        float top = pad + textPaint.getTextSize();
        float bottom = getHeight() - pad - textPaint.getTextSize();
        float left = pad, right = getWidth() - pad;
        for (Curve c : series) {
            List<Sample> samples = c.getSamples();
            Path path = new Path();
            int n = samples.size();
            for (int i = 0; i < n; i++) {
                Sample s = samples.get(i);
                // For example, at density 1 with width 332, left is 16 and right 316; four samples
                // land at x 16, 116, 216 and 316, and a single sample sits in the centre.
                float x = n == 1 ? (left + right) / 2 : left + (right - left) * i / (n - 1);
                // For example, at density 1 with height 150, top is 26 and bottom 124; with a
                // range of 0 to 100, the value 50 gives y 124 - 98 × 0.5 = 75.
                float y = bottom - (bottom - top) * (s.getValue() - min) / (max - min);
                s.setIndex(i);
                s.setPosition(new Point2(x, y));
                float r = 4 * density;
                // The bounds are a square 8 dp wide centred on the point.
                s.setBounds(new RectF(x - r, y - r, x + r, y + r));
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            c.setPath(path);
            c.setWidth(right - left);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (series.isEmpty()) return;
        // Layout is redone on every draw, so samples added or changed since the last size change
        // are placed before they are drawn.
        layoutSamples();
        float baseline = getHeight() - 6 * density;
        // The axis sits one text height plus 4 dp above the label baseline, between the plot and
        // the x labels.
        canvas.drawLine(0, baseline - textPaint.getTextSize() - 4 * density, getWidth(),
                baseline - textPaint.getTextSize() - 4 * density, axisPaint);
        canvas.save();
        // The clip cuts off lines, points and texts alike to the left share of the width.
        canvas.clipRect(0, 0, getWidth() * progress, getHeight());
        for (Curve c : series) {
            // Layer 0 is drawn blue; any other layer value is used directly as the colour.
            int color = c.getLayer() == 0 ? Color.BLUE : c.getLayer();
            linePaint.setColor(color);
            canvas.drawPath(c.getPath(), linePaint);
            for (Sample s : c.getSamples()) {
                Point2 p = s.getPosition();
                // A sample that was never laid out has no position and is skipped.
                if (p == null) continue;
                // A hollow point is drawn as a ring only, and its value text is left out.
                boolean hollow = s instanceof Marker2 && ((Marker2) s).isEnabled();
                pointPaint.setColor(color);
                pointPaint.setStyle(hollow ? Paint.Style.STROKE : Paint.Style.FILL);
                pointPaint.setStrokeWidth(2 * density);
                canvas.drawCircle(p.getX(), p.getY(), 4 * density, pointPaint);
                if (!hollow) {
                    // Values are rounded, so 72.6 with the unit "%" prints "73%".
                    canvas.drawText(Math.round(s.getValue()) + indicatorTextUnit, p.getX(),
                            p.getY() - 8 * density, textPaint);
                }
                // A null label is drawn as an empty text.
                canvas.drawText(s.getLabel() == null ? "" : s.getLabel(), p.getX(), baseline, textPaint);
            }
        }
        canvas.restore();
    }
}
