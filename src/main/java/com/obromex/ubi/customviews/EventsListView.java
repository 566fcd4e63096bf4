/*
 * setAlertsSpec rebuilds every row from scratch on each call, inflating item_trip_event per event
 * and filling it through EventViewHolder. The time zone only affects rows built afterwards, so
 * setTimeZone must come before setAlertsSpec to change the shown times.
 */
package com.obromex.ubi.customviews;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.obromex.dd.networking.model.AlertsSpec;
import com.obromex.dd.networking.model.EventsSpec;
import com.obromex.dd.networking.model.Trip;
import com.obromex.ubi.adapters.holders.EventViewHolder;
import com.selective.drive.R;

import java.util.TimeZone;

/**
 * Vertical list of a trip's events: one row per event with its marker icon, its label, its count
 * (when the event has one) and its time in the vehicle's time zone.
 */
public class EventsListView extends LinearLayout {

    /**
     * UTC until setTimeZone is called.
     */
    private TimeZone timeZone = TimeZone.getTimeZone("GMT+00:00");

    public EventsListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public void setAlertsSpec(AlertsSpec alertsSpec) {
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (EventsSpec event : alertsSpec.getEvents()) {
            View row = inflater.inflate(R.layout.item_trip_event, this, false);
            EventViewHolder holder = new EventViewHolder(row);
            holder.getMarkerIcon().setImageResource(Trip.getEventMarkerResId(event.getType()));
            // A label "Speeding" with count 3 gives "Speeding: 3"; with count 0 the label stands
            // alone.
            String text = event.getLabel() + (event.getCount() > 0 ? ": " + event.getCount() : "");
            // Events without a timestamp get no second line.
            if (!TextUtils.isEmpty(event.getTimestamp())) {
                text += "\n" + event.formatTimestamp(timeZone);
            }
            holder.getEventText().setText(text);
            addView(row);
        }
    }
}
