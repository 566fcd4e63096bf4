/*
 * Shows a settings screen that reports whether trip tracking, location, notifications, background
 * refresh, Wi-Fi and Bluetooth are on, lets the user switch some of them and pick an app language,
 * and lets owners set the trip deletion preference. onCreate finds the views and uses the stored
 * device type to pick which setting rows are shown and which Bluetooth button is used;
 * initListeners then wires the buttons and the shared network listener. Each onResume redraws the
 * banner and every status button, fetches the trip deletion preference and starts a one-second
 * refresh loop that onPause stops. Broadcasts for Bluetooth, location and tracking changes redraw
 * the statuses between refreshes.
 */
package com.obromex.ubi;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.request.SetTrackingActiveRequest;
import com.obromex.dd.networking.request.TripDeletionPrefRequest;
import com.obromex.dd.networking.responses.CustomerResponse;
import com.obromex.ubi.banner.NotificationBanner;
import com.obromex.ubi.customviews.DeviceManagerView;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.AppUtils;
import com.obromex.ubi.utils.DeviceUtils;
import com.obromex.ubi.utils.DialogHelper;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.VehicleUtils;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class SettingsIssuesActivity extends MainActivity{

    private Button tripTrackingButton;
    /**
     * Stays null unless the stored device type is smartphone, ble or ibeacon, which pick the
     * recommended or the mandatory Bluetooth button; every use checks for null.
     */
    private Button bluetoothButton;
    private Button wifiButton;
    private Button notificationsButton;
    private Button locationButton;
    /**
     * Shared by the preference fetch and the toggle's update request. It is created in
     * initListeners, so requestTripDeletionPref must not run before onCreate has finished.
     */
    private RequestListener<CustomerResponse> tripDeletionListener;
    /**
     * Last value taken from the user or from preferences; the toggle listener compares against it
     * so an unchanged value sends no request.
     */
    private boolean tripDeletionPref;
    private LinearLayout tripTrackingLayout;
    private LinearLayout bluetoothMandatoryLayout;
    private LinearLayout recommendedSettingsLayout;
    private LinearLayout wifiLayout;
    private LinearLayout deviceLanguageLayout;
    private Spinner languageSpinner;
    private Button backgroundRefreshButton;
    private ToggleButton tripDeletionToggle;
    private DeviceManagerView deviceManagerView;
    /**
     * Both are created anew on each onResume, and onPause removes the runnable so the loop stops
     * while the screen is hidden.
     */
    private Handler refreshHandler;
    private Runnable refreshRunnable;

    /**
     * Left empty, so the call in hideDeviceBanner changes no banners; this screen draws its own
     * tracking banner through updateDeviceBanner.
     */
    @Override
    protected void updateIssueBanners(boolean show) {
        //do nothing
    }

    /**
     * While tracking is off this shows the red tracking banner and the trip tracking row;
     * otherwise it clears the banners and hides that row.
     */
    void updateDeviceBanner(){
        if (!isTripTrackingEnabled()) {
            showTrackingBanner();
        } else {
            hideDeviceBanner();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate runs. initViews must come before initListeners
        // because the listeners are attached to the views it finds.
        setContentView(R.layout.activity_settings_issues);
        super.onCreate(savedInstanceState);

        setTitleText(getString(R.string.title_setting_issues));

        initViews();

        initListeners();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Banners are cleared first and then redrawn from the current tracking state.
        clearBanners();

        updateDeviceBanner();

        updateSettingsStatus();

        setSelectedMenuItem(DrawerItem.APP_SETTINGS);

        AnalyticsTracker.trackScreenView(this, "Settings Screen");

        requestTripDeletionPref();

        startStatusRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    // Re-reads the settings state every second while the screen is visible
    private void startStatusRefresh() {
        // Because onPause removed the previous runnable, making a fresh handler here still leaves
        // only one loop running.
        refreshHandler = new Handler();

        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                updateSettingsStatus();
                deviceManagerView.updateConnectionStatus();
                // Reposting itself after each pass forms the loop, which ends only when onPause
                // removes the callback.
                refreshHandler.postDelayed(this, 1000);
            }
        };

        refreshHandler.post(refreshRunnable);
    }

    private void requestTripDeletionPref() {
        // The answer goes to tripDeletionListener, which re-enables the toggle and either sets it
        // to the server value or shows the returned error.
        spiceManager.execute(new TripDeletionPrefRequest(), tripDeletionListener);
    }

    private void initViews() {
        deviceLanguageLayout = (LinearLayout) findViewById(R.id.device_language_qa);
        languageSpinner = (Spinner) findViewById(R.id.qa_device_language_spinner);
        setupLanguageSpinner();

        tripTrackingButton = (Button) findViewById(R.id.btn_trip_tracking);
        locationButton = (Button) findViewById(R.id.btn_location_services);
        backgroundRefreshButton = (Button) findViewById(R.id.btn_background_refresh);
        notificationsButton = (Button) findViewById(R.id.btn_notifications);
        wifiButton = (Button) findViewById(R.id.btn_wifi);
        tripTrackingLayout = (LinearLayout) findViewById(R.id.ll_trip_tracking);
        bluetoothMandatoryLayout = (LinearLayout) findViewById(R.id.llbluetooth_mandatory);
        recommendedSettingsLayout = (LinearLayout) findViewById(R.id.ll_recommended_settings);
        wifiLayout = (LinearLayout) findViewById(R.id.llwifi);
        LinearLayout deviceInfoContainer = (LinearLayout) findViewById(R.id.device_info_container);
        /*******************ACCESSORIES SETTINGS*****************/
        TextView tvAccSettings = (TextView) findViewById(R.id.tv_acc_settings);
        LinearLayout containerAccSettings = (LinearLayout) findViewById(R.id.container_acc_settings);
        tripDeletionToggle = (ToggleButton) findViewById(R.id.switchTripDeletion);
        tripDeletionToggle.destroyDrawingCache();
        tripDeletionToggle.setBackgroundResource(R.drawable.toggle_selector_bg);
        // The accessories section appears only when the stored trip_deletion flag is true and the
        // user owns the vehicle.
        if (preferences.getBoolean("trip_deletion", false) && VehicleUtils.isOwner()) {
            tvAccSettings.setVisibility(View.VISIBLE);
            containerAccSettings.setVisibility(View.VISIBLE);
        } else {
            tvAccSettings.setVisibility(View.GONE);
            containerAccSettings.setVisibility(View.GONE);
        }
        // The toggle starts from the locally stored value; the fetch made in onResume replaces it
        // when the server answers.
        tripDeletionPref = preferences.getBoolean("trip_deletion_pref", false);
        tripDeletionToggle.setChecked(tripDeletionPref);
        if (VehicleUtils.isOwner()) {
            // Only owners get a listener, so for anyone else flipping the toggle sends nothing.
            tripDeletionToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // setChecked from the response also fires this listener, and a value equal to
                // tripDeletionPref sends nothing. A real change is stored locally first, and the
                // toggle stays disabled until the listener's success or failure path re-enables
                // it.
                if (tripDeletionPref != isChecked) {
                    tripDeletionPref = isChecked;
                    preferences.edit().putBoolean("trip_deletion_pref", tripDeletionPref).apply();
                    tripDeletionToggle.setEnabled(false);
                    spiceManager.execute(new SetTrackingActiveRequest(tripDeletionPref, 0), tripDeletionListener);
                }
            });
        }

        deviceManagerView = (DeviceManagerView) findViewById(R.id.device_manager_view);
        // An id of 0 means no vehicle is stored, and the device manager view then gets null.
        long vehicleId = UBIApplication.getPreferences().getLong("vehicle_id", 0);
        Vehicle vehicle = null;
        if (vehicleId != 0) {
            vehicle = UBIApplication.getDatabase().getVehicle(vehicleId);
        }
        deviceManagerView.setVehicle(vehicle);
        String deviceType = preferences.getString("deviceType", "");
        // Any other type, including the empty default, hides no rows here and leaves
        // bluetoothButton null.
        switch(deviceType){
            case "obd":
                showObdLayout();
                break;
            case "ibeacon":
            case "ble":
                showBleLayout();
                break;
            case "smartphone":
                showSmartphoneLayout();
                break;
        }

        // With no device type at all, every settings row and the device info container are hidden,
        // whatever the switch above chose.
        if (!VehicleUtils.hasDeviceType()){
            hideAllSettingsLayouts();
            deviceInfoContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Maps each code to its language name written in that language, with the first letter
     * capitalized; for example fr gives Français and de gives Deutsch. The TreeMap orders entries
     * by code, the same order as the TreeSet from getLanguageCodes.
     */
    private SortedMap<String, String> buildLanguageMap(ArrayList<String> languageArrayList) {
        SortedMap<String, String> languageMap = new TreeMap<>();
        for (String code : languageArrayList) {
            Locale locale = new Locale(code);
            languageMap.put(code, org.apache.commons.lang3.StringUtils.capitalize(locale.getDisplayLanguage(locale)));
        }
        return languageMap;
    }

    /**
     * Returns the names in key order, so spinner position i shows the name for
     * languageCodes.get(i).
     */
    private ArrayList<String> mapValuesToList(SortedMap<String, String> sortedMap) {
        ArrayList<String> mappedValues = new ArrayList<>();
        for (Map.Entry<String, String> entry : sortedMap.entrySet()) {
            mappedValues.add(entry.getValue());
        }
        return mappedValues;
    }

    private void setupLanguageSpinner() {
        deviceLanguageLayout.setVisibility(View.VISIBLE);
        // The sorted set is copied into a list to allow index lookups; with codes de, en and fr,
        // position 1 is en.
        final ArrayList<String> languageCodes = new ArrayList<>(getLanguageCodes());
        SortedMap<String, String> languageNames = buildLanguageMap(languageCodes);
        ArrayAdapter<String> languageArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mapValuesToList(languageNames));
        languageArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(languageArrayAdapter);
        // The starting selection is the stored language when it is in the list, else en. With
        // nothing stored it is the system language when listed, else en.
        if (!preferences.getString("preferred_language", "").isEmpty()) {
            if (languageCodes.contains(preferences.getString("preferred_language", ""))) {
                // Passing false for animate; the listener set below ignores the starting
                // position, so this starting selection does not open the confirmation dialog.
                languageSpinner.setSelection(languageCodes.indexOf(preferences.getString("preferred_language", "")), false);
            } else {
                languageSpinner.setSelection(languageCodes.indexOf("en"), false);
            }
        } else if (languageCodes.indexOf(getApplicationContext().getResources().getConfiguration().locale.getLanguage()) != -1) {
            languageSpinner.setSelection(languageCodes.indexOf(getApplicationContext().getResources().getConfiguration().locale.getLanguage()), false);
        } else {
            languageSpinner.setSelection(languageCodes.indexOf("en"), false);
        }
        // Read after the starting selection is made, so the listener can tell that setup callback
        // apart from a user choice.
        final int initialPosition = languageSpinner.getSelectedItemPosition();
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the starting position or the language already stored does nothing; any
                // other choice asks for confirmation first.
                if (position != initialPosition && !languageCodes.get(position).equalsIgnoreCase(preferences.getString("preferred_language", ""))) {
                    // OK passes the chosen code to changeLanguage. Cancel puts the spinner back on
                    // the stored language, or on the system language when none is stored and it is
                    // listed, and then closes the dialog. The message names the chosen language in
                    // its own language.
                    DialogHelper.showFullDialog(getSupportFragmentManager(), (dialog, which) -> changeLanguage(languageCodes.get(position)), (dialog, which) -> {
                        if (!preferences.getString("preferred_language", "").isEmpty()) {
                            languageSpinner.setSelection(languageCodes.indexOf(preferences.getString("preferred_language", "")), false);
                        } else if (languageCodes.indexOf(getApplicationContext().getResources().getConfiguration().locale.getLanguage()) != -1) {
                            languageSpinner.setSelection(languageCodes.indexOf(getApplicationContext().getResources().getConfiguration().locale.getLanguage()), false);
                        }
                        dialog.dismiss();
                    }, getString(R.string.qa_device_language_setting), getString(R.string.OK), getString(R.string.cancel), SettingsIssuesActivity.this,
                            String.format(getString(R.string.qa_device_language_confirm), languageNames.get(languageCodes.get(position))));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Does nothing when the code equals the stored language, ignoring case. Otherwise it applies
     * the locale to the resources and as the default, stores the code, finishes with RESULT_OK and
     * calls UBIApplication.restartApplication.
     */
    private void changeLanguage(String languageCode) {
        if (!languageCode.equalsIgnoreCase(preferences.getString("preferred_language", ""))) {
            Locale locale = new Locale(languageCode);
            Resources resources = getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            resources.updateConfiguration(configuration, displayMetrics);
            Locale.setDefault(locale);
            preferences.edit().putString("preferred_language", languageCode).apply();
            setResult(RESULT_OK, null);
            finish();
            UBIApplication.restartApplication();
        }
    }

    private SortedSet<String> getLanguageCodes() {
        // The TreeSet drops duplicate codes and sorts them, and that order sets the spinner order.
        return new TreeSet<>(Arrays.asList(getResources().getStringArray(R.array.languages)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 3900 refreshes the menu adapter and hides the tracking banner once tracking
        // is on; every other code goes to the superclass.
        if (requestCode == 3900) {
            menuAdapter.notifyDataSetChanged();
            if (isTripTrackingEnabled()) {
                hideDeviceBanner();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    private void initListeners() {
        // One listener serves both the preference fetch and the toggle update, since both answer
        // with a CustomerResponse.
        tripDeletionListener = new RequestListener<CustomerResponse>() {
            @Override
            public void onRequestSuccess(CustomerResponse customerResponse) {
                handleCustomerResponse(customerResponse);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // The toggle is re-enabled on failure as well, so a failed update does not leave
                // it disabled.
                tripDeletionToggle.setEnabled(true);
                NetworkErrorHandler.handleSpiceException(spiceException, SettingsIssuesActivity.this, "");
            }

            public void handleCustomerResponse(CustomerResponse customerResponse) {
                tripDeletionToggle.setEnabled(true);
                // An empty error message means success, and the toggle takes the server's active
                // flag; otherwise the toast shows the message and the toggle keeps its state.
                if (TextUtils.isEmpty(customerResponse.getModel().getErrorMessage())) {
                    tripDeletionToggle.setChecked(customerResponse.getCustomer().getTripDeletion().isActive());
                } else {
                    Toast.makeText(SettingsIssuesActivity.this, customerResponse.getModel().getErrorMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            }

        };


        // The dialog callback repeats the onActivityResult steps for code 3900: it refreshes the
        // menu and hides the banner when tracking is now on.
        tripTrackingButton.setOnClickListener(view -> DeviceUtils.showDeviceDialog(getSupportFragmentManager(), SettingsIssuesActivity.this, (observable, data) -> {
            menuAdapter.notifyDataSetChanged();
            if (isTripTrackingEnabled()) {
                hideDeviceBanner();
            }
        }));

        notificationsButton.setOnClickListener(view -> {
            // Notifications cannot be switched here; the current label only decides which
            // explanation the toast gives.
            if (isButtonEnabled(notificationsButton)) {
                Toast.makeText(SettingsIssuesActivity.this, getString(R.string.inability_to_turn_off_notifications_message), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(SettingsIssuesActivity.this, getString(R.string.inability_to_turn_on_notifications_message), Toast.LENGTH_SHORT).show();
            }
        });

        if (wifiButton != null) {
            wifiButton.setOnClickListener(view -> {
                WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // The label flips at once, and the one-second loop later rewrites it from the real
                // Wi-Fi state.
                if (isButtonEnabled(wifiButton)) {
                    wifi.setWifiEnabled(false);
                    setButtonState(wifiButton, false);
                } else {
                    wifi.setWifiEnabled(true);
                    setButtonState(wifiButton, true);
                }
            });
        }

        if (bluetoothButton != null) {
            bluetoothButton.setOnClickListener(view -> {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // On a device without a Bluetooth adapter the tap does nothing.
                if (mBluetoothAdapter != null) {
                    if (isButtonEnabled(bluetoothButton)) {
                        mBluetoothAdapter.disable();
                        setButtonState(bluetoothButton, false);
                    } else {
                        mBluetoothAdapter.enable();
                        setButtonState(bluetoothButton, true);
                    }
                }
            });
        }

        backgroundRefreshButton.setOnClickListener(view -> {
            // This button reads enabled while airplane mode is off, so in the disabled state the
            // toast asks the user to turn airplane mode off.
            if (isButtonEnabled(backgroundRefreshButton)) {
                Toast.makeText(SettingsIssuesActivity.this, getResources().getString(R.string.inability_to_turn_off_background_refresh_message), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(SettingsIssuesActivity.this, getResources().getString(R.string.turn_off_airplane_mode_message), Toast.LENGTH_SHORT).show();
            }
        });

        // the automatic text reply while driving has its own screen
        findViewById(R.id.llCallingSettings).setOnClickListener(view -> startActivity(new Intent(this, CallingSettingActivity.class)));

        locationButton.setOnClickListener(view -> {
            // Location can only be turned on from here: the disabled state opens the system
            // location settings, and the enabled state only shows a toast.
            if (isButtonEnabled(locationButton)){
                Toast.makeText(SettingsIssuesActivity.this, getResources().getString(R.string.inability_to_turn_off_location_message), Toast.LENGTH_SHORT).show();
            } else {
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
    }

    @Override
    protected void handleBroadcast(Intent intent) {
        super.handleBroadcast(intent);
        // These actions change what updateSettingsStatus shows, so it runs now instead of up to a
        // second later; other actions get only the superclass handling.
        switch (intent.getAction()) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
            case LocationManager.PROVIDERS_CHANGED_ACTION:
            case "com.obromex.tracking.state":
                updateSettingsStatus();
                break;
        }
    }

    /**
     * Reads each setting from the system and writes it into the button labels; Wi-Fi and Bluetooth
     * are skipped when their button is null.
     */
    private void updateSettingsStatus() {
        if (wifiButton != null) {
            setButtonState(wifiButton, isWifiEnabled());
        }

        if (bluetoothButton != null) {
            setButtonState(bluetoothButton, isBluetoothEnabled());
        }

        setButtonState(locationButton, isLocationEnabled(SettingsIssuesActivity.this));

        setButtonState(notificationsButton, areNotificationsEnabled());

        setButtonState(backgroundRefreshButton, isBackgroundRefreshDisabled());

        setButtonState(tripTrackingButton, isTripTrackingEnabled());
    }

    private boolean isWifiEnabled() {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.isWifiEnabled();
    }

    private boolean isBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter counts as disabled.
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    private boolean isLocationEnabled(Context context) {
        int locationMode;
        String locationProviders;

        // From KitKat on, location counts as on unless LOCATION_MODE is off, and a missing setting
        // counts as off. On older versions it counts as on when any provider is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * True when airplane mode is off.
     */
    private boolean isBackgroundRefreshDisabled() {
        return !AppUtils.isAirplaneModeOn(getApplicationContext());
    }

    /**
     * A button's state lives only in its label, so the state is read by comparing the text with
     * the enabled string.
     */
    private boolean isButtonEnabled(Button button) {
        return (button.getText().toString().equals(getString(R.string.SettingsIssues_enabled_text)));
    }

    private boolean isTripTrackingEnabled() {
        return DeviceUtils.isTripTrackingEnabled(SettingsIssuesActivity.this);
    }

    private boolean areNotificationsEnabled() {
        return DeviceUtils.areNotificationsEnabled(SettingsIssuesActivity.this);
    }

    /**
     * True gives the enabled text in green, false gives the disabled text in red.
     */
    private void setButtonState(Button button, boolean enable) {
        if (enable) {
            button.setText(R.string.SettingsIssues_enabled_text);
            button.setTextColor(ContextCompat.getColor(this, R.color.green));

        } else {
            button.setText(R.string.SettingsIssues_disabled_text);
            button.setTextColor(ContextCompat.getColor(this, R.color.red));

        }
    }

    /**
     * Used for the smartphone type: it hides the mandatory Bluetooth section and takes the button
     * from the recommended one.
     */
    private void showSmartphoneLayout() {
        bluetoothMandatoryLayout.setVisibility(View.GONE);
        bluetoothButton = (Button) findViewById(R.id.btn_bluetooth_recommended);
    }

    /**
     * Used for the ble and ibeacon types: it hides the recommended section and takes the button
     * from the mandatory one.
     */
    private void showBleLayout() {
        recommendedSettingsLayout.setVisibility(View.GONE);
        bluetoothButton = (Button) findViewById(R.id.btn_bluetooth_mandatory);
    }

    /**
     * Used for the obd type: it hides both Bluetooth sections and the Wi-Fi row, and
     * bluetoothButton stays null.
     */
    private void showObdLayout() {
        bluetoothMandatoryLayout.setVisibility(View.GONE);
        recommendedSettingsLayout.setVisibility(View.GONE);
        wifiLayout.setVisibility(View.GONE);
    }

    private void hideAllSettingsLayouts(){
        bluetoothMandatoryLayout.setVisibility(View.GONE);
        recommendedSettingsLayout.setVisibility(View.GONE);
        wifiLayout.setVisibility(View.GONE);
        tripTrackingLayout.setVisibility(View.GONE);
    }

    private void showTrackingBanner() {
        setUpBanner(new NotificationBanner(R.color.btn_red_dark_red, getResources().getString(R.string.enable_trip_tracking_message)));
        // The trip tracking row is shown only together with this banner, and hideDeviceBanner
        // hides the two together.
        tripTrackingLayout.setVisibility(View.VISIBLE);
    }

    private void hideDeviceBanner() {
        clearBanners();
        updateIssueBanners(false);
        tripTrackingLayout.setVisibility(View.GONE);
    }

}
