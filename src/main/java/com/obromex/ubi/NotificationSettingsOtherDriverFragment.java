/*
 * Shows and edits the notification settings of one vehicle. onCreateView loads the settings from
 * the server using the vehicle id from its arguments. refreshToggles then sets each toggle and
 * hides rows whose value is negative. Flipping a toggle runs onCheckedChanged, which changes one
 * field on a copy of the settings and sends it through updateSetting. The toggle stays disabled
 * until the reply comes back and is flipped back if the request fails; on a confirmed reply the
 * field is copied into the shared settings and saved to the local database. Tapping a row shows a
 * toast about that setting.
 */
package com.obromex.ubi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.request.DriverNotificationSettingsRequest;
import com.obromex.dd.networking.model.Driver;
import com.obromex.dd.networking.request.UpdateDriverNotificationsRequest;
import com.obromex.dd.networking.responses.DriverNotificationsResponse;
import com.obromex.ubi.database.UbiDatabase;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

public class NotificationSettingsOtherDriverFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    private ToggleButton tripStartToggle;
    private ToggleButton tripStopToggle;
    private ToggleButton tripEventsToggle;
    private ToggleButton arrivalDestinationToggle;
    private ToggleButton geoFenceAlertToggle;
    private ToggleButton vehicleHealthToggle;
    /**
     * Taken from the "vehicle_id" argument; stays 0 when the fragment has no arguments.
     */
    private long vehicleId;
    private SpiceManager spiceManager;
    /**
     * Null until the first load succeeds. onCheckedChanged edits a copy, and only fields the
     * server confirms are copied back here.
     */
    private Driver.DriverNotificationSettings settings;
    /**
     * Local store that the confirmed settings are written to after each successful update.
     */
    private UbiDatabase settingsStore;
    private TextView headerText;

    public NotificationSettingsOtherDriverFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settingsStore = UBIApplication.getDatabase();
        View v = inflater.inflate(R.layout.fragment_notification_settings_other_driver, null);
        headerText = (TextView) v.findViewById(R.id.tvNotificatinSettingHeader);
        tripStartToggle = (ToggleButton) v.findViewById(R.id.btnToggleTripStart);
        tripStopToggle = (ToggleButton) v.findViewById(R.id.btnToggleTripStop);
        tripEventsToggle = (ToggleButton) v.findViewById(R.id.btnToggleTripEvents);
        arrivalDestinationToggle = (ToggleButton) v.findViewById(R.id.btnToggleArrivalDestination);
        geoFenceAlertToggle = (ToggleButton) v.findViewById(R.id.btnToggleGeoFenceAlert);
        vehicleHealthToggle = (ToggleButton) v.findViewById(R.id.btnToggleVehicleHealth);
        final LinearLayout arrivalDestinationContainer = (LinearLayout) v.findViewById(R.id.arrivalDestinationContainer);
        final LinearLayout geoFenceAlertContainer = (LinearLayout) v.findViewById(R.id.geoFenceAlertContainer);
        arrivalDestinationContainer.setVisibility(View.VISIBLE);
        geoFenceAlertContainer.setVisibility(View.VISIBLE);

        // Each toggle's parent row gets the same handler, so tapping the row outside its toggle
        // shows that setting's info instead of changing it.
        View.OnClickListener itemClickListener = this::onContainerClicked;
        ((ViewGroup) tripStartToggle.getParent()).setOnClickListener(itemClickListener);
        ((ViewGroup) tripStopToggle.getParent()).setOnClickListener(itemClickListener);
        ((ViewGroup) tripEventsToggle.getParent()).setOnClickListener(itemClickListener);
        ((ViewGroup) arrivalDestinationToggle.getParent()).setOnClickListener(itemClickListener);
        ((ViewGroup) geoFenceAlertToggle.getParent()).setOnClickListener(itemClickListener);
        ((ViewGroup) vehicleHealthToggle.getParent()).setOnClickListener(itemClickListener);

        if (getArguments() != null) {
            vehicleId = getArguments().getLong("vehicle_id", 0);
        }
        if (getActivity() != null) {
            // The spice manager is borrowed from the host activity, which must be a
            // NotificationSettingActivity; the request below uses it straight away.
            spiceManager = ((NotificationSettingActivity) getActivity()).spiceManager;
        }
        // On failure the error is reported; settings stays null and the toggles keep their layout
        // defaults with no listener attached.
        spiceManager.execute(new DriverNotificationSettingsRequest(vehicleId), new RequestListener() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
            }

            @Override
            public void onRequestSuccess(Object result) {
                onSettingsLoaded((Driver.DriverNotificationSettings) result);
            }

            // The header shows the "vehicle_name" argument as the settings' label, or an empty
            // string if that argument is absent; the label does not come from the server.
            public void onSettingsLoaded(Driver.DriverNotificationSettings result) {
                settings = result;
                settings.setLabel(getArguments().getString("vehicle_name", ""));
                headerText.setText(settings.getLabel());
                // Toggles receive their listener only inside refreshToggles, so onCheckedChanged
                // can never run while settings is still null.
                refreshToggles();
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Passing null detaches every toggle at once; passing this reattaches onCheckedChanged to all
     * six.
     */
    private void setToggleListeners(CompoundButton.OnCheckedChangeListener listener) {
        tripStartToggle.setOnCheckedChangeListener(listener);
        tripStopToggle.setOnCheckedChangeListener(listener);
        tripEventsToggle.setOnCheckedChangeListener(listener);
        arrivalDestinationToggle.setOnCheckedChangeListener(listener);
        geoFenceAlertToggle.setOnCheckedChangeListener(listener);
        vehicleHealthToggle.setOnCheckedChangeListener(listener);
    }

    private void refreshToggles() {
        // Listeners are removed while the toggles are set in code, so setChecked does not fire
        // onCheckedChanged and send each loaded value back to the server as an update.
        setToggleListeners(null);
        // The trip events toggle is not refreshed here; its row stays gone, as the layout has it.
        setToggleState(tripStartToggle, settings.getNotificationsTripStart());
        setToggleState(tripStopToggle, settings.getNotificationsTripStop());
        setToggleState(arrivalDestinationToggle, settings.getArrivalDestinationNotification());
        setToggleState(geoFenceAlertToggle, settings.getGeofenceAlertNotification());
        setToggleState(vehicleHealthToggle, settings.getNotificationsVehicleHealth());
        setToggleListeners(this);
    }

    // A negative value means the setting is not available, so its row is hidden
    private void setToggleState(ToggleButton toggle, int isActive) {
        // Example: -1 hides the row, 1 checks the toggle, and 0 or any other non-negative value
        // unchecks it. This method only ever hides rows and never shows them again.
        if (isActive < 0) {
            ((View) toggle.getParent()).setVisibility(View.GONE);
        } else {
            toggle.setChecked(isActive == 1);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A copy is edited so that settings keeps the last confirmed values until the server
        // accepts the change.
        Driver.DriverNotificationSettings newSettings = settings.copy();
        String eventString = "";

        // Each case sets its field to 1 or 0 and uses the same server field name as
        // onContainerClicked. An id with no case, such as the trip events toggle, leaves
        // eventString empty, so nothing is sent or tracked.
        switch (buttonView.getId()) {
            case R.id.btnToggleTripStart:
                newSettings.setNotificationsTripStart(isChecked ? 1 : 0);
                eventString = isChecked ? "Turn on Trip Start Notifications" : "Turn off Trip Start Notifications";
                updateSetting("notifications_trip_start", newSettings, buttonView);
                break;
            case R.id.btnToggleTripStop:
                newSettings.setNotificationsTripStop(isChecked ? 1 : 0);
                eventString = isChecked ? "Turn on Trip Stop Notifications" : "Turn off Trip Stop Notifications";
                updateSetting("notifications_trip_stop", newSettings, buttonView);
                break;
            case R.id.btnToggleArrivalDestination:
                newSettings.setArrivalDestinationNotification(isChecked ? 1 : 0);
                eventString = isChecked ? "Turn on Destination Alert Notifications" : "Turn off Destination Alert Notifications";
                updateSetting("arrival_destination_notification", newSettings, buttonView);
                break;
            case R.id.btnToggleGeoFenceAlert:
                newSettings.setGeofenceAlertNotification(isChecked ? 1 : 0);
                eventString = isChecked ? "Turn on Boundary Alert Notifications" : "Turn off Boundary Alert Notifications";
                updateSetting("geofence_alert_notification", newSettings, buttonView);
                break;
            case R.id.btnToggleVehicleHealth:
                newSettings.setNotificationsVehicleHealth(isChecked ? 1 : 0);
                eventString = isChecked ? "Turn on Vehicle Health Notifications" : "Turn off Vehicle Health Notifications";
                updateSetting("notifications_vehicle_health", newSettings, buttonView);
                break;
        }

        // The analytics event is recorded as soon as the request is sent, before the server has
        // answered.
        if (!"".equals(eventString)) {
            AnalyticsTracker.trackScreenView(getActivity(), eventString);
        }
    }

    /**
     * An id with no case leaves name empty, and formatSettingInfo is still called with that empty
     * name.
     */
    private void onContainerClicked(View v) {
        String name = "";
        switch (v.getId()) {
            case R.id.tripStartContainer:
                name = "notifications_trip_start";
                break;
            case R.id.tripStopContainer:
                name = "notifications_trip_stop";
                break;
            case R.id.arrivalDestinationContainer:
                name = "arrival_destination_notification";
                break;
            case R.id.geoFenceAlertContainer:
                name = "geofence_alert_notification";
                break;
            case R.id.vehicleHealthContainer:
                name = "notifications_vehicle_health";
                break;
        }
        Toast.makeText(getActivity(), Driver.DriverNotificationSettings.formatSettingInfo(name, false), Toast.LENGTH_LONG).show();
    }

    private void updateSetting(String fieldName, final Driver.DriverNotificationSettings newSettings, final CompoundButton button) {
        // Disabled so the user cannot send a second change for this toggle while the first one is
        // pending.
        button.setEnabled(false);
        spiceManager.execute(new UpdateDriverNotificationsRequest(fieldName, newSettings), new RequestListener() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
                // The listener is detached while the toggle is flipped back; otherwise the revert
                // would call onCheckedChanged and send the old value as a new update.
                button.setOnCheckedChangeListener(null);
                button.setChecked(!button.isChecked());
                button.setOnCheckedChangeListener(NotificationSettingsOtherDriverFragment.this);
                enableToggle();
            }

            @Override
            public void onRequestSuccess(Object result) {
                DriverNotificationsResponse response = (DriverNotificationsResponse) result;
                onSettingSaved(response);
            }

            public void onSettingSaved(DriverNotificationsResponse response) {
                // A reply counts as applied only when it carries a positive vehicle id. Otherwise
                // settings and the database stay unchanged, yet the toggle keeps its new state and
                // is enabled again.
                if (response.getNotificationSettings().getVehicleId() > 0) {
                    // Only fieldName is copied from newSettings, so the other fields of settings
                    // keep their own confirmed values.
                    settings.copyField(fieldName, newSettings);
                    settingsStore.saveDriverNotificationSettings(settings);
                }
                enableToggle();
            }

            private void enableToggle() {
                button.setEnabled(true);
            }
        });
    }
}
