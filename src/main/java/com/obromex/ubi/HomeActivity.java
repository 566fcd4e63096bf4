/*
 * Home dashboard that lists the fleet either as a flat vehicle list or grouped by vehicle group,
 * with pull-to-refresh, a sort filter, a search box and a setup banner. A refresh runs a chain of
 * RoboSpice requests: first the vehicle list through vehiclesListener, then a message request
 * unless an error message came back, then the fleet list, and finally the groups. That last step
 * rebuilds the adapter for viewMode and hands the vehicles to VehicleFilter. The shared vehicles
 * and groups lists, viewMode, pendingRefresh and currentAdapter are read and replaced across these
 * callbacks. A driver whose only vehicle is the stored one is sent straight to DriverActivity.
 */
package com.obromex.ubi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.google.android.gms.maps.model.LatLng;
import com.obromex.dd.request.FleetListRequest;
import com.obromex.dd.request.LatestLocationRequest;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.model.VehicleGroup;
import com.obromex.dd.networking.request.ListRequest;
import com.obromex.dd.networking.request.LocationRequest3;
import com.obromex.dd.networking.request.MessageRequest;
import com.obromex.dd.networking.responses.GeocodingResponse;
import com.obromex.dd.networking.responses.VehicleGroupsResponse;
import com.obromex.dd.networking.responses.VehiclesResponse;
import com.obromex.ubi.adapters.HomeAdapter;
import com.obromex.ubi.adapters.HomeVehicleAdapter;
import com.obromex.ubi.customviews.BGARefreshLayoutWithHolder;
import com.obromex.ubi.dialogs.FirstSignInDialog;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.VehicleFilter;
import com.obromex.ubi.utils.VehicleUtils;
import com.obromex.ubi.utils.ViewAnimations;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class HomeActivity extends MainActivity implements HomeVehicleAdapter.HomeHeaderListener {

    private TextView errorView;
    private TextView emptyView;

    /**
     * Built once by updateBanners and reused for every ListRequest, so it must exist before the
     * first refresh starts.
     */
    private RequestListener<VehiclesResponse> vehiclesListener;

    private RecyclerView groupsRecyclerView;
    private BGARefreshLayoutWithHolder refreshLayout;
    private View setupDriversView;
    private TextView setupDriversTitle;
    private View setupDriversCloseButton;

    /**
     * A new counter is created for each vehicle load without an error message, and the adapters
     * are notified only when it drops back to zero.
     */
    private AtomicInteger pendingRequests;

    /**
     * The adapter installed by requestStoragePermission. It is null after onPause, which keeps the
     * refresh delegate and the sort filter from touching it.
     */
    private RecyclerView.Adapter currentAdapter;
    /**
     * Whether a refresh is in progress for the installed adapter. It is copied into each newly
     * built adapter so the loading or search state survives a rebuild, and it is cleared in
     * onPause.
     */
    private boolean pendingRefresh;
    private HomeVehicleAdapter vehicleAdapter;
    private HomeAdapter groupAdapter;
    private VehicleFilter filterLoader;
    private ListView filterListView;

    private List<Vehicle> vehicles = new ArrayList<>();
    private List<VehicleGroup> groups = new ArrayList<>();
    /**
     * 1 shows vehicles in a flat list and 2 groups them; any other value uses the vehicle adapter
     * without a sort label.
     */
    private int viewMode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(com.selective.drive.R.layout.activity_home);
        super.onCreate(savedInstanceState);
        sendBroadcast(new Intent("com.obromex.APP_LAUNCH"));
        setTitleText(getString(com.selective.drive.R.string.title_home_activity));
        setupDriversView = findViewById(com.selective.drive.R.id.vwSetupDrivers);
        setupDriversView.setVisibility(View.GONE);
        setupDriversTitle = (TextView) findViewById(com.selective.drive.R.id.tvSetupDriversTitle);
        setupDriversCloseButton = findViewById(com.selective.drive.R.id.btnSetupDriversClose);
        setupToolbar();

        // setupToolbar must run first, because HomeAdapter is given groupsRecyclerView. Both
        // adapters exist before any data arrives, so the filter callback always has a target.
        vehicleAdapter = new HomeVehicleAdapter(this, this);
        groupAdapter = new HomeAdapter(this, vehicleAdapter, groupsRecyclerView, vehicles, groups, this);


        // The callback's vehicles parameter is the filtered list and shadows the field. It goes to
        // whichever adapter type the RecyclerView currently shows, together with the current
        // groups.
        filterLoader = new VehicleFilter(vehicles -> {
            if (groupsRecyclerView.getAdapter() instanceof HomeAdapter) {
                groupAdapter.updateData(vehicles, groups);
                groupAdapter.notifyDataSetChanged();
            } else {
                vehicleAdapter.updateData(vehicles, groups);
                vehicleAdapter.notifyDataSetChanged();
            }
            if (vehicles != null && vehicles.size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                    // A null result shows the not-found text. An empty result under the currently
                    // driving sort says no vehicle is being driven, and any other empty result
                    // says there are no vehicles.
                    if (vehicles == null) {
                        emptyView.setText(com.selective.drive.R.string.vehicle_not_found);
                    } else if (filterLoader.getSortOrder().equals(VehicleFilter.SortOrder.CURRENTLY_DRIVING)) {
                        emptyView.setText(com.selective.drive.R.string.no_cur_driving_vehicles);
                    } else {
                        emptyView.setText(com.selective.drive.R.string.dont_have_any_vehicles);
                    }
            }
        });
        // Uses filterLoader, emptyView and the views found by setupToolbar, so it must come after
        // both.
        refreshBanners();
        groupsRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        upButton.setImageResource(com.selective.drive.R.drawable.ic_map);
        setUpButtonVisible(true);

        // Only builds vehiclesListener; no request is sent until a refresh starts.
        updateBanners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the single-vehicle driver redirect against whatever vehicles are already
        // loaded.
        doNothing();
        // Posted to the view's message queue, so it runs after onResume has returned.
        refreshLayout.post(() -> setRefreshing(true));
        setSelectedMenuItem(DrawerItem.HOME);

        AnalyticsTracker.trackScreenView(HomeActivity.this, "Home Screen");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Switches off the installed adapter's loading or search indicator and forgets that
        // adapter, so a later refresh cannot flag it until a new one is installed.
        if (currentAdapter != null) {
            if (currentAdapter instanceof HomeVehicleAdapter) {
                ((HomeVehicleAdapter) currentAdapter).setSearchVisible(false);
            } else {
                ((HomeAdapter) currentAdapter).setLoading(false);
            }
            pendingRefresh = false;
        }
        currentAdapter = null;
    }

    @Override
    protected void handleBroadcast(Intent intent) {
        super.handleBroadcast(intent);
        String action = intent.getAction();
        switch (action) {
            // A vehicle update broadcast reloads the fleet and the groups without fetching the
            // vehicle list first.
            case "com.obromex.updateVehicles":
                showInTripScreenIfNeeded();
                break;
        }
    }

    private void setupToolbar() {
        refreshLayout = (BGARefreshLayoutWithHolder) findViewById(com.selective.drive.R.id.lRefresh);
        groupsRecyclerView = (RecyclerView) findViewById(com.selective.drive.R.id.rvGroups);
        errorView = (TextView) findViewById(com.selective.drive.R.id.tvError);
        filterListView = (ListView) findViewById(com.selective.drive.R.id.selector);
        emptyView = (TextView) findViewById(com.selective.drive.R.id.vehicle_not_found);
    }

    private void refreshBanners() {
        // The done header closes the filter list. It is added as a non-selectable header, which is
        // why both click listeners subtract one from the position.
        View v = View.inflate(this, com.selective.drive.R.layout.header_done, null);
        v.findViewById(com.selective.drive.R.id.done_button).setOnClickListener((view) -> {
            filterListView.setVisibility(View.GONE);
        });
        filterListView.addHeaderView(v, null, false);

        // The first SortOrder constant is the starting sort, both in the title and in the filter.
        setTitleText(getString(com.selective.drive.R.string.HomeActivity_driver_filter_by) + VehicleFilter.SortOrder.values()[0].getLabel(HomeActivity.this));
        filterLoader.setSortOrder(VehicleFilter.SortOrder.values()[0]);
        emptyView.setVisibility(View.GONE);

        refreshLayout.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
                // Load-more is never started.
                return false;
            }

            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
                // Each refresh hides the error banner and restarts the chain from the vehicle list
                // request.
                ViewAnimations.collapse(errorView);
                updateStopTripBanner();
                // Only an installed adapter is flagged, and pendingRefresh is set only in that
                // case.
                if (currentAdapter != null) {
                    if (currentAdapter instanceof HomeVehicleAdapter) {
                        ((HomeVehicleAdapter) currentAdapter).setSearchVisible(true);
                    } else {
                        ((HomeAdapter) currentAdapter).setLoading(true);
                    }
                    pendingRefresh = true;
                }
            }
        });

        setupDriversView.setOnClickListener( view -> {
            Intent intent = new Intent(HomeActivity.this,
                    SetupDriversActivity.class);
            intent.putExtra("isDriver", true);
            startActivity(intent);
        });

        setupDriversCloseButton.setOnClickListener(view -> {
            // Stores the close time, which updateSettingsBanner compares with today's midnight,
            // and then re-evaluates the banner so it hides straight away.
            preferences.edit().putLong("SETUP_DRIVERS_FOOTER_CLOSED", System.currentTimeMillis()).apply();
            updateSettingsBanner();
        });
    }

    private void updateBanners() {
        // Handles the ListRequest response. The chain goes on to showInTripScreenIfNeeded either
        // directly or through the MessageRequest callback.
        vehiclesListener = new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                onVehiclesLoaded((VehiclesResponse) o);
            }

            public void onVehiclesLoaded(VehiclesResponse response) {
                // Replaces the vehicles field with the response's list, then runs the driver
                // redirect and the first-sign-in and setup checks on it.
                vehicles = response.getVehicles();
                doNothing();
                bindDataService();

                // An error message in the model shows the error banner and stops the spinner, but
                // the fleet load still goes ahead.
                if (!TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                    ViewAnimations.expand(errorView);
                    setRefreshing(false);
                    showInTripScreenIfNeeded();
                } else {
                    errorView.setVisibility(View.GONE);

                    // Reset before any geocoding request of this load is counted.
                    pendingRequests = new AtomicInteger(0);
                    // Its response is not used; only success continues to the fleet load. A
                    // failure shows the error, stops the spinner and ends the chain there.
                    spiceManager.execute(new MessageRequest(), new RequestListener() {
                        @Override
                        public void onRequestSuccess(Object o) {
                            onGroupsLoaded((VehicleGroupsResponse) o);
                        }

                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            ViewAnimations.expand(errorView);
                            setRefreshing(false);
                        }

                        public void onGroupsLoaded(VehicleGroupsResponse groupsResponse) {
                            showInTripScreenIfNeeded();
                        }
                    });

                    // Only untracked vehicles with an empty address and a position other than
                    // exactly 0,0 are reverse geocoded. With three such vehicles the counter
                    // reaches 3, and the adapter is notified once, after the third reply.
                    for (final Vehicle vehicle : vehicles) {
                        if (! vehicle.isTracking()) {
                            LatLng location = vehicle.getPosition();
                            if (TextUtils.isEmpty(vehicle.getAddress())
                                    && (location.latitude != 0 || location.longitude != 0)) {

                                pendingRequests.incrementAndGet();
                                spiceManager.execute(new LocationRequest3(location, vehicle), new RequestListener() {
                                    @Override
                                    public void onRequestSuccess(Object o) {
                                        onGeocoded((GeocodingResponse) o);
                                    }

                                    @Override
                                    public void onRequestFailure(SpiceException spiceException) {
                                        // A failed lookup still counts down, so the adapter is
                                        // notified once the remaining lookups finish.
                                        pendingRequests.decrementAndGet();
                                        refreshIfDone();
                                    }

                                    public void onGeocoded(GeocodingResponse response) {
                                        vehicle.setAddress(response.getFullAddress());
                                        pendingRequests.decrementAndGet();
                                        refreshIfDone();
                                    }

                                    // Notifies whichever adapter the RecyclerView shows, and does
                                    // nothing while other lookups are still outstanding.
                                    private void refreshIfDone() {
                                        if (pendingRequests.get() == 0) {
                                            if (groupsRecyclerView.getAdapter() instanceof HomeAdapter) {
                                                groupAdapter.notifyDataSetChanged();
                                            } else {
                                                vehicleAdapter.notifyDataSetChanged();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // The spinner is not stopped here; the fleet request started by
                // showInTripScreenIfNeeded stops it when its chain ends.
                ViewAnimations.expand(errorView);
                NetworkErrorHandler.handleSpiceException(spiceException, HomeActivity.this, "");
                showInTripScreenIfNeeded();
            }
        };
    }

    private void updateSettingsBanner() {
        // Drivers never see the setup banner, and their close timestamp is never changed.
        if (preferences.getString("role", "").equals("driver")) {
            return;
        }
        
        int untrackedCount = VehicleUtils.countUntrackedVehicles(vehicles);
        if (untrackedCount == 0) {
            setupDriversView.setVisibility(View.GONE);
            // With nothing left to set up, the stored close time is dropped, so the banner shows
            // again as soon as an untracked vehicle appears.
            preferences.edit().remove("SETUP_DRIVERS_FOOTER_CLOSED").apply();
        } else {
            // c becomes today's local midnight, keeping the current milliseconds because only
            // hour, minute and second are zeroed.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 00);
            c.set(Calendar.MINUTE, 00);
            c.set(Calendar.SECOND, 00);
            Date d = c.getTime();
            Log.i("Date comparison", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(d));
            long footerClosed = preferences.getLong("SETUP_DRIVERS_FOOTER_CLOSED", 0);
            // A close at 18:00 yesterday is before today's midnight, so the banner returns; a
            // close at 09:00 today keeps it hidden until tomorrow.
            if (footerClosed == 0 || new Date(footerClosed).before(d)) {
                // The count is passed twice: once to pick the plural form and once as the format
                // argument.
                setupDriversTitle.setText(getResources().getQuantityString(
                        com.selective.drive.R.plurals.HomeActivity_driver_accounts_to_setup_count,
                        untrackedCount, untrackedCount));
                setupDriversView.setVisibility(View.VISIBLE);
            } else {
                // banner was closed for the current day
                setupDriversView.setVisibility(View.GONE);
            }
        }
    }

    private void updateStopTripBanner() {
        // Starts the chain by turning the spinner on and sending a ListRequest answered by
        // vehiclesListener.
        setRefreshing(true);
        spiceManager.execute(new ListRequest(), vehiclesListener);
    }

    private void showInTripScreenIfNeeded() {
        // Reloads the fleet and then continues to refreshSettingsIssues on both success and
        // failure, so the group load and the final spinner stop still happen.
        spiceManager.execute(new FleetListRequest(), new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                onFleetLoaded((VehiclesResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                setRefreshing(false);
                refreshSettingsIssues();
            }

            public void onFleetLoaded(VehiclesResponse fleetResponse) {
                // The fleet is copied into the existing list instead of replacing the reference.
                vehicles.clear();
                vehicles.addAll(fleetResponse.getVehicles());
                doNothing();
                bindDataService();

                // The banner and group updates run after the redirect and setup checks, on the
                // fresh fleet.
                updateSettingsBanner();
                refreshSettingsIssues();
            }
        });
    }

    private void refreshSettingsIssues() {
        // This is the last request of the chain, and its response carries the vehicle groups.
        spiceManager.execute(new LatestLocationRequest(), new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                onGroupsLoaded((VehicleGroupsResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                setRefreshing(false);
            }

            public void onGroupsLoaded(VehicleGroupsResponse groupsResponse) {
                // Groups are replaced and sorted in their natural order before the adapter is
                // rebuilt, so the new adapter gets the sorted list.
                groups = groupsResponse.getVehicleGroups();
                Collections.sort(groups);
                // Rebuilds the adapter for viewMode, then hands the vehicles to the filter, whose
                // callback from onCreate feeds filtered lists into the adapters.
                initCrashReporting();
                filterLoader.setVehicles(vehicles);
                setRefreshing(false);
            }
        });
    }

    private void initCrashReporting() {
        // Installs the adapter that matches the current viewMode.
        requestStoragePermission(viewMode);
    }

    private void requestStoragePermission(int groupBy) {
        // Each case builds a new adapter over the current vehicles and groups, carries
        // pendingRefresh over, records it as currentAdapter and installs it. Cases 1 and 2 also
        // pass the current sort label.
        switch (groupBy) {
            case 1:
                vehicleAdapter = new HomeVehicleAdapter(HomeActivity.this, vehicles, groups, this, filterLoader.getSortOrder().getLabel(this));
                vehicleAdapter.setSearchVisible(pendingRefresh);
                currentAdapter = vehicleAdapter;
                groupsRecyclerView.setAdapter(vehicleAdapter);
                break;
            case 2:
                // The grouped adapter gets its own fresh child vehicle adapter instead of the
                // vehicleAdapter field.
                groupAdapter = new HomeAdapter(HomeActivity.this, new HomeVehicleAdapter(this, this), groupsRecyclerView, vehicles, groups, this, filterLoader.getSortOrder().getLabel(this));
                groupAdapter.setLoading(pendingRefresh);
                currentAdapter = groupAdapter;
                groupsRecyclerView.setAdapter(groupAdapter);
                break;
            default:
                vehicleAdapter = new HomeVehicleAdapter(HomeActivity.this, vehicles, groups, this);
                vehicleAdapter.setSearchVisible(pendingRefresh);
                currentAdapter = vehicleAdapter;
                groupsRecyclerView.setAdapter(vehicleAdapter);
                break;
        }
    }

    private void doNothing() {
        // Redirects only when the role is driver, exactly one vehicle is loaded, and its id equals
        // the stored vehicle_id, which defaults to -1 when none is stored. The activity then
        // finishes, so back does not return here.
        if (preferences.getString("role", "").equals("driver")
                && vehicles.size() == 1
                && vehicles.get(0).getVehicleId() == preferences.getLong("vehicle_id", -1)) {
            SelectedVehicleStore.setVehicleId(vehicles.get(0).getVehicleId());
            Intent intent = new Intent(HomeActivity.this,
                    DriverActivity.class);
            intent.putExtra("_id", vehicles.get(0).getVehicleId());
            startActivity(intent);
            finish();
        }
    }

    private void bindDataService() {
        // The first-sign-in dialog appears at most once, for owners and dispatchers with an
        // untracked vehicle, because the flag is cleared right after it is shown.
        if (VehicleUtils.hasUntrackedVehicle(vehicles)) {
            String role = preferences.getString("role", "");
            if (preferences.getBoolean("first_sign_in", false)
                    && (role.equals("owner") || role.equals("dispatch"))) {
                FirstSignInDialog dialog = new FirstSignInDialog(vehicles);
                dialog.show(getSupportFragmentManager(), FirstSignInDialog.class.getSimpleName());
                preferences.edit().putBoolean("first_sign_in", false).apply();
            }
        }
        // When no vehicle is tracked and VehicleUtils.hasNoVehicles() is false, the setup screen
        // opens. SINGLE_TOP stops repeated calls from stacking a second copy while it is already
        // on top.
        if (!VehicleUtils.anyVehicleTracked(vehicles)
                && ! VehicleUtils.hasNoVehicles()) {
            startActivity(new Intent(this, SetupDriversActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
    }

    @Override
    public void navigateUp() {
        // Up is shown as a map icon and opens the drivers' locations screen.
        startActivity(new Intent(this, DriversLocationsActivity.class));
    }

    private void setRefreshing(final boolean refreshing) {
        if (refreshing) {
            refreshLayout.beginRefreshing();
        } else {
            refreshLayout.endRefreshing();
        }
    }

    private ArrayAdapter<String> unbindDataService() {
        // There is one entry per SortOrder in declaration order, so a list position minus the
        // header maps straight back into values().
        List<String> values = new ArrayList<>();
        for (VehicleFilter.SortOrder sortOrder : VehicleFilter.SortOrder.values()) {
            values.add(sortOrder.getLabel(this));
        }
        return new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, values);
    }

    private ArrayAdapter<String> finishIfNotLoggedIn() {
        // Groups comes first and vehicles second, and createViewClickListener relies on this
        // order.
        List<String> views = new ArrayList<>();
        views.add(getString(com.selective.drive.R.string.HomeActivity_driver_groups));
        views.add(getString(com.selective.drive.R.string.HomeActivity_driver_vehicles));
        return new ArrayAdapter<>(HomeActivity.this,
                android.R.layout.simple_list_item_1, views);
    }

    private AdapterView.OnItemClickListener createFilterClickListener() {
        return (adapterView, view, i, l) -> {
            // Position 0 is the done header, so i is shifted by one: tapping the first sort entry
            // gives i = 1 and values()[0].
            VehicleFilter.SortOrder sortOrder = VehicleFilter.SortOrder.values()[i - 1];
            String sortLabel = sortOrder.getLabel(HomeActivity.this);
            if (currentAdapter != null) {
                if (currentAdapter instanceof HomeVehicleAdapter) {
                    ((HomeVehicleAdapter) currentAdapter).setSortLabel(sortLabel);
                } else {
                    ((HomeAdapter) currentAdapter).setViewByLabel(sortLabel);
                }
            }
            setTitleText(getString(com.selective.drive.R.string.HomeActivity_driver_filter_by) + sortLabel);
            // The search query is cleared whenever the sort changes.
            filterLoader.setQuery("");
            filterLoader.setSortOrder(sortOrder);
            filterListView.setVisibility(View.GONE);
        };
    }

    private AdapterView.OnItemClickListener createViewClickListener() {
        return (adapterView, view, i, l) -> {
            // Position 1, the first entry below the header, selects groups (viewMode 2); any other
            // entry selects vehicles (viewMode 1).
            if(i - 1 == 0) {
                AnalyticsTracker.trackEvent(HomeActivity.this, "View by Groups selected");
                viewMode = 2;
            } else {
                AnalyticsTracker.trackEvent(HomeActivity.this, "View by Vehicle selected");
                viewMode = 1;
            }
            requestStoragePermission(viewMode);
            filterLoader.setQuery("");
            filterListView.setVisibility(View.GONE);
        };
    }

    @Override
    public void initPreferences() {
        // The list is shared with buildMenuItems. Each opening swaps in the sort adapter and
        // listener, and a call while the list is visible just hides it.
        if (filterListView.getVisibility() == View.GONE) {
            filterListView.setAdapter(unbindDataService());
            filterListView.setVisibility(View.VISIBLE);
            filterListView.setOnItemClickListener(createFilterClickListener());
            filterListView.requestFocus();
        } else {
            filterListView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSearchChanged(String searchText) {
        // Ignored until onCreate has created the filter.
        if (filterLoader != null) {
            filterLoader.setQuery(searchText);
        }
    }

    @Override
    public void buildMenuItems() {
        // The same toggle as initPreferences, but offering the groups or vehicles view choices.
        if (filterListView.getVisibility() == View.GONE) {
            filterListView.setAdapter(finishIfNotLoggedIn());
            filterListView.setVisibility(View.VISIBLE);
            filterListView.setOnItemClickListener(createViewClickListener());
            filterListView.requestFocus();
        } else {
            filterListView.setVisibility(View.GONE);
        }
    }
}
