/*
 * Sets the same cached app font as TypefacedTextView, bold or light according to the button's text
 * style at construction.
 */
package com.obromex.ubi.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * Button in the app's font, as TypefacedTextView.
 */
public class TypefacedButton extends AppCompatButton {

    public TypefacedButton(Context context) {
        // Delegates so that both constructors apply the font.
        this(context, null);
    }

    public TypefacedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypefacedTextView.applyAppFont(this);
    }
}
