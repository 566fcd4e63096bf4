/*
 * Lets the user turn push notifications for one vehicle on and off, and hosts a list adapter over
 * other drivers whose rows open a per-vehicle settings screen. onCreateView reads the vehicle id
 * from the default shared preferences and builds a header of toggles that all start hidden. It
 * then chains two requests: the vehicle's notification settings first, then the vehicle list,
 * which supplies the header's name before updateToggles reveals the toggles the settings allow.
 * Flipping a toggle sends an update for that single field; on success the field is merged into the
 * cached settings and saved to the local database, and on failure the toggle is reverted. Tapping
 * a toggle's container shows an explanatory toast instead.
 */
package com.obromex.ubi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.request.DriverNotificationSettingsRequest;
import com.obromex.dd.request.GroupListRequest;
import com.obromex.dd.networking.request.UpdateDriverNotificationsRequest;
import com.obromex.dd.networking.responses.VehiclesResponse;
import com.obromex.dd.networking.responses.DriverNotificationsResponse;
import com.obromex.dd.networking.model.Driver;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.adapters.DriverListAdapter;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.util.ArrayList;

public class NotificationSettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener,
        DriverListAdapter.OnDriverClickListener {

    private TextView header;
    private ToggleButton tripStartToggle;
    private ToggleButton tripStopToggle;
    private ToggleButton tripEventsToggle;
    private ToggleButton vehicleHealthToggle;
    private SpiceManager spiceManager;
    /**
     * Settings as last received or saved; null until the first request succeeds. onCheckedChanged
     * copies it, which works because the toggles only get this fragment as their listener after it
     * is set.
     */
    private Driver.DriverNotificationSettings settings;
    /**
     * Backing list of the driver adapter; onDriverClick indexes into it by row position.
     */
    private ArrayList<Driver.DriverNotificationSettings> otherDrivers;
    private DriverListAdapter otherDriversAdapter;
    private boolean isVehicleIdValid;
    /**
     * Counts the toggles shown by the last updateToggles; the header title appears only when at
     * least one is visible.
     */
    private int visibleToggleCount = 0;

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreenView(getActivity(), "Notification Screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (getActivity() != null) {
            // Every request below goes through the host's SpiceManager.
            spiceManager = ((NotificationSettingActivity) getActivity()).spiceManager;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The id is 0 when no vehicle has been saved in preferences, and it is sent as is.
        final long vehicleId = prefs.getLong("vehicle_id", 0L);
        isVehicleIdValid = vehicleId == prefs.getLong("vehicle_id", 0L);

        otherDrivers = new ArrayList<Driver.DriverNotificationSettings>();
        View view = inflater.inflate(R.layout.fragment_notification_settings, container, false);

        View headerView = inflater.inflate(R.layout.notifications_header, null);
        header = (TextView) headerView.findViewById(R.id.tvNotificatinSettingHeader);
        tripStartToggle = (ToggleButton) headerView.findViewById(R.id.btnToggleTripStart);
        tripStopToggle = (ToggleButton) headerView.findViewById(R.id.btnToggleTripStop);
        tripEventsToggle = (ToggleButton) headerView.findViewById(R.id.btnToggleTripEvents);
        vehicleHealthToggle = (ToggleButton) headerView.findViewById(R.id.btnToggleVehicleHealth);
        // Everything in the header starts hidden and is revealed only once the settings and the
        // vehicle name have loaded.
        header.setVisibility(View.GONE);
        ((View)tripStartToggle.getParent()).setVisibility(View.GONE);
        ((View)tripStopToggle.getParent()).setVisibility(View.GONE);
        ((View)tripEventsToggle.getParent()).setVisibility(View.GONE);
        ((View)vehicleHealthToggle.getParent()).setVisibility(View.GONE);

        final ListView otherDriversList = (ListView) view.findViewById(R.id.lvOtherDrivers);
        // The toggles live in the list's header view, so they scroll with the driver rows.
        otherDriversList.addHeaderView(headerView);
        // Taps on a toggle's container, rather than on the toggle itself, show information about
        // that setting.
        final View.OnClickListener listener = view1 -> onToggleContainerClick(view1);
        ((ViewGroup)tripStartToggle.getParent()).setOnClickListener(listener);
        ((ViewGroup)tripStopToggle.getParent()).setOnClickListener(listener);
        ((ViewGroup)tripEventsToggle.getParent()).setOnClickListener(listener);
        ((ViewGroup)vehicleHealthToggle.getParent()).setOnClickListener(listener);
        // onRequestFailure is empty, so a failed load leaves the header and all toggles hidden.
        spiceManager.execute(new DriverNotificationSettingsRequest(vehicleId), new RequestListener<Driver.DriverNotificationSettings>() {
            @Override
            public void onRequestSuccess(Driver.DriverNotificationSettings settings) {
                handleSettings(settings);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }

            public void handleSettings(final Driver.DriverNotificationSettings settings) {
                NotificationSettingsFragment.this.settings = settings;
                // The adapter and the second request are set up only while attached, because both
                // need the activity.
                if (getActivity() != null) {
                    otherDriversAdapter = new DriverListAdapter(getActivity(), otherDrivers, NotificationSettingsFragment.this);
                    otherDriversList.setAdapter(otherDriversAdapter);
                    spiceManager.execute(new GroupListRequest(), new RequestListener<VehiclesResponse>() {
                        @Override
                        public void onRequestSuccess(VehiclesResponse result) {
                            handleVehiclesResponse(result);
                        }

                        public void handleVehiclesResponse(VehiclesResponse result) {
                            final ArrayList<Vehicle> vehicles = result.getVehicles();
                            // The label becomes the matching vehicle's name, or null when the id
                            // is not in the list, and the header shows it either way.
                            NotificationSettingsFragment.this.settings.setLabel(
                                    findVehicleName(NotificationSettingsFragment.this.settings.getVehicleId(), vehicles));
                            String headerTitle = NotificationSettingsFragment.this.settings.getLabel();
                            header.setText(headerTitle);

                            // The toggles are revealed only after the vehicle list returns; if
                            // that request fails they stay hidden.
                            updateToggles();
                        }

                        @Override
                        public void onRequestFailure(SpiceException arg0) {
                        }
                    });
                }
            }
        });
        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Passing null detaches the listener, so setChecked calls made from code send no save.
     */
    private void setToggleListeners(final CompoundButton.OnCheckedChangeListener listener) {
        tripStartToggle.setOnCheckedChangeListener(listener);
        tripStopToggle.setOnCheckedChangeListener(listener);
        tripEventsToggle.setOnCheckedChangeListener(listener);
        vehicleHealthToggle.setOnCheckedChangeListener(listener);
    }

    private void updateToggles() {
        visibleToggleCount = 0;
        // Listeners are removed during setup; without this, each setChecked below would fire
        // onCheckedChanged and send the loaded value back to the server.
        setToggleListeners(null);
        setToggleState(tripStartToggle, settings.getNotificationsTripStart());
        setToggleState(tripStopToggle, settings.getNotificationsTripStop());
        setToggleState(vehicleHealthToggle, settings.getNotificationsVehicleHealth());

        setToggleListeners(this);
        if (visibleToggleCount > 0)
            header.setVisibility(View.VISIBLE);
    }

    /**
     * A negative server value hides the whole row, 1 shows it checked, and any other non-negative
     * value shows it unchecked. For example, -1 hides the row, 0 shows it off and 1 shows it on.
     */
    private void setToggleState(ToggleButton toggle, int value) {
        if (value < 0) {
            ((View) toggle.getParent()).setVisibility(View.GONE);
            return;
        } else {
            ((View) toggle.getParent()).setVisibility(View.VISIBLE);
        }
        toggle.setChecked(value == 1);
        visibleToggleCount++;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
        // Changes are made to a copy, so the cached settings change only after the server accepts
        // the field.
        final Driver.DriverNotificationSettings newSettings = settings.copy();
        String event = "";
        switch (buttonView.getId()) {
            case R.id.btnToggleTripStart:
                newSettings.setNotificationsTripStart(isChecked ? 1 : 0);
                event = isChecked ? "Turn on Trip Start Notifications" : "Turn off Trip Start Notifications";
                // The field name picks which field the update request carries; copyField is later
                // given the same name.
                saveNotificationSetting("notifications_trip_start", newSettings, buttonView);
                break;
            case R.id.btnToggleTripStop:
                newSettings.setNotificationsTripStop(isChecked ? 1 : 0);
                event = isChecked ? "Turn on Trip Stop Notifications" : "Turn off Trip Stop Notifications";
                saveNotificationSetting("notifications_trip_stop", newSettings, buttonView);
                break;
            case R.id.btnToggleVehicleHealth:
                newSettings.setNotificationsVehicleHealth(isChecked ? 1 : 0);
                event = isChecked ? "Turn on Vehicle Health Notifications" : "Turn off Vehicle Health Notifications";
                saveNotificationSetting("notifications_vehicle_health", newSettings, buttonView);
                break;
            default:
                break;
        }
        // Only the three handled toggles produce an event, which is reported through
        // trackScreenView.
        if (!"".equals(event)) {
            AnalyticsTracker.trackScreenView(getActivity(), event);
        }
    }

    private void onToggleContainerClick(View v) {
        // An unknown container id leaves the name empty, and formatSettingInfo is still called
        // with it.
        String fieldName = "";
        switch (v.getId()) {
            case R.id.tripStartContainer:
                fieldName = "notifications_trip_start";
                break;
            case R.id.tripStopContainer:
                fieldName = "notifications_trip_stop";
                break;
            case R.id.vehicleHealthContainer:
                fieldName = "notifications_vehicle_health";
                break;
            default:
                break;
        }
        Toast.makeText(getActivity(), Driver.DriverNotificationSettings.formatSettingInfo(fieldName, isVehicleIdValid), Toast.LENGTH_LONG).show();
    }

    private void saveNotificationSetting(final String field,
                                         final Driver.DriverNotificationSettings newSettings, final CompoundButton toggle) {
        // The toggle stays disabled until the request finishes, so no second change can start
        // while one is in flight.
        toggle.setEnabled(false);
        spiceManager.execute(new UpdateDriverNotificationsRequest(field, newSettings), new RequestListener<DriverNotificationsResponse>() {
            @Override
            public void onRequestSuccess(DriverNotificationsResponse driverNotificationsResponse) {
                handleResponse(driverNotificationsResponse);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                NetworkErrorHandler.handleSpiceException(e, getActivity(), "");
                // The revert happens with the listener removed, so it does not trigger another
                // save; the listener is then put back.
                toggle.setOnCheckedChangeListener(null);
                toggle.setChecked(!toggle.isChecked());
                toggle.setOnCheckedChangeListener(NotificationSettingsFragment.this);
                enableToggle();

            }

            public void handleResponse(DriverNotificationsResponse response) {
                // The field is merged and saved only when the response carries settings with a
                // positive vehicle id; otherwise the toggle keeps its new state but the cache is
                // unchanged.
                if (settings != null && response.getNotificationSettings() != null
                        && response.getNotificationSettings().getVehicleId() > 0L) {
                    settings.copyField(field, newSettings);
                    UBIApplication.getDatabase().saveDriverNotificationSettings(settings);
                }
                enableToggle();
            }

            private void enableToggle() {
                toggle.setEnabled(true);
            }
        });
    }

    /**
     * Linear search by id; returns the first match's name, or null when nothing matches or the
     * list is empty.
     */
    private String findVehicleName(final long id, ArrayList<Vehicle> vehicles) {
        for (Vehicle vehicle : vehicles) {
            if (vehicle.getVehicleId() == id) {
                return vehicle.getName();
            }
        }
        return null;
    }

    /**
     * Opens the per-vehicle screen in place of this one, passing its id and label.
     */
    private void openVehicleNotifications(Driver.DriverNotificationSettings settings) {

        Bundle extras = new Bundle();
        extras.putLong("vehicle_id", settings.getVehicleId());
        extras.putString("vehicle_name", settings.getLabel());

        NotificationSettingsOtherDriverFragment settingsFragment = new NotificationSettingsOtherDriverFragment();
        settingsFragment.setArguments(extras);
        // The transaction is added to the back stack, so Back returns here with the reverse slide
        // animations; getActivity() must be non-null.
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.content_frame, settingsFragment)
                .addToBackStack("NOTIFICATIONS_SETTINGS_BACKSTACK").commit();
    }

    public ArrayList<Driver.DriverNotificationSettings> getOtherDrivers() {
        return otherDrivers;
    }

    @Override
    public void onDriverClick(int pos) {
        AnalyticsTracker.trackEvent(getActivity(), "Switch notifications for driver");
        // pos indexes otherDrivers directly, so the adapter's positions must match this list.
        openVehicleNotifications(getOtherDrivers().get(pos));
    }
}
