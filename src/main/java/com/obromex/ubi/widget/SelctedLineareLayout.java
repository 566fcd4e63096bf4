package com.obromex.ubi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Row of items (its children) of which one is selected at a time: a tap on an item selects it
 * and tells the listener its position.
 */
public class SelctedLineareLayout extends LinearLayout {

    public interface OnItemSelectListener {
        void onItemSelected(int position, View itemView, ViewGroup parentView);
    }

    private OnItemSelectListener listener;

    public SelctedLineareLayout(Context context) {
        super(context);
    }

    public SelctedLineareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only children present when inflation finishes get a click listener; children added later
        // are not selectable by tap.
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            getChildAt(i).setOnClickListener(v -> {
                // The selection state is updated before the listener runs, so the listener already
                // sees the new state.
                setselected(position);
                // The listener is read at tap time, so it may be set after inflation.
                if (listener != null) listener.onItemSelected(position, v, this);
            });
        }
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.listener = listener;
    }

    /** Marks the item at the position as selected (its views take their selected state). */
    public void setselected(int position) {
        // Every child other than the position is deselected; a position outside the children
        // deselects all of them.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }
}
