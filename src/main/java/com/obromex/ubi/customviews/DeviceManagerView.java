/*
 * Shows the paired device's type, ID and associated vehicle, plus a connection status for
 * beacon-style devices, reading all device values from the default SharedPreferences. setVehicle
 * stores the vehicle and refills every row, ending with updateConnectionStatus.
 * updateConnectionStatus uses the preferences field that populateDeviceInfo sets, so setVehicle
 * must have run first. The attribute-set constructor alone leaves that field unset.
 */
package com.obromex.ubi.customviews;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obromex.dd.networking.model.Vehicle;
import com.selective.drive.R;

public class DeviceManagerView extends LinearLayout {
    private Vehicle vehicle;
    private SharedPreferences preferences;

    public DeviceManagerView(Context context, Vehicle vehicle) {
        super(context);
        // Because this goes through setVehicle, the rows are inflated and filled immediately.
        setVehicle(vehicle);
    }

    public DeviceManagerView(Context context, AttributeSet attrs) {
        // The rows appear only after the first setVehicle call.
        super(context, attrs);
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
        populateDeviceInfo();
    }

    private void populateDeviceInfo() {
        // Inflates into this view only on the first call; later calls reuse the existing rows.
        if (findViewById(R.id.device_type) == null) {
            LayoutInflater.from(getContext()).inflate(R.layout.activity_device_manager, this);
        }
        // The preferences are fetched again on each populate, and this field is then reused by
        // updateConnectionStatus.
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        TextView deviceTypeView = (TextView) findViewById(R.id.device_type);
        TextView deviceIdView = (TextView) findViewById(R.id.device_id);
        TextView associatedVehicleNameView = (TextView) findViewById(R.id.associated_vehilce);

        if (!TextUtils.isEmpty(preferences.getString("deviceType", ""))) {
            String deviceTypeStr = "";
            // An unrecognised type leaves the text empty, as an empty preference does.
            switch (preferences.getString("deviceType", "")) {
                case "obd":
                    deviceTypeStr = getResources().getString(R.string.device_type_OBD);
                    break;
                case "smartphone":
                    deviceTypeStr = getResources().getString(R.string.device_type_smartphone);
                    break;
                case "ble":
                    deviceTypeStr = getResources().getString(R.string.zephyr_ble);
                    break;
                case "ibeacon":
                    deviceTypeStr = getResources().getString(R.string.beacon);
                    break;
            }
            deviceTypeView.setText(deviceTypeStr);
        } else {
            deviceTypeView.setText("");
        }

        String MEID = preferences.getString("deviceMEID", "");
        // An empty MEID leaves whatever the ID row already showed.
        if (!TextUtils.isEmpty(MEID)) {
            deviceIdView.setText(MEID);
        }

        if (vehicle != null) {
            // String.valueOf turns a null name into the text null instead of failing.
            associatedVehicleNameView.setText(String.valueOf(vehicle.getName()));
        } else {
            associatedVehicleNameView.setText("N/A");
        }

        updateConnectionStatus();
    }

    public void updateConnectionStatus() {
        // Only ibeacon and ble devices show the status row, and this method never hides it for
        // other types.
        if (preferences.getString("deviceType", "").equals("ibeacon") || preferences.getString("deviceType", "").equals("ble")) {
            findViewById(R.id.device_status_container).setVisibility(View.VISIBLE);
            // beaconConnected chooses between the green connected text and the red disconnected
            // text.
            if (preferences.getBoolean("beaconConnected", false)) {
                ((TextView)findViewById(R.id.device_status)).setText(R.string.connected);
                ((TextView) findViewById(R.id.device_status)).setTextColor(Color.parseColor("#" + Integer.toHexString(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.green))));
            } else {
                ((TextView)findViewById(R.id.device_status)).setText(R.string.disconnected);
                ((TextView) findViewById(R.id.device_status)).setTextColor(Color.parseColor("#" + Integer.toHexString(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.red))));
            }
        }
    }
}
