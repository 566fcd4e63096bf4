/*
 * Fills one driving-info block. The constructor finds a sub-layout by id inside the parent view
 * and sets its title once. It blanks the value and comment until setValue and setComment are
 * called.
 */
package com.obromex.ubi.adapters.holders;

import android.view.View;
import android.widget.TextView;

import com.selective.drive.R;

public class DrivingInfoHolder {
	private final TextView valueView;
	private final TextView commentView;

	public DrivingInfoHolder(final View view, int layoutId, String title) {
		// Child lookups below are scoped to this sub-layout, so several blocks can share the same
		// child ids under one parent.
		View itemLayout = view.findViewById(layoutId);

		TextView titleView = (TextView) itemLayout.findViewById(R.id.tvDrivingInfoTitle);
		titleView.setText(title);

		valueView = (TextView) itemLayout.findViewById(R.id.tvDrivingInfoValue);
		setValue("");

		commentView = (TextView) itemLayout.findViewById(R.id.tvDrivingInfoComment);
		setComment("");
	}

	public void setValue(CharSequence value) {
		valueView.setText(value);
	}

	public void setComment(CharSequence comment) {
		commentView.setText(comment);
	}
}
