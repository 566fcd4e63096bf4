/*
 * Holds the single name text view of another driver's row for the adapter to set directly.
 */
package com.obromex.ubi.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selective.drive.R;

public class OtherDriverHolder extends RecyclerView.ViewHolder {

    public TextView nameView;

    public OtherDriverHolder(View itemView) {
        super(itemView);
        nameView = (TextView) itemView.findViewById(R.id.tvOtherDriverName);
    }
}
