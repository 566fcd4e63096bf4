/*
 * Holds the four text views of a trip stats row: status, start time, end time and mileage. They
 * are found once and exposed through getters for the adapter to fill; the holder sets no text
 * itself.
 */
package com.obromex.ubi.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selective.drive.R;

public class TripStatsViewHolder extends RecyclerView.ViewHolder {

    private final TextView statusText, startTimeText, endTimeText, mileageText;

    public TripStatsViewHolder(View itemView) {
        super(itemView);
        statusText = itemView.findViewById(R.id.tvStatus);
        startTimeText = itemView.findViewById(R.id.tvStartTime);
        endTimeText = itemView.findViewById(R.id.tvEndTime);
        mileageText = itemView.findViewById(R.id.tvMileage);
    }

    public TextView getStatusText() {
        return statusText;
    }

    public TextView getStartTimeText() {
        return startTimeText;
    }

    public TextView getEndTimeText() {
        return endTimeText;
    }

    public TextView getMileageText() {
        return mileageText;
    }
}
