/*
 * Tells DiffUtil how two mechanic lists differ: entries are the same item when their names are
 * equal, and unchanged when their locations match exactly. DiffUtil reads the two lists through
 * this callback only while it computes the diff.
 */
package com.obromex.ubi.adapters.mechanics;

import android.support.v7.util.DiffUtil;

import com.obromex.dd.networking.model.MechanicInfo;

import java.util.List;

public class MechanicDiffCallback extends DiffUtil.Callback {

    private final List<MechanicInfo> oldMechanics;
    private final List<MechanicInfo> newMechanics;

    public MechanicDiffCallback(List<MechanicInfo> oldMechanics, List<MechanicInfo> newMechanics) {
        this.oldMechanics = oldMechanics;
        this.newMechanics = newMechanics;
    }

    @Override
    public int getOldListSize() {
        return oldMechanics.size();
    }

    @Override
    public int getNewListSize() {
        return newMechanics.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        MechanicInfo oldMechanic = oldMechanics.get(oldItemPosition);
        MechanicInfo newMechanic = newMechanics.get(newItemPosition);

        // Names act as identity, so two mechanics sharing a name are matched as one item, and a
        // renamed mechanic is treated as a removal plus an insertion.
        return oldMechanic.getName().equals(newMechanic.getName());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        MechanicInfo oldMechanic = oldMechanics.get(oldItemPosition);
        MechanicInfo newMechanic = newMechanics.get(newItemPosition);

        // Only location is compared, so changes to other fields besides the name produce no change
        // notification. The test is exact double equality: latitude 1.0 versus 1.0000001 counts as
        // changed.
        return oldMechanic.getLocation().latitude == newMechanic.getLocation().latitude &&
                oldMechanic.getLocation().longitude == newMechanic.getLocation().longitude;
    }
}
