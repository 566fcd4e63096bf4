/*
 * Copies the views of a find-my-car layout into fields of the target activity, and clears them
 * again on unbind. The constructor looks each view up by resource id in the given root view, and a
 * missing or wrongly typed view raises an error naming the field. unbind may run once per binding,
 * after which the activity's fields are null.
 */
package com.obromex.ubi;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.gms.maps.MapView;
import com.selective.drive.R;

public class FindMyCarActivity_ViewBinding implements Unbinder {
  private FindMyCarActivity target;

  public FindMyCarActivity_ViewBinding(FindMyCarActivity target, View source) {
    this.target = target;

    target.mapView = Utils.findRequiredViewAsType(source, R.id.mapview, "field 'mapView'", MapView.class);
    target.btnStart = Utils.findRequiredViewAsType(source, R.id.btnStart, "field 'btnStart'", Button.class);
    target.tvDistance = Utils.findRequiredViewAsType(source, R.id.tvDistance, "field 'tvDistance'", TextView.class);
    target.tvDistanceUnits = Utils.findRequiredViewAsType(source, R.id.tvDistanceUnits, "field 'tvDistanceUnits'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tvTime, "field 'tvTime'", TextView.class);
    target.llInfo = Utils.findRequiredViewAsType(source, R.id.llInfo, "field 'llInfo'", LinearLayout.class);
    target.tvInfo = Utils.findRequiredViewAsType(source, R.id.tvInfo, "field 'tvInfo'", TextView.class);
    // Looked up without a type check, so any View class in the layout matches this field.
    target.llProgress = Utils.findRequiredView(source, R.id.llProgress, "field 'llProgress'");
  }

  @Override
  public void unbind() {
    FindMyCarActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target before the fields makes a second unbind fail at the null check above
    // instead of running again.
    this.target = null;

    target.mapView = null;
    target.btnStart = null;
    target.tvDistance = null;
    target.tvDistanceUnits = null;
    target.tvTime = null;
    target.llInfo = null;
    target.tvInfo = null;
    target.llProgress = null;
  }
}
