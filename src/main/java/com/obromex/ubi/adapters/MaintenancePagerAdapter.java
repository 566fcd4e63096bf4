/*
 * Builds the maintenance screen's tab fragments on demand. Each fragment gets the current
 * vehicle's id in its arguments under the key "_id".
 */
package com.obromex.ubi.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.obromex.ubi.FutureMaintenanceFragment;
import com.obromex.ubi.MaintenanceActivity;
import com.obromex.ubi.NextMaintenanceFragment;
import com.obromex.ubi.PastMaintenancesFragment;

/**
 * Three tabs: 0 past, 1 next, 2 future. getCount() must stay 3 to match the cases in getItem().
 */
public class MaintenancePagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
    private MaintenanceActivity activity;
    public MaintenancePagerAdapter(MaintenanceActivity activity, android.support.v4.app.FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside 0–2 matches no case and returns null.
        Fragment f = null;
        switch (position) {
            case 0: {
                f = new PastMaintenancesFragment();
                attachArguments(f);
                break;
            }
            case 1: {
                f = new NextMaintenanceFragment();
                attachArguments(f);
                break;
            }
            case 2: {
                f = new FutureMaintenanceFragment();
                attachArguments(f);
                break;
            }
        }
        return f;
    }

    private void attachArguments(Fragment f) {
        Bundle args = new Bundle();
        // The vehicle is read from the activity each time a fragment is created. A fragment
        // therefore gets the id that is current at that moment, not the one from when the adapter
        // was built.
        args.putLong("_id", activity.getVehicle().getVehicleId());
        f.setArguments(args);
    }


    @Override
    public int getCount() {
        return 3;
    }
}
