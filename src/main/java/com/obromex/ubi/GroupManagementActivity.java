/*
 * Shows the vehicle group management fragment inside the shared MainActivity frame and marks the
 * group management drawer item on resume. While the database holds no vehicle groups, both up and
 * back navigation simply finish the activity instead of running MainActivity's navigation.
 */
package com.obromex.ubi;

import android.os.Bundle;

import com.obromex.dd.UBIApplication;

public class GroupManagementActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, the same order the other MainActivity
        // subclasses here use.
        setContentView(com.selective.drive.R.layout.activity_settings);
        super.onCreate(savedInstanceState);
        setTitleText(getResources().getString(com.selective.drive.R.string.user_label));
        setUpButtonVisible(true);
        VehicleGroupManagementFragment fragment = VehicleGroupManagementFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(com.selective.drive.R.id.content_frame,fragment).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        setSelectedMenuItem(DrawerItem.GROUP_MANAGEMENT);
    }

    @Override
    public void navigateUp() {
        if (UBIApplication.getDatabase().getVehicleGroups().size() == 0) {
            finish();
        } else {
            super.navigateUp();
        }
    }

    @Override
    public void onBackPressed() {
        if (UBIApplication.getDatabase().getVehicleGroups().size() == 0) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

}
