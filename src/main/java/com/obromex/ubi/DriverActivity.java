/*
 * Shows one vehicle's screen as a bottom tab bar. The set of tabs depends on the stored role and
 * feature preferences and on per-vehicle feature toggles fetched from the server. onCreate
 * resolves the vehicle id, builds the candidate tabs as TabEntry objects and starts the toggle
 * request. The result is posted to a TabHandler, whose filterTabs call drops tabs for disabled
 * features and attaches the rest to the FragmentTabHost. The handler holds messages between
 * onPause and onResume, so the tab host is only rebuilt while the activity is resumed. Other
 * requests recolour the trip, diagnostics and alerts tab indicators from vehicle state.
 */
package com.obromex.ubi;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.request.EventsRequest;
import com.obromex.dd.request.VehicleRequest;
import com.obromex.dd.networking.model.FeatureFlags;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.responses.FeatureToggleResponse;
import com.obromex.dd.networking.responses.VehicleDiagnosticsResponse;
import com.obromex.dd.networking.request.ContactRequest;
import com.obromex.dd.networking.request.TripRequest3;
import com.obromex.ubi.utils.AppUtils;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.PermissionUtils;
import com.obromex.ubi.utils.UbiTextUtils;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class DriverActivity extends MainActivity {

    private LinearLayout contentView;
    private ProgressBar progressBar;
    private FragmentTabHost tabHost;
    /**
     * Candidate tabs collected by updateStopTripBanner; they reach the tab host only when
     * filterTabs runs.
     */
    private ArrayList<TabEntry> tabEntries;
    private TabHandler tabHandler;
    /**
     * Message code that TabHandler reacts to by rebuilding the tabs; other codes are ignored.
     */
    private int tabsUpdateWhat = 1;
    /**
     * These stay null unless the matching tab was built, and the update methods check for that
     * before touching them.
     */
    private ImageView alertsTabIcon, diagnosticsTabIcon;
    private Drawable tripIconDrawable;
    private TextView tripTabText, diagnosticsTabText;
    /**
     * -1 is the default when no group is supplied.
     */
    private long groupId = -1, vehicleId = 0;
    /**
     * Tab index to reselect after filterTabs clears and re-adds the tabs.
     */
    private int currentTab;
    /**
     * Per-vehicle feature toggles; null until the toggle request succeeds or cached flags are
     * found.
     */
    private FeatureFlags vehicleStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is inflated before super.onCreate runs, so the parent's onCreate already
        // finds these views.
        setContentView(R.layout.activity_driver);
        super.onCreate(savedInstanceState);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        contentView = (LinearLayout) findViewById(R.id.driver_activity_view);

        // On recreation the ids come from the bundle written by onSaveInstanceState. Otherwise a
        // driver always sees the vehicle stored in preferences, and any other role sees the
        // vehicle passed in the intent.
        if(savedInstanceState != null) {
            vehicleId = savedInstanceState.getLong("_id");
            setCrashDataVehicle(application.getVehicle(vehicleId));
            groupId = savedInstanceState.getLong("group", -1);
            currentTab = savedInstanceState.getInt("current_tab");
        } else {
            if (getIntent() != null) {
                if(preferences.getString("role", "").equals("driver")) {
                    vehicleId = preferences.getLong("vehicle_id", 0);
                }else {
                    vehicleId = getIntent().getLongExtra("_id", 0);
                }
                setCrashDataVehicle(application.getVehicle(vehicleId));
                groupId = getIntent().getLongExtra("group", -1);
                currentTab = this.getIntent().getIntExtra("current_tab", 0);
            }
        }
        // The handler must exist before initCrashReporting, because that request's callbacks post
        // to it.
        refreshBanners();
        initCrashReporting();
        updateStopTripBanner();
        // Runs after updateStopTripBanner because it needs the trip tab's drawable and text set up
        // there.
        updateTripTint(getVehicle().isTracking());
        updateDiagnosticsTab(getVehicle());
        initPreferences();
    }

    private void refreshBanners() {
        // Creates the TabHandler that receives the tab-rebuild message.
        tabHandler = new TabHandler(this);
    }

    @Override
    protected void handleBroadcast(Intent intent) {
        super.handleBroadcast(intent);
        switch (intent.getAction()) {
            // A vehicle update broadcast re-fetches the vehicle and recolours the tabs without
            // rebuilding them.
            case "com.obromex.updateVehicles":
                refreshSettingsIssues();
                break;
        }
    }

    private void updateBanners() {
        contentView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void updateSettingsBanner() {
        contentView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the candidate tab list from scratch and re-runs setup on the tab host. Nothing is
     * added to the host here; filterTabs does that once the toggles arrive.
     */
    private void updateStopTripBanner() {
        tabEntries = new ArrayList<>();
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(getApplicationContext(), getSupportFragmentManager(), R.id.realtabcontent);
        // Once the host is attached, it is removed as the view tree's touch-mode listener, so
        // touch-mode changes no longer reach it.
        tabHost.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                tabHost.getViewTreeObserver().removeOnTouchModeChangeListener(tabHost);
            }
            @Override
            public void onViewDetachedFromWindow(View v) {}
        });

        Bundle tabArgs = new Bundle();
        // Every tab gets the same argument bundle, holding the intent's vehicle id (0 if absent).
        tabArgs.putLong("_id", getIntent().getLongExtra("_id", 0l));

        setUpButtonVisible(false);
        View view = addTab(DriverDetailsFragment.class, tabArgs,
                getString(R.string.driver), R.drawable.ic_tab_driver);
        // The drawable is mutated so that the colour filter set in updateTripTint affects only
        // this tab's icon and not other users of the same resource.
        tripIconDrawable = ((ImageView) view.findViewById(R.id.imageIcon)).getDrawable().mutate();
        tripTabText = (TextView) view.findViewById(R.id.tabsText);

        addTab(TripsFragment.class, tabArgs,
                getString(R.string.trips), R.drawable.ic_tab_trips);

        if(preferences.getBoolean("scoring", false)) {
            addTab(ScoreFragment.class, tabArgs,
                    showInTripScreenIfNeeded(), R.drawable.ic_tab_scoring);
        }

        if(preferences.getBoolean("diagnostic", false)) {
            Vehicle vehicle = getVehicle();
            // A VIN that is blank after removing spaces gets a setup placeholder (type 1) instead
            // of the health tab. For example, a VIN of "   " becomes "" and takes the placeholder
            // branch.
            if(TextUtils.isEmpty(vehicle.getCarVin().replace(" ", ""))) {
                Bundle alertHolderArgs = new Bundle(tabArgs);
                alertHolderArgs.putInt(AlertHolderFragment.TYPE_KEY, 1);
                view = addTab(AlertHolderFragment.class, alertHolderArgs,
                        getResources().getString(R.string.vehicle_setup), R.drawable.ic_tab_diagnostics);
            } else {
                view = addTab(VehicleHealthFragment.class, tabArgs,
                        getResources().getString(R.string.NotificationsHeader_vehicle_health), R.drawable.ic_tab_diagnostics);
            }
            diagnosticsTabIcon = ((ImageView) view.findViewById(R.id.imageIcon));
            diagnosticsTabText = ((TextView) view.findViewById(R.id.tabsText));

            // Sent with no listener, so this class never sees its result.
            spiceManager.execute(new ContactRequest(this, vehicle.getVehicleId()), null);
            updateDiagnosticsTab(vehicle);
        }

        // The limits tab is only for non-driver roles, and only when the vehicle allows limits to
        // be changed.
        if (!preferences.getString("role", "").equals("driver") && getVehicle().isAreLimitsUpdatable()) {
            addTab(LimitsFragment.class, tabArgs,
                    getString(R.string.tab_title_limits), R.drawable.ic_tab_limits);
        }

        // Owner and dispatch roles with updatable limits get no alerts tab, and alertsTabIcon is
        // not assigned on this path.
        if ((preferences.getString("role", "").equals("owner") || preferences.getString("role", "").equals("dispatch")) && getVehicle().isAreLimitsUpdatable()) {
            return;
        }

        view = addTab(AlertsFragment.class, tabArgs,
                getString(R.string.alerts), R.drawable.ic_tab_alerts);
        alertsTabIcon = ((ImageView) view.findViewById(R.id.imageIcon));
        alertsTabIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Picks the score tab title: "your score" when this vehicle is the one stored as the user's
     * own vehicle_id, and the driver-score wording otherwise.
     */
    private String showInTripScreenIfNeeded() {
        if(UBIApplication.getPreferences().getLong("vehicle_id", 0)==getVehicle().getVehicleId())
            return getString(R.string.your_score_small);
        return getString(R.string.driver_score_small);
    }

    /**
     * Saves the selected tab first, so filterTabs can reselect it after the rebuild, then
     * re-requests the toggles and rebuilds the candidate list.
     */
    public void reloadTabs() {
        currentTab = tabHost.getCurrentTab();
        initCrashReporting();
        updateStopTripBanner();
    }

    /**
     * Re-fetches the vehicle by vehicleId. On success it stores the vehicle, then refreshes the
     * trip tint, the diagnostics tab and the alerts icon. Failures go to the shared network error
     * handler.
     */
    private void refreshSettingsIssues() {
        spiceManager.execute(new VehicleRequest(vehicleId), new RequestListener() {

            @Override
            public void onRequestSuccess(Object object) {
                onVehicleLoaded((Vehicle) object);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                NetworkErrorHandler.handleSpiceException(e, DriverActivity.this, "");
            }

            public void onVehicleLoaded(Vehicle vehicle) {
                setCrashDataVehicle(vehicle);
                updateTripTint(getVehicle().isTracking());
                updateDiagnosticsTab(getVehicle());
                initPreferences();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replays any tab rebuild that arrived while paused, then re-enables tab switching.
        tabHandler.resume();
        clearMenuSelection();
        tabHost.getTabWidget().setEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here on, handler messages are queued instead of rebuilding the tabs.
        tabHandler.pause();
        tabHost.getTabWidget().setEnabled(false);
    }

    @Override
    protected void onDestroy() {
        if (tabHandler != null) {
            // Drops any queued rebuild so it cannot run against a destroyed activity.
            tabHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Does nothing until updateStopTripBanner has captured the trip tab's icon and text. While
     * tracking, the icon is multiplied by dark green and the text uses the in-trip selector;
     * otherwise both return to the defaults.
     */
    public void updateTripTint(boolean isInTrip) {
        if (tripIconDrawable != null && tripTabText != null) {
            if (isInTrip) {
                int color = ContextCompat.getColor(this, R.color.score_green_dark);
                tripIconDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                tripTabText.setTextColor(ContextCompat.getColorStateList(this, R.color.driver_in_trip_tab_text_selector));
            } else {
                tripIconDrawable.clearColorFilter();
                tripTabText.setTextColor(ContextCompat.getColorStateList(this, R.color.driver_tab_text_selector));
            }
        }
    }

    /**
     * Only acts when the diagnostics tab exists, which requires the "diagnostic" preference. It
     * fetches the vehicle's events asynchronously and recolours the tab when they arrive.
     */
    public void updateDiagnosticsTab(final Vehicle vehicle) {
        if (diagnosticsTabIcon != null && diagnosticsTabText != null) {
            spiceManager.execute(new EventsRequest(vehicle.getVehicleId()), new RequestListener() {
                @Override
                public void onRequestSuccess(Object object) {
                    onDiagnosticsLoaded((VehicleDiagnosticsResponse) object);
                }

                @Override
                public void onRequestFailure(SpiceException e) {
                    NetworkErrorHandler.handleSpiceException(e, DriverActivity.this, "");
                }

                public void onDiagnosticsLoaded(VehicleDiagnosticsResponse vehicleDiagnosticsResponse) {
                    // An empty error message means valid data. A count of 0 or less shows the
                    // plain icon, and a count of 1 or more shows the alert icon and alert text
                    // colour.
                    if (TextUtils.isEmpty(vehicleDiagnosticsResponse.getModel().getErrorMessage())) {
                        int dtccount = AppUtils.computeDiagnosticsValue(vehicleDiagnosticsResponse, vehicle.getCarMileage());
                        if (dtccount <= 0) {
                            diagnosticsTabIcon.setImageResource(R.drawable.ic_tab_diagnostics);
                            diagnosticsTabText.setTextColor(ContextCompat.getColorStateList(DriverActivity.this, R.color.driver_tab_text_selector));
                        } else {
                            diagnosticsTabIcon.setImageResource(R.drawable.ic_tab_diagnostics_alerts);
                            diagnosticsTabText.setTextColor(ContextCompat.getColorStateList(DriverActivity.this, R.color.driver_dtc_tab_text_selector));
                        }
                    } else {
                        // On a server error the message is toasted and the icon reset; the text
                        // colour keeps its previous value.
                        Toast.makeText(DriverActivity.this, vehicleDiagnosticsResponse.getModel().getErrorMessage(), Toast.LENGTH_LONG).show();
                        diagnosticsTabIcon.setImageResource(R.drawable.ic_tab_diagnostics);
                    }
                }
            });
        }
    }

    /**
     * Sets the alerts tab icon from the vehicle's alert count. The icon is green when the count is
     * 0 or there is no vehicle, and red for any other count; nothing happens if no alerts tab was
     * built.
     */
    public void initPreferences() {
        if (alertsTabIcon != null) {
            if (getVehicle() != null) {
                if (getVehicle().getAlerts() == 0) {
                    alertsTabIcon.setImageResource(R.drawable.bg_green_alert);
                } else {
                    alertsTabIcon.setImageResource(R.drawable.ic_red_alerts);
                }
            } else {
                alertsTabIcon.setImageResource(R.drawable.bg_green_alert);
            }
        }
    }

    /**
     * Only switches the tab host to the given tab index; filterTabs uses it to restore currentTab.
     */
    public void requestStoragePermission(int requestTabId) {
        tabHost.setCurrentTab(requestTabId);
    }

    /**
     * The title doubles as the tab's tag, so two tabs with the same title would share a tag.
     * Returns the indicator view so callers can keep its icon and text for later recolouring.
     */
    private View addTab(Class<?> fragmentClass, Bundle tabArgs, String title, int icon) {
        View tabBg = createTabView(tabHost.getContext(), title, icon);
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(title).setIndicator(tabBg);
        tabEntries.add(new TabEntry(fragmentClass, tabArgs, tabSpec));
        return tabBg;
    }

    private static View createTabView(Context context, String text, int icon) {
        // Inflated without a parent; the tab host adopts it when it is used as the indicator.
        View view = LayoutInflater.from(context).inflate(R.layout.driver_tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        ImageView iv = (ImageView) view.findViewById(R.id.imageIcon);
        iv.setImageResource(icon);
        return view;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        currentTab = tabHost.getCurrentTab();
        // Stores the id of the vehicle actually shown, which onCreate reads back on recreation.
        outState.putLong("_id", getVehicle().getVehicleId());
        outState.putLong("group", groupId);
        outState.putInt("current_tab", tabHost.getCurrentTab());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        currentTab = savedInstanceState.getInt("current_tab");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // For drivers, Back first returns to the first tab and only leaves the screen from there.
        // Other roles leave at once.
        if(preferences.getString("role", "").equals("driver")) {
            if(tabHost.getCurrentTab() == 0) {
                super.onBackPressed();
            } else {
                tabHost.setCurrentTab(0);
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * One candidate tab: its fragment class, arguments and spec, held until filterTabs decides
     * whether to attach it.
     */
    private class TabEntry {

        private Class<?> tabClass;
        private Bundle tabArgs;
        private TabHost.TabSpec tabSpec;

        private TabEntry(Class<?> tabClass, Bundle tabArgs, TabHost.TabSpec tabSpec) {
            this.tabClass = tabClass;
            this.tabArgs = tabArgs;
            this.tabSpec = tabSpec;
        }

        private Class<?> getTabClass() {
            return tabClass;
        }

        public Bundle getTabArgs() {
            return tabArgs;
        }

        private TabHost.TabSpec getTabSpec() {
            return tabSpec;
        }
    }

    // Queues messages while the activity is paused and replays them on resume.
    private static class TabHandler extends Handler {

        private boolean paused;

        /**
         * Messages received while paused, in arrival order.
         */
        final Vector<Message> pendingMessages = new Vector<>();
        /**
         * Weak, so a posted message does not keep a finished activity alive.
         */
        WeakReference<DriverActivity> activityRef;

        private TabHandler(DriverActivity activityRef) {
            this.activityRef = new WeakReference<>(activityRef);
        }

        /**
         * Drains the queue oldest first by calling handleMessage directly. Because paused is
         * already false, each message is processed rather than re-queued.
         */
        final void resume() {
            paused = false;
            while (pendingMessages.size() > 0) {
                Message m = pendingMessages.elementAt(0);
                pendingMessages.removeElementAt(0);
                handleMessage(m);
            }
        }

        final void pause() {
            paused = true;
        }

        @Override
        public void handleMessage(Message msg) {
            if (paused) {
                // A copy is stored because the looper recycles the original message once
                // handleMessage returns.
                Message msgCopy = new Message();
                msgCopy.copyFrom(msg);
                pendingMessages.add(msgCopy);
            } else {
                DriverActivity driverActivity = activityRef.get();
                // The activity may already have been collected, in which case the message is
                // dropped.
                if (driverActivity == null) {
                    return;
                }
                if (msg.what == driverActivity.tabsUpdateWhat) {
                    driverActivity.filterTabs(driverActivity.vehicleStatus, driverActivity.tabEntries);
                }
            }
        }
    }

    /**
     * Shows the progress bar and requests this vehicle's feature toggles. Both outcomes show the
     * content again. On failure the application's cached flags are used if it has any; the error
     * is reported only when none exist, in which case no rebuild is posted.
     */
    private void initCrashReporting() {
        updateBanners();
        spiceManager.execute(new TripRequest3(vehicleId), new RequestListener<FeatureToggleResponse>() {
            @Override
            public void onRequestSuccess(FeatureToggleResponse featureToggleResponse) {
                onFeatureTogglesLoaded(featureToggleResponse);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                vehicleStatus = application.getFeatureFlags(getVehicle().getVehicleId());
                if (vehicleStatus != null) {
                    tabHandler.sendEmptyMessage(tabsUpdateWhat);
                } else {
                    NetworkErrorHandler.handleSpiceException(spiceException, DriverActivity.this, "");
                }
                updateSettingsBanner();
            }

            public void onFeatureTogglesLoaded(FeatureToggleResponse featureToggleResponse) {
                vehicleStatus = featureToggleResponse.getFeatureToggles();
                updateSettingsBanner();
                tabHandler.sendEmptyMessage(tabsUpdateWhat);
            }
        });
    }

    /**
     * Each of these three returns false until toggles are loaded, then reports one flag: scoring,
     * vehicle health or speed monitor.
     */
    public Boolean buildMenuItems() {
        return vehicleStatus != null && vehicleStatus.isScoring();
    }

    public Boolean sendBackgroundBroadcast() {
        return vehicleStatus != null && vehicleStatus.isVehicleHealth();
    }

    public Boolean setupToolbar() {
        return vehicleStatus != null && vehicleStatus.isSpeedMonitor();
    }

    /**
     * Returns without acting when either argument is null. Entries are compared by class name:
     * score tabs go when scoring is off, and health or setup-placeholder tabs go when vehicle
     * health is off. The two tests never match the same class, so remove is called at most once
     * per entry.
     */
    private void filterTabs(FeatureFlags vehicleStatus, ArrayList<TabEntry> newTabs) {
        if (newTabs != null && vehicleStatus != null) {
            Iterator<TabEntry> iterator = newTabs.iterator();
            while (iterator.hasNext()) {
                TabEntry tabEntry = iterator.next();

                if (!vehicleStatus.isScoring() && tabEntry.getTabClass().getName().equals(ScoreFragment.class.getName())) {
                    iterator.remove();
                }
                if (!vehicleStatus.isVehicleHealth() && (tabEntry.getTabClass().getName().equals(VehicleHealthFragment.class.getName()) || tabEntry.getTabClass().getName().equals(AlertHolderFragment.class.getName()))) {
                    iterator.remove();
                }
            }

            if (tabHost == null) {
                tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
            }
            // The host is emptied and refilled in list order, so tab indices follow the surviving
            // entries. For example, with scoring off, the tab after trips moves from index 3 to
            // index 2.
            tabHost.clearAllTabs();

            if (!isFinishing()) {
                for (TabEntry newTab : newTabs) {
                    tabHost.addTab(newTab.getTabSpec(), newTab.getTabClass(), newTab.getTabArgs());
                }
                // Reselects the saved index; with fewer tabs than before, this index may now point
                // to a different tab.
                requestStoragePermission(currentTab);
            }
            // The location permissions are requested with request code 102 after every rebuild,
            // even when the activity is finishing.
            PermissionUtils.requestPermissions(this, 102,
                    new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"});
        }
    }

    /**
     * Overlays the fragment on the tab content area. The next tab change removes it and clears the
     * listener, so this replaces any tab-change listener already set and fires only once. Allowing
     * state loss lets the commits go through even after the state has been saved.
     */
    public void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.realtabcontent, fragment)
                .commitAllowingStateLoss();
        tabHost.setOnTabChangedListener(tabId -> {
            getSupportFragmentManager().beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss();
            tabHost.setOnTabChangedListener(null);
        });
    }
}
