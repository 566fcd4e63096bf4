/*
 * Shows a notification category's vehicles grouped by vehicle group. Each group row can expand to
 * show its vehicles' setting rows, and the group row sticks to the top while those rows scroll.
 * items holds VehicleGroupNotifications rows (type 1), each followed by its
 * VehicleNotificationItem rows (type 2) when expanded. setData rebuilds the list, keeps expanded
 * groups open by id, and appends a group with id -1 for vehicles that belong to no group.
 * toggleGroup expands or collapses a single group. The sticky-header decoration and its touch
 * listener are built once in the constructor and added when the adapter is attached.
 */
package com.obromex.ubi.adapters;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.obromex.dd.networking.model.Driver;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.model.VehicleGroup;
import com.obromex.ubi.adapters.decoration.StickyHeaderDecoration;
import com.obromex.ubi.adapters.fleetitems.NotificationCategory;
import com.obromex.ubi.adapters.fleetitems.VehicleGroupNotifications;
import com.obromex.ubi.adapters.fleetitems.VehicleNotificationItem;
import com.obromex.ubi.adapters.holders.VehicleCheckHolder;
import com.obromex.ubi.adapters.holders.VehicleGroupHolder;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationSettingsAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements StickyHeaderDecoration.StickyHeaderAdapter<VehicleGroupHolder> {

    private final NotificationCategory settings;
    private final Context context;
    private final LayoutInflater inflater;
    private final List<Object> items;
    /**
     * expandableAdapter holds the sticky-header decoration, and decoration holds its touch
     * listener.
     */
    private final StickyHeaderDecoration<VehicleGroupHolder> expandableAdapter;
    private final StickyHeaderDecoration.StickyHeaderTouchListener decoration;
    private ItemListener<VehicleGroupNotifications> groupClickListener;
    private ItemListener<VehicleNotificationItem> driverClickListener;
    private RecyclerView recyclerView;
    /**
     * setData and toggleGroup both clear any pending messages on this handler before changing
     * items.
     */
    private final Handler handler = new Handler();

    public NotificationSettingsAdapter2(Context context, NotificationCategory settings) {
        this.context = context;
        this.settings = settings;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        expandableAdapter = new StickyHeaderDecoration<>(this);
        decoration = new StickyHeaderDecoration.StickyHeaderTouchListener(context, expandableAdapter);
        items = new ArrayList<>();
    }

    @Override public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Stored for toggleGroup's scroll adjustment, so toggleGroup expects the adapter to be
        // attached already.
        this.recyclerView = recyclerView;
        super.onAttachedToRecyclerView(this.recyclerView);
        recyclerView.addItemDecoration(expandableAdapter);
        recyclerView.addOnItemTouchListener(decoration);
    }

    public void setData(List<Vehicle> vehicles, List<VehicleGroup> groups,
                        List<Driver.DriverNotificationSettings> driverNotificationSettings) {
        handler.removeCallbacksAndMessages(null);
        // A copy of the full vehicle list. addGroup reads it for every group, so a vehicle listed
        // under several groups appears in each of them.
        List<Vehicle> unassigned = new ArrayList<>(vehicles);
        // Ids of the expanded groups are read before items is cleared, so those groups come back
        // expanded.
        List<Long> expandedGroups = new ArrayList<>();
        for (Object o : items) {
            if (o instanceof VehicleGroupNotifications) {
                VehicleGroupNotifications g = (VehicleGroupNotifications) o;
                if (g.isSelected()) expandedGroups.add(g.getGroup().getId());
            }
        }
        items.clear();
        for (VehicleGroup group : groups) {
            addGroup(group, unassigned, driverNotificationSettings, expandedGroups.contains(group.getId()));
        }
        // Vehicles that belong to no group are collected into an extra "unassigned" group
        ArrayList<Long> groupedVehicles = new ArrayList<>();
        // Vehicles whose group list is null or empty become the members of the extra group.
        for (Vehicle v : unassigned) {
            if (v.getGroups() == null || v.getGroups().isEmpty()) {
                groupedVehicles.add(v.getVehicleId());
            }
        }
        VehicleGroup group = new VehicleGroup(-1, context.getString(R.string.unassigned), "#f0f0f0", "", groupedVehicles);

        addGroup(group, unassigned, driverNotificationSettings, expandedGroups.contains(group.getId()));
        notifyDataSetChanged();
        // The decoration's stored header is reset after the rows change.
        expandableAdapter.resetHeaderId();
    }

    private void addGroup(VehicleGroup group, List<Vehicle> drivers, List<Driver.DriverNotificationSettings> settings, boolean isShown) {
        List<VehicleNotificationItem> vehicles = new ArrayList<>();
        for (Vehicle v : drivers) {
            // A vehicle is included only when its id is in the group's list and a settings entry
            // with the same vehicle id exists. The first matching entry is used, and vehicles
            // without an entry are left out.
            if (group.getVehicleIds().contains(v.getVehicleId())) {
                for (Driver.DriverNotificationSettings driver : settings) {
                    if (v.getVehicleId() == driver.getVehicleId()) {
                        vehicles.add(new VehicleNotificationItem(this.settings, v, driver));
                        break;
                    }
                }
            }
        }
        // A group row is always added, even when it has no vehicles. Its vehicle rows follow it
        // only when it is expanded.
        VehicleGroupNotifications groupWrapper = new VehicleGroupNotifications(group, vehicles, this.settings);
        items.add(groupWrapper);
        if (isShown) {
            items.addAll(vehicles);
            groupWrapper.setSelected(true);
        }
    }

    public void setGroupClickListener(ItemListener<VehicleGroupNotifications> groupClickListener) {
        this.groupClickListener = groupClickListener;
    }

    public void setDriverClickListener(ItemListener<VehicleNotificationItem> driverClickListener) {
        this.driverClickListener = driverClickListener;
    }

    public void toggleGroup(VehicleGroupNotifications group) {
        // A group with no vehicles never expands.
        if (group.getItems().isEmpty()) return;
        handler.removeCallbacksAndMessages(null);
        // The group's vehicle rows occupy the positions right after its own row, from position + 1
        // to position + count.
        int position = items.indexOf(group);
        List<VehicleNotificationItem> vehicles = group.getItems();
        int count = vehicles.size();
        if (group.isSelected()) {
            items.removeAll(vehicles);
            notifyItemRangeRemoved(position + 1, count);
            // The row that now follows the group is rebound because its divider flag depends on
            // whether the row before it is a group.
            if (position < getItemCount() - 1) notifyItemChanged(position + 1);
            LinearLayoutManager lm = ((LinearLayoutManager) recyclerView.getLayoutManager());
            // If the collapsed group's row sits above the first fully visible row, the list
            // scrolls back to it. This assumes a LinearLayoutManager.
            if (lm.findFirstCompletelyVisibleItemPosition() > position) recyclerView.scrollToPosition(position);
        } else {
            items.addAll(position + 1, vehicles);
            notifyItemRangeInserted(position + 1, count);
            // Same as the collapse case: the row after the inserted block now follows a vehicle
            // row and needs rebinding.
            if (position + count < getItemCount() - 1) notifyItemChanged(position + count + 1);
        }
        // The flag is flipped last because the branch above reads its old value.
        group.setSelected(!group.isSelected());
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        switch (type) {
            case 1: {
                // The listeners are passed in when a holder is created. They must be set before
                // any rows are created, or those holders keep null.
                return new VehicleGroupHolder(inflater.inflate(R.layout.item_notification_settings_group, viewGroup, false), groupClickListener);
            }
            case 2: {
                return new VehicleCheckHolder(inflater.inflate(R.layout.item_notification_settings_driver, viewGroup, false), driverClickListener);
            }
            default: {
                return null;
            }
        }
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A group gets true when it is not the first row and follows a vehicle row, meaning the
        // group before it is expanded. A vehicle gets true when it is the last row or the next row
        // is not a group. The third argument is always true.
        if (holder instanceof VehicleGroupHolder) {
            ((VehicleGroupHolder) holder).bindGroup(((VehicleGroupNotifications) items.get(position)), position != 0 && !(items.get(position - 1) instanceof VehicleGroupNotifications), true);
        } else if (holder instanceof VehicleCheckHolder) {
            ((VehicleCheckHolder) holder).bindVehicle(((VehicleNotificationItem) items.get(position)), position == getItemCount() - 1 || !(items.get(position + 1) instanceof VehicleGroupNotifications));
        }
    }

    @Override public int getItemCount() {
        return items.size();
    }

    @Override public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof VehicleGroupNotifications) return 1;
        if (item instanceof VehicleNotificationItem) return 2;
        // Any other object returns 0, and onCreateViewHolder returns null for that type.
        return 0;
    }

    @Override public boolean isHeader(int position) {
        // Returns true for vehicle rows, not group rows.
        return items.get(position) instanceof VehicleNotificationItem;
    }

    /**
     * The id is the group id of the nearest group row at or above the position. For example, rows
     * G(5), v, v, G(-1), v give 5, 5, 5, -1, -1. If no group row is found, the id is 0.
     */
    @Override public long getHeaderId(int position) {
        while (position >= 0) {
            if (getItemViewType(position) == 1) {
                return ((VehicleGroupNotifications) items.get(position)).getGroup().getId();
            }
            position--;
        }
        return 0;
    }

    @Override public VehicleGroupHolder createHeaderHolder(ViewGroup parent) {
        return (VehicleGroupHolder) onCreateViewHolder(parent, 1);
    }

    @Override public void bindHeader(VehicleGroupHolder holder, int position) {
        // Binds the nearest group row at or above the position, with the divider flag false.
        while (position >= 0) {
            if (getItemViewType(position) == 1) {
                holder.bindGroup(((VehicleGroupNotifications) items.get(position)), false, true);
                break;
            }
            position--;
        }
    }
}
