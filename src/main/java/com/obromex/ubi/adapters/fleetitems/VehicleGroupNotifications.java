/*
 * Holds one group's per-vehicle notification items for a single category, plus a selection flag
 * that starts false and is independent of the items.
 */
package com.obromex.ubi.adapters.fleetitems;

import com.obromex.dd.networking.model.VehicleGroup;

import java.util.List;

public class VehicleGroupNotifications {
    private final VehicleGroup group;
    private final List<VehicleNotificationItem> items;
    private final NotificationCategory category;
    private boolean selected;

    public VehicleGroupNotifications(VehicleGroup group, List<VehicleNotificationItem> items,
                                     NotificationCategory category) {
        this.group = group;
        this.items = items;
        this.category = category;
        this.selected = false;
    }

    public void setSelected(boolean selected) { this.selected = selected; }
    public boolean isSelected() { return selected; }
    public NotificationCategory getCategory() { return category; }
    public List<VehicleNotificationItem> getItems() { return items; }

    /**
     * Empty returns false. Because each item is enabled when any type in its category is on, this
     * means every vehicle has at least one type on, not every type.
     */
    public boolean isAllEnabled() {
        if (items.isEmpty()) return false;
        for (VehicleNotificationItem item : items) {
            if (!item.isEnabled()) return false;
        }
        return true;
    }

    public VehicleGroup getGroup() { return group; }
}
