/*
 * Shows vehicle groups as an expandable flat list for notification settings. In items, each
 * VehicleGroupItem row is followed by its VehicleItem rows while the group is expanded. setData
 * rebuilds the list, keeps groups expanded that were expanded before, and appends an unassigned
 * group for vehicles with no group. toggleGroup inserts or removes a group's vehicle rows in place
 * with range notifications. A StickyHeaderDecoration and its touch listener are installed on
 * attach. This adapter answers the decoration through isHeader, getHeaderId, createHeaderHolder
 * and bindHeader, and each list change resets its header ID.
 */
package com.obromex.ubi.adapters;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.model.VehicleGroup;
import com.obromex.ubi.adapters.decoration.StickyHeaderDecoration;
import com.obromex.ubi.adapters.fleetitems.VehicleGroupItem;
import com.obromex.ubi.adapters.fleetitems.VehicleItem;
import com.obromex.ubi.adapters.holders.VehicleGroupViewHolder;
import com.obromex.ubi.adapters.holders.VehicleViewHolder;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyHeaderDecoration.StickyHeaderAdapter {
    private LayoutInflater inflater;
    private Context context;
    private List<Object> items;
    private ItemListener<VehicleGroupItem> groupClickListener;
    private ItemListener<VehicleItem> driverClickListener;

    /**
     * Touch listener built on the decoration below; it is added to the RecyclerView alongside it.
     */
    private StickyHeaderDecoration.StickyHeaderTouchListener headerDecoration;
    /**
     * The decoration itself; its header ID is reset after every change to items.
     */
    private StickyHeaderDecoration<VehicleGroupViewHolder> expandAdapter;

    /**
     * Set on attach; toggleGroup needs it when collapsing and casts its layout manager to
     * LinearLayoutManager.
     */
    private RecyclerView recyclerView;
    /**
     * Pending callbacks on this handler are cancelled at the start of each rebuild and each
     * toggle.
     */
    private Handler handler = new Handler();

    public NotificationSettingsAdapter(Context context){
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        expandAdapter = new StickyHeaderDecoration<>(this);
        headerDecoration = new StickyHeaderDecoration.StickyHeaderTouchListener(context, expandAdapter);
        items = new ArrayList<>();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.addItemDecoration(expandAdapter);
        recyclerView.addOnItemTouchListener(headerDecoration);
    }

    public void setData(List<Vehicle> allVehicles, List<VehicleGroup> groups, List<Vehicle> userVehicles) {
        handler.removeCallbacksAndMessages(null);
        allVehicles = new ArrayList<>(allVehicles);

        // Expanded state carries across rebuilds by group ID. IDs of selected groups are collected
        // from the old items before they are cleared, and a new group with the same ID starts
        // expanded.
        List<Long> selectedGroups = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof VehicleGroupItem) {
                VehicleGroupItem group = (VehicleGroupItem) item;
                if (group.isSelected()) {
                    selectedGroups.add(group.getGroup().getId());
                }
            }
        }

        items.clear();
        for (VehicleGroup group : groups) {
            addGroup(group, allVehicles, userVehicles, selectedGroups.contains(group.getId()));
        }

        // Vehicles whose group list is null or empty go into a synthetic group with ID -1, added
        // last. Its ID is constant, so its expanded state also survives setData.
        ArrayList<Long> unassignedVehicleIds = new ArrayList<>();
        for (Vehicle vehicle : allVehicles) {
            if (vehicle.getGroups() == null || vehicle.getGroups().isEmpty()) {
                unassignedVehicleIds.add(vehicle.getVehicleId());
            }
        }
        VehicleGroup unassigned =
                new VehicleGroup(-1L, context.getString(R.string.unassigned), "#f0f0f0", "", unassignedVehicleIds);
        addGroup(unassigned, allVehicles, userVehicles, selectedGroups.contains(unassigned.getId()));

        notifyDataSetChanged();
        expandAdapter.resetHeaderId();
    }

    /**
     * The group row is always added; its vehicle rows follow it, in the order of vehicles, only
     * when selected. The VehicleItem list is stored on the group item either way, so toggleGroup
     * can insert it later.
     */
    private void addGroup(VehicleGroup group, List<Vehicle> vehicles, List<Vehicle> userVehicles, boolean selected) {
        List<VehicleItem> groupVehicles = new ArrayList<>();
        for (Vehicle vehicle : vehicles) {
            if (!group.getVehicleIds().contains(vehicle.getVehicleId()))
                continue;
            groupVehicles.add(new VehicleItem(vehicle, userVehicles));
        }
        VehicleGroupItem groupItem = new VehicleGroupItem(group, groupVehicles);
        items.add(groupItem);
        if(selected) {
            items.addAll(groupVehicles);
            groupItem.setSelected(true);
        }
    }

    /**
     * Listeners are handed to holders in onCreateViewHolder, so a holder gets whichever listener
     * is set when it is created.
     */
    public void setGroupClickListener(ItemListener<VehicleGroupItem> listener) {
        this.groupClickListener = listener;
    }

    public void setDriverClickListener(ItemListener<VehicleItem> listener) {
        this.driverClickListener = listener;
    }

    public void toggleGroup(VehicleGroupItem group) {
        // Groups with no vehicles neither expand nor collapse.
        if(group.getItems().isEmpty())
            return;

        handler.removeCallbacksAndMessages(null);

        final int pos = items.indexOf(group);
        final List<VehicleItem> products = group.getItems();
        final int size = products.size();

        if (group.isSelected()) {
            // Collapse removes the rows right after the group and rebinds the row that now follows
            // it, against its new neighbour. It scrolls back to the group if the list is scrolled
            // past it. Example: a group at 2 with 3 vehicles removes positions 3 to 5, then
            // refreshes the new position 3.
            items.removeAll(products);
            notifyItemRangeRemoved(pos + 1, size);
            if (pos < getItemCount() - 1) notifyItemChanged(pos + 1);
            if(((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() > pos) {
                recyclerView.scrollToPosition(pos);
            }
        } else {
            // Expand inserts the rows right after the group and rebinds the row after the inserted
            // block. With the group at 2 and 3 vehicles, rows 3 to 5 are new and row 6, if
            // present, is rebound.
            items.addAll(pos + 1, products);
            notifyItemRangeInserted(pos + 1, size);
            if (pos + size < getItemCount() - 1) notifyItemChanged(pos + size + 1);
        }

        // The flag flips only after the list is updated, because isSelected chose the branch
        // above.
        group.setSelected(!group.isSelected());
        expandAdapter.resetHeaderId();
    }

    @Override
    public RecyclerView.ViewHolder createHeaderHolder(ViewGroup parent) {
        return createGroupHolder(parent);
    }

    @Override
    public void bindHeader(RecyclerView.ViewHolder holder, int position) {
            bindGroupHeader(((VehicleGroupViewHolder) holder), position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 builds a group row and type 2 a vehicle row.
        switch (viewType) {
            case 1:
                return new VehicleGroupViewHolder(inflater.inflate(R.layout.item_notification_settings_group, parent, false), groupClickListener);
            case 2:
                return new VehicleViewHolder(inflater.inflate(R.layout.item_notification_settings_driver, parent, false), driverClickListener);
            default:
                return null;
        }
    }

    /**
     * Also serves as the holder factory for the sticky header.
     */
    public VehicleGroupViewHolder createGroupHolder(ViewGroup parent) {
        return (VehicleGroupViewHolder) onCreateViewHolder(parent, 1);
    }

    public void refresh() {
        notifyDataSetChanged();
        expandAdapter.resetHeaderId();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A group row's flag is true when the row above is a vehicle, meaning the previous group
        // is expanded. A vehicle row's flag is true when it is the last row or the next row is
        // another vehicle.
        if(holder instanceof VehicleGroupViewHolder) {
            ((VehicleGroupViewHolder)holder).bind((VehicleGroupItem) items.get(position), position != 0
                    && !(items.get(position - 1) instanceof VehicleGroupItem), true);
        } else if(holder instanceof VehicleViewHolder) {
            ((VehicleViewHolder) holder).bind((VehicleItem) items.get(position), position == getItemCount() - 1
                    || !(items.get(position + 1) instanceof VehicleGroupItem));

        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 for a group row, 2 for a vehicle row and 0 for anything else.
        Object item = items.get(position);
        if(item instanceof VehicleGroupItem) {
            return 1;
        } if(item instanceof VehicleItem){
            return 2;
        }
        return 0;
    }

    @Override
    public boolean isHeader(int itemPosition) {
        return items.get(itemPosition) instanceof VehicleItem;
    }

    @Override
    public long getHeaderId(int position) {
        // Walks back to the nearest group row and returns its group ID, so a group and its vehicle
        // rows share one ID. For items [group 7, vehicle, vehicle], every position gives 7.
        // Returns 0 if no group row is found at or above the position.
        while (position >= 0) {
            if (getItemViewType(position) == 1) {
                return ((VehicleGroupItem)items.get(position)).getGroup().getId();
            }
            position--;
        }
        return 0;
    }

    /**
     * Binds the nearest group at or above the position with a false first flag; does nothing if no
     * group is found.
     */
    public void bindGroupHeader(VehicleGroupViewHolder holder, int position) {
        while (position >= 0) {
            if (getItemViewType(position) == 1) {
                holder.bind((VehicleGroupItem)items.get(position), false, true);
                break;
            }
            position--;
        }
    }
}
