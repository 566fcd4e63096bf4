package com.obromex.ubi.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

import com.selective.drive.R;

import java.util.HashMap;
import java.util.Map;

/**
 * TextView in the app's font: the bold face where the text style is bold, else the light one.
 */
public class TypefacedTextView extends AppCompatTextView {
    /**
     * Shared by all views and keyed by asset path, so each font file is read from assets once per
     * process.
     */
    private static final Map<String, Typeface> fonts = new HashMap<>();

    public TypefacedTextView(Context context) {
        this(context, null);
    }

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAppFont(this);
    }

    /** Shows the text in the font of the given asset file (InfoButtonDisplay.setTitleTypeface). */
    public void setTypeface(String fontFile) {
        if (!fonts.containsKey(fontFile)) fonts.put(fontFile, Typeface.createFromAsset(getContext().getAssets(), fontFile));
        setTypeface(fonts.get(fontFile));
    }

    static void applyAppFont(TextView view) {
        Typeface current = view.getTypeface();
        // Runs after the XML textStyle is applied. A null typeface counts as light.
        String file = view.getContext().getString(current != null && current.isBold() ? R.string.font_file_bold : R.string.font_file_light);
        Typeface font = fonts.get(file);
        if (font == null) {
            font = Typeface.createFromAsset(view.getContext().getAssets(), file);
            fonts.put(file, font);
        }
        view.setTypeface(font);
    }
}
