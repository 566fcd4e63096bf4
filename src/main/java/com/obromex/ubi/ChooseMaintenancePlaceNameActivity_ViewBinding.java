/*
 * Assigns the map view and mechanics list fields of ChooseMaintenancePlaceNameActivity from a view
 * hierarchy and clears them on unbind. Each instance can be unbound only once.
 */
package com.obromex.ubi;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.gms.maps.MapView;
import com.selective.drive.R;

public class ChooseMaintenancePlaceNameActivity_ViewBinding implements Unbinder {
  private ChooseMaintenancePlaceNameActivity target;

  public ChooseMaintenancePlaceNameActivity_ViewBinding(ChooseMaintenancePlaceNameActivity target,
                                                        View source) {
    this.target = target;

    // Each view is looked up by id in source. The quoted field name labels the error raised if a
    // view is missing or has another type.
    target.mapView = Utils.findRequiredViewAsType(source, R.id.mapView, "field 'mapView'", MapView.class);
    target.rvMechanics = Utils.findRequiredViewAsType(source, R.id.rvMechanics, "field 'rvMechanics'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    ChooseMaintenancePlaceNameActivity target = this.target;
    // A second call throws, because the first call has already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mapView = null;
    target.rvMechanics = null;
  }
}
