/*
 * A text span that draws and measures with a given Typeface and can recolor the text. It fakes any
 * bold or italic that the previous paint typeface had but the new one lacks.
 */
package com.obromex.ubi.customviews;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;
    private final int color;

    public CustomTypefaceSpan(String family, Typeface typeface, int color) {
        super(family);
        this.typeface = typeface;
        this.color = color;
    }

    public CustomTypefaceSpan(Typeface typeface) {
        this("sans-serif", typeface, 0);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyStyle(ds, typeface, color);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyStyle(paint, typeface, color);
    }

    private static void applyStyle(Paint paint, Typeface tf, int color) {

        Typeface old = paint.getTypeface();
        int oldStyle = old == null ? 0 : old.getStyle();

        // For example, an old BOLD_ITALIC and a new NORMAL give fake = BOLD|ITALIC, so both fake
        // bold and a -0.25 skew are applied.
        int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        // Zero means keep the paint's color, so fully transparent black cannot be chosen.
        if (color != 0) {
            paint.setColor(color);
        }
        paint.setTypeface(tf);
    }
}
