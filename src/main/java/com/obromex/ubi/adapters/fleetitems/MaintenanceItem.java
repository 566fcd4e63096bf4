/*
 * Wraps a maintenance record with a selection flag. The constructor sorts the record's own action
 * list in place, so every holder of that Maintenance sees the new order. Actions whose group is
 * "check" (ignoring case) come first, other groups follow in plain string order, and actions in
 * the same group are ordered by title.
 */
package com.obromex.ubi.adapters.fleetitems;

import com.obromex.dd.networking.model.Maintenance;
import com.obromex.dd.networking.model.MaintenanceAction;

import java.util.Collections;
import java.util.Comparator;

public class MaintenanceItem {

    private Maintenance maintenance;
    private boolean selected;

    public MaintenanceItem(Maintenance maintenance) {
        this.maintenance = maintenance;
        Collections.sort(maintenance.getActions(), new MaintenanceOrderComparator());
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

    private static class MaintenanceOrderComparator implements Comparator<MaintenanceAction> {

        @Override
        public int compare(MaintenanceAction action1, MaintenanceAction action2) {
            // Groups are compared case-sensitively here; only the check test ignores case.
            // Example: groups "check", "tires", "brakes" sort as check, brakes, tires.
            if (!action1.getGroupAction().equals(action2.getGroupAction())) {
                if (action1.getGroupAction().toLowerCase().equals("check")) {
                    return -1;
                } else if (action2.getGroupAction().toLowerCase().equals("check")) {
                    return 1;
                } else {
                    return action1.getGroupAction().compareTo(action2.getGroupAction());
                }
            } else {
                return action1.getTitle().compareTo(action2.getTitle());
            }
        }
    }
}
