/*
 * Caches the views of the assign-user list header so an adapter can fill them without repeated
 * lookups. The constructor resolves each child once from the inflated row. The caller then reads
 * and sets the public final fields directly.
 */
package com.obromex.ubi.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obromex.ubi.customviews.SearchBar;
import com.selective.drive.R;

public class AssignUserHeaderHolder extends RecyclerView.ViewHolder {

	public final TextView titleView;
	public final TextView bodyView;
	public final ImageView closeButton;
	public final SearchBar searchBar;
	public final RelativeLayout headerLayout;

	public AssignUserHeaderHolder(View view) {
		super(view);
		titleView = (TextView) view.findViewById(R.id.header_title);
		bodyView = (TextView) view.findViewById(R.id.header_body);
		closeButton = (ImageView) view.findViewById(R.id.btnClose);
		searchBar = (SearchBar) view.findViewById(R.id.assign_user_search_bar);
		headerLayout = (RelativeLayout) view.findViewById(R.id.rl_header);
	}
}
