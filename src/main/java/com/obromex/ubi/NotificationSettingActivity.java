/*
 * Hosts NotificationSettingsFragment in the content frame of the shared MainActivity layout under
 * the notifications title, and marks the notifications drawer item as selected on every resume.
 */
package com.obromex.ubi;

import android.os.Bundle;

import com.selective.drive.R;

public class NotificationSettingActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings);

        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.MENU_NOTIFICATIONS));

        NotificationSettingsFragment fragment = new NotificationSettingsFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        setSelectedMenuItem(DrawerItem.NOTIFICATION_SETTINGS);
    }

}
