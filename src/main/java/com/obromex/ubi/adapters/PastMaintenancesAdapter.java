/*
 * Shows past maintenances as one flat list of mixed objects. Each maintenance adds a
 * MaintenanceSection row, then that section's items only if it is expanded, then the Maintenance
 * itself as a detail row. The view type comes from each object's class. Clicking a header expands
 * or collapses its items, and clicking an action row toggles its selection. The footer's complete
 * and log requests open a completion dialog or select every action in the matching section.
 * setMaintenances rebuilds the list and keeps expanded sections expanded, matching them by
 * maintenance id.
 */
package com.obromex.ubi.adapters;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import com.obromex.dd.networking.model.Maintenance;
import com.obromex.dd.networking.model.MaintenanceAction;
import com.obromex.ubi.adapters.fleetitems.MaintenanceActionRow;
import com.obromex.ubi.adapters.fleetitems.MaintenanceHeader;
import com.obromex.ubi.adapters.fleetitems.MaintenanceSection;
import com.obromex.ubi.adapters.holders.DividerHolder;
import com.obromex.ubi.adapters.holders.MaintenanceDetailHolder;
import com.obromex.ubi.adapters.holders.MaintenanceFooterHolder;
import com.obromex.ubi.adapters.holders.MaintenanceHeaderHolder;
import com.obromex.ubi.adapters.holders.MaintenanceItemHolder;
import com.obromex.ubi.dialogs.MaintenanceCompleteDialog;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PastMaintenancesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements MaintenanceItemHolder.MaintenanceItemListener, MaintenanceFooterHolder.MaintenanceActionListener, MaintenanceHeaderHolder.HeaderClickListener {

    private final FragmentActivity activity;
    private final LayoutInflater inflater;
    private List<Object> items = new ArrayList<>();
    /**
     * Not used inside the adapter itself; it is passed on to MaintenanceCompleteDialog.
     */
    private float scale;

    public PastMaintenancesAdapter(FragmentActivity activity, float scale) {
        this.activity = activity;
        this.scale = scale;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case 1:
                MaintenanceHeaderHolder maintenanceHeaderHolder = new MaintenanceHeaderHolder(activity, inflater.inflate(R.layout.item_past_maintenances_header, parent, false));
                maintenanceHeaderHolder.setListener(this);
                viewHolder = maintenanceHeaderHolder;
                break;
            case 2:
                MaintenanceItemHolder maintenanceItemHolder = new MaintenanceItemHolder(activity, inflater.inflate(R.layout.item_past_maintenances_action, parent, false));
                maintenanceItemHolder.setListener(this);
                viewHolder = maintenanceItemHolder;
                break;
            case 3:
                viewHolder = new DividerHolder(activity, inflater.inflate(R.layout.item_past_maintenances_not_completed_title, parent, false));
                break;
            case 4:
                MaintenanceFooterHolder maintenanceFooterHolder = new MaintenanceFooterHolder(activity, inflater.inflate(R.layout.item_past_maintenances_comlete_button, parent, false));
                maintenanceFooterHolder.setActionListener(this);
                viewHolder = maintenanceFooterHolder;
                break;
            case 5:
                viewHolder = new MaintenanceDetailHolder(activity, inflater.inflate(R.layout.item_past_maintenances_footer, parent, false));
                break;
            default:
                // Only 1 to 5 are valid, because getItemViewType never returns any other value.
                throw new RuntimeException("PastMaintenancesAdapter.onCreateViewHolder(): cant type holder for viewType=" + viewType);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Several holders read the item next to them. A header gets true at every position except
        // 0. An action row is told whether an action row or footer item comes after it. The footer
        // is told whether an action row follows. The detail row gets true when the item before it
        // is not its section, which means the section is expanded. The divider shows only after an
        // action row. An action row or footer therefore can never be the last item.
        if (holder instanceof MaintenanceHeaderHolder) {
            ((MaintenanceHeaderHolder) holder).bind((MaintenanceSection) items.get(position), position != 0);
        } else if (holder instanceof MaintenanceItemHolder) {
            ((MaintenanceItemHolder) holder).bindItem((MaintenanceActionRow) items.get(position), items.get(position + 1) instanceof MaintenanceActionRow || items.get(position + 1) instanceof MaintenanceHeader);
        } else if (holder instanceof MaintenanceFooterHolder) {
            ((MaintenanceFooterHolder) holder).bind((MaintenanceHeader) items.get(position), items.get(position + 1) instanceof MaintenanceActionRow);
        } else if (holder instanceof MaintenanceDetailHolder) {
            ((MaintenanceDetailHolder) holder).bind((Maintenance) items.get(position), !(items.get(position - 1) instanceof MaintenanceSection));
        } else {
            ((DividerHolder) holder).setDividerVisible(items.get(position - 1) instanceof MaintenanceActionRow);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Maps each class to a type: MaintenanceSection is 1, MaintenanceActionRow is 2,
        // MaintenanceHeader is 4, Maintenance is 5, and any other object is 3, which is the
        // divider.
        if (items.get(position) instanceof MaintenanceSection) {
            return 1;
        } else if (items.get(position) instanceof MaintenanceActionRow) {
            return 2;
        } else if (items.get(position) instanceof MaintenanceHeader) {
            return 4;
        } else if (items.get(position) instanceof Maintenance) {
            return 5;
        } else {
            return 3;
        }
    }

    public void setMaintenances(List<Maintenance> maintenances) {
        // The ids of expanded sections are collected from the old list before it is replaced. A
        // rebuild therefore keeps them expanded even though new section objects are created.
        Set<Long> selectedIds = new HashSet<>();
        // Sorts the caller's list in place, highest mileage first; equal mileages keep their given
        // order.
        Collections.sort(maintenances, (m1, m2) -> m1.getMileage()>m2.getMileage()?-1:(m1.getMileage()<m2.getMileage()?1:0));
        for (Object item : items) {
            if(item instanceof MaintenanceSection) {
                MaintenanceSection section = (MaintenanceSection) item;
                if(section.isSelected()) {
                    selectedIds.add(section.getMaintenance().getId());
                }
            }
        }

        List<Object> flatItems = new ArrayList<>();
        // Each maintenance yields its section row, then its items if that section was expanded,
        // then the maintenance itself as the detail row.
        for (Maintenance header : maintenances) {
            MaintenanceSection mSection = new MaintenanceSection(header);
            flatItems.add(mSection);
            if (selectedIds.contains(header.getId())) {
                mSection.setSelected(true);
                flatItems.addAll(mSection.getItems());
            }
            flatItems.add(header);
        }
        items = flatItems;
        notifyDataSetChanged();
    }

    @Override
    public void onHeaderClicked(MaintenanceSection section) {
        // The index right after the header, which is where the section's items start. Inside this
        // method the local "items" holds the section's items, while "this.items" is the adapter's
        // list.
        int sectionIndex = items.indexOf(section) + 1;
        // expand or collapse the section
        List<Object> items = section.getItems();
        if (section.isSelected()) {
            // removeAll drops every element equal to one of the section's items anywhere in the
            // list. Then the same range that an expand inserted is reported as removed.
            this.items.removeAll(items);
            notifyItemRangeRemoved(sectionIndex, items.size());
            section.setSelected(false);
        } else {
            this.items.addAll(sectionIndex, items);
            notifyItemRangeInserted(sectionIndex, items.size());
            section.setSelected(true);
        }

        // Refreshes the header, whose look depends on whether it is expanded. Then it refreshes
        // the detail row that follows the group, whose flag depends on the item before it. For a
        // header at 4 with 3 items, that row is at 8 when expanded and at 5 when collapsed.
        notifyItemChanged(sectionIndex-1);
        notifyItemChanged(sectionIndex + (section.isSelected() ? items.size() : 0));
    }

    @Override
    public void onItemClicked(MaintenanceActionRow maintenanceActionRow) {
        // Actions that are already completed cannot be selected or deselected.
        if(!maintenanceActionRow.getAction().isCompleted()) {
            maintenanceActionRow.setSelected(!maintenanceActionRow.isSelected());
            notifyItemChanged(items.indexOf(maintenanceActionRow));
        }
    }

    @Override
    public void onCompleteRequested(Maintenance maintenance) {
        // Sections are matched by object identity with the maintenance. A completion dialog opens
        // only if at least one action is selected; otherwise a toast asks the user to select one.
        for (Object item : items) {
            if(item instanceof MaintenanceSection) {
                MaintenanceSection section = (MaintenanceSection) item;
                if(section.getMaintenance() == maintenance) {
                    List<MaintenanceAction> actions = section.getSelectedActions();
                    if(!actions.isEmpty()) {
                        new MaintenanceCompleteDialog(maintenance, actions, true, R.plurals.Maintenances_past_service_completed_regular, scale)
                                .show(activity.getSupportFragmentManager(), getClass().getSimpleName());
                    } else {
                        Toast.makeText(activity, R.string.Maintenances_check_action_toast, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    public void onLogRequested(Maintenance maintenance) {
        // Selects every action of the first section that matches, then redraws the whole list,
        // because any of its visible rows may have changed.
        for (Object item : items) {
            if(item instanceof MaintenanceSection && ((MaintenanceSection) item).getMaintenance() == maintenance) {
                ((MaintenanceSection) item).selectAllActions();
                notifyDataSetChanged();
                break;
            }
        }
    }
}
