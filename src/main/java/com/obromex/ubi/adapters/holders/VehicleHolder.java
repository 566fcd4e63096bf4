/*
 * Holds the MEID, name and status text views of a vehicle row as public fields for the adapter to
 * fill.
 */
package com.obromex.ubi.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selective.drive.R;

public class VehicleHolder extends RecyclerView.ViewHolder {

    public final TextView meidView;
    public final TextView nameView;
    public final TextView statusView;

    public VehicleHolder(View itemView) {
        super(itemView);
        meidView = (TextView) itemView.findViewById(R.id.meid);
        nameView = (TextView) itemView.findViewById(R.id.vehicle_name);
        statusView = (TextView) itemView.findViewById(R.id.vehicle_status);
    }

}
