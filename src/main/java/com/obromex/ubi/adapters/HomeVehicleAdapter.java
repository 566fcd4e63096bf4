/*
 * Shows the home screen's vehicle cards in a RecyclerView below a header row. The header holds a
 * dismissible welcome panel, the current sort label, view-by and grouped-by controls, and a search
 * box. Row 0 is always the header, so every vehicle sits one position below its list index. Header
 * actions are forwarded to a HomeHeaderListener. Through the VehicleRowFactory methods, another
 * adapter can create and bind the same vehicle cards. Tapping a card opens DriverActivity for that
 * vehicle's ID.
 */
package com.obromex.ubi.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.model.VehicleGroup;
import com.obromex.ubi.DriverActivity;
import com.obromex.ubi.adapters.holders.SearchHeaderHolder;
import com.obromex.ubi.adapters.holders.VehicleCardViewHolder;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.MapIconUtils;
import com.obromex.ubi.utils.VehicleFilter;
import com.obromex.ubi.utils.ViewAnimations;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeVehicleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements HomeAdapter.VehicleRowFactory {

    /**
     * Groups keyed by ID, rebuilt from the given list in setup and updateData; a later group with
     * the same ID replaces an earlier one.
     */
    private final Map<Long, VehicleGroup> groupsById = new HashMap<>();
    private Context context;
    private LayoutInflater inflater;
    private List<Vehicle> vehicles;
    private HomeHeaderListener listener;
    private int selectedPosition = -1;
    /**
     * Search container of the most recently bound header, kept so setSearchVisible can show or
     * hide it without a rebind; null until the header is first bound.
     */
    private View searchBar;
    private String sortLabel;
    private boolean searchVisible;

    public HomeVehicleAdapter(Context context, List<Vehicle> vehicles, List<VehicleGroup> groups, HomeHeaderListener listener) {
        setup(context, vehicles, groups, listener);
        // Without an explicit label, the header shows the label of the first SortOrder constant.
        sortLabel = VehicleFilter.SortOrder.values()[0].getLabel(context);

    }

    public HomeVehicleAdapter(Context context, List<Vehicle> vehicles, List<VehicleGroup> groups,
                              HomeHeaderListener listener, String sortLabel) {
        setup(context, vehicles, groups, listener);

        this.sortLabel = sortLabel;
    }


    /**
     * Starts with no vehicles or groups; data arrives later through updateData.
     */
    public HomeVehicleAdapter(Context context, HomeHeaderListener listener) {
        this(context, new ArrayList<>(), new ArrayList<>(), listener);
    }

    private void setup(Context context, List<Vehicle> vehicles, List<VehicleGroup> groups, HomeHeaderListener listener) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.vehicles = vehicles;
        groupsById.clear();
        for (VehicleGroup group : groups) {
            groupsById.put(group.getId(), group);
        }
        this.listener = listener;
    }

    @Override
    public void bindVehicle(RecyclerView.ViewHolder holder, Vehicle vehicle) {
        bindVehicleCard((VehicleCardViewHolder) holder, vehicle);
    }

    @Override
    public RecyclerView.ViewHolder createVehicleHolder(ViewGroup parent, int type) {
        // Delegates to onCreateViewHolder, so the caller's type follows the same rule: 0 builds a
        // search header, anything else a vehicle card.
        return onCreateViewHolder(parent, type);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new SearchHeaderHolder(inflater.inflate(R.layout.item_home_header, parent, false));
        } else {
            View v = inflater.inflate(R.layout.card_vehicle, parent, false);
            return new VehicleCardViewHolder(v);
        }
    }

    /**
     * Replaces the vehicles and the group map but calls no notify method, so visible rows change
     * only after a notify is issued elsewhere.
     */
    public void updateData(List<Vehicle> vehicles, List<VehicleGroup> groups) {
        this.vehicles = vehicles;
        groupsById.clear();
        for (VehicleGroup group : groups) {
            groupsById.put(group.getId(), group);
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SearchHeaderHolder) {
            bindHeader((SearchHeaderHolder) holder, sortLabel);
        } else if (holder instanceof VehicleCardViewHolder) {
            // Position 1 is vehicle 0, because row 0 is the header.
            Vehicle vehicle = vehicles.get(position - 1);
            selectedPosition = position -1;
            bindVehicleCard((VehicleCardViewHolder) holder, vehicle);
        }
    }

    /**
     * Stores the flag for later header binds and applies it at once to the header already bound,
     * if there is one.
     */
    public void setSearchVisible(boolean searchVisible) {
        this.searchVisible = searchVisible;
        if (searchBar != null) {
            searchBar.setVisibility(searchVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void bindHeader(SearchHeaderHolder holder, String sortLabel) {

        // Once dismissed, the welcome panel stays hidden on later binds because the closed flag
        // lives in shared preferences.
        if (!UBIApplication.getPreferences().getBoolean("HOME_HEADER_CLOSED", false)) {
            holder.titleView.setText(String.format(context.getString(R.string.home_welcome), UBIApplication.getPreferences().getString("first_name", "")));
            holder.bodyView.setText(context.getString(R.string.home_welcome_info));
        } else {
            holder.headerLayout.setVisibility(View.GONE);
        }

        // Closing writes the preference first, then animates the panel shut.
        holder.closeButton.setOnClickListener(v -> {
            UBIApplication.getPreferences().edit().putBoolean("HOME_HEADER_CLOSED", true).apply();
            ViewAnimations.collapse(holder.headerLayout);
        });

        holder.viewByValueView.setText(R.string.HomeActivity_driver_vehicles);
        holder.vehicleGroupedByView.setText(sortLabel);
        // A grouped-by tap asks the listener to initPreferences and a view-by tap asks it to
        // buildMenuItems; each tap also logs an analytics event.
        holder.groupedByLayout.setOnClickListener(v -> {
            AnalyticsTracker.trackEvent(context, "Filter click");
            listener.initPreferences();
        });
        holder.viewByLayout.setOnClickListener(v -> {
            AnalyticsTracker.trackEvent(context, "View by click");
            listener.buildMenuItems();
        });

        if (searchVisible) {
            holder.searchContainer.setVisibility(View.VISIBLE);
        } 

        searchBar = holder.searchContainer;

        holder.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Input of zero or one character is reported as an empty search: "a" sends "", while
            // "ab" sends "ab".
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 1) {
                    listener.onSearchChanged(s.toString());
                } else {
                    listener.onSearchChanged("");
                }
            }
        });

    }


    /**
     * Rebinds only row 0, so the new label appears without touching the vehicle cards.
     */
    public void setSortLabel(String sortLabel) {
        this.sortLabel = sortLabel;
        notifyItemChanged(0);
    }


    /**
     * Tracking vehicles have their location line hidden; for the others it shows whatever
     * bindLocation sets. The photo border color and the status marker both come from the effective
     * device status.
     */
    private void bindVehicleCard(VehicleCardViewHolder holder, final Vehicle vehicle) {
        setLocationVisible(holder, vehicle.isTracking());
        bindLocation(holder, vehicle);
        MapIconUtils.loadImageInto(holder.vehicleImage, vehicle.getPhoto());
        int statusColor = colorFor(vehicle.getEffectiveDeviceStatus());
        holder.vehicleImage.setBorderColor(statusColor);
        bindStatusIcon(holder, vehicle.getEffectiveDeviceStatus());
        holder.nameText.setText(vehicle.getDisplayName());

        if (TextUtils.isEmpty(vehicle.getCarMake()))
            selectedPosition = -1;
        holder.descriptionText.setText(vehicle.getVehicleLabel() + " - " + vehicle.getDeviceTypeName(context));

        holder.driverAlertView.setVisibility(vehicle.getAlerts() > 0 ? View.VISIBLE : View.GONE);
        // The click handler captures this vehicle, so a recycled holder gets a fresh handler on
        // every bind.
        holder.cardMainView.setOnClickListener(v -> {
            Intent intent = new Intent(context, DriverActivity.class);
            intent.putExtra("_id", vehicle.getVehicleId());
            context.startActivity(intent);
        });
    }


    private void bindStatusIcon(VehicleCardViewHolder holder, String status) {
        // Status names are matched ignoring case; any status other than these two hides the
        // marker.
        if (status.equalsIgnoreCase("parked_with_alert")) {
            holder.alertMarkIcon.setVisibility(View.VISIBLE);
            holder.alertMarkIcon.setImageResource(R.drawable.marker_status_parked_alert);
        } else if (status.equalsIgnoreCase("waiting_for_data")) {
            holder.alertMarkIcon.setVisibility(View.VISIBLE);
            holder.alertMarkIcon.setImageResource(R.drawable.marker_status_waiting_for_data);
        } else {
            holder.alertMarkIcon.setVisibility(View.GONE);

        }

    }

    @Override
    public int getItemCount() {
        return vehicles.size() + 1;
    }

    private void bindLocation(VehicleCardViewHolder holder, Vehicle vehicle) {
        holder.locSwitchIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_current_location_without_padding));
        // An empty address or the literal "Unknown location" counts as no address. The text then
        // reads "Unknown location" if the vehicle has a location date, and the
        // waiting-for-first-trip string otherwise. The icon is gray in both cases and red when an
        // address is shown.
        if (vehicle.getAddress().equals("") || vehicle.getAddress().equals("Unknown location")) {
            if (vehicle.hasLocationDate()) {
                holder.locSwitchText.setText("Unknown location");
            } else {
                holder.locSwitchText.setText(context.getString(R.string.DriverDetail_wating_for_first_trip));
            }
            holder.locSwitchIcon.setColorFilter(Color.GRAY);
        } else {
            holder.locSwitchText.setText(vehicle.getAddress());
            holder.locSwitchIcon.setColorFilter(Color.RED);
        }
    }

    /**
     * Takes true to hide both location views and false to show them.
     */
    private void setLocationVisible(VehicleCardViewHolder holder, boolean visible) {
        if (visible) {
            holder.locSwitchIcon.setVisibility(View.GONE);
            holder.locSwitchText.setVisibility(View.GONE);
        } else {
            holder.locSwitchIcon.setVisibility(View.VISIBLE);
            holder.locSwitchText.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }


    /**
     * Maps the status to a color resource through MapIconUtils and resolves it against the
     * context.
     */
    private int colorFor(String status) {
        return ContextCompat.getColor(context, MapIconUtils.getStatusColorRes(status));
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header row; type 1 is a vehicle card.
        return position == 0 ? 0 : 1;
    }

    /**
     * Callbacks for the header controls: buildMenuItems for view-by, initPreferences for
     * grouped-by, and onSearchChanged with the search text.
     */
    public interface HomeHeaderListener {
        void buildMenuItems();

        void initPreferences();

        void onSearchChanged(String newText);
    }


}
