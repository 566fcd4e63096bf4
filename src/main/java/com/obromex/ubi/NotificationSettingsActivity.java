/*
 * Shows and edits a user's notification choices per vehicle: two lists for the email/report and
 * mobile categories, one tick row per notification type, and a spinner for the driving summary
 * frequency. Loading is a chain of requests in which each listener starts the next one. The chain
 * ends by refilling the shared vehicle, group and per-vehicle settings lists and calling
 * updateBanners. Every settings save sends the changed values for chosen vehicle ids and then
 * reloads through refreshBanners. The frequency is loaded by a separate request, and the spinner
 * only starts saving after that loaded value has been applied.
 */
package com.obromex.ubi;

import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obromex.dd.networking.model.ReportFrequency;
import com.obromex.dd.request.GroupListRequest;
import com.obromex.dd.request.LatestLocationRequest;
import com.obromex.dd.request.UserSettingsRequest;
import com.obromex.dd.networking.request.ListRequest;
import com.obromex.dd.networking.request.MessageRequest;
import com.obromex.dd.networking.request.ProfileRequest;
import com.obromex.dd.networking.request.SetDriverNotificationsRequest;
import com.obromex.dd.networking.request.StatusRequest;
import com.obromex.dd.networking.request.UpdateUserRequest2;
import com.obromex.dd.networking.responses.DriverNotificationsResponse;
import com.obromex.dd.networking.responses.UsersResponse;
import com.obromex.dd.networking.responses.VehicleGroupsResponse;
import com.obromex.dd.networking.responses.VehiclesResponse;
import com.obromex.dd.networking.model.Driver;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.model.VehicleGroup;
import com.obromex.ubi.adapters.ItemListener;
import com.obromex.ubi.adapters.NotificationSettingsAdapter2;
import com.obromex.ubi.adapters.fleetitems.NotificationCategory;
import com.obromex.ubi.adapters.fleetitems.NotificationType;
import com.obromex.ubi.adapters.fleetitems.VehicleGroupNotifications;
import com.obromex.ubi.adapters.fleetitems.VehicleNotificationItem;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.ViewAnimations;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationSettingsActivity extends MainActivity {

    /**
     * Full-screen progress view, shown whenever a request starts; only the last three load steps
     * (any failure, or the final success) hide it again.
     */
    private View layoutProgress;

    /**
     * The two adapters differ only in the category given to their constructors; both get the same
     * three lists and report to the same two listeners.
     */
    private NotificationSettingsAdapter2 vehiclesSettingsAdapter;
    private NotificationSettingsAdapter2 driverStatusAdapter;

    /**
     * Shared with both adapters through setData; the load listeners clear and refill these lists
     * in place, so the objects the adapters hold never change.
     */
    private final List<Vehicle> vehicles = new ArrayList<>();
    private final List<VehicleGroup> groups = new ArrayList<>();
    /**
     * Settings entries from the last load, each carrying a vehicle id; used to build the merged
     * settings and to pick the target ids for tick-row changes.
     */
    private final List<Driver.DriverNotificationSettings> driverNotificationSettingsList = new ArrayList<>();

    /**
     * Load chain order: ListRequest, MessageRequest and ProfileRequest run one after another
     * through the first three listeners, and both success and failure in them lead to
     * refreshBanners. That runs GroupListRequest, LatestLocationRequest and UserSettingsRequest,
     * which fill vehicles, groups and the settings list in turn; a failure there only hides the
     * progress view and ends the chain.
     */
    private final RequestListener<VehiclesResponse> vehiclesListener = new VehicleSettingsListener();
    private final RequestListener<VehicleGroupsResponse> driverStatusListener = new DriverStatusListener();
    private final RequestListener<DriverNotificationsResponse> vehiclesSaveListener = new VehiclesSaveListener();
    private final RequestListener<VehiclesResponse> vehiclesRequestListener = new VehicleListener();
    private final RequestListener<VehicleGroupsResponse> driverStatusRequestListener = new VehicleGroupListener();
    private final RequestListener<DriverNotificationsResponse> loadSettingsListener = new DriverSettingsListener();
    /**
     * Receives the result of every settings save; either outcome reloads everything through
     * refreshBanners.
     */
    private final RequestListener<DriverNotificationsResponse> saveSettingsListener = new SaveSettingsListener();

    /**
     * The frequency load and save use their own requests, started once from onCreate and
     * independent of the settings chain.
     */
    private final RequestListener<UsersResponse> frequencyListener = new FrequencyLoadListener();
    private final RequestListener<UsersResponse> frequencySaveListener = new FrequencySaveListener();

    private Spinner spinnerFrequency;
    private final ItemListener<VehicleGroupNotifications> categoryListener = new CategoryListener();
    private final ItemListener<VehicleNotificationItem> vehicleClickListener = new EmailToggleListener();

    /**
     * Merged settings built by updateBanners; stays null until the first full load, which
     * EventRowHolder.onClick checks before acting.
     */
    private Driver.DriverNotificationSettings settings;

    /**
     * One holder per NotificationType value, each bound to its own row view.
     */
    private List<EventRowHolder> eventRowHolders;

    private View vwInstructionParent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_notification_settings);

        super.onCreate(savedInstanceState);

        NestedScrollView svContent = (NestedScrollView) findViewById(R.id.svContent);
        svContent.smoothScrollTo(0, 0);
        layoutProgress = findViewById(R.id.vwProgress);

        setTitleText(getString(R.string.notifications));
        setUpButtonVisible(true);

        // Both adapters share categoryListener and vehicleClickListener; CategoryListener tells
        // them apart by the clicked group's category.
        vehiclesSettingsAdapter = new NotificationSettingsAdapter2(this, NotificationCategory.EMAILS_AND_REPORTS);
        vehiclesSettingsAdapter.setGroupClickListener(categoryListener);
        vehiclesSettingsAdapter.setDriverClickListener(vehicleClickListener);
        RecyclerView rvEmailNotificationUsers = (RecyclerView) findViewById(R.id.rvEmailsReports);
        rvEmailNotificationUsers.setLayoutManager(new LinearLayoutManager(this));
        rvEmailNotificationUsers.setAdapter(vehiclesSettingsAdapter);

        driverStatusAdapter = new NotificationSettingsAdapter2(this, NotificationCategory.MOBILE_NOTIFICATION);
        driverStatusAdapter.setGroupClickListener(categoryListener);
        driverStatusAdapter.setDriverClickListener(vehicleClickListener);
        RecyclerView rvMobileNotificationUsers = (RecyclerView) findViewById(R.id.rvMobileNotificationUsers);
        rvMobileNotificationUsers.setLayoutManager(new LinearLayoutManager(this));
        rvMobileNotificationUsers.setAdapter(driverStatusAdapter);

        eventRowHolders = new ArrayList<>();
        // Each NotificationType supplies the id of its row view, so every type gets exactly one
        // holder.
        for (NotificationType type : NotificationType.values()) {
            EventRowHolder holder = new EventRowHolder(findViewById(type.getViewId()), type);
            eventRowHolders.add(holder);
        }

        vwInstructionParent = findViewById(R.id.vwInstructionParent);
        // The instruction banner keeps showing until the user closes it once; the close button
        // collapses it, and the closed flag is stored only when that animation ends.
        if (!preferences.getBoolean("NotificationSettingsActivity.INSTRUCTION_CLOSED", false)) {
            ((TextView) findViewById(R.id.header_title)).setText(R.string.UserGroupSetting_instruction_title);
            ((TextView) findViewById(R.id.header_body)).setText(R.string.UserGroupSetting_instruction_body);
            findViewById(R.id.btnClose).setOnClickListener(v -> buildMenuItems());
        } else vwInstructionParent.setVisibility(View.GONE);

        // Both calls start a request and show the progress view; the two requests run side by
        // side, and only the settings chain ever hides the view again.
        setupToolbar();

        spinnerFrequency = (Spinner) findViewById(R.id.driving_summary_frequency_spinner);
        populateFrequencySpinner(spinnerFrequency);
        sendBackgroundBroadcast();

    }

    private void saveFrequency(String s) {
        // Sends the chosen frequency key for the stored user id, or 0 when no id is stored; the
        // reply goes to FrequencySaveListener.
        UpdateUserRequest2 request = new UpdateUserRequest2(preferences.getLong("id", 0), s);
        spiceManager.execute(request, frequencySaveListener);
    }

    private void populateFrequencySpinner(Spinner spinnerFrequency) {

        List<String> items = new ArrayList<>();

        // Items follow ReportFrequency declaration order and are upper-cased, so selectFrequency
        // compares against upper-cased labels and keyForLabel later receives upper-cased text.
        for (ReportFrequency frequency : ReportFrequency.values()) {
            items.add(getString(frequency.getLabelResId()).toUpperCase());
        }

        spinnerFrequency.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item, items));
    }

    private void initPreferences() {
        // Attached only after a loaded frequency has been applied; from then on each pick maps the
        // shown label back to a key and saves it straight away.
        spinnerFrequency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                saveFrequency(ReportFrequency.keyForLabel(NotificationSettingsActivity.this, spinnerFrequency.getSelectedItem().toString()));
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void buildMenuItems() {
        // InstructionAnimationListener records the banner as closed once this collapse finishes.
        ViewAnimations.collapse(vwInstructionParent, new InstructionAnimationListener());
    }

    @Override
    protected void onResume() {
        super.onResume();
        setSelectedMenuItem(DrawerItem.NOTIFICATION_SETTINGS);
    }

    private void sendBackgroundBroadcast() {
        showProgress(true);
        spiceManager.execute(new StatusRequest(preferences.getLong("id", 0)), frequencyListener);
    }

    private void setupToolbar() {
        showProgress(true);
        spiceManager.execute(new ListRequest(), vehiclesListener);
    }

    /**
     * Second half of the load chain; also the reload step after every save and after any outcome
     * of the first half.
     */
    private void refreshBanners() {
        showProgress(true);
        spiceManager.execute(new GroupListRequest(), vehiclesRequestListener);
    }

    /**
     * Builds the merged settings: for each category, all its values come from the first list entry
     * with any of them enabled, and the scan stops once both categories are found. Example: if
     * entry A has only email types on and entry B has a mobile type on, email values come from A
     * and mobile values from B. A category no entry enables keeps the values of a freshly
     * constructed DriverNotificationSettings.
     */
    private void updateBanners() {

        settings = new Driver.DriverNotificationSettings();
        boolean emailAssigned = false;
        boolean pushAssigned = false;

        for (Driver.DriverNotificationSettings s : driverNotificationSettingsList) {
            if (!emailAssigned && NotificationCategory.EMAILS_AND_REPORTS.isAnyEnabled(s)) {
                NotificationCategory.EMAILS_AND_REPORTS.copyAll(s, settings);
                emailAssigned = true;
            }
            if (!pushAssigned && NotificationCategory.MOBILE_NOTIFICATION.isAnyEnabled(s)) {
                NotificationCategory.MOBILE_NOTIFICATION.copyAll(s, settings);
                pushAssigned = true;
            }
            if (emailAssigned && pushAssigned) {
                break;
            }
        }

        // Adapters and tick rows are refreshed from the same lists, after settings has been
        // reassigned.
        vehiclesSettingsAdapter.setData(vehicles, groups, driverNotificationSettingsList);
        driverStatusAdapter.setData(vehicles, groups, driverNotificationSettingsList);

        for (EventRowHolder holder : eventRowHolders) {
            holder.bind(settings);
        }
    }

    /**
     * Sends the whole settings object together with the types to apply, for the given vehicle ids;
     * SaveSettingsListener reloads the screen whatever the outcome.
     */
    private void saveSettings(List<Long> vehicleIds, Driver.DriverNotificationSettings s, List<NotificationType> types) {
        showProgress(true);
        spiceManager.execute(new SetDriverNotificationsRequest(vehicleIds, s, types), saveSettingsListener);

    }

    /**
     * Works on a copy, so the shown settings stay unchanged until the reload. Checking a category
     * that already has some type on keeps those values; checking one with nothing on sets every
     * type to 1; unchecking sets every type to 0. Example: email with two of three types on,
     * checked again, sends the same two-on state for the given ids.
     */
    private void applyCategoryToggle(List<Long> ids, NotificationCategory category, boolean checked) {
        showProgress(true);
        Driver.DriverNotificationSettings s = settings.copy();
        if (checked && !category.isAnyEnabled(s)) {
            category.setAll(s, 1);
        } else if (!checked) {
            category.setAll(s, 0);
        }
        saveSettings(ids, s, category.getTypes());
    }

    /**
     * Finds the first category holding the type and changes only that type on a copy of the merged
     * settings, but sends all of the category's types, so the other values in that category are
     * also written from the merged settings.
     */
    private void applyEventSetting(List<Long> ids, NotificationType type, int value) {
        showProgress(true);
        NotificationCategory category = null;
        for (NotificationCategory c : NotificationCategory.values()) {
            if (c.getTypes().contains(type)) {
                category = c;
                break;
            }
        }
        Driver.DriverNotificationSettings s = settings.copy();
        type.setValue(s, value);
        saveSettings(ids, s, category.getTypes());
    }

    private void showProgress(boolean visible) {
        layoutProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Selects the spinner item equal to the upper-cased label for the key; the loop does not stop
     * at a match, so the last equal item wins, and with no match the selection stays as it was.
     */
    private void selectFrequency(String frequency) {


        for (int i = 0; i < spinnerFrequency.getCount(); i++) {
           if (spinnerFrequency.getItemAtPosition(i).equals(getString(ReportFrequency.labelResIdForKey(frequency)).toUpperCase())) {
               spinnerFrequency.setSelection(i);
           }
        }

        // The save listener is attached only now, once a loaded value has been applied to the
        // spinner.
        initPreferences();
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * Request Listeners
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    private class VehicleSettingsListener implements RequestListener<VehiclesResponse> {

        @Override
        public void onRequestSuccess(VehiclesResponse vehiclesResponse) {
            handleResponse(vehiclesResponse);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Errors are reported, and the chain skips ahead to the data-loading half so the
            // screen still loads.
            NetworkErrorHandler.handleSpiceException(spiceException, NotificationSettingsActivity.this, "");
            refreshBanners();
        }

        /**
         * The response body is not read; success only moves the chain on to MessageRequest.
         */
        public void handleResponse(VehiclesResponse vehiclesResponse) {
            spiceManager.execute(new MessageRequest(), driverStatusListener);
        }
    }

    private class DriverStatusListener implements RequestListener<VehicleGroupsResponse> {

        @Override
        public void onRequestSuccess(VehicleGroupsResponse vehicleGroupsResponse) {
            handleResponse(vehicleGroupsResponse);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            NetworkErrorHandler.handleSpiceException(spiceException, NotificationSettingsActivity.this, "");
            refreshBanners();
        }

        public void handleResponse(VehicleGroupsResponse vehicleGroupsResponse) {
            // The response body is not read; success only moves the chain on to ProfileRequest.
            spiceManager.execute(new ProfileRequest(), vehiclesSaveListener);
        }
    }

    private class VehiclesSaveListener implements RequestListener<DriverNotificationsResponse> {

        @Override
        public void onRequestSuccess(DriverNotificationsResponse driverNotificationsResponse) {
            handleResponse(driverNotificationsResponse);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            NetworkErrorHandler.handleSpiceException(spiceException, NotificationSettingsActivity.this, "");
            refreshBanners();
        }

        public void handleResponse(DriverNotificationsResponse driverNotificationsResponse) {
            // End of the first half: with the body unread, the data-loading half starts.
            refreshBanners();
        }
    }

    private class VehicleListener implements RequestListener<VehiclesResponse> {
        @Override
        public void onRequestSuccess(VehiclesResponse vehiclesResponse) {
            handleResponse(vehiclesResponse);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Failure ends the chain here: progress is hidden and the lists keep whatever they
            // held before.
            showProgress(false);
        }

        public void handleResponse(VehiclesResponse vehiclesResponse) {
            // Replaces the vehicle list in place, then runs LatestLocationRequest, whose reply is
            // read as vehicle groups.
            vehicles.clear();
            vehicles.addAll(vehiclesResponse.getVehicles());
            spiceManager.execute(new LatestLocationRequest(), driverStatusRequestListener);
        }
    }

    private class VehicleGroupListener implements RequestListener<VehicleGroupsResponse> {
        @Override
        public void onRequestSuccess(VehicleGroupsResponse vehicleGroupsResponse) {
            handleResponse(vehicleGroupsResponse);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            showProgress(false);
        }

        public void handleResponse(VehicleGroupsResponse vehicleGroupsResponse) {
            // Replaces the group list in place, then asks for the per-vehicle notification
            // settings.
            groups.clear();
            groups.addAll(vehicleGroupsResponse.getVehicleGroups());
            spiceManager.execute(new UserSettingsRequest(), loadSettingsListener);
        }
    }

    private class DriverSettingsListener implements RequestListener<DriverNotificationsResponse> {
        @Override
        public void onRequestSuccess(DriverNotificationsResponse driverNotificationsResponse) {
            handleResponse(driverNotificationsResponse);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            showProgress(false);
        }

        public void handleResponse(DriverNotificationsResponse driverNotificationsResponse) {
            // Last load step: refills the settings list, hides progress and rebuilds the adapters
            // and tick rows from the three lists.
            driverNotificationSettingsList.clear();
            driverNotificationSettingsList.addAll(driverNotificationsResponse.getNotificationSettingsList());
            showProgress(false);
            updateBanners();
        }
    }
    private class FrequencySaveListener implements RequestListener<UsersResponse> {
        @Override
        public void onRequestSuccess(UsersResponse usersResponse) {
            handleResponse(usersResponse);
        }

        /**
         * A failed frequency save is ignored, and the spinner keeps the user's pick.
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {

        }

        public void handleResponse(UsersResponse usersResponse) {

            // An empty error message means the save went through and nothing changes on screen;
            // otherwise the screen is closed and the message shown as a toast.
            if (TextUtils.isEmpty(usersResponse.getModel().getErrorMessage())) {
                usersResponse.toString();
            } else {
                finish();
                Toast.makeText(NotificationSettingsActivity.this, usersResponse.getModel().getErrorMessage(), Toast.LENGTH_SHORT).show();
            }

        }
    }

    private class FrequencyLoadListener implements RequestListener<UsersResponse> {
        @Override
        public void onRequestSuccess(UsersResponse usersResponse) {
            handleResponse(usersResponse);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {

        }

        public void handleResponse(UsersResponse usersResponse) {

            // As with saving, an error message in the reply closes the screen and is shown as a
            // toast.
            if (TextUtils.isEmpty(usersResponse.getModel().getErrorMessage())) {
                // The user's summary report period is the frequency key selectFrequency takes.
                selectFrequency(usersResponse.getUser().getDrivingSummaryPeriod());
            } else {
                finish();
                Toast.makeText(NotificationSettingsActivity.this, usersResponse.getModel().getErrorMessage(), Toast.LENGTH_SHORT).show();
            }

        }
    }

    private class SaveSettingsListener implements RequestListener<DriverNotificationsResponse> {
        @Override
        public void onRequestSuccess(DriverNotificationsResponse driverNotificationsResponse) {
            handleResponse(driverNotificationsResponse);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            NetworkErrorHandler.handleSpiceException(spiceException, NotificationSettingsActivity.this, "");
            refreshBanners();
        }

        public void handleResponse(DriverNotificationsResponse driverNotificationsResponse) {
            // Every successful save reloads the whole screen so it shows the server's state.
            refreshBanners();
        }
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * Row Holder
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    private class EventRowHolder implements View.OnClickListener {
        private final NotificationType type;
        private final ImageView icon;

        /**
         * Expects a row view holding ivChecked and tvTitle; the icon drawable is mutated so later
         * changes to it stay with this icon and are not shared with other users of the same
         * resource.
         */
        private EventRowHolder(View v, NotificationType type) {
            this.type = type;
            this.icon = (ImageView) v.findViewById(R.id.ivChecked);
            icon.getDrawable().mutate();
            icon.setOnClickListener(this);
            ((TextView) v.findViewById(R.id.tvTitle)).setText(type.getLabelResId());
        }

        /**
         * Shows a tick when the type is on in the given settings, otherwise clears the icon.
         */
        public void bind(Driver.DriverNotificationSettings s) {
            if (type.isEnabled(s)) icon.setImageResource(R.drawable.tick);
            else icon.setImageDrawable(null);
        }

        @Override
        public void onClick(View v) {
            if (settings == null) return;
            NotificationCategory category = null;
            for (NotificationCategory c : NotificationCategory.values()) {
                if (c.getTypes().contains(type)) {
                    category = c;
                    break;
                }
            }
            List<Long> ids = new ArrayList<>();
            for (Driver.DriverNotificationSettings s : driverNotificationSettingsList) {
                if (category.isAnyEnabled(s)) {
                    ids.add((long) s.getVehicleId());
                }
            }
            // No vehicle has this category enabled yet: apply to all of them
            if (ids.isEmpty()) {
                for (Driver.DriverNotificationSettings s : driverNotificationSettingsList) {
                    ids.add((long) s.getVehicleId());
                }
            }
            // The new value flips the merged state: a type that is on sends 0, a type that is off
            // sends 1.
            applyEventSetting(ids, type, type.isEnabled(settings) ? 0 : 1);
        }
    }

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * Listeners
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    private class CategoryListener implements ItemListener<VehicleGroupNotifications> {
        @Override
        public void onItemClick(VehicleGroupNotifications c) {
            // Plain clicks are handed to the adapter matching the group's category; any other
            // category does nothing.
            switch (c.getCategory()) {
                case EMAILS_AND_REPORTS:
                    vehiclesSettingsAdapter.toggleGroup(c);
                    break;
                case MOBILE_NOTIFICATION:
                    driverStatusAdapter.toggleGroup(c);
                    break;
            }
        }

        @Override
        public void onItemToggle(VehicleGroupNotifications c, boolean checked) {
            // Toggling a group applies the category change to every vehicle item in that group.
            List<Long> ids = new ArrayList<>();
            for (VehicleNotificationItem item : c.getItems()) {
                ids.add((long) item.getVehicle().getVehicleId());
            }
            applyCategoryToggle(ids, c.getCategory(), checked);
        }
    }

    private class EmailToggleListener implements ItemListener<VehicleNotificationItem> {

        @Override
        public void onItemClick(VehicleNotificationItem item) {
        }

        @Override
        public void onItemToggle(VehicleNotificationItem item, boolean checked) {
            List<Long> ids = new ArrayList<>();
            ids.add((long) item.getVehicle().getVehicleId());
            applyCategoryToggle(ids, item.getCategory(), checked);
        }
    }

    private class InstructionAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Saved only when the collapse finishes, which is what makes onCreate hide the banner
            // on later visits.
            preferences.edit()
                    .putBoolean("NotificationSettingsActivity.INSTRUCTION_CLOSED", true)
                    .apply();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
