/*
 * Caches each view of a searchable list header: title, body and close button, a grouped-by row
 * with its value, a view-by row with its value, and a search container with its text input. All
 * are resolved once in the constructor and exposed as public final fields.
 */
package com.obromex.ubi.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selective.drive.R;

public class SearchHeaderHolder extends RecyclerView.ViewHolder {

	public final TextView titleView;
	public final TextView bodyView;
	public final ImageView closeButton;
	public final LinearLayout headerLayout;
	public final LinearLayout groupedByLayout;
	public final TextView vehicleGroupedByView;
	public final LinearLayout viewByLayout;
	public final TextView viewByValueView;
	public final RelativeLayout searchContainer;
	/**
	 * The holder attaches no listeners to this input or any other view, so all behavior is set by
	 * the code that owns the holder.
	 */
	public final EditText searchInput;

	public SearchHeaderHolder(View view) {
		super(view);
		titleView = (TextView) view.findViewById(R.id.header_title);
		bodyView = (TextView) view.findViewById(R.id.header_body);
		closeButton = (ImageView) view.findViewById(R.id.btnClose);
		headerLayout = (LinearLayout) view.findViewById(R.id.llHeader);
		groupedByLayout = (LinearLayout) view.findViewById(R.id.home_groupped_by);
		vehicleGroupedByView = (TextView) view.findViewById(R.id.vehicle_groupped_by);
		viewByLayout = (LinearLayout) view.findViewById(R.id.view_by);
		viewByValueView = (TextView) view.findViewById(R.id.view_by_value);
		searchContainer = (RelativeLayout) view.findViewById(R.id.search_container);
		searchInput = (EditText) view.findViewById(R.id.et_search);
	}
}
