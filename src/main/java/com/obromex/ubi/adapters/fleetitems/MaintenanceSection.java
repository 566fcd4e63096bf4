/*
 * Turns one maintenance record into a flat, lazily built row list: sorted actions wrapped in
 * MaintenanceActionRow, with a plain Object placeholder and a MaintenanceHeader inserted when
 * fewer actions are completed than there are service actions. The list is built once and cached,
 * and selection lives in its row objects, so getSelectedActions and selectAllActions act on that
 * cached list. Building sorts the record's action list in place.
 */
package com.obromex.ubi.adapters.fleetitems;

import com.obromex.dd.networking.model.Maintenance;
import com.obromex.dd.networking.model.MaintenanceAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MaintenanceSection {

    private Maintenance maintenance;
    private boolean selected;
    /**
     * Null until the first getItems call; later changes to the record's actions are not reflected
     * once built.
     */
    private List<Object> items;

    public MaintenanceSection(Maintenance maintenance) {
        this.maintenance = maintenance;
        selected = false;
    }

    public Maintenance getMaintenance() {
        return maintenance;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public List<Object> getItems() {
        if (items == null) {
            buildItems();
        }
        return items;
    }

    private void buildItems() {
        items = new ArrayList<>();
        // Sorted order is completed repairs, then open repairs, then non-repair actions, each by
        // title, which the marker insertion below depends on.
        Collections.sort(maintenance.getActions(), new MaintenanceActionComparator());
        boolean addedHeaderForServices = false;
        boolean addedHeaderForGroupActions = false;
        boolean showRepairs = maintenance.countCompletedActions() < maintenance.countServiceActions();
        for (MaintenanceAction action : maintenance.getActions()) {
            MaintenanceActionRow row = new MaintenanceActionRow(action);
            // Completed repairs sort first, so they come before both markers and never trigger
            // them.
            if (action.isRepairAction() && action.isCompleted()) {
                items.add(row);
                continue;
            }
            // Example with completed repair A, open repair B and service C while showRepairs is
            // true: the list becomes A, placeholder, B, MaintenanceHeader, C; with showRepairs
            // false it is just A, B, C.
            if (!addedHeaderForServices && showRepairs) {
                // a plain Object serves as a placeholder row
                items.add(new Object());
                addedHeaderForServices = true;
            }
            if (!action.isRepairAction() && !addedHeaderForGroupActions && showRepairs) {
                items.add(new MaintenanceHeader(maintenance));
                addedHeaderForGroupActions = true;
            }
            items.add(row);
        }
    }

    /**
     * Only open repair rows count; a selection flag on a completed or non-repair row is ignored.
     */
    public List<MaintenanceAction> getSelectedActions() {
        List<MaintenanceAction> result = new ArrayList<>();
        for (Object object : getItems()) {
            if (object instanceof MaintenanceActionRow) {
                MaintenanceActionRow row = (MaintenanceActionRow) object;

                if (row.getAction().isRepairAction() && !row.getAction().isCompleted() && row.isSelected()) {
                    result.add(row.getAction());
                }
            }
        }
        return result;
    }

    /**
     * Marks only open repair rows, matching what getSelectedActions collects.
     */
    public void selectAllActions() {
        for (Object object : getItems()) {
            if (object instanceof MaintenanceActionRow) {
                MaintenanceActionRow row = (MaintenanceActionRow) object;
                if (row.getAction().isRepairAction() && !row.getAction().isCompleted()) {
                    row.setSelected(true);
                }
            }
        }
    }

    /**
     * For two repairs with different completion, the completed one returns first (-1 when action1
     * is completed); repairs always precede non-repairs.
     */
    private static class MaintenanceActionComparator implements Comparator<MaintenanceAction> {

        @Override
        public int compare(MaintenanceAction action1, MaintenanceAction action2) {
            if (action1.isRepairAction() && action2.isRepairAction()) {
                if ((action1.isCompleted() && action2.isCompleted())
                        || (!action1.isCompleted() && !action2.isCompleted())) {
                    return action1.getTitle().compareTo(action2.getTitle());
                } else if (!action2.isCompleted()){
                    return -1;
                } else {
                    return 1;
                }
            } else if (action1.isRepairAction()) {
                return -1;
            } else if (action2.isRepairAction()) {
                return 1;
            } else {
                return action1.getTitle().compareTo(action2.getTitle());
            }
        }
    }
}
