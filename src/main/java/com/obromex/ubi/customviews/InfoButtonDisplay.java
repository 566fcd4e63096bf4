/*
 * Shows a title next to a question-mark button and holds an info message. The message appears in a
 * dialog when either is tapped, or inline under the title through setOpen. Each constructor
 * inflates the layout once through applyAttributes, filling the title and message from XML
 * attributes when present. The click handler chooses its dialog at click time, so the setters take
 * effect without rebinding.
 */
package com.obromex.ubi.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obromex.ubi.utils.DialogHelper;
import com.selective.drive.R;

/**
 * Manages display of questionmark button that displays a message when clicked.
 */
public class InfoButtonDisplay extends LinearLayout {

    private final Context context;
    private String titleText;
    private String infoText;

    private TypefacedTextView titleView;
    private TextView infoTextView;

    private boolean useCustomTitle = false;
    private String customTitle;

    public InfoButtonDisplay(Context context) {
        super(context);
        this.context = context;
        // With no attributes, the title and message start null until the setters are called.
        init();
    }

    public InfoButtonDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        applyAttributes(attrs);
    }

    public InfoButtonDisplay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        applyAttributes(attrs);
    }

    private void init() {
        applyAttributes(null);
    }

    private void applyAttributes(AttributeSet attrs) {

        if (attrs != null) {
            // Index 2 is the title and index 1 is the info message; missing attributes give null.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.InfoButtonDisplay);
            titleText = typedArray.getString(2);
            infoText = typedArray.getString(1);
            typedArray.recycle();
        }
        inflate(context, R.layout.info_button_display, this);
        titleView = (TypefacedTextView) findViewById(R.id.info_title);
        infoTextView = (TextView) findViewById(R.id.info_display_text);
        View infoImageButton = findViewById(R.id.info_question_mark);

        titleView.setText(titleText);
        infoTextView.setText(infoText);
        // The inline message starts hidden, and only setOpen shows it.
        infoTextView.setVisibility(GONE);

        infoImageButton.setOnClickListener(new InfoClickListener());
        titleView.setOnClickListener(new InfoClickListener());
    }

    public void setUseCustomTitle(boolean useCustomTitle) {
        this.useCustomTitle = useCustomTitle;
    }

    public void setTitleTypeface(String fontName) {
        titleView.setTypeface(fontName);
    }

    public void setTitleTextColor(int color) {
        titleView.setTextColor(color);
    }

    public void setTitleText(String text) {
        // The field is updated as well, because the click dialog reads it rather than the view.
        this.titleText = text;
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    public void setInfoText(String text) {
        this.infoText = text;
        if (infoTextView != null) {
            infoTextView.setText(text);
        }
    }

    /**
     * This is used only when useCustomTitle is set; a null or empty value falls back to the title
     * text.
     */
    public void setCustomTitle(String title) {
        this.customTitle = title;
    }

    public String getText() {
        return titleText;
    }

    public String getInfoText() {
        return infoText;
    }

    /**
     * This uses the inline text view rather than a dialog.
     */
    public void setOpen(boolean open) {
        infoTextView.setVisibility(open ? VISIBLE : GONE);
    }

    private class InfoClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (useCustomTitle) {
                // Both dialogs need the context to be a FragmentActivity so they can use its
                // support fragment manager.
                DialogHelper.showTitledMessageDialog(((android.support.v4.app.FragmentActivity) getContext()).getSupportFragmentManager(), (customTitle == null || customTitle.isEmpty() ? titleText : customTitle), infoText, context);
            } else {
                DialogHelper.showCancelDialog(((android.support.v4.app.FragmentActivity) getContext()).getSupportFragmentManager(), infoText, context);
            }
        }
    }
}
