/*
 * Lists trips, putting an education header first until the user closes it. The header is a plain
 * Object placed at index 0, and the closed state is kept both in preferences and in a field.
 * Binding a trip tells an optional listener when the trip has no label or note. Clicking a trip
 * opens the full-screen map with the trip's id, its index among the trips, and its label and note.
 * updateTripLabel later fills in the label for trips whose start point matches and the note for
 * trips whose end point matches.
 */
package com.obromex.ubi.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.Coords;
import com.obromex.dd.networking.model.Trip2;
import com.obromex.ubi.FullScreenMapSignificantActivity;
import com.obromex.ubi.SignificantTripMapFragment;
import com.obromex.ubi.adapters.holders.ModalHeaderHolder;
import com.obromex.ubi.adapters.holders.TripSummaryHolder;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.List;

public class SignificantTripsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The key is built from the class name, so the header stays closed across app launches.
     */
    private static final String EDUCATION_CLOSED_KEY = SignificantTripsAdapter.class.getSimpleName() + ".EDUCATION_CLOSED";

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Read once at construction and set to true when the header is closed. setTrips uses it to
     * decide whether to add the header again.
     */
    private boolean educationClosed;
    private final List<Object> trips = new ArrayList<>();
    private TripLocationListener listener;

    public SignificantTripsAdapter(FragmentActivity context) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        educationClosed = UBIApplication.getPreferences().getBoolean(EDUCATION_CLOSED_KEY, false);
    }

    public void setTrips(List<Trip2> trips) {
        this.trips.clear();
        if (!educationClosed) {
            // Any object that is not a Trip2 counts as the header, so getItemViewType returns 2
            // for it.
            this.trips.add(new Object());
        }
        this.trips.addAll(trips);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (trips.get(position) instanceof Trip2) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        if (i == 1) {
            return new TripSummaryHolder(context, inflater.inflate(R.layout.item_significant_trending, viewGroup, false));
        } else {
            return new ModalHeaderHolder(inflater.inflate(R.layout.item_instructions_header, viewGroup, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TripSummaryHolder) {
            Trip2 trip = (Trip2) trips.get(position);
            // Turns the adapter position into the trip's index. With the header shown, position 3
            // becomes trip 2.
            position -= educationClosed ? 0 : 1;
            // Called on every bind of a trip missing its label or note, so the same trip can be
            // reported again each time its row is rebound.
            if (listener != null && (trip.getLabel() == null || trip.getLabel().equals("") || trip.getNote() == null || trip.getNote().equals(""))) {
                listener.onLocationMissing(trip);
            }
            // The click handler uses this trip index as the map screen's NTH value. The label and
            // note are passed as the start and end extras.
            final int finalPosition = position;
            ((TripSummaryHolder) holder).bind(position, trip, trip.getLabel(), trip.getNote(), v -> {
                AnalyticsTracker.trackEvent(context, "Table item click");
                Intent intent = new Intent(context, FullScreenMapSignificantActivity.class);
                intent.putExtra(SignificantTripMapFragment.SIGNIFICANT_TRIP_ID_KEY, trip.getId());
                intent.putExtra(SignificantTripMapFragment.NTH_KEY, finalPosition);
                intent.putExtra(SignificantTripMapFragment.COORDS_START_KEY, trip.getLabel());
                intent.putExtra(SignificantTripMapFragment.COORDS_END_KEY, trip.getNote());
                context.startActivity(intent);
            });
        } else {
            ModalHeaderHolder modalHeaderHolder = (ModalHeaderHolder) holder;
            modalHeaderHolder.bodyView.setVisibility(View.VISIBLE);
            modalHeaderHolder.titleView.setText(R.string.significant_trips_education_title);
            modalHeaderHolder.bodyView.setText(R.string.significant_trips_education_body);
            // The header is always at index 0 when present, because setTrips adds it before any
            // trip.
            final int removePosition = position;
            modalHeaderHolder.closeButton.setOnClickListener(v -> {
                // Saves the closed state, updates the field so later setTrips calls skip the
                // header, and removes the header row with an animation.
                UBIApplication.getPreferences().edit().putBoolean(EDUCATION_CLOSED_KEY, true).apply();
                educationClosed = true;
                trips.remove(removePosition);
                notifyItemRemoved(removePosition);
            });
        }
    }

    @Override
    public int getItemCount() {
        return trips.size();
    }

    public void updateTripLabel(Coords coords, String label) {
        // A trip whose start and end both equal coords gets both its label and its note set, and
        // its row is refreshed twice.
        for (int i = 0; i < trips.size(); i++) {
            if (trips.get(i) instanceof Trip2) {
                Trip2 trip = (Trip2) trips.get(i);
                if (coords.equals(trip.getStartPoint())) {
                    trip.setLabel(label);
                    notifyItemChanged(i);
                }
                if (coords.equals(trip.getEndPoint())) {
                    trip.setNote(label);
                    notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Can be null; the bind step then skips the missing-location check.
     */
    public void setTripLocationListener(TripLocationListener listener) {
        this.listener = listener;
    }

    public interface TripLocationListener {
        void onLocationMissing(Trip2 trip);
    }
}
