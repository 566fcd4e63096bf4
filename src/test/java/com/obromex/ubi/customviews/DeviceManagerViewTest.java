/*
 * A single test builds DeviceManagerView twice from the default SharedPreferences, showing that
 * each new view takes the device type, device id and beacon link state from the preferences
 * written before it. With a Bluetooth type, the status line shows the connected text in green.
 * With an OBD type, the status container is hidden.
 */
package com.obromex.ubi.customviews;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.obromex.dd.networking.model.Vehicle;
import com.selective.drive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The device panel of the settings screen: type, id, vehicle and, for Bluetooth devices, the link state. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceManagerViewTest {

    @Test
    public void bluetoothDeviceShowsItsLinkStateAndObdDeviceDoesNot() {
        Application app = RuntimeEnvironment.getApplication();
        // The bare Application gets the app theme so that the inflated panel can resolve its theme
        // attributes.
        app.setTheme(R.style.AppTheme);
        // commit writes synchronously, so the values are in place before the constructor reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("deviceType", "ble")
                .putString("deviceMEID", "A0000012ABC34").putBoolean("beaconConnected", true).commit();
        // With a null vehicle, the associated-vehicle field is expected to read "N/A".
        DeviceManagerView view = new DeviceManagerView(app, (Vehicle) null);
        assertEquals(app.getString(R.string.zephyr_ble), ((TextView) view.findViewById(R.id.device_type)).getText().toString());
        assertEquals("A0000012ABC34", ((TextView) view.findViewById(R.id.device_id)).getText().toString());
        assertEquals("N/A", ((TextView) view.findViewById(R.id.associated_vehilce)).getText().toString());
        TextView status = view.findViewById(R.id.device_status);
        assertEquals(app.getString(R.string.connected), status.getText().toString());
        assertEquals(app.getColor(R.color.green), status.getCurrentTextColor());

        // Only deviceType changes and beaconConnected stays true, so hiding the status container
        // depends on the device type alone.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("deviceType", "obd").commit();
        DeviceManagerView obd = new DeviceManagerView(app, (Vehicle) null);
        assertEquals(app.getString(R.string.device_type_OBD), ((TextView) obd.findViewById(R.id.device_type)).getText().toString());
        assertEquals(View.GONE, obd.findViewById(R.id.device_status_container).getVisibility());
    }
}
