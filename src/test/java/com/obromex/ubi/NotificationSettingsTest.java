/*
 * Checks both notification settings screens end to end against the stub backend. A tap must change
 * the matching notification_settings record, and the screen must show the stored value afterwards.
 * Time advances only through phone.run, and the backend is stopped after each test.
 */
package com.obromex.ubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.ToggleButton;

import com.selective.drive.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Backend;

/** Job 9: notification settings, the driver's own and a fleet manager's: a change reaches the backend and is kept. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

    @After
    public void stopBackend() {
        Backend.stop();
    }

    @Test
    public void aChangedSettingReachesTheBackendAndIsKept() throws Exception {
        PhoneHost phone = DriverPhone.signIn();
        DriverPhone.open(phone, NotificationSettingActivity.class);
        // Gives the screen time to load the settings before its toggle is read.
        phone.run(1500);
        ToggleButton health = (ToggleButton) phone.view("btnToggleVehicleHealth");
        assertTrue(health.isShown());
        assertTrue(health.isChecked());

        health.performClick();
        phone.run(2500);
        assertTrue(health.isEnabled());
        JSONObject setting = null;
        // Picks the record for user 3 on that vehicle. If none is found, setting stays null and
        // the next line fails with a NullPointerException.
        for (JSONObject s : Backend.store().where("notification_settings", "vehicle_id", DriverPhone.VEHICLE_ID)) {
            if (s.optLong("user_id") == 3) setting = s;
        }
        // get returns the stored value as it is, so it must be Boolean false and not the string
        // "false". The record's JSON serves as the failure message.
        assertEquals(setting.toString(), Boolean.FALSE, setting.get("notifications_vehicle_health"));

        // reopened, the screen shows what was kept
        phone.current().finish();
        // Lets the finished screen be destroyed before a fresh one is opened.
        phone.run(500);
        DriverPhone.open(phone, NotificationSettingActivity.class);
        phone.run(1500);
        assertFalse(((ToggleButton) phone.view("btnToggleVehicleHealth")).isChecked());
    }

    @Test
    public void aFleetManagerTurnsAGroupsPhoneNotificationsOn() throws Exception {
        PhoneHost phone = DriverPhone.signIn("owner@tenant.example", "owner-pass-1");
        DriverPhone.open(phone, NotificationSettingsActivity.class);
        phone.run(3000);
        // group "Downtown" (101 with phone notifications on, 102 with none), then "Unassigned" (103)
        RecyclerView groups = (RecyclerView) phone.view("rvMobileNotificationUsers");
        assertEquals(2, groups.getAdapter().getItemCount());
        CheckBox downtown = groups.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cbChecked);
        assertFalse(downtown.isChecked());

        downtown.performClick();
        phone.run(3000);
        JSONObject casey = null;
        for (JSONObject s : Backend.store().where("notification_settings", "vehicle_id", 102)) {
            if (s.optLong("user_id") == 1) casey = s;
        }
        assertTrue(casey.toString(), casey.getBoolean("notifications_trip_stop"));
        // Reads the checkbox again from the view holder at position 0, since the row may have been
        // rebound after the change.
        downtown = groups.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cbChecked);
        assertTrue(downtown.isChecked());
    }
}
