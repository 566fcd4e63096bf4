/*
 * onCreate finds the title bar, drawer and banner views that setContentView inflated, so that call
 * must come first. It then builds the drawer list for the stored role, shows the menu logo and
 * applies the stored title bar colours. While resumed, a receiver listens for vehicle updates,
 * tracking state, Bluetooth and location-provider changes; each one refreshes the drawer labels
 * and the issue banners. The spice manager runs between onStart and onStop, and the vehicle is
 * read lazily from SelectedVehicleStore.
 */
package com.obromex.ubi;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.NetworkingService;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.banner.NotificationBanner;
import com.obromex.ubi.utils.AppUtils;
import com.obromex.ubi.utils.DeviceUtils;
import com.octo.android.robospice.SpiceManager;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the signed-in screens: a title bar (menu button, up button, title), a row of banners
 * and a side drawer whose items open the app's screens. A subclass sets its layout before
 * super.onCreate; setContentView puts that layout into this screen's frame, so the title bar,
 * banners and drawer are there for every subclass. Also holds the spice manager the screens and
 * their fragments send requests through, and the vehicle the screen is about.
 */
public class MainActivity extends AppCompatActivity {

    /** The drawer's entries; each opens one screen. */
    public enum DrawerItem {
        /**
         * The drawer's order comes from buildMenu, not from the order of these constants.
         */
        HOME(R.string.menu_home),
        VEHICLE_MANAGEMENT(R.string.vehicle_management),
        USER_MANAGEMENT(R.string.title_system_users),
        GROUP_MANAGEMENT(R.string.MENU_GROUPS),
        SETUP_DRIVER(R.string.menu_setup_drivers),
        ADD_DEVICE(R.string.MENU_ADD_DEVICES),
        TRIP_TAG(R.string.MENU_TRIP_LOGS),
        TRIPS_NOT_MINE(R.string.MENU_NOT_MY_TRIPS),
        NOTIFICATION_SETTINGS(R.string.MENU_NOTIFICATIONS),
        FINDAMECHANIC(R.string.menu_find_mechanic),
        TRACKING_STATE(R.string.menu_tracking),
        PROFILE(R.string.MENU_PROFILE),
        APP_SETTINGS(R.string.menu_app_settings),
        HELP(R.string.menu_help),
        SIGN_OUT(R.string.menu_sign_out);

        /**
         * String resource for the drawer label; MenuAdapter replaces the tracking entry's label
         * with one that includes its on/off state.
         */
        final int labelRes;

        DrawerItem(int labelRes) {
            this.labelRes = labelRes;
        }
    }

    /**
     * Public so fragments can send requests through their host; started in onStart and stopped in
     * onStop.
     */
    public final SpiceManager spiceManager = new SpiceManager(NetworkingService.class);
    protected SharedPreferences preferences;
    protected UBIApplication application;
    protected ImageButton upButton;
    protected BaseAdapter menuAdapter;

    private DrawerLayout drawerLayout;
    private ImageButton menuButton;
    private TextView titleView;
    private View toolbar;
    private ViewGroup bannerContainer;
    /**
     * Rendered in list order; setUpBanner adds one only when contains finds no equal banner.
     */
    private final ArrayList<NotificationBanner> banners = new ArrayList<>();
    private final List<DrawerItem> menuItems = new ArrayList<>();
    /**
     * The entry shown as selected; choosing it again only closes the drawer. Subclasses set it
     * through setSelectedMenuItem.
     */
    private DrawerItem selectedItem;
    /**
     * Cache for getVehicle; it stays null until set or found.
     */
    private Vehicle vehicle;

    /**
     * Registered only between onResume and onPause.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBroadcast(intent);
        }
    };

    /** The subclass's layout goes into the frame under the title bar and banners. */
    @Override
    public void setContentView(int layoutResID) {
        // The no-title feature has to be requested before any content is set, or the framework
        // throws; the title bar comes from main_base instead.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(R.layout.main_base);
        // The subclass layout is attached inside main_frame.
        LayoutInflater.from(this).inflate(layoutResID, (ViewGroup) findViewById(R.id.main_frame), true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // By this point the subclass has already called setContentView, so the lookups below find
        // main_base's views.
        super.onCreate(savedInstanceState);
        application = (UBIApplication) getApplication();
        preferences = UBIApplication.getPreferences();

        drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
        toolbar = findViewById(R.id.main_toolbar);
        titleView = (TextView) findViewById(R.id.main_title);
        menuButton = (ImageButton) findViewById(R.id.main_menu_button);
        upButton = (ImageButton) findViewById(R.id.main_up_button);
        bannerContainer = (ViewGroup) findViewById(R.id.main_banners);

        // Hidden by default; subclasses show it with setUpButtonVisible.
        upButton.setVisibility(View.GONE);
        upButton.setOnClickListener(v -> navigateUp());
        menuButton.setOnClickListener(v -> {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                menuButton.setImageResource(R.drawable.ic_menu_close);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                menuButton.setImageResource(R.drawable.ic_menu);
            }
        });

        // The list is built once per onCreate, so a role change only shows in a new activity.
        buildMenu();
        ListView menuList = (ListView) findViewById(R.id.main_menu_list);
        menuAdapter = new MenuAdapter();
        menuList.setAdapter(menuAdapter);
        // The click position indexes menuItems directly, the same list the adapter draws from.
        menuList.setOnItemClickListener((parent, view, position, id) -> onMenuItemClicked(menuItems.get(position)));

        // The logo loads only when a URL is stored; ImageLoader gets a default configuration if
        // nothing has initialised it yet.
        if (!TextUtils.isEmpty(preferences.getString("menu_logo", ""))) {
            if (!ImageLoader.getInstance().isInited()) {
                ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(getApplicationContext()).build());
            }
            ImageLoader.getInstance().displayImage(preferences.getString("menu_logo", ""), (ImageView) findViewById(R.id.main_menu_logo));
        }

        applyTitleBarStyle();
    }

    /** The drawer's entries for the signed-in role. */
    private void buildMenu() {
        // A "driver" gets HOME, TRIP_TAG and the seven common entries (nine in all), plus
        // TRIPS_NOT_MINE with a vehicle. "owner" adds the four management entries and ADD_DEVICE;
        // any other role, including empty, gets the management entries without ADD_DEVICE.
        String role = preferences.getString("role", "");
        // Clearing first keeps a second call from duplicating entries.
        menuItems.clear();
        menuItems.add(DrawerItem.HOME);
        if (!"driver".equals(role)) {
            menuItems.add(DrawerItem.VEHICLE_MANAGEMENT);
            menuItems.add(DrawerItem.USER_MANAGEMENT);
            menuItems.add(DrawerItem.GROUP_MANAGEMENT);
            menuItems.add(DrawerItem.SETUP_DRIVER);
            if ("owner".equals(role)) {
                menuItems.add(DrawerItem.ADD_DEVICE);
            }
        }
        menuItems.add(DrawerItem.TRIP_TAG);
        if (preferences.getLong("vehicle_id", 0) > 0) {
            // trips recorded for the user's own vehicle that the user says someone else drove
            menuItems.add(DrawerItem.TRIPS_NOT_MINE);
        }
        menuItems.add(DrawerItem.NOTIFICATION_SETTINGS);
        menuItems.add(DrawerItem.FINDAMECHANIC);
        menuItems.add(DrawerItem.TRACKING_STATE);
        menuItems.add(DrawerItem.PROFILE);
        menuItems.add(DrawerItem.APP_SETTINGS);
        menuItems.add(DrawerItem.HELP);
        menuItems.add(DrawerItem.SIGN_OUT);
    }

    private void onMenuItemClicked(DrawerItem item) {
        drawerLayout.closeDrawer(GravityCompat.START);
        // Tapping the selected entry only closes the drawer.
        if (item == selectedItem) {
            return;
        }
        // The role picks which of the two notification screens opens.
        boolean driver = "driver".equals(preferences.getString("role", ""));
        Class<?> screen = null;
        switch (item) {
            // HOME and SIGN_OUT leave screen null, so no activity is started after the switch.
            case HOME:
                UBIApplication.navigateToHome(this);
                break;
            case VEHICLE_MANAGEMENT:
                screen = AssignVehicleDriverActivity.class;
                break;
            case USER_MANAGEMENT:
                screen = UserActivity.class;
                break;
            case GROUP_MANAGEMENT:
                screen = GroupManagementActivity.class;
                break;
            case SETUP_DRIVER:
                screen = SetupDriversActivity.class;
                break;
            case ADD_DEVICE:
                screen = AddDeviceActivity.class;
                break;
            case TRIP_TAG:
                screen = TripLogActivity.class;
                break;
            case TRIPS_NOT_MINE:
                screen = TripsNotMineActivity.class;
                break;
            case NOTIFICATION_SETTINGS:
                screen = driver ? NotificationSettingActivity.class : NotificationSettingsActivity.class;
                break;
            case FINDAMECHANIC:
                screen = FindMechanicActivity.class;
                break;
            case TRACKING_STATE:
                screen = TrackingSettingsActivity.class;
                break;
            case PROFILE:
                screen = SettingsActivity.class;
                break;
            case APP_SETTINGS:
                screen = SettingsIssuesActivity.class;
                break;
            case HELP:
                screen = HelpActivity.class;
                break;
            case SIGN_OUT:
                // Asks for confirmation before signing out.
                AppUtils.confirmLogout(getSupportFragmentManager(), this);
                break;
        }
        // The new screen opens on top and this activity is not finished; a click never changes
        // selectedItem.
        if (screen != null) {
            Intent intent = new Intent(this, screen);
            if (item == DrawerItem.TRACKING_STATE) {
                // the schedule shown is the signed-in user's own
                intent.putExtra(TrackingSettingsActivity.driverIdKey, preferences.getLong("id", 0));
            }
            startActivity(intent);
        }
    }

    private class MenuAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public DrawerItem getItem(int position) {
            return menuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, so the root of main_menu_item must be a TextView.
            TextView view = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(MainActivity.this).inflate(R.layout.main_menu_item, parent, false));
            DrawerItem item = getItem(position);
            String label = getString(item.labelRes);
            // The tracking state is read each time a row is drawn, so notifyDataSetChanged is
            // enough to refresh the on/off text.
            if (item == DrawerItem.TRACKING_STATE) {
                label = getString(R.string.menu_tracking_state, getString(DeviceUtils.isTrackingEnabled(MainActivity.this) ? R.string.menu_on : R.string.menu_off));
            }
            view.setText(label);
            view.setSelected(item == selectedItem);
            return view;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The isStarted check keeps the manager from starting twice.
        if (!spiceManager.isStarted()) {
            spiceManager.start(this);
        }
    }

    @Override
    protected void onStop() {
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These four actions are the ones handleBroadcast reacts to.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.obromex.updateVehicles");
        filter.addAction("com.obromex.tracking.state");
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(receiver, filter);
        // Settings may have changed while the screen was away, so banners, menu labels and the
        // name are refreshed on every resume.
        updateIssueBanners(true);
        menuAdapter.notifyDataSetChanged();
        showUserName();
    }

    /** The drawer's header: the signed-in user's name as last saved (the account when none). */
    public void showUserName() {
        // With both names empty the joined " " trims to "", and the stored account name is shown
        // instead.
        String name = (preferences.getString("first_name", "") + " " + preferences.getString("last_name", "")).trim();
        ((TextView) findViewById(R.id.main_menu_user)).setText(name.isEmpty() ? preferences.getString("logged_in_account", "") : name);
    }

    @Override
    protected void onPause() {
        // Paired with the registerReceiver call in onResume.
        unregisterReceiver(receiver);
        super.onPause();
    }

    /** Vehicle updates, tracking state, Bluetooth and location changes. */
    protected void handleBroadcast(Intent intent) {
        // Every action gets the same refresh, and the intent's contents are not read.
        menuAdapter.notifyDataSetChanged();
        updateIssueBanners(true);
    }

    /** Banners for settings that keep trips from being tracked; each opens the settings screen. */
    protected void updateIssueBanners(boolean show) {
        // Banners are always rebuilt from empty; with show false none remain.
        clearBanners();
        if (!show) {
            return;
        }
        View.OnClickListener openSettings = v -> startActivity(new Intent(this, SettingsIssuesActivity.class));
        // At most one banner is shown, and disabled tracking wins over location being off.
        if (AppUtils.isSmartphoneTrackingDisabled(this)) {
            setUpBanner(new NotificationBanner(R.color.btn_red_dark_red, getString(R.string.enable_trip_tracking_message), openSettings));
        } else if (AppUtils.isLocationOffDuringTracking(this)) {
            setUpBanner(new NotificationBanner(R.color.btn_red_dark_red, getString(R.string.menu_location_off_banner), openSettings));
        }
    }

    protected void setUpBanner(NotificationBanner banner) {
        if (!banners.contains(banner)) {
            banners.add(banner);
        }
        // The whole list is rendered again on every add.
        NotificationBanner.renderBanners(this, LayoutInflater.from(this), bannerContainer, banners);
    }

    protected void clearBanners() {
        banners.clear();
        NotificationBanner.renderBanners(this, LayoutInflater.from(this), bannerContainer, banners);
    }

    /** Colours of the title bar from the branding the server sent. */
    protected void applyTitleBarStyle() {
        // A missing or unparsable colour falls back to black for the background and white for the
        // text and buttons; "#GG0000" throws and gets the fallback.
        setToolbarColor(parseColor(preferences.getString("title_bar_bg_color", ""), Color.BLACK));
        setTitleColor(parseColor(preferences.getString("title_bar_text_color", ""), Color.WHITE));
        int buttons = parseColor(preferences.getString("title_bar_buttons_color", ""), Color.WHITE);
        // SRC_ATOP tints the icon's drawn pixels with the button colour.
        menuButton.setColorFilter(buttons, PorterDuff.Mode.SRC_ATOP);
        upButton.setColorFilter(buttons, PorterDuff.Mode.SRC_ATOP);
    }

    private static int parseColor(String color, int fallback) {
        try {
            return TextUtils.isEmpty(color) ? fallback : Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    public void setToolbarColor(int color) {
        toolbar.setBackgroundColor(color);
    }

    /** Activity.setTitle and setTitleColor land in the title bar. */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // titleView is null until onCreate has found it, so titles changed before then reach only
        // the Activity.
        if (titleView != null) {
            titleView.setText(title);
            // Colour 0 is treated as unset and keeps the current text colour.
            if (color != 0) {
                titleView.setTextColor(color);
            }
        }
    }

    public void setTitleText(String title) {
        setTitle(title);
    }

    public void setUpButtonVisible(boolean visible) {
        upButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showMenuButton() {
        menuButton.setVisibility(View.VISIBLE);
    }

    /** The up button leads to the role's home screen. */
    public void navigateUp() {
        // The screen closes only when navigateToHome returns true.
        if (UBIApplication.navigateToHome(this)) {
            finish();
        }
    }

    public void setSelectedMenuItem(DrawerItem item) {
        selectedItem = item;
        // Redraws the rows so the selection highlight moves.
        menuAdapter.notifyDataSetChanged();
    }

    public void clearMenuSelection() {
        setSelectedMenuItem(null);
    }

    /** The vehicle this screen shows: the one set here, else the one last selected in the app. */
    public Vehicle getVehicle() {
        // The first non-null lookup is cached; while the result is null, the store is read again
        // on each call.
        if (vehicle == null) {
            vehicle = application.getVehicle(SelectedVehicleStore.getVehicleId());
        }
        return vehicle;
    }

    /** Sets the vehicle this screen shows, and notes it as the app's selected vehicle. */
    public void setCrashDataVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
        // A null vehicle clears the cache but leaves the stored selection, so getVehicle falls
        // back to the store.
        if (vehicle != null) {
            SelectedVehicleStore.setVehicleId(vehicle.getVehicleId());
        }
    }

    public void setCrashDataVehicleId(long vehicleId) {
        // The vehicle is looked up through the application by id, then stored as in
        // setCrashDataVehicle.
        setCrashDataVehicle(application.getVehicle(vehicleId));
    }
}
