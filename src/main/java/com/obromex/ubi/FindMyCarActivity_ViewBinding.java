package com.obromex.ubi;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.gms.maps.MapView;
import com.selective.drive.R;

/**
 * Binds the activity's view fields to views found under the given root; each lookup runs once,
 * when this binding is constructed.
 */
public class FindMyCarActivity_ViewBinding implements Unbinder {
  private FindMyCarActivity target;

  public FindMyCarActivity_ViewBinding(FindMyCarActivity target, View source) {
    this.target = target;

    // Each lookup is keyed by a layout id, and the quoted field name is passed with it so that a
    // failed lookup can name the field it was for.
    target.mapView = Utils.a(source, R.id.mapview, "field 'mapView'", MapView.class);
    target.btnStart = Utils.a(source, R.id.btnStart, "field 'btnStart'", Button.class);
    target.tvDistance = Utils.a(source, R.id.tvDistance, "field 'tvDistance'", TextView.class);
    target.tvDistanceUnits = Utils.a(source, R.id.tvDistanceUnits, "field 'tvDistanceUnits'", TextView.class);
    target.tvTime = Utils.a(source, R.id.tvTime, "field 'tvTime'", TextView.class);
    target.llInfo = Utils.a(source, R.id.llInfo, "field 'llInfo'", LinearLayout.class);
    target.tvInfo = Utils.a(source, R.id.tvInfo, "field 'tvInfo'", TextView.class);
    // This lookup passes no class, so the view is assigned without the cast the lookups above
    // request.
    target.llProgress = Utils.a(source, R.id.llProgress, "field 'llProgress'");
  }
}
