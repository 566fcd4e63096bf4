/*
 * ButterKnife binder: the constructor copies three views from the inflated layout into the
 * fragment's fields, and unbind clears them.
 */
package com.obromex.ubi;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obromex.ubi.customviews.BGARefreshLayoutWithHolder;
import com.obromex.ubi.customviews.SearchBar;
import com.selective.drive.R;

public class AssignVehicleDriverFragment_ViewBinding implements Unbinder {
  private AssignVehicleDriverFragment target;

  public AssignVehicleDriverFragment_ViewBinding(AssignVehicleDriverFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if an id is missing from the layout or its view has another
    // type, so a layout edit fails here at bind time.
    target.lRefresh = Utils.findRequiredViewAsType(source, R.id.lRefresh, "field 'lRefresh'", BGARefreshLayoutWithHolder.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.assign_vehicle_container, "field 'recyclerView'", RecyclerView.class);
    target.searchBar = Utils.findRequiredViewAsType(source, R.id.assign_vehicle_search_bar, "field 'searchBar'", SearchBar.class);
  }

  @Override
  public void unbind() {
    AssignVehicleDriverFragment target = this.target;
    // A second unbind throws because target is nulled on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lRefresh = null;
    target.recyclerView = null;
    target.searchBar = null;
  }
}
