package com.obromex.ubi;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.a.b_2;

import com.obromex.ubi.customviews.BGARefreshLayoutWithHolder;
import com.selective.drive.R;

public class AlertsFragment_ViewBinding implements Unbinder {
	private AlertsFragment target;

	public AlertsFragment_ViewBinding(AlertsFragment target, View source) {
		this.target = target;

		target.rvAlerts = b_2.a(source, R.id.rvAlerts, "field 'rvAlerts'", RecyclerView.class);
		target.lRefresh = b_2.a(source, R.id.lRefresh, "field 'lRefresh'", BGARefreshLayoutWithHolder.class);
		// Bound to R.id.btnTimePeriod, the same view onCreateView hides by id and later reuses as
		// the mark-all button.
		target.btnViewedAll = b_2.a(source, R.id.btnTimePeriod, "field 'btnViewedAll'", Button.class);
		target.tvVehicleName = b_2.a(source, R.id.tvName, "field 'tvVehicleName'", TextView.class);
		target.ivVehiclePhoto = b_2.a(source, R.id.imagePhoto, "field 'ivVehiclePhoto'", ImageView.class);
		// No type is given, so noAlert stays a plain View.
		target.noAlert = b_2.a(source, R.id.no_alert, "field 'noAlert'");
	}
}
