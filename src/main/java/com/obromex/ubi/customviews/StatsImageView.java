package com.obromex.ubi.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obromex.ubi.utils.UnitUtils;
import com.selective.drive.R;

/**
 * One statistics item: an image (android:src) with the item's share written over it and its
 * title (android:text) below. Taps are taken by the image, which sits two levels below this view,
 * so a click listener finds this view's id on the clicked view's grandparent.
 */
public class StatsImageView extends LinearLayout {

    /**
     * Values are read by their index in this array: 0 is the image, 1 is the title.
     */
    private static final int[] ATTRS = {android.R.attr.src, android.R.attr.text};

    private final ImageView imageView;
    private final TextView valueText;

    public StatsImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The layout must hold stats_image, stats_value and stats_title.
        inflate(context, R.layout.stats_image_view, this);
        imageView = (ImageView) findViewById(R.id.stats_image);
        valueText = (TextView) findViewById(R.id.stats_value);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        // With no android:src the drawable is null and no image is shown.
        imageView.setImageDrawable(a.getDrawable(0));
        ((TextView) findViewById(R.id.stats_title)).setText(a.getText(1));
        // The TypedArray is shared and must be recycled once read.
        a.recycle();
    }

    /** Shows the share (a fraction, 0.25 reads 25%) over the image. */
    public void setText(float share) {
        valueText.setText(UnitUtils.getPercentFormat().format(share));
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // A listener set on this layout fires only for taps on the image.
        imageView.setOnClickListener(listener);
    }
}
