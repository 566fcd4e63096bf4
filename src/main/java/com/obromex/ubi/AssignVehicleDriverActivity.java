/*
 * Activity hosting the vehicle-management screen: it puts AssignVehicleDriverFragment in the
 * content frame. It also forwards a picked contact to the fragment registered under
 * ContactSelectFragment.CALLBACK_TAG and routes permission results to the fragments that handle
 * each request code.
 */
package com.obromex.ubi;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.selective.drive.R;

import java.util.List;

public class AssignVehicleDriverActivity extends MainActivity implements ContactSelectFragment.ContactSelectCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before super.onCreate, so the superclass setup runs against this
        // layout.
        setContentView(R.layout.activity_settings);
        super.onCreate(savedInstanceState);
        setUpButtonVisible(true);
        setTitleText(getString(R.string.vehicle_management));

        Fragment fragment = AssignVehicleDriverFragment.newInstance();

        // Uses replace with a fixed tag, so at most one copy of the fragment sits in content_frame
        // after each create.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, "AssignVehicleDriverFragment").commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        setSelectedMenuItem(DrawerItem.VEHICLE_MANAGEMENT);
    }

    @Override
    public void onContactSelected(ContactSelectFragment.Contact contactInfo) {
        ((ContactSelectFragment.ContactSelectCallback) getSupportFragmentManager().findFragmentByTag(ContactSelectFragment.CALLBACK_TAG)).onContactSelected(contactInfo);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Each fragment receives only the codes it handles: 112 goes to all three fragment types,
        // while 4141 and 4142 go only to CreateEditUserFragment. super is not called, so no other
        // fragment receives these results.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if (fragmentList != null && fragmentList.size() > 0) {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof CreateEditUserFragment) {
                    if (requestCode == 112 ||
                            requestCode == 4141 ||
                            requestCode == 4142) {
                        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    }
                }
                if (fragment instanceof DriverCreateFragment) {
                    if (requestCode == 112) {
                        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    }
                }
                if (fragment instanceof SetupDriverListFragment) {
                    if (requestCode == 112) {
                        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    }
                }

            }
        }
    }
}
