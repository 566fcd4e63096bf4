/*
 * Lists vehicles for driver assignment in a RecyclerView, with an instructions header in row 0
 * until its close button sets a shared preference. setVehicles sorts the list, precomputes a
 * per-vehicle count in sectionOffsets and refreshes. Binding maps each row to a vehicle index by
 * subtracting the header, then hands the vehicle and its count to the card holder. Card clicks
 * come back through onVehicleClicked, which opens the vehicle editor fragment on the back stack.
 * The header preference is read in every count, type and bind call, so they stay consistent only
 * if it changes together with a matching notification.
 */
package com.obromex.ubi.adapters;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.CreateEditVehicleFragment;
import com.obromex.ubi.adapters.holders.AssignDriverViewHolder;
import com.obromex.ubi.adapters.holders.ModalHeaderHolder;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.ViewAnimations;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AssignDriverAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AssignDriverViewHolder.VehicleClickListener {
    private final FragmentManager fragmentManager;
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * One entry per vehicle in sorted order: the running count of vehicles, up to and including
     * that one, that have neither a first nor a last name.
     */
    private List<Integer> sectionOffsets;
    private List<Vehicle> vehicles;

    public AssignDriverAdapter(Context context, FragmentManager fragmentManager, List<Vehicle> vehicles) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setVehicles(vehicles);
    }

    /**
     * Sorts the given list in place, so the caller's list is reordered too. The offsets are
     * rebuilt after the sort because they are indexed by sorted position.
     */
    public void setVehicles(List<Vehicle> vehicles) {
        this.vehicles = vehicles;
        Collections.sort(this.vehicles, new VehicleComparator());
        buildOffsets();
        notifyDataSetChanged();
    }

    private void buildOffsets() {
        List<Integer> offsetsByCar = new ArrayList<>();
        sectionOffsets = new ArrayList<>();

        int missingDrivers = 0;
        int missingCars = 0;

        // Example: vehicles without driver, with driver, without driver give sectionOffsets 1, 1,
        // 2. A vehicle counts as driverless only when both names are empty.
        for (Vehicle vehicle : vehicles) {
            if (TextUtils.isEmpty(vehicle.getFirstName()) && TextUtils.isEmpty(vehicle.getLastName()))
                missingDrivers++;
            if (TextUtils.isEmpty(vehicle.getFullCarName().replace(" ", "")))
                missingCars++;

            sectionOffsets.add(missingDrivers);
            offsetsByCar.add(missingCars);
        }
    }

    public void filterVehicles(String filter) {
        // Null or empty filters, and filters of more than two space-separated words, only trigger
        // a refresh.
        if (filter == null || filter.equals("")) {
            notifyDataSetChanged();
            return;
        }

        String[] filterParts = filter.split(" ");
        if (filterParts.length > 2) {
            notifyDataSetChanged();
            return;
        }
        List<Vehicle> filtered = new ArrayList<Vehicle>();
        for (Vehicle vehicle : vehicles) {
            boolean filterMatched = true;
            // Every word must appear, ignoring case, in the first name, last name or vehicle name.
            // With the filter "ann ford", a vehicle passes only if "ann" and "ford" each match one
            // of those three fields.
            for (String filterWord : filterParts) {
                if (!vehicle.getFirstName().toLowerCase().contains(filterWord.toLowerCase()) &&
                        !vehicle.getLastName().toLowerCase().contains(filterWord.toLowerCase()) &&
                        !vehicle.getName().toLowerCase().contains(filterWord.toLowerCase())) {
                    filterMatched = false;
                }
            }
            if (filterMatched) {
                filtered.add(vehicle);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Row 0 is the header (type 0) only while the closed preference is unset; every other row
        // is a vehicle card (type 1).
        if (position == 0 && !UBIApplication.getPreferences().getBoolean("ASSIGN_VEHICLE_DRIVER_HEADER_CLOSED", false))
            return 0;
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.item_instructions_header, parent, false);
            return new ModalHeaderHolder(view);
        } else {
            View v = inflater.inflate(R.layout.card_assign_vehicle_driver, parent, false);
            return new AssignDriverViewHolder(context, v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == 0 && !UBIApplication.getPreferences().getBoolean("ASSIGN_VEHICLE_DRIVER_HEADER_CLOSED", false)) {
            bindInstructionsHeader((ModalHeaderHolder) holder);
        } else {
            // Subtracts one for the header while it is shown. With the header open, position 3
            // maps to vehicle 2; once it is closed, position 3 is vehicle 3.
            final int vehicleIndex = position - (UBIApplication.getPreferences().getBoolean("ASSIGN_VEHICLE_DRIVER_HEADER_CLOSED", false) ? 0 : 1);
            final Vehicle vehicle = vehicles.get(vehicleIndex);
            if (holder instanceof AssignDriverViewHolder) {
                ((AssignDriverViewHolder) holder).bind(vehicle, sectionOffsets.get(vehicleIndex), this);
            }
        }
    }

    private void bindInstructionsHeader(ModalHeaderHolder holder) {
        holder.titleView.setText(R.string.time_to_setup_drivers);
        holder.bodyView.setText(R.string.setup_driver_description1);

        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is written before notifyItemRemoved so that getItemCount and
                // getItemViewType already exclude the header when the list queries them again.
                UBIApplication.getPreferences().edit().putBoolean("ASSIGN_VEHICLE_DRIVER_HEADER_CLOSED", true).apply();
                notifyItemRemoved(0);
                ViewAnimations.collapse(holder.headerView);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count drops by one once the preference is set; the close button tells the list that
        // row 0 was removed.
        return vehicles.size() + (UBIApplication.getPreferences().getBoolean("ASSIGN_VEHICLE_DRIVER_HEADER_CLOSED", false) ? 0 : 1);
    }

    @Override
    public void onVehicleClicked(Vehicle vehicle) {
        AnalyticsTracker.trackScreenView(context, "Invite Driver Screen");
        // If an editor fragment is already registered under the tag, it is given the vehicle. In
        // every case a new editor for the vehicle then replaces the content frame and is pushed on
        // the back stack, so Back returns here.
        CreateEditVehicleFragment frg = (CreateEditVehicleFragment) fragmentManager.findFragmentByTag(CreateEditVehicleFragment.TAG);
        if (frg == null) {
            CreateEditVehicleFragment.newInstance(vehicle);
        } else {
            frg.bindVehicle(vehicle);
        }
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, CreateEditVehicleFragment.newInstance(vehicle), CreateEditVehicleFragment.TAG)
                .addToBackStack(CreateEditVehicleFragment.TAG)
                .commit();
    }

    private class VehicleComparator implements Comparator<Vehicle> {

        @Override
        public int compare(Vehicle lhs, Vehicle rhs) {
            return compareVehicles(lhs, rhs);
        }

        public int compareVehicles(Vehicle a, Vehicle b) {
            // When either vehicle is available for the device, an unavailable one comes first and
            // two available ones sort by name; when neither is, they sort by ascending vehicle ID.
            // Example: unavailable ID 9, available "Van", unavailable ID 4 sort to ID 4, ID 9,
            // Van.
            if (a.isAvailableForDevice() || b.isAvailableForDevice()) {
                if (!a.isAvailableForDevice())
                    return -1;
                if (!b.isAvailableForDevice())
                    return 1;
                return a.getName().compareTo(b.getName());
            } else {
                return Long.valueOf(a.getVehicleId()).compareTo(Long.valueOf(b.getVehicleId()));
            }
        }
    }
}
