/*
 * Shows one maintenance action row: bind writes the action title and toggles the divider under it.
 */
package com.obromex.ubi.adapters.holders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obromex.dd.networking.model.MaintenanceAction;
import com.selective.drive.R;

public class MaintenanceActionHolder2 extends RecyclerView.ViewHolder {
	private final TextView titleView;
	private final View bottomDivider;

	public MaintenanceActionHolder2(Context context, View view) {
		super(view);

		titleView = (TextView) view.findViewById(R.id.tvMaintenanceName);
		bottomDivider = view.findViewById(R.id.vwBottomDivider);
	}

	public void bind(MaintenanceAction action, boolean showBottomDivider) {
		titleView.setText(action.getTitle());
		// GONE, unlike INVISIBLE, also drops the divider's space from the layout, so a hidden
		// divider leaves no gap.
		bottomDivider.setVisibility(showBottomDivider ? View.VISIBLE : View.GONE);
	}
}
