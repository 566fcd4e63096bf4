/*
 * Holds an event row's marker image and event text, found once in the constructor. Getters return
 * them so the adapter can set their contents.
 */
package com.obromex.ubi.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selective.drive.R;

public class EventViewHolder extends RecyclerView.ViewHolder {

    private final TextView eventText;
    private final ImageView markerIcon;

    public EventViewHolder(View itemView) {
        super(itemView);
        this.markerIcon = itemView.findViewById(R.id.imageMarker);
        this.eventText = itemView.findViewById(R.id.tvEvent);
    }

    public TextView getEventText() {
        return eventText;
    }

    public ImageView getMarkerIcon() {
        return markerIcon;
    }
}
