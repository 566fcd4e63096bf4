/*
 * Holds process-wide state: the database, preferences and application context, opened in onCreate
 * and exposed through static getters, plus a short refresh throttle. At launch, startWithSpice
 * starts a SpiceManager and routeToStartScreen picks the first screen: server setup, sign-in, the
 * in-trip screen, or, after a root check, a data load followed by navigateToScreen. The load waits
 * on three static flags for device info, profile and vehicle list. finishInitIfReady runs the
 * completion callback once all three are set and stops the manager. navigateToScreen and
 * isOnHomeScreen choose the home activity from the stored role and vehicle state.
 */
package com.obromex.dd;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.obromex.dd.networking.NetworkingService;
import com.obromex.dd.networking.request.AuthKeyRequest;
import com.obromex.dd.networking.request.DriverRequest;
import com.obromex.dd.networking.request.GetSessionRequest;
import com.obromex.dd.networking.request.ListRequest;
import com.obromex.dd.networking.request.ReportRequest;
import com.obromex.dd.networking.request.RiskHoursRequest;
import com.obromex.dd.networking.request.SettingsRequest;
import com.obromex.dd.networking.responses.TripCategoriesResponse;
import com.obromex.dd.networking.responses.DriverResponse2;
import com.obromex.dd.networking.responses.VehiclesResponse;
import com.obromex.dd.networking.model.Driver;
import com.obromex.dd.networking.model.FeatureFlags;
import com.obromex.dd.networking.model.Trip;
import com.obromex.dd.networking.model.TripCategory;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.AddDeviceActivity;
import com.obromex.ubi.DriverActivity;
import com.obromex.ubi.HomeActivity;
import com.obromex.ubi.InTripActivity;
import com.obromex.ubi.InitActivity;
import com.obromex.ubi.SetupDriversActivity;
import com.obromex.ubi.SignInActivity;
import com.obromex.ubi.WelcomeActivity;
import com.obromex.ubi.database.UbiDatabase;
import com.obromex.ubi.network.DeviceInfoTask;
import com.obromex.ubi.network.StartupSyncTask;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.utils.VehicleUtils;
import com.obromex.ubi.utils.AppUtils;
import com.obromex.ubi.utils.DeviceUtils;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.scottyab.rootbeer.RootBeer;
import com.selective.drive.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UBIApplication extends MultiDexApplication {
    private static SharedPreferences preferences;
    private static UbiDatabase database;
    private static Context appContext;
    /**
     * True from startWithSpice until finishInitIfReady stops that manager, so shouldStop runs once
     * per start.
     */
    private static boolean managerStarted;
    /**
     * Set by the device, profile and vehicle-list steps of loadInitialData; finishInitIfReady
     * needs all three.
     */
    private static boolean deviceInfoReceived;
    private static boolean profileInfoReceived;
    private static boolean userInfoReceived;

    private Timer refreshTimer;
    private TimerTask refreshTask;
    /**
     * Cleared by stopRefreshTimer and set again 5000 ms after startRefreshTimer, on the Timer's
     * thread.
     */
    private boolean refreshAllowed = true;

    @Override
    public void onCreate() {
        super.onCreate();
        database = UbiDatabase.getInstance(this);
        appContext = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The beacon scanner is set up only on API 21 or later, and only when the device has a
        // Bluetooth adapter.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && android.bluetooth.BluetoothAdapter.getDefaultAdapter() != null){
            mobi.inthepocket.android.beacons.ibeaconscanner.IBeaconScanner.initialize(mobi.inthepocket.android.beacons.ibeaconscanner.IBeaconScanner.newInitializer(this).build());
        }
        // Saves a default preferred_language, taken from getLanguage() of a_2.a(), only when none
        // is stored yet.
        if(preferences.getString("preferred_language", "").isEmpty()){
            preferences.edit().putString("preferred_language", a.a.a.a.a_2.a().getLanguage()).apply();
        }
        a.a.a.a.a_2.a(this, "preferred_language", true);
    }

    public static UbiDatabase getDatabase() {
        // onLowMemory closes and clears database, so this reopens it from appContext on the next
        // call; onCreate must have run first.
        if(database != null) {
            return database;
        }else {
            return database =  UbiDatabase.getInstance(appContext);
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    @Override
    public void onTerminate() {
        if (database != null) {
            database.close();
        }
        super.onTerminate();
    }

    public void startRefreshTimer(){
        refreshTimer = new Timer();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                refreshAllowed = true;
            }
        };
        // One-shot: refreshAllowed turns true once, 5000 ms after this call.
        refreshTimer.schedule(refreshTask, 5000);
    }

    public void stopRefreshTimer(){
        // Cancels the pending re-enable, so refresh stays blocked until startRefreshTimer is
        // called again.
        if(refreshTimer != null)refreshTimer.cancel();
        if(refreshTask != null)refreshTask.cancel();
        refreshAllowed = false;
    }

    public boolean isRefreshAllowed() {
        return refreshAllowed;
    }

    public Vehicle getVehicle(long vehicleId) {
        return getDatabase().getVehicle(vehicleId);
    }

    /** The feature flags last stored for the vehicle, or null. */
    public FeatureFlags getFeatureFlags(long vehicleId) {
        return getDatabase().getFeatureToggles(vehicleId);
    }

    /** The stored trip category with this id, or null. */
    public TripCategory getTripCategory(int categoryId) {
        // Linear search over all stored categories; the first one with a matching id wins.
        for (TripCategory category : getDatabase().getTripCategories()) {
            if (category.getId() == categoryId) {
                return category;
            }
        }
        return null;
    }

    public void saveTripEvents(long tripId, List<Trip.Event> events) {
        getDatabase().saveTripEvents(tripId, events);
    }

    public static void startWithSpice(Activity activity, Runnable onComplete){
        SpiceManager manager = new SpiceManager(NetworkingService.class);
        // The manager is tied to this activity and stays started until finishInitIfReady calls
        // shouldStop.
        manager.start(activity);
        managerStarted = true;
        routeToStartScreen(activity, manager, onComplete);
    }

    public static boolean isOnHomeScreen(Activity activity){
        // A driver's home is DriverActivity. Otherwise a tracking vehicle means HomeActivity, no
        // vehicles means AddDeviceActivity, and any other case means SetupDriversActivity.
        if(getPreferences().getString("role", "").equals("driver")){
            return activity instanceof DriverActivity;
        }else {
            if(VehicleUtils.hasTrackingVehicle()){
                return activity instanceof HomeActivity;
            }else if(VehicleUtils.hasNoVehicles()){
                return activity instanceof AddDeviceActivity;
            }else{
                return activity instanceof SetupDriversActivity;
            }
        }
    }

    public static void routeToStartScreen(final Activity activity, final SpiceManager manager, final Runnable onComplete){
        SharedPreferences preferences = UBIApplication.getPreferences();

        // Without a checked server the server check comes first; sign-in and data load wait for it.
        if (TextUtils.isEmpty(preferences.getString("url", "")) || !preferences.getBoolean("initialized", false)) {
            activity.startActivity(new Intent(activity, InitActivity.class));
            onComplete.run();
            return;
        }
        // Checks run in order and each path ends with onComplete: no auth key goes to sign-in, and
        // an active trip on a smartphone goes straight to InTripActivity.
        if (TextUtils.isEmpty(preferences.getString("auth_key", ""))) {
            activity.startActivity(new Intent(activity, SignInActivity.class));
            onComplete.run();
        } else if (preferences.getBoolean("inTripNow", false) && DeviceUtils.getDeviceType(activity).equals("smartphone")) {
            activity.startActivity(new Intent(activity, InTripActivity.class));
            onComplete.run();
        } else {
            RootBeer rootBeer = new RootBeer(activity);
            // A rooted device gets a toast and every activity of the task affinity finishes;
            // onComplete is not run on this path.
            if (rootBeer.isRooted()) {
                Toast.makeText(activity, R.string.unauthorized_device, Toast.LENGTH_LONG).show();
                activity.finishAffinity();
            }else{
                // Navigation waits until the initial data load reports all three flags set.
                loadInitialData(manager, () -> navigateToScreen(activity, onComplete));
            }
        }
    }

    public static boolean navigateToHome(Activity activity){
        // Returns false with no screen change when the activity already is the home screen.
        return navigateToScreen(activity, () -> {});
    }

    public static boolean navigateToScreen(Activity activity, Runnable onComplete){
        if(isOnHomeScreen(activity)){
            return false;
        }
        SharedPreferences preferences =  UBIApplication.getPreferences();
        if(preferences.getString("preferred_language", "").isEmpty()){
            preferences.edit().putString("preferred_language", a.a.a.a.a_2.a().getLanguage()).apply();
        }
        a.a.a.a.a_2.a(activity, "preferred_language", true);
        // && binds tighter than ||. Home is chosen when the welcome screen is done and terms are
        // off or accepted, or when a dispatch or owner user has no device type. With the welcome
        // screen done, terms on and tosAcceptedAt empty, the result is WelcomeActivity unless the
        // second case holds.
        if (!preferences.getBoolean("welcome_screen", true) && (!preferences.getBoolean("tosEnabled", false) || !UbiTextUtils.isNullOrEmptyOrNullString(preferences.getString("tosAcceptedAt", "")))
                || VehicleUtils.isDispatchOrOwner() && !VehicleUtils.hasDeviceType()) {
            if (preferences.getString("role", "").equals("driver")) {
                Intent intent = new Intent(activity, DriverActivity.class);
                // A missing vehicle_id is passed as 0.
                intent.putExtra("_id", preferences.getLong("vehicle_id", 0));
                // CLEAR_TOP with NEW_TASK closes activities above an existing instance of the
                // target in its task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                onComplete.run();
                return true;
            } else if (preferences.getString("role", "").equals("owner") && VehicleUtils.hasNoVehicles()) {
                Intent intent = new Intent(activity, AddDeviceActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                onComplete.run();
                return true;
            }else if(VehicleUtils.hasTrackingVehicle()) {
                Intent intent = new Intent(activity, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                onComplete.run();
                return true;
            }else{
                Intent intent = new Intent(activity, SetupDriversActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                onComplete.run();
                return true;
            }
        }
        activity.startActivity(new Intent(activity, WelcomeActivity.class));
        onComplete.run();
        return true;
    }

    private static void loadInitialData(SpiceManager manager, Runnable onComplete){
        // Each sign-in's load starts with the three flags unset, as a new process has them.
        deviceInfoReceived = profileInfoReceived = userInfoReceived = false;
        // These two checks may mark data as already present before any request starts.
        // loadDeviceInfo and loadDriverInfo below repeat them to decide whether to fetch.
        checkDeviceInfoSet(manager, onComplete);
        checkRoleSet(manager, onComplete);
        DeviceUtils.applyTrackingSettings(getAppContext());
        DeviceUtils.initialize(getAppContext());
        LowPowerModeObserverService.start(getAppContext());
        new StartupSyncTask(getAppContext(), true).execute();
        // Fire-and-forget requests: with a null listener, their results do not feed the completion
        // flags.
        manager.execute(new RiskHoursRequest(), null);
        manager.execute(new SettingsRequest(), null);
        manager.execute(new ReportRequest(), null);
        manager.execute(new AuthKeyRequest(), null);
        // A running VehicleStatusService is stopped and started again, so it restarts with this
        // load.
        if(!AppUtils.isServiceRunning(getAppContext(), VehicleStatusService.class)) {
            getAppContext().startService(new Intent(getAppContext(), VehicleStatusService.class));
        }else {
            getAppContext().stopService(new Intent(getAppContext(), VehicleStatusService.class));
            getAppContext().startService(new Intent(getAppContext(), VehicleStatusService.class));
        }
        loadDeviceInfo(manager, onComplete);
        loadDriverInfo(manager, onComplete);
        loadSettings(manager);
    }

    private static void finishInitIfReady(SpiceManager manager, Runnable onComplete) {
        // Called after each step; only a call that finds all three flags set stops the manager and
        // runs onComplete.
        if (deviceInfoReceived && profileInfoReceived && userInfoReceived) {
            if (managerStarted) {
                manager.shouldStop();
                managerStarted = false;
            }
            onComplete.run();
        }
    }

    private static void loadDeviceInfo(SpiceManager manager, Runnable onComplete){
        if (!checkDeviceInfoSet(manager, onComplete)) {
            // Registered before DeviceInfoTask starts so its broadcast is not missed; the receiver
            // unregisters itself after the first delivery.
            getAppContext().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    deviceInfoReceived = true;
                    finishInitIfReady(manager, onComplete);
                    context.unregisterReceiver(this);
                }
            }, new IntentFilter("device_info_received"));

            new DeviceInfoTask(getAppContext()).execute();
        }
    }

    /**
     * Fetches the driver profile only when checkRoleSet finds a stored role. A failure goes to
     * NetworkErrorHandler and leaves profileInfoReceived false, so onComplete does not run.
     */
    private static void loadDriverInfo(SpiceManager manager, Runnable onComplete){
        if (!checkRoleSet(manager, onComplete)) {
            manager.execute(new DriverRequest(), new RequestListener<DriverResponse2>() {
                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    NetworkErrorHandler.handleSpiceException(spiceException, getAppContext(), "");
                }

                @Override
                public void onRequestSuccess(DriverResponse2 driverResponse) {
                    if (TextUtils.isEmpty(driverResponse.getModel().getErrorMessage())) {
                        Driver.saveToPreferences(driverResponse.getDriver());
                        // Non-driver roles also need the vehicle list before userInfoReceived is
                        // set; for a driver the flag is set at once.
                        if(!"driver".equals(driverResponse.getDriver().getRole())){
                            loadUserInfo(manager, onComplete);
                        }else{
                            userInfoReceived = true;
                        }
                        profileInfoReceived = true;
                        finishInitIfReady(manager, onComplete);
                    } else {
                        // A response carrying an error message shows it and keeps the profile flag
                        // unset, which holds back completion.
                        Toast.makeText(getAppContext(), driverResponse.getModel().getErrorMessage(), Toast.LENGTH_LONG).show();
                        profileInfoReceived = false;
                    }

                }
            });
        }
    }

    private static void loadUserInfo(SpiceManager manager, Runnable onComplete){
        manager.execute(new ListRequest(), new RequestListener<VehiclesResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                NetworkErrorHandler.handleSpiceException(spiceException, getAppContext(), "");
            }

            @Override
            public void onRequestSuccess(VehiclesResponse vehiclesResponse) {
                // Only completion counts here; this method does not read the vehicle list in the
                // response.
                userInfoReceived = true;
                finishInitIfReady(manager, onComplete);
            }
        });
    }

    private static void loadSettings(SpiceManager manager){
        // Not tied to the completion flags: success needs no handling here, and failures go to
        // NetworkErrorHandler.
        manager.execute(new GetSessionRequest(), new RequestListener<TripCategoriesResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                NetworkErrorHandler.handleSpiceException(spiceException, getAppContext(), "");
            }

            @Override
            public void onRequestSuccess(TripCategoriesResponse aiResponse) {
            }
        });
    }

    private static boolean checkDeviceInfoSet(SpiceManager manager, Runnable onComplete){
        SharedPreferences preferences = getPreferences();
        // A stored deviceSet flag means no device-info fetch is needed; otherwise the flag is
        // reset to false and the caller fetches.
        if (preferences.getBoolean("deviceSet", false)) {
            Log.i("INIT", "device info already set");
            deviceInfoReceived = true;
            finishInitIfReady(manager, onComplete);
            return true;
        }
        deviceInfoReceived = false;
        return false;
    }

    private static boolean checkRoleSet(SpiceManager manager, Runnable onComplete){
        SharedPreferences preferences = getPreferences();
        // Marks the profile as received when no role is stored; with a stored role it returns
        // false, so loadDriverInfo requests the driver.
        if (TextUtils.isEmpty(preferences.getString("role", ""))) {
            Log.i("INIT", "driver already set");
            profileInfoReceived = true;
            finishInitIfReady(manager, onComplete);
            return true;
        }
        profileInfoReceived = false;
        return false;
    }

    @Override
    public void onLowMemory() {
        if (database != null) {
            database.close();
            // Clearing the field lets getDatabase reopen the database on the next access.
            database = null;
        }
        super.onLowMemory();
    }

    /**
     * Schedules the launcher activity to be started again shortly.
     */
    public static void restartApplication(){
        String TAG = UBIApplication.class.getSimpleName();

        try{
            PackageManager pm = getAppContext().getPackageManager();
            if(pm != null) {
                Intent mStartActivity = pm.getLaunchIntentForPackage(getAppContext().getPackageName());
                if(mStartActivity != null) {
                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // A fixed request code with FLAG_CANCEL_CURRENT replaces any pending restart
                    // intent from an earlier call instead of adding a second one.
                    int restartApplication = 421124;
                    PendingIntent mPendingIntent = PendingIntent.getActivity(getAppContext(), restartApplication, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);
                    // RTC alarm 100 ms ahead, which does not wake a sleeping device; any failure
                    // in this method is only logged.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                }else{
                    Log.e(TAG, "Was not able to restart application, mStartActivity null");
                }
            }else{
                Log.e(TAG, "Was not able to restart application, PM null");
            }
        }catch(Exception e){
            Log.e(TAG, "Was not able to restart application");
        }
    }

}
