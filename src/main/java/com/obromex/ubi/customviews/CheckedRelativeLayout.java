/*
 * A RelativeLayout for checkable list rows. Its checked flag is exposed as the state_checked
 * drawable state and pushed down to direct Checkable children.
 */
package com.obromex.ubi.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckedRelativeLayout extends RelativeLayout implements Checkable {
    private boolean checked = false;

    public CheckedRelativeLayout(Context context) {
        super(context);
    }

    public CheckedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public CheckedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // This triggers onCreateDrawableState, so selectors on this layout pick up the new state.
        refreshDrawableState();

        final int childCount = this.getChildCount();
        // Only direct children are visited.
        for (int i = 0; i < childCount; ++i) {
            View childView = this.getChildAt(i);
            if (childView instanceof Checkable) {
                ((Checkable) childView).setChecked(checked);
            }
        }
    }

    private static final int[] checkedState = {android.R.attr.state_checked};

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so that mergeDrawableStates has room to append
        // state_checked.
        int[] drawableStates = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableStates, checkedState);
        }
        return drawableStates;
    }

    @Override
    public void toggle() {
        // Only the stored flag is flipped; unlike setChecked, this neither refreshes drawable
        // state nor updates children.
        this.checked = !this.checked;
    }
}
