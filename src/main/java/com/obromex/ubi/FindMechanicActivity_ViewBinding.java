/*
 * Binds the three views that FindMechanicActivity marks with BindView, failing if any ID is
 * missing or has the wrong type, and clears those fields again on unbind.
 */
package com.obromex.ubi;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.gms.maps.MapView;
import com.selective.drive.R;

public class FindMechanicActivity_ViewBinding implements Unbinder {
    private FindMechanicActivity target;

    @UiThread
    public FindMechanicActivity_ViewBinding(FindMechanicActivity target, View source) {
        this.target = target;

        // The quoted field name is used only in the error raised when the view is missing or has
        // the wrong type.
        target.mapView = Utils.findRequiredViewAsType(source, R.id.mapview, "field 'mapView'", MapView.class);
        target.rvMechanics = Utils.findRequiredViewAsType(source, R.id.rvMechanics, "field 'rvMechanics'", RecyclerView.class);
        target.llProgress = Utils.findRequiredViewAsType(source, R.id.llProgress, "field 'llProgress'", ProgressBar.class);
    }

    /**
     * Works only once: target is set to null on the first call, so a second call throws.
     */
    public void unbind() {
        FindMechanicActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mapView = null;
        target.rvMechanics = null;
        target.llProgress = null;
    }
}
