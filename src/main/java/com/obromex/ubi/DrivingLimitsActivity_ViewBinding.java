/*
 * Looks up the activity's two layout fields by id and assigns them, failing if either view is
 * missing or of another type. unbind nulls them and the target reference.
 */
package com.obromex.ubi;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selective.drive.R;

public class DrivingLimitsActivity_ViewBinding implements Unbinder {
    private DrivingLimitsActivity target;

    public DrivingLimitsActivity_ViewBinding(DrivingLimitsActivity target, View source) {
        this.target = target;

        target.contentLayout = Utils.findRequiredViewAsType(source, R.id.llContent, "field 'contentLayout'", LinearLayout.class);
        target.llProgress = Utils.findRequiredViewAsType(source, R.id.llProgress, "field 'llProgress'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        DrivingLimitsActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // With target cleared first, any later unbind call throws instead of clearing the fields
        // twice.
        this.target = null;

        target.contentLayout = null;
        target.llProgress = null;
    }
}
