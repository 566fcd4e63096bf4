/*
 * Holds the three engine-type option rows (fuel, battery, engine) and their labels for a
 * RecyclerView item. The constructor wires one shared click listener to all three rows, so that
 * listener must tell them apart by the clicked view it receives. The getters expose the rows and
 * labels so the caller can set their state and text.
 */
package com.obromex.ubi.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selective.drive.R;

public class EngineTypeHolder extends RecyclerView.ViewHolder {
	private final LinearLayout fuelLayout;
	private final LinearLayout batteryLayout;
	private final LinearLayout engineLayout;
	private final TextView fuelLabel;
	private final TextView batteryLabel;
	private final TextView engineLabel;

	public EngineTypeHolder(View view, View.OnClickListener itemClickListener) {
		super(view);
		fuelLayout = (LinearLayout) view.findViewById(R.id.llFuel);
		batteryLayout = (LinearLayout) view.findViewById(R.id.llBattery);
		engineLayout = (LinearLayout) view.findViewById(R.id.llEngine);
		fuelLabel = (TextView) view.findViewById(R.id.tvFuel);
		batteryLabel = (TextView) view.findViewById(R.id.tvBattery);
		engineLabel = (TextView) view.findViewById(R.id.tvEngine);
		// The same listener instance is attached to each row; passing null leaves all three rows
		// without a click handler.
		engineLayout.setOnClickListener(itemClickListener);
		batteryLayout.setOnClickListener(itemClickListener);
		fuelLayout.setOnClickListener(itemClickListener);
	}

	public LinearLayout getFuelLayout() {
		return fuelLayout;
	}

	public LinearLayout getBatteryLayout() {
		return batteryLayout;
	}

	public LinearLayout getEngineLayout() {
		return engineLayout;
	}

	public TextView getFuelLabel() {
		return fuelLabel;
	}

	public TextView getBatteryLabel() {
		return batteryLabel;
	}

	public TextView getEngineLabel() {
		return engineLabel;
	}
}
