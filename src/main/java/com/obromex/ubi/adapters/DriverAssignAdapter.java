/*
 * Shows vehicles so a driver can be assigned to each. Position 0 is an instructions header while
 * the preference "SETUP_DRIVER_HEADER_CLOSED_" + sourceType is unset. Next come the vehicles in
 * assignedVehicleIds, in the order they were assigned, then unassignedVehicles in sorted order.
 * The one vehicle whose id equals selectedVehicleId is drawn with a CreateDriverHolder form, and
 * the rest are drawn with VehicleDriverHolder. setVehicles, onUserAssigned and onDriverSelected
 * move vehicles between the two lists and move the selection. Invite and contact callbacks go to
 * the listener passed to the constructor or to the current form holder.
 */
package com.obromex.ubi.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.User;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.ContactSelectFragment;
import com.obromex.ubi.adapters.holders.CheckListener;
import com.obromex.ubi.adapters.holders.CreateDriverHolder;
import com.obromex.ubi.adapters.holders.ModalHeaderHolder;
import com.obromex.ubi.adapters.holders.VehicleDriverHolder;
import com.obromex.ubi.utils.VehicleUtils;
import com.obromex.ubi.utils.ViewAnimations;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The three implemented callbacks come back from the holders this adapter creates. Each is
 * answered by forwarding it or by changing the selection.
 */
public class DriverAssignAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ContactSelectFragment.ContactSelectCallback, CreateDriverHolder.InviteListener, VehicleDriverHolder.DriverClickListener {

    private final Context context;
    private final android.support.v4.app.FragmentManager fragmentManager;
    private final LayoutInflater inflater;
    private final CreateDriverHolder.InviteListener contactListener;
    private final AssignmentListener assignmentListener;
    private final String sourceType;

    /**
     * A value of -1 means nothing is selected; setVehicles treats any id <= 0 the same way. Only
     * the vehicle with this id gets view type 2, which is the create-driver form.
     */
    private long selectedVehicleId = -1;

    /**
     * Holds every vehicle ever passed to setVehicles. Entries are added or overwritten but never
     * removed, and vehicleAt always reads vehicles through this map.
     */
    private final Map<Long, Vehicle> vehiclesById = new HashMap<>();
    private final Map<Long, User> usersById = new HashMap<>();
    /**
     * These ids fill the rows right after the header, in the order they were added. positionOf and
     * vehicleAt rely on that order.
     */
    private final List<Long> assignedVehicleIds = new ArrayList<>();
    /**
     * Always rebuilt by excludeAssigned, so it never holds an id that is in assignedVehicleIds
     * when it is rebuilt.
     */
    private List<Vehicle> unassignedVehicles = new ArrayList<>();
    private String searchQuery = "";

    /**
     * This is the form holder that was created most recently. setLoading and refreshCreateDriver
     * call it without a null check, so they need at least one type-2 row to have been created.
     */
    private CreateDriverHolder createDriverHolder;
    /**
     * Saved from a recycled form in onViewRecycled so that typed input comes back when that
     * vehicle's form is bound again. Reset whenever a new vehicle list arrives.
     */
    private CreateDriverHolder.UserWrapper userWrapper;
    /**
     * This is what setListeners returned at the last form bind. It stays null until a form row has
     * been bound.
     */
    private CheckListener setupHolder;

    public DriverAssignAdapter(Context context, android.support.v4.app.FragmentManager fragmentManager, List<Vehicle> vehicles, CreateDriverHolder.InviteListener listener, AssignmentListener assignmentListener, String sourceType) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        contactListener = listener;
        this.assignmentListener = assignmentListener;
        this.sourceType = sourceType;
        inflater = LayoutInflater.from(context);
        // Since selectedVehicleId starts at -1, this first call always ends by selecting the first
        // unassigned vehicle that has no driver, if there is one.
        setVehicles(vehicles);
    }

    public void setVehicles(List<Vehicle> vehicles) {
        userWrapper = null;
        for (Vehicle vehicle : vehicles) {
            vehiclesById.put(vehicle.getVehicleId(), vehicle);
        }
        // Vehicles already assigned in this adapter stay in the assigned rows, even if the new
        // list still reports them.
        unassignedVehicles = excludeAssigned(assignedVehicleIds, vehicles);
        // Sorting puts vehicles without a driver first, so selectNextUnassigned picks the lowest
        // id among them.
        Collections.sort(unassignedVehicles, new VehicleComparator());
        notifyDataSetChanged();

        // Fresh data may show that the selected vehicle already has a driver. If so, it moves to
        // the assigned rows and the selection goes to the next vehicle without one.
        if (vehiclesById.containsKey(selectedVehicleId)) {
            Vehicle vehicle = vehiclesById.get(selectedVehicleId);
            if (vehicle.hasDriverId()) {
                assignedVehicleIds.add(selectedVehicleId);
                unassignedVehicles.remove(vehicle);
                deselectVehicle(selectedVehicleId);
                selectNextUnassigned();
            }
        }

        // This covers the first load and also a deselect above that found no replacement.
        if (selectedVehicleId <= 0) {
            selectNextUnassigned();
        }
    }

    public void setLoading(boolean isLoading) {
        createDriverHolder.setLoading(isLoading);
    }

    /**
     * user.getVehicleId() must be a key in vehiclesById, or the driver id update throws. The
     * vehicle becomes the last assigned row, and the selection moves on.
     */
    public void onUserAssigned(User user) {
        usersById.put(user.getId(), user);
        vehiclesById.get(user.getVehicleId()).setDriverId(user.getId());
        assignedVehicleIds.add(user.getVehicleId());
        unassignedVehicles.remove(vehiclesById.get(user.getVehicleId()));
        selectNextUnassigned();

        // Checked after the move, so the listener fires once no vehicle without a driver is left
        // in the unassigned list.
        boolean allAssigned = true;
        for (Vehicle vehicle : unassignedVehicles) {
            if (!vehicle.hasDriverId()) {
                allAssigned = false;
                break;
            }
        }
        if (allAssigned) {
            assignmentListener.onAllDriversAssigned();
        }
        // The position reported is a data index with no header offset. With two vehicles assigned
        // earlier, the new one is reported at 2.
        assignmentListener.onDriverAssigned(positionOf(user.getVehicleId()));
    }

    /**
     * Picks the first vehicle in sorted order that has no driver id. If every vehicle has one, the
     * current selection is left as it is.
     */
    private void selectNextUnassigned() {
        for (Vehicle vehicle : unassignedVehicles) {
            if (!vehicle.hasDriverId()) {
                selectVehicle(vehicle.getVehicleId());
                return;
            }
        }
    }

    /**
     * The TreeSet gives quick lookups. The result keeps the order of the input list.
     */
    private List<Vehicle> excludeAssigned(List<Long> vehicleIds, List<Vehicle> vehicles) {
        Set<Long> assignedIds = new TreeSet<>(vehicleIds);
        List<Vehicle> unassignedVehicles = new ArrayList<>();
        for (Vehicle vehicle : vehicles) {
            if (!assignedIds.contains(vehicle.getVehicleId())) {
                unassignedVehicles.add(vehicle);
            }
        }
        return unassignedVehicles;
    }

    private void selectVehicle(Long vehicleId) {
        if (selectedVehicleId != vehicleId) {
            selectedVehicleId = vehicleId;
        }
        // The refresh always covers the whole list, because both the old and the new selected rows
        // change view type.
        notifyDataSetChanged();
    }

    private void deselectVehicle(long vehicleId) {
        // The id is cleared only when it matches the current selection, but the row for vehicleId
        // is refreshed in either case.
        if (selectedVehicleId == vehicleId) {
            selectedVehicleId = -1;
        }
        notifyItemChanged(positionOf(vehicleId));
    }

    /**
     * Returns a data index: assigned ids first, then unassigned vehicles shifted by the assigned
     * count. With 3 assigned, the unassigned vehicle at index 1 gives 4. An unknown id gives -1,
     * and the header row is never counted.
     */
    private int positionOf(long vehicleId) {
        for (int i = 0; i < assignedVehicleIds.size(); i++) {
            if (assignedVehicleIds.get(i) == vehicleId) {
                return i;
            }
        }
        for (int i = 0; i < unassignedVehicles.size(); i++) {
            if (unassignedVehicles.get(i).getVehicleId() == vehicleId) {
                return i + assignedVehicleIds.size();
            }
        }
        return -1;
    }

    /**
     * This is the inverse of positionOf. Both branches look the vehicle up by id, so the instance
     * stored in vehiclesById is returned.
     */
    private Vehicle vehicleAt(int i) {
        if (i < assignedVehicleIds.size()) {
            return vehiclesById.get(assignedVehicleIds.get(i));
        }
        return vehiclesById.get(unassignedVehicles.get(i - assignedVehicleIds.size()).getVehicleId());
    }

    /**
     * Replaces every known user, so drivers missing from this list show as null until they are
     * assigned again.
     */
    public void setUsers(List<User> users) {
        usersById.clear();
        for (User user : users) {
            usersById.put(user.getId(), user);
        }
        filterVehicles(searchQuery);
        notifyDataSetChanged();
    }

    private void filterVehicles(String query) {
        // The query is stored before the checks, so setUsers can reapply the last query.
        searchQuery = query;
        if (query == null || query.equals("")) {
            notifyDataSetChanged();
            return;
        }

        // Words are split on single spaces. A null or empty query, or more than two words, only
        // refreshes the list.
        String[] searchQueries = query.split(" ");
        if (searchQueries.length > 2) {
            notifyDataSetChanged();
            return;
        }

        List<Vehicle> filteredVehicles = new ArrayList<>();
        for (Vehicle vehicle : vehiclesById.values()) {
            boolean doesMatch = true;
            for (String q : searchQueries) {
                if (!vehicle.getFirstName().toLowerCase().contains(q.toLowerCase()) &&
                        !vehicle.getLastName().toLowerCase().contains(q.toLowerCase()) &&
                        !vehicle.getName().toLowerCase().contains(q.toLowerCase())) {
                    doesMatch = false;
                }
            }

            if (doesMatch) {
                filteredVehicles.add(vehicle);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header, 1 is a plain vehicle row, and 2 is the form for the selected
        // vehicle.
        if (position == 0 && !UBIApplication.getPreferences().getBoolean("SETUP_DRIVER_HEADER_CLOSED_" + sourceType, false)) {
            return 0;
        } else {
            return vehicleAt(toDataIndex(position)).getVehicleId() == selectedVehicleId ? 2 : 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new ModalHeaderHolder(inflater.inflate(R.layout.item_instructions_header, parent, false));
        } else if (viewType == 1) {
            return new VehicleDriverHolder(context, inflater.inflate(R.layout.item_setup_driver, parent, false));
        } else {
            // Keeping a reference to the form holder lets setDriverDetails, onContactSelected and
            // setLoading reach the form from outside the list.
            createDriverHolder = new CreateDriverHolder(inflater.inflate(R.layout.item_assign_vehicle_driver_create, parent, false));
            return createDriverHolder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ModalHeaderHolder) {
            bindInstructionsHeader((ModalHeaderHolder) holder);
            return;
        }

        Vehicle vehicle = vehicleAt(toDataIndex(position));
        // The driver is null when usersById has no entry for the vehicle's driver id.
        User driver = usersById.get(vehicle.getDriverId());
        // With the header closed, holders get the adapter position plus one. That way the first
        // vehicle is passed 1 whether or not the header is shown.
        position += UBIApplication.getPreferences().getBoolean("SETUP_DRIVER_HEADER_CLOSED_" + sourceType, false) ? 1 : 0;
        if (holder instanceof VehicleDriverHolder) {
            ((VehicleDriverHolder) holder).bind(vehicle, driver, assignedVehicleIds.contains(vehicle.getVehicleId()), this, position);
        } else {
            // A saved form state is restored only for the vehicle it was taken from. Otherwise the
            // form is bound from the vehicle and its driver. The flag passed is true when
            // VehicleUtils reports no device type and the vehicle has no driver assigned.
            if (userWrapper != null && userWrapper.getVehicleId() == vehicle.getVehicleId()) {
                ((CreateDriverHolder) holder).bindDriverWrapper(vehicle.getVehicleId(), vehicle, userWrapper, !VehicleUtils.hasDeviceType() && !vehicle.hasDriverAssigned(), R.id.content_frame);
            } else {
                ((CreateDriverHolder) holder).bindDriver(vehicle.getVehicleId(), vehicle, driver, !VehicleUtils.hasDeviceType() && !vehicle.hasDriverAssigned(), R.id.content_frame);
            }
            setupHolder = ((CreateDriverHolder) holder).setListeners(fragmentManager, this);
        }
    }

    private void bindInstructionsHeader(ModalHeaderHolder holder) {
        holder.titleView.setText(getSetupText());
        holder.bodyView.setText(R.string.setup_driver_description2);
        holder.closeButton.setOnClickListener(v -> {
            // The closed flag is saved per sourceType, so each source type shows its own header
            // until that header is closed. A full refresh follows because the item count and every
            // position shift by one.
            UBIApplication.getPreferences().edit().putBoolean("SETUP_DRIVER_HEADER_CLOSED_" + sourceType, true).apply();
            ViewAnimations.collapse(holder.headerView);
            notifyDataSetChanged();
        });
    }

    /**
     * While the header is shown, adapter position 1 maps to data index 0. Once it is closed,
     * positions and indices are the same.
     */
    private int toDataIndex(int i) {
        return i - (!UBIApplication.getPreferences().getBoolean("SETUP_DRIVER_HEADER_CLOSED_" + sourceType, false) ? 1 : 0);
    }

    private String getSetupText() {
        String str = "";
        // Any sourceType outside these four cases gives an empty title. A null sourceType would
        // make the string switch throw.
        switch (sourceType) {
            case "smartphone":
                str = context.getString(R.string.time_to_setup_as_drivers);
                break;
            case "ibeacon":
                str = context.getString(R.string.time_to_setup_ibeacon_drivers);
                break;
            case "ble":
                str = context.getString(R.string.time_to_setup_zephyr_ble_drivers);
                break;
            case "obd":
                str = context.getString(R.string.enter_obd_drivers);
                break;
        }
        return str;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof CreateDriverHolder) {
            // Saves whatever the user has typed so far, so binding the form again can restore it.
            userWrapper = ((CreateDriverHolder) holder).getUserWrapper();
        }
    }

    @Override
    public int getItemCount() {
        // Counts the assigned rows, the unassigned rows, and one more while the header is visible.
        return unassignedVehicles.size() +assignedVehicleIds.size() + (!UBIApplication.getPreferences().getBoolean("SETUP_DRIVER_HEADER_CLOSED_" + sourceType, false) ? 1 : 0);
    }

    @Override
    public void onDriverSelected(long vehicleId, User user) {
        Vehicle vehicle = vehiclesById.get(vehicleId);
        // Clicks on vehicles that already have a driver id are ignored. Otherwise the old
        // selection is cleared, the clicked vehicle is selected, and the listener gets its data
        // index.
        if (!vehicle.hasDriverId()) {
            deselectVehicle(selectedVehicleId);
            this.selectedVehicleId = vehicleId;
            selectVehicle(vehicleId);
            assignmentListener.onDriverAssigned(positionOf(vehicleId));
        }
    }

    public CheckListener getSetupHolder() {
        return setupHolder;
    }

    public void setDriverDetails(String firstName, String lastName, String email, String phone) {
        // Does nothing until a form holder exists, and the same applies to onContactSelected
        // below.
        if (createDriverHolder != null) {
            createDriverHolder.fillFields(firstName, lastName, email, phone);
        }
    }

    @Override
    public void onContactSelected(ContactSelectFragment.Contact info) {
        if (createDriverHolder != null) {
            createDriverHolder.onContactSelected(info);
        }
    }

    @Override
    public void onSendInvite(String deviceType, String firstName, String lastName, String email, String phone, long vehicleId) {
        contactListener.onSendInvite(deviceType, firstName, lastName, email, phone, vehicleId);
    }

    @Override
    public void onMyVehicleClicked(long vehicleId) {
        contactListener.onMyVehicleClicked(vehicleId);
    }

    @Override
    public void onRequestContacts(int vehicleId) {
        contactListener.onRequestContacts(vehicleId);
    }

    public void refreshCreateDriver() {
        createDriverHolder.showContactPicker();
    }

    /**
     * Vehicles with driver id 0 come first, in ascending id order, and the rest are ordered by
     * name. For example, A (driver 0, id 7), B (driver 0, id 3) and C (driver 5) sort as B, A, C.
     */
    private class VehicleComparator implements Comparator<Vehicle> {
        @Override
        public int compare(Vehicle v1, Vehicle v2) {
            return compareVehicles(v1, v2);
        }

        public int compareVehicles(Vehicle v1, Vehicle v2) {
            if (v1.getDriverId() == 0 && v2.getDriverId() == 0) {
                return Long.valueOf(v1.getVehicleId()).compareTo(v2.getVehicleId());
            } else if (v1.getDriverId() == 0) {
                return -1;
            } else if (v2.getDriverId() == 0) {
                return 1;
            } else {
                return v1.getName().compareTo(v2.getName());
            }
        }
    }

    /**
     * Every position passed to onDriverAssigned comes from positionOf, so it is a data index that
     * does not count the header.
     */
    public interface AssignmentListener {
        void onAllDriversAssigned();

        void onDriverAssigned(int position);
    }
}
