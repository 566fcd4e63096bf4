/*
 * Shows a list of maintenance headers sorted by mileage, where selecting a header expands its
 * actions into the rows right below it, grouped under title rows. The single items list mixes
 * three row kinds in display order: MaintenanceItem headers, String group titles and
 * MaintenanceAction rows. getItemViewType tells them apart by runtime class, and
 * onCreateViewHolder and onBindViewHolder switch on that code. setMaintenances rebuilds the whole
 * list and re-expands headers that were open before, matched by maintenance id. Header taps come
 * back through onItemClick, which inserts or removes only that header's action rows and flips its
 * selected flag.
 */
package com.obromex.ubi.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.obromex.dd.networking.model.Maintenance;
import com.obromex.dd.networking.model.MaintenanceAction;
import com.obromex.ubi.adapters.fleetitems.MaintenanceItem;
import com.obromex.ubi.adapters.holders.MaintenanceActionHolder2;
import com.obromex.ubi.adapters.holders.MaintenanceHeaderHolder2;
import com.obromex.ubi.adapters.holders.TitleHolder;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FutureMaintenancesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements MaintenanceHeaderHolder2.MaintenanceClickListener{

    private final android.support.v4.app.FragmentActivity activity;
    private final LayoutInflater inflater;
    /**
     * Each row's kind comes only from its runtime class, so any object that is not a
     * MaintenanceItem or String is treated as an action row (type 2).
     */
    private List<Object> items = new ArrayList<>();

    public FutureMaintenancesAdapter(android.support.v4.app.FragmentActivity activity) {
        this.activity = activity;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // The codes match getItemViewType: 1 header, 2 action, 3 group title. Only the header
        // holder gets this adapter as its listener, which is how taps reach onItemClick.
        switch (type) {
            case 1: {
                MaintenanceHeaderHolder2 holder = new MaintenanceHeaderHolder2(activity, inflater.inflate(R.layout.item_future_maintenances_header, viewGroup, false));
                holder.setListener(this);
                return holder;
            }
            case 2: {
                return new MaintenanceActionHolder2(activity, inflater.inflate(R.layout.item_future_maintenances_action, viewGroup, false));
            }
            case 3: {
                return new TitleHolder(activity, inflater.inflate(R.layout.item_future_maintenance_group_title, viewGroup, false));
            }
            default: {
                return null;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The boolean passed to each holder depends on the neighbouring rows. A header gets true
        // for every header but the first. A title gets true when the row before it is an action of
        // an earlier group, not its own header. An action gets true when it is the last row or the
        // next row is also an action, and false when a title or another header follows.
        if (holder instanceof MaintenanceHeaderHolder2) {
            ((MaintenanceHeaderHolder2) holder).bind(((MaintenanceItem) items.get(position)), position != 0);
        } else if (holder instanceof TitleHolder) {
            ((TitleHolder) holder).bindTitle(((String) items.get(position)), !(items.get(position - 1) instanceof MaintenanceItem));
        } else if (holder instanceof MaintenanceActionHolder2) {
            ((MaintenanceActionHolder2) holder).bind(((MaintenanceAction) items.get(position)), position == items.size() - 1 || items.get(position + 1) instanceof MaintenanceAction);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // MaintenanceItem maps to 1 and String to 3; everything else falls through to 2.
        if (items.get(position) instanceof MaintenanceItem) return 1;
        if (items.get(position) instanceof String) return 3;
        return 2;
    }

    public void setMaintenances(List<Maintenance> maintenances) {
        // Ids of the expanded headers are collected before the list is replaced, so expansion
        // survives a refresh of the data.
        Set<Long> selectedMaintenances = new HashSet<>();
        // Sorts the caller's list in place, ascending by mileage. Equal mileages keep their
        // existing order.
        Collections.sort(maintenances, (m1, m2) -> m1.getMileage() > m2.getMileage() ? 1 : (m1.getMileage() < m2.getMileage() ? -1 : 0));
        for (Object item : items) {
            if (item instanceof  MaintenanceItem) {
                MaintenanceItem maintenanceItem = (MaintenanceItem) item;
                if (maintenanceItem.isSelected()) {
                    selectedMaintenances.add(maintenanceItem.getMaintenance().getId());
                }
            }
        }
        List<Object> updated = new ArrayList<>();
        for (Maintenance maintenance : maintenances) {
            MaintenanceItem item = new MaintenanceItem(maintenance);
            updated.add(item);
            // An expanded maintenance gets its actions inline, built the same way as in
            // onItemClick. The actions are sorted in place by their natural order. "other" and
            // "change", in any letter case, both become "Change" so they share one title. A title
            // is added whenever the group differs from the previous action's. For example, groups
            // Change, Change, Inspect give the rows: title Change, a1, a2, title Inspect, a3.
            if (selectedMaintenances.contains(maintenance.getId())) {
                item.setSelected(true);
                String groupAction = "";
                Collections.sort(item.getMaintenance().getActions());
                for (MaintenanceAction action : item.getMaintenance().getActions()) {
                    if (action.getGroupAction().toLowerCase().equals("other") || action.getGroupAction().toLowerCase().equals("change")) {
                        action.setGroupAction("Change");
                    }
                    if (!groupAction.equals(action.getGroupAction())) {
                        groupAction = action.getGroupAction();
                        updated.add(groupAction);
                    }
                    updated.add(action);
                }
            }
        }
        // The list is swapped in whole and every row is redrawn at once.
        this.items = updated;
        notifyDataSetChanged();
    }

    @Override public void onItemClick(MaintenanceItem maintenance) {
        // pos is the row just below the header. The sort and grouping below repeat
        // setMaintenances, so the row count matches what was inserted when the header was
        // expanded.
        int pos = items.indexOf(maintenance) + 1;
        List<Object> maintenances = new ArrayList<>();
        String groupAction = "";
        Collections.sort(maintenance.getMaintenance().getActions());
        for (MaintenanceAction action : maintenance.getMaintenance().getActions()) {
            if (action.getGroupAction().toLowerCase().equals("other") || action.getGroupAction().toLowerCase().equals("change")) {
                action.setGroupAction("Change");
            }
            if (!groupAction.equals(action.getGroupAction())) {
                groupAction = action.getGroupAction();
                maintenances.add(groupAction);
            }
            maintenances.add(action);
        }
        // Collapsing removes that many rows by range, starting right after the header. This only
        // holds if the header's actions have not changed since it was expanded.
        if (maintenance.isSelected()) {
            // The expanded rows sit right after the header; group titles of other maintenances are equal strings
            items.subList(pos, pos + maintenances.size()).clear();
            notifyItemRangeRemoved(pos, maintenances.size());
            maintenance.setSelected(false);
        } else {
            items.addAll(pos, maintenances);
            notifyItemRangeInserted(pos,maintenances.size());
            maintenance.setSelected(true);
        }
        // The header row is rebound so it shows its new selected state.
        notifyItemChanged(pos - 1);
    }
}
