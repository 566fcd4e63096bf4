/*
 * Lists one maintenance's actions grouped under title rows, with the current title drawn as a
 * sticky header, and lets the user select pending repair actions. items mixes String titles (type
 * 1) and MaintenanceActionChoice wrappers (type 2). selectedActions mirrors the selected flags as
 * a list of the underlying actions. setMaintenance rebuilds both lists. onItemClicked and
 * toggleAll change the selection and then report isAllSelected and hasSelection through
 * SelectionListener.
 */
package com.obromex.ubi.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.obromex.dd.networking.model.Maintenance;
import com.obromex.dd.networking.model.MaintenanceAction;
import com.obromex.ubi.adapters.decoration.StickyHeaderDecoration;
import com.obromex.ubi.adapters.fleetitems.MaintenanceActionChoice;
import com.obromex.ubi.adapters.holders.MaintenanceActionHolder;
import com.obromex.ubi.adapters.holders.TitleHolder;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NextMaintenanceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements StickyHeaderDecoration.StickyHeaderAdapter<TitleHolder>, MaintenanceActionHolder.MaintenanceActionListener {

    private final Context context;
    private final LayoutInflater inflater;
    private final List<Object> items = new ArrayList<>();
    private SelectionListener listener;
    /**
     * Kept in step with each choice's selected flag by onItemClicked and toggleAll, and cleared by
     * setMaintenance.
     */
    private final List<MaintenanceAction> selectedActions = new ArrayList<>();

    public NextMaintenanceAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The decoration asks this adapter which rows are headers and how to bind them, through
        // isHeader, getHeaderId, createHeaderHolder and bindHeader.
        recyclerView.addItemDecoration(new StickyHeaderDecoration(this));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        switch (type) {
            case 1: {
                return new TitleHolder(context, inflater.inflate(R.layout.item_next_maintenance_group_title, viewGroup, false));
            }
            case 2: {
                MaintenanceActionHolder holder = new MaintenanceActionHolder(context, inflater.inflate(R.layout.item_next_maintenance_action, viewGroup, false));
                holder.setListener(this);
                return holder;
            }
            default: {
                return null;
            }
        }
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A title gets true for every title but the first. An action gets true only when a next
        // row exists and is also an action, so it gets false as the last row or right before a
        // title.
        if (holder instanceof TitleHolder) {
            ((TitleHolder) holder).bindTitle(((String) items.get(position)), position != 0);
        } else if (holder instanceof MaintenanceActionHolder) {
            ((MaintenanceActionHolder) holder).bindItem(((MaintenanceActionChoice) items.get(position)),position != items.size() - 1 && items.get(position + 1) instanceof MaintenanceActionChoice);
        }
    }

    @Override public int getItemCount() {
        return items.size();
    }

    @Override public int getItemViewType(int position) {
        if (items.get(position) instanceof String) return 1;
        return 2;
    }

    /**
     * Returns true for action rows (type 2), not for title rows.
     */
    @Override public boolean isHeader(int position) {
        return getItemViewType(position) == 2;
    }

    @Override public long getHeaderId(int position) {
        // Walks back to the nearest title and uses that title's position as the id, so every row
        // under one title shares an id. For example, rows T, a, a, T, a give ids 0, 0, 0, 3, 3. If
        // no title is found, the id is 0.
        while (position >= 0) {
            if (getItemViewType(position) == 1) return position;
            position--;
        }
        return 0;
    }

    @Override public TitleHolder createHeaderHolder(ViewGroup parent) {
        // Goes through the type-1 path so the sticky header uses the same title layout as the list
        // rows.
        return (TitleHolder) onCreateViewHolder(parent, 1);
    }

    @Override public void bindHeader(TitleHolder holder, int position) {
        // Binds the nearest title at or above the position, with the flag false. If no title
        // precedes, the holder is left unbound.
        while (position >= 0) {
            if (getItemViewType(position) == 1) {
                holder.bindTitle(((String) items.get(position)), false);
                break;
            }
            position--;
        }
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setMaintenance(Maintenance maintenance) {
        selectedActions.clear();
        items.clear();
        String key = "";
        // The actions are sorted in place, and "other"/"change" are normalised to "Change" as in
        // the future-maintenance list. A new title row starts whenever the group changes. New
        // wrappers are made for every action, replacing the old ones.
        Collections.sort(maintenance.getActions());
        for (MaintenanceAction action : maintenance.getActions()) {
            if (action.getGroupAction().toLowerCase().equals("other") || action.getGroupAction().toLowerCase().equals("change")) {
                action.setGroupAction("Change");
            }
            if (!key.equals(action.getGroupAction())) {
                key = action.getGroupAction();
                items.add(key);
            }
            items.add(new MaintenanceActionChoice(action));
        }
        // The listener hears the new state before the rows are redrawn.
        if (listener != null) listener.onSelectionChanged(isAllSelected(), hasSelection());
        notifyDataSetChanged();
    }

    @Override public void onItemClicked(MaintenanceActionChoice item) {
        // Taps on completed actions are ignored. For all other actions the flag and
        // selectedActions change together; removal goes by the action's equals.
        if (item.getAction().isCompleted()) return;
        item.setSelected(!item.isSelected());
        if (item.isSelected()) selectedActions.add(item.getAction());
        else selectedActions.remove(item.getAction());
        if (listener != null) listener.onSelectionChanged(isAllSelected(), hasSelection());
        // indexOf finds the tapped wrapper so that only its row is redrawn.
        notifyItemChanged(items.indexOf(item));
    }

    public void toggleAll() {
        // Only repair actions that are not completed are touched; all other choices keep their
        // state. If every eligible action is selected, all of them are cleared; otherwise all of
        // them are selected. The isSelected check keeps an action from being added to
        // selectedActions twice.
        if (isAllSelected()) {
            for (Object o : items) {
                if (o instanceof MaintenanceActionChoice) {
                    MaintenanceActionChoice choice = (MaintenanceActionChoice) o;
                    if (choice.getAction().isRepairAction() && !choice.getAction().isCompleted()) {
                        choice.setSelected(false);
                        selectedActions.remove(choice.getAction());
                    }
                }
            }
        } else {
            for (Object o : items) {
                if (o instanceof MaintenanceActionChoice) {
                    MaintenanceActionChoice choice = (MaintenanceActionChoice) o;
                    if (choice.getAction().isRepairAction() && !choice.getAction().isCompleted()) {
                        if (!choice.isSelected()) selectedActions.add(choice.getAction());
                        choice.setSelected(true);
                    }
                }
            }
        }
        if (listener != null) listener.onSelectionChanged(isAllSelected(), hasSelection());
        notifyDataSetChanged();
    }

    public List<MaintenanceAction> getSelectedActions() {
        // Returns the live internal list, which later selection changes will modify.
        return selectedActions;
    }

    public boolean isAllSelected() {
        // Counts the eligible choices (repair actions that are not completed) and returns false at
        // the first unselected one. The result is true only when at least one eligible choice
        // exists and all are selected. With no eligible choices it returns false, so toggleAll
        // takes its select branch, which then selects nothing.
        int totalSize = 0;
        for (Object o : items) {
            if (o instanceof MaintenanceActionChoice) {
                MaintenanceActionChoice choice = (MaintenanceActionChoice) o;
                if (!choice.getAction().isCompleted() && choice.getAction().isRepairAction()) {
                    totalSize++;
                } else continue;
                if (!choice.isSelected()) return false;
            }
        }
        return totalSize > 0;
    }

    public boolean hasSelection() {
        // This can be true while isAllSelected is false, including when only tapped non-repair
        // actions are selected.
        return !selectedActions.isEmpty();
    }

    public interface SelectionListener {
        void onSelectionChanged(boolean isAllSelected, boolean hasSelection);
    }
}
