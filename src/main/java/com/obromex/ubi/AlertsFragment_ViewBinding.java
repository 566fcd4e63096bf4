/*
 * Butter Knife binding for AlertsFragment: the constructor finds each required view by id in the
 * inflated layout and assigns it to the fragment's field, and unbind sets those fields back to
 * null.
 */
package com.obromex.ubi;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obromex.ubi.customviews.BGARefreshLayoutWithHolder;
import com.selective.drive.R;

public class AlertsFragment_ViewBinding implements Unbinder {
	private AlertsFragment target;

	public AlertsFragment_ViewBinding(AlertsFragment target, View source) {
		this.target = target;

		// findRequiredViewAsType fails if a view is missing or has the wrong type, so layout ids
		// must match these classes.
		target.rvAlerts = Utils.findRequiredViewAsType(source, R.id.rvAlerts, "field 'rvAlerts'", RecyclerView.class);
		target.lRefresh = Utils.findRequiredViewAsType(source, R.id.lRefresh, "field 'lRefresh'", BGARefreshLayoutWithHolder.class);
		// The mark-all field is the btnTimePeriod view.
		target.btnViewedAll = Utils.findRequiredViewAsType(source, R.id.btnTimePeriod, "field 'btnViewedAll'", Button.class);
		target.tvVehicleName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvVehicleName'", TextView.class);
		target.ivVehiclePhoto = Utils.findRequiredViewAsType(source, R.id.imagePhoto, "field 'ivVehiclePhoto'", ImageView.class);
		target.noAlert = Utils.findRequiredView(source, R.id.no_alert, "field 'noAlert'");
	}

	@Override
	public void unbind() {
		AlertsFragment target = this.target;
		// A second unbind throws because target was already cleared.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.rvAlerts = null;
		target.lRefresh = null;
		target.btnViewedAll = null;
		target.tvVehicleName = null;
		target.ivVehiclePhoto = null;
		target.noAlert = null;
	}
}
