/*
 * Hosts the add-device form as the only fragment in the content frame, inside the MainActivity
 * drawer with the add-device item selected. Back and up navigation take the same path. With at
 * least one vehicle the normal back behavior runs; with none, the home screen opens instead.
 */
package com.obromex.ubi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.obromex.ubi.utils.VehicleUtils;
import com.selective.drive.R;

public class AddDeviceActivity extends MainActivity {

    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_device);
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.MENU_ADD_DEVICES));

        fragment = AddDeviceFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();

        initPreferences();
    }

    private void initPreferences() {
        showMenuButton();
        setUpButtonVisible(true);
    }

    @Override
    public void navigateUp() {
        // Sends up navigation through the same vehicle check as back.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (!VehicleUtils.hasNoVehicles()) {
            super.onBackPressed();
        } else {
            // Without any vehicle there is nothing to go back to, so send the user to the home screen
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so the drawer highlights this screen again after the user returns
        // from another one.
        setSelectedMenuItem(DrawerItem.ADD_DEVICE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes permission answers to the fragment, which starts the scanner after a camera grant
        // for code 4141.
        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
