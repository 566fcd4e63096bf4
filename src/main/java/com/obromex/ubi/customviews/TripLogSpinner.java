package com.obromex.ubi.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

/**
 * Spinner of trip log periods that reports a selection even when the period picked is the one
 * already selected, so picking it again reloads it.
 */
public class TripLogSpinner extends AppCompatSpinner {

    public TripLogSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        // Compared before super, because afterwards the position always equals the selection.
        boolean same = position == getSelectedItemPosition();
        super.setSelection(position);
        // The spinner gives no callback for an unchanged position; a changed one still gets its
        // own, so it isn't reported twice.
        if (same && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
