/*
 * Lists trending trips sorted by score impact, optionally preceded by a dismissible education
 * header whose closed state is kept in shared preferences. Selected trips are tracked by trending
 * id in a set that each bind reads to show the selection. Row callbacks either open a full-screen
 * map for the tapped trip or ask the adapter listener to remove it. Binding a trip with a missing
 * start or end address reports it to the listener as incomplete. While the header occupies index
 * 0, trip indices given to rows and to the map are shifted down by one.
 */
package com.obromex.ubi.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.Coords;
import com.obromex.dd.networking.model.TripTrending;
import com.obromex.ubi.FullScreenMapActivity;
import com.obromex.ubi.FullScreenMapFragment;
import com.obromex.ubi.adapters.holders.ModalHeaderHolder;
import com.obromex.ubi.adapters.holders.TripTrendingViewHolder;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TripTrendingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TripTrendingViewHolder.TripTrendingListener {

    /**
     * Preference key for the header's closed flag, namespaced by this class's simple name.
     */
    private static final String EDUCATION_CLOSED_KEY = TripTrendingAdapter.class.getSimpleName() + ".EDUCATION_CLOSED";

    private final Activity activity;
    private final LayoutInflater inflater;
    private final long vehicleId;
    private final Set<Long> selectedTripIds;
    private TripTrendingAdapterListener listener;
    private final List<Object> items = new ArrayList<>();

    /**
     * Read from preferences at construction and set when the header's close button is tapped; it
     * decides whether index 0 is the header.
     */
    private boolean educationClosed;

    public TripTrendingAdapter(Activity activity, long vehicleId) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.selectedTripIds = new HashSet<>();
        this.vehicleId = vehicleId;
        educationClosed = UBIApplication.getPreferences().getBoolean(EDUCATION_CLOSED_KEY, false);
    }

    public void setListener(TripTrendingAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds all items, with a plain Object placeholder standing for the header, followed by the
     * trips. The caller's list is sorted in place by ascending score impact, so a trip at -2.5
     * comes before one at 0.3.
     */
    public void setTrips(List<TripTrending> trips) {
        items.clear();
        if (!educationClosed) {
            items.add(new Object());
        }
        Collections.sort(trips, (trip1, trip2) -> Float.valueOf(trip1.getScoreImpact()).compareTo(trip2.getScoreImpact()));
        items.addAll(trips);
        notifyDataSetChanged();
    }

    /**
     * Replaces the item with the same trending id by the given object so its row rebinds as
     * unselected; if no item matches, the trip is appended at the end.
     */
    public void deselectTrip(TripTrending tripTrending) {
        selectedTripIds.remove(tripTrending.getTrendingId());
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof TripTrending) {
                TripTrending trip = (TripTrending) items.get(i);
                if (tripTrending.getTrendingId() == trip.getTrendingId()) {
                    items.set(i, tripTrending);
                    notifyItemChanged(i);
                    return;
                }
            }
        }
        items.add(tripTrending);
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Marks the id selected and rebinds the matching row; unlike deselectTrip, nothing is added
     * when no row matches.
     */
    public void selectTrip(TripTrending tripTrending) {
        selectedTripIds.add(tripTrending.getTrendingId());
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof TripTrending) {
                TripTrending trip = (TripTrending) items.get(i);
                if (tripTrending.getTrendingId() == trip.getTrendingId()) {
                    items.set(i, tripTrending);
                    notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is a trip row; the header placeholder gets type 2.
        if (items.get(position) instanceof TripTrending) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                        return new TripTrendingViewHolder(activity, inflater.inflate(R.layout.item_trip_trending, parent, false));
            default:
                View view = inflater.inflate(R.layout.item_instructions_header, parent, false);
                return new ModalHeaderHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TripTrendingViewHolder) {
            TripTrending tripTrending = (TripTrending) items.get(position);
            // Runs on every bind, so the listener may hear about the same incomplete trip more
            // than once; a null or empty start or end address counts as incomplete.
            if (listener != null && (tripTrending.getStartAddress() == null || tripTrending.getStartAddress().equals("") || tripTrending.getEndAddress() == null || tripTrending.getEndAddress().equals(""))) {
                listener.onTripIncomplete(tripTrending);
            }
            // With the header shown, the trip at adapter position 1 is bound as index 0.
            int trendingPosition = !educationClosed ? position - 1 : position;
            ((TripTrendingViewHolder) holder).bind(trendingPosition, tripTrending, tripTrending.getStartAddress(), tripTrending.getEndAddress(), selectedTripIds.contains(tripTrending.getTrendingId()), this);
        } else {
            final ModalHeaderHolder headerHolder = (ModalHeaderHolder) holder;
            headerHolder.bodyView.setVisibility(View.VISIBLE);
            headerHolder.titleView.setText(R.string.trip_trendings_education_title);
            headerHolder.bodyView.setText(R.string.trip_trendings_education_body);
            headerHolder.closeButton.setOnClickListener(view -> {
                // Persists the closed flag so later adapters skip the header. It then removes the
                // header row at the position captured when it was bound, which is 0 because
                // setTrips puts the header first.
                UBIApplication.getPreferences().edit().putBoolean(EDUCATION_CLOSED_KEY, true).apply();
                educationClosed = true;
                items.remove(position);
                notifyItemRemoved(position);
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public void onTripClicked(TripTrending tripTrending) {
        AnalyticsTracker.trackEvent(activity, "Table item click");
        Intent i = new Intent(activity, FullScreenMapActivity.class);
        i.putExtra(FullScreenMapFragment.ARG_TRIP_TRENDING_ID, tripTrending.getTrendingId());
        i.putExtra("trip_trending_vehicle_id", vehicleId);
        // Uses the same offset as binding: with the header shown, a trip at index 3 is passed as
        // 2. indexOf locates the item by equals.
        i.putExtra(FullScreenMapFragment.ARG_NTH, educationClosed ? items.indexOf(tripTrending) : items.indexOf(tripTrending) - 1);
        i.putExtra(FullScreenMapFragment.ARG_COORDS_START, tripTrending.getStartAddress());
        i.putExtra(FullScreenMapFragment.ARG_COORDS_END, tripTrending.getEndAddress());
        activity.startActivity(i);
    }

    @Override
    public void onNamesClicked(TripTrending tripTrending) {
        // No null check is made here, so a listener must be set before rows can be tapped.
        listener.onTripRemoved(tripTrending);
    }

    /**
     * Rebinds every trip whose first or last coordinate equals the given one, so more than one row
     * may refresh.
     */
    public void updateForCoords(Coords coords) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof TripTrending) {
                TripTrending tripTrending = (TripTrending) items.get(i);
                if (coords.equals(tripTrending.getFirstCoord()) || coords.equals(tripTrending.getLastCoord())) {
                    notifyItemChanged(i);
                }
            }
        }
    }

    public interface TripTrendingAdapterListener {
        public void onTripIncomplete(TripTrending trending);
        public void onTripRemoved(TripTrending trending);
    }
}
