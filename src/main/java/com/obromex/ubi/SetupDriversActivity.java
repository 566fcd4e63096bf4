/*
 * Shows a checklist of setup tasks: an optional instructions header, an account-activation row,
 * and one row per device type (smartphone, ibeacon, ble, obd) counting vehicles whose device is
 * not ready. Vehicles come first from the local database, then from a vehicle list request that
 * runs alongside a user list request on each pull-to-refresh; rows are rebuilt only after both
 * requests succeed. A rebuild groups not-ready vehicles by device type, then setupToolbar adds or
 * removes entries in setupItems, and the adapter renders each entry by its enum value. A receiver
 * registered from onResume to onPause reloads vehicles from the database and rebuilds the rows.
 */
package com.obromex.ubi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.request.CheckStatusRequest;
import com.obromex.dd.networking.request.EventListRequest;
import com.obromex.dd.networking.request.ListRequest;
import com.obromex.dd.networking.responses.UsersResponse;
import com.obromex.dd.networking.responses.VehiclesResponse;
import com.obromex.ubi.adapters.VehicleListAdapter;
import com.obromex.ubi.adapters.holders.InviteHolder;
import com.obromex.ubi.adapters.holders.ModalHeaderHolder;
import com.obromex.ubi.adapters.holders.SectionHeaderHolder;
import com.obromex.ubi.customviews.BGARefreshLayoutWithHolder;
import com.obromex.ubi.utils.DialogHelper;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.ViewAnimations;
import com.obromex.ubi.utils.VehicleUtils;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetupDriversActivity extends MainActivity {

    /**
     * Row kinds, in the order they are added to setupItems rather than the order declared here.
     */
    private enum SetupItem {
        HEADER, ACTIVATE_ACCOUNT, SMARTPHONES, IBECON, ZEPHYR_BLE, OBD;
    }

    /**
     * Row order on screen is the order in this list: HEADER goes in first after a clear,
     * ACTIVATE_ACCOUNT right after it, and each device row is appended when its type first has
     * vehicles.
     */
    private List<SetupItem> setupItems;
    private SetupItemsAdapter itemsAdapter;

    /**
     * Device type string to the vehicles of that type whose device is not ready; rebuilt from
     * vehicles on every initPreferences call.
     */
    private Map<String, List<Vehicle>> vehiclesByType = new HashMap<>();
    private List<Vehicle> vehicles;

    /**
     * fetching blocks a second load round while one is running; driversLoaded and vehiclesLoaded
     * are each set by their own request, and both must be true before rows are rebuilt.
     */
    private boolean fetching = false, driversLoaded = false, vehiclesLoaded = false;
    /**
     * Counts last shown per device type, compared with fresh counts in setupToolbar to decide
     * whether a row must be added.
     */
    private int smartphoneCount = 0, ibeaconCount = 0, obdCount = 0, bleCount = 0;

    private BroadcastReceiver vehicleUpdateReceiver;

    private TextView emptyView;
    private BGARefreshLayoutWithHolder refreshLayout;

    /**
     * Keeps the empty view hidden when the activation row is the only task left.
     */
    private boolean accountActivationPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_setup_drivers);
        super.onCreate(savedInstanceState);
        setTitleText(getResources().getString(R.string.setup_drivers_header_title));

        emptyView = (TextView)findViewById(R.id.no_setup_tasks);

        refreshLayout = (BGARefreshLayoutWithHolder) findViewById(R.id.refresh);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        setupItems = new ArrayList<>();
        // Seeds the list from the local database before any network reload, so rows can be built on
        // first display.
        vehicles = UBIApplication.getDatabase().getVehicles();
        // Shows the up button only when VehicleUtils reports some vehicle as tracked; runs again
        // after each network vehicle load.
        sendBackgroundBroadcast();

        itemsAdapter = new SetupItemsAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(itemsAdapter);

        // Builds rows from the database data at once, so the list is filled before the first
        // network round ends.
        initPreferences();

        refreshLayout.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout layout) {
                // Loading more is not supported: any running refresh is ended and false is
                // returned.
                if(refreshLayout.isRefreshing()) refreshLayout.endRefreshing();
                return false;
            }

            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout layout) {
                // A pull while a round is already running is ignored, so the two requests are
                // never doubled.
                if (!fetching) {
                    buildMenuItems();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Zeroing the counts makes every type that has vehicles count as changed on the next
        // rebuild, so its row is added again.
        smartphoneCount = 0;
        ibeaconCount = 0;
        obdCount = 0;
        bleCount = 0;

        // Each resume starts a reload through the refresh layout; its begin-refreshing callback is
        // what calls buildMenuItems.
        refreshLayout.beginRefreshing();
        vehicleUpdateReceiver = new VehicleUpdateReceiver();
        // Registered on every resume and unregistered in onPause, so database updates are only
        // applied while the screen is in the foreground.
        registerReceiver(vehicleUpdateReceiver, new IntentFilter("com.obromex.updateVehicles"));
        setSelectedMenuItem(DrawerItem.SETUP_DRIVER);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(vehicleUpdateReceiver);
    }


    private void initPreferences() {
        vehiclesByType = groupByDeviceType(vehicles);
        setupToolbar();
    }


    /**
     * Runs the user and vehicle requests side by side; each success sets its own flag and calls
     * updateBanners, which rebuilds only when both flags are true. Example: vehicles arrive first,
     * giving vehiclesLoaded true and driversLoaded false, so nothing happens; when users arrive,
     * both are true and the rows are rebuilt. Any failure ends the round through stopFetching.
     */
    private void buildMenuItems() {
        // fetching is set before beginRefreshing, so if that call reaches the delegate, the
        // delegate sees a round in progress and does not start a second one.
        fetching = true;
        if (!refreshLayout.isRefreshing()) refreshLayout.beginRefreshing();

        // Both flags are reset so a success from an earlier round cannot complete this one.
        vehiclesLoaded = false;
        driversLoaded = false;

        // The user list is used only as a success gate; its users are not stored.
        spiceManager.execute(new EventListRequest(0, 0, null, null), new RequestListener() {

            @Override
            public void onRequestSuccess(Object result) {
                onUsersLoaded((UsersResponse) result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                NetworkErrorHandler.handleSpiceException(spiceException, SetupDriversActivity.this, "");
                stopFetching();
            }

            public void onUsersLoaded(UsersResponse usersResponse) {
                // On a null response driversLoaded stays false, so rows are not rebuilt and
                // the round ends so a later pull can reload.
                if (usersResponse == null || usersResponse.getUsers() == null) {
                    Toast.makeText(SetupDriversActivity.this, getResources().getString(R.string.setup_drivers_cant_load_users), Toast.LENGTH_SHORT).show();
                    stopFetching();
                } else {
                    driversLoaded = true;
                    updateBanners();
                }
            }
        });

        spiceManager.execute(new ListRequest(), new RequestListener() {

            @Override
            public void onRequestSuccess(Object result) {
                onVehiclesLoaded((VehiclesResponse) result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                NetworkErrorHandler.handleSpiceException(spiceException, SetupDriversActivity.this, "");
                stopFetching();
            }

            public void onVehiclesLoaded(VehiclesResponse vehiclesResponse) {
                vehiclesLoaded = true;
                // The network list replaces the database list for grouping, for the header count
                // and for the back-button check.
                vehicles = vehiclesResponse.getVehicles();

                updateBanners();
                sendBackgroundBroadcast();
            }
        });
    }

    private void sendBackgroundBroadcast() {
        setUpButtonVisible(VehicleUtils.anyVehicleTracked(vehicles));
    }

    /**
     * Only vehicles whose device is not ready are grouped, keyed by getDeviceType. Example: two
     * not-ready "obd" vehicles and one ready "smartphone" give {"obd": [a, b]}, so the smartphone
     * type counts as 0.
     */
    private Map<String, List<Vehicle>> groupByDeviceType(List<Vehicle> v) {
        Map<String, List<Vehicle>> vehiclesGroup = new HashMap<>();

        for (Vehicle vehicle : v) {
            if (!vehicle.isDeviceReady()) {    // for invite banner, we work with untracked vehicles
                // Fetch-or-create the type's list; putting it back is needed only the first time,
                // when the list is new.
                List<Vehicle> list = vehiclesGroup.get(vehicle.getDeviceType());
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(vehicle);
                vehiclesGroup.put(vehicle.getDeviceType(), list);
            }
        }
        return vehiclesGroup;
    }

    /**
     * Brings setupItems in line with the current status preference and the per-type counts, then
     * shows or hides the empty view.
     */
    private void setupToolbar() {
        // After a clear this puts HEADER at index 0 unless it was dismissed, which keeps the add
        // at index 1 below in range.
        refreshBanners();

        // The activation row is added once, only for owners whose stored status is
        // "awaiting_for_confirmation": right after the header if the header is still shown,
        // otherwise at the end.
        if (VehicleUtils.isOwner() && UBIApplication.getPreferences().getString("status", "").equals("awaiting_for_confirmation")
                && !setupItems.contains(SetupItem.ACTIVATE_ACCOUNT)) {
            accountActivationPending = true;
            if(!preferences.getBoolean("SetupDriversActivty_header_closed", false)) {
                setupItems.add(1, SetupItem.ACTIVATE_ACCOUNT);
            } else {
                setupItems.add(SetupItem.ACTIVATE_ACCOUNT);
            }
            itemsAdapter.notifyDataSetChanged();
        } else if (setupItems.contains(SetupItem.ACTIVATE_ACCOUNT) && !UBIApplication.getPreferences().getString("status", "").equals("awaiting_for_confirmation")) {
            accountActivationPending = false;
            setupItems.remove(SetupItem.ACTIVATE_ACCOUNT);
            itemsAdapter.notifyDataSetChanged();
        }


        // Each device block adds its row when the count changed to a non-zero value, and drops it
        // when the count is 0. A type missing from the map counts as 0.
        {
            int count = countOf("smartphone");
            // Example: smartphoneCount is 2 and the fresh count is 3, so the count is stored and
            // the existing row kept. If the fresh count is 0, the else branch stores 0 and removes
            // the row. An unchanged non-zero count also takes the else branch and only stores the
            // value.
            if (count != smartphoneCount && count > 0) {
                smartphoneCount = count;
                if (!setupItems.contains(SetupItem.SMARTPHONES)) {
                    setupItems.add(SetupItem.SMARTPHONES);
                }
            } else {
                smartphoneCount = count;
                if(smartphoneCount == 0 && setupItems.contains(SetupItem.SMARTPHONES)) {
                    setupItems.remove(SetupItem.SMARTPHONES);
                }
            }
            itemsAdapter.notifyDataSetChanged();
        }

        {
            int count = countOf("ibeacon");
            if (count != ibeaconCount && count > 0) {
                ibeaconCount = count;
                if (!setupItems.contains(SetupItem.IBECON)) {
                    setupItems.add(SetupItem.IBECON);
                }
            } else {
                ibeaconCount = count;
                if(ibeaconCount == 0 && setupItems.contains(SetupItem.IBECON)) {
                    setupItems.remove(SetupItem.IBECON);
                }
            }
            itemsAdapter.notifyDataSetChanged();
        }

        {
            int count = countOf("ble");
            if (count != bleCount && count > 0) {
                bleCount = count;
                if (!setupItems.contains(SetupItem.ZEPHYR_BLE)) {
                    setupItems.add(SetupItem.ZEPHYR_BLE);
                }
            } else {
                bleCount = count;
                if(bleCount == 0 && setupItems.contains(SetupItem.ZEPHYR_BLE)) {
                    setupItems.remove(SetupItem.ZEPHYR_BLE);
                }
            }
            itemsAdapter.notifyDataSetChanged();
        }

        {
            int count = countOf("obd");
            if (count != obdCount && count > 0) {
                obdCount = count;
                if (!setupItems.contains(SetupItem.OBD)) {
                    setupItems.add(SetupItem.OBD);
                }
            } else {
                obdCount = count;
                if(obdCount == 0 && setupItems.contains(SetupItem.OBD)) {
                    setupItems.remove(SetupItem.OBD);
                }
            }
            itemsAdapter.notifyDataSetChanged();
        }

        // With no device tasks and no pending activation, the list is reset to at most the header,
        // and the empty view is shown below it.
        if(smartphoneCount > 0 ||  ibeaconCount > 0 || obdCount > 0 || bleCount > 0 || accountActivationPending) {
            emptyView.setVisibility(View.GONE);
        } else {
            setupItems.clear();
            refreshBanners();
            emptyView.setVisibility(View.VISIBLE);
            itemsAdapter.notifyDataSetChanged();
        }
        itemsAdapter.notifyDataSetChanged();
    }

    /**
     * Adds HEADER at the end, only if the user has not closed it and it is not already listed.
     */
    private void refreshBanners() {
        if(!preferences.getBoolean("SetupDriversActivty_header_closed", false) && !setupItems.contains(SetupItem.HEADER))
            setupItems.add(SetupItem.HEADER);
    }

    /**
     * Called by both request callbacks; acts only once both have succeeded, then ends the round
     * and the refresh animation.
     */
    private void updateBanners() {
        if (vehiclesLoaded && driversLoaded) {
            fetching = false;

            initPreferences();

            if (refreshLayout.isRefreshing()) refreshLayout.endRefreshing();
        }
    }

    private void stopFetching() {
        fetching = false;
        if (refreshLayout.isRefreshing()) refreshLayout.endRefreshing();
    }

    /**
     * A type missing from the map counts as 0.
     */
    private int countOf(String type) {
        List<Vehicle> list = vehiclesByType.get(type);
        return list == null ? 0 : list.size();
    }

    @Override
    public void navigateUp() {
        onBackPressed();
    }

    /**
     * When no vehicle is tracked and VehicleUtils reports the user has vehicles, back opens the
     * home screen instead of leaving this activity; otherwise the usual back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (!VehicleUtils.anyVehicleTracked(vehicles) && !VehicleUtils.hasNoVehicles()) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Maps setupItems to rows: OBD, HEADER and ACTIVATE_ACCOUNT get view types 1, 2 and 3, and the
     * other device rows share type -1. Every device row uses SectionHeaderHolder, and the OBD row
     * also gets the OBD setup layout inside its container.
     */
    private class SetupItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * One flag for the whole adapter, read and toggled only by the OBD row.
         */
        private boolean expanded = false;

        @Override
        public int getItemViewType(int position) {
            switch (setupItems.get(position)) {
                case OBD:
                    return 1;
                case HEADER:
                    return 2;
                case ACTIVATE_ACCOUNT:
                    return 3;
                default:
                    return -1;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if(viewType == 2) {
                return new ModalHeaderHolder(LayoutInflater.from(SetupDriversActivity.this)
                        .inflate(R.layout.item_instructions_header, parent, false));
            } else if (viewType == 3) {
                return new InviteHolder(LayoutInflater.from(SetupDriversActivity.this)
                        .inflate(R.layout.item_big_numbered_activate_account, parent, false));
            } else {
                SectionHeaderHolder holder = new SectionHeaderHolder(LayoutInflater.from(SetupDriversActivity.this)
                        .inflate(R.layout.item_big_numbered_arrow, parent, false));

                // Only the OBD row needs the extra layout; for other device rows the container is
                // hidden in bindItem.
                if (viewType == 1) {
                    // add OBD setup layout to base layout
                    View view = LayoutInflater.from(SetupDriversActivity.this).inflate(R.layout.obd_setup_layout, holder.containerView, false);
                    holder.containerView.addView(view);
                }

                return holder;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if(holder instanceof SectionHeaderHolder) {
                bindItem((SectionHeaderHolder) holder, position);
            } else if (holder instanceof ModalHeaderHolder) {
                bindHeader((ModalHeaderHolder) holder);
            } else if (holder instanceof InviteHolder) {
                bindActivateAccount((InviteHolder) holder);
            }
        }


        void bindHeader(ModalHeaderHolder headerHolder) {
            // The untracked count from VehicleUtils both selects the plural form and fills its
            // placeholder; it comes from the whole vehicle list, not from the per-type counts.
            headerHolder.titleView.setText(getResources().getQuantityString(R.plurals.items_to_complete, VehicleUtils.countUntrackedVehicles(vehicles), VehicleUtils.countUntrackedVehicles(vehicles)));
            headerHolder.bodyView.setVisibility(View.GONE);
            headerHolder.closeButton.setOnClickListener(v -> {
                // The stored flag stops refreshBanners from adding HEADER again; the entry stays
                // in setupItems until the next clear and is only hidden by the collapse animation.
                preferences.edit().putBoolean("SetupDriversActivty_header_closed", true).apply();
                ViewAnimations.collapse(headerHolder.headerView);
            });
        }

        void bindActivateAccount(InviteHolder inviteHolder) {
            inviteHolder.titleView.setText(getString(R.string.activate_account_text));
            inviteHolder.subtitleView.setText(getString(R.string.check_email_text));
            // The activation task always shows the number 1.
            inviteHolder.countView.setText(String.valueOf(1));

            inviteHolder.resendButton.setOnClickListener(v -> {
                // The button runs a status check; a true result reloads the rows and shows a
                // success dialog, while false does nothing.
                spiceManager.execute(new CheckStatusRequest(), new RequestListener() {
                    @Override
                    public void onRequestSuccess(Object result) {
                        onActivated((Boolean)result);
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        NetworkErrorHandler.handleSpiceException(spiceException, SetupDriversActivity.this, "");
                    }

                    public void onActivated(Boolean activated) {
                        if (activated) {
                            // The reload drops the activation row only if the stored status
                            // preference has already changed by the time setupToolbar runs.
                            buildMenuItems();
                            DialogHelper.showTitledMessageDialog(getSupportFragmentManager(),
                                    getString(R.string.success),
                                    getString(R.string.addDevice_check_email) + " " + getString(R.string.addDevice_check_email_to_confirm),
                                    SetupDriversActivity.this);
                        }
                    }
                });
            });
        }


        /**
         * Fills a device row from the count fields; tapping smartphone, ibeacon or ble opens
         * SetupDriverActivity with a DEVICE_TYPE equal to that type's key in vehiclesByType.
         */
        void bindItem(SectionHeaderHolder holder, int position) {
            final Resources res = getResources();
            switch (setupItems.get(position)) {
                case SMARTPHONES:
                    holder.titleView.setText(getResources().getString(R.string.device_type_smartphone));
                    holder.subtitleView.setText(res.getQuantityString(R.plurals.driver_to_invite, smartphoneCount, smartphoneCount));
                    holder.countView.setText(String.valueOf(smartphoneCount));

                    holder.containerView.setVisibility(View.GONE);
                    holder.itemView.setOnClickListener(v -> {
                        Intent intent = new Intent(SetupDriversActivity.this, SetupDriverActivity.class);
                        intent.putExtra("DEVICE_TYPE", "smartphone");
                        startActivity(intent);
                    });
                    break;
                case IBECON:
                    holder.titleView.setText(getResources().getString(R.string.beacon));
                    holder.subtitleView.setText(res.getQuantityString(R.plurals.driver_to_invite, ibeaconCount, ibeaconCount));
                    holder.countView.setText(String.valueOf(ibeaconCount));

                    holder.containerView.setVisibility(View.GONE);
                    holder.itemView.setOnClickListener(v -> {
                        Intent intent = new Intent(SetupDriversActivity.this, SetupDriverActivity.class);
                        intent.putExtra("DEVICE_TYPE", "ibeacon");
                        startActivity(intent);
                    });
                    break;
                case ZEPHYR_BLE:
                    holder.titleView.setText(getResources().getString(R.string.zephyr_ble));
                    holder.subtitleView.setText(res.getQuantityString(R.plurals.driver_to_invite, bleCount, bleCount));
                    holder.countView.setText(String.valueOf(bleCount));

                    holder.containerView.setVisibility(View.GONE);
                    holder.itemView.setOnClickListener(v -> {
                        Intent intent = new Intent(SetupDriversActivity.this, SetupDriverActivity.class);
                        intent.putExtra("DEVICE_TYPE", "ble");
                        startActivity(intent);
                    });
                    break;
                case OBD:
                    holder.titleView.setText(getResources().getString(R.string.vehicle_tracking_device));
                    holder.subtitleView.setText(res.getQuantityString(R.plurals.installs_needed, obdCount, obdCount));
                    holder.countView.setText(String.valueOf(obdCount));

                    // Restores the open or closed state when a recycled holder is bound again.
                    holder.containerView.setVisibility(expanded ? View.VISIBLE : View.GONE);
                    holder.itemView.setOnClickListener(v -> {
                        // Opening rebuilds the inner list from the obd vehicles each time, so it
                        // shows the latest grouping.
                        if (!expanded) {
                            holder.containerView.setVisibility(View.VISIBLE);
                            RecyclerView vehicleWithOBDDeviceList = (RecyclerView) holder.containerView.findViewById(R.id.recyclerView);
                            vehicleWithOBDDeviceList.setLayoutManager(new LinearLayoutManager(SetupDriversActivity.this));

                            VehicleListAdapter adapter   = new VehicleListAdapter(vehiclesByType.get("obd"), SetupDriversActivity.this);
                            int                itemHeight = adapter.measureItemHeight();

                            // The inner list is given a fixed height that fits every item inside
                            // the outer list, for example 3 vehicles at 72 px each give 216 px.
                            vehicleWithOBDDeviceList.getLayoutParams().height = adapter.getItemCount() * itemHeight;
                            vehicleWithOBDDeviceList.setAdapter(adapter);
                        } else {
                            holder.containerView.setVisibility(View.GONE);
                        }
                        expanded = !expanded;
                    });
                    break;
            }
        }


        @Override
        public int getItemCount() {
            return setupItems.size();
        }
    }

    /**
     * Reloads vehicles from the database and rebuilds the rows without a network round; fetching
     * is not touched.
     */
    class VehicleUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            vehicles = UBIApplication.getDatabase().getVehicles();
            initPreferences();
        }
    }
}
