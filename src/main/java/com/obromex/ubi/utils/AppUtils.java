/*
 * Static helpers that post trip and airplane-mode notifications, check radios and location against
 * the stored device type, run the logout flow, and build button colors. Device checks read
 * "deviceType" from the default shared preferences, while trip notifications and logout also use
 * the application preferences from UBIApplication. Logout passes control from logout or
 * confirmLogout to logoutWithProgress, then to the location tracker's logout callback, then to
 * runLogoutTask, whose response and finish callbacks both call resetAppState and then the caller's
 * completion runnable. Both notification methods post on the "default_channel" channel and create
 * it on Android O and later first; trip notifications use id 27 and the airplane-mode notice uses
 * id 28, so both can show at once. Button colors come from darkenColor, which scales HSV value by
 * 0.78.
 */
package com.obromex.ubi.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ixreno.device.DeviceManager;
import com.obromex.dd.ActivityRecognitionSettingService;
import com.obromex.dd.LocationService;
import com.obromex.dd.LowPowerModeObserverService;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.VehicleStatusService;
import com.obromex.dd.networking.LoadingState;
import com.obromex.dd.networking.model.Driver;
import com.obromex.dd.networking.model.VehicleDiagnosticsSpec;
import com.obromex.dd.networking.request.UpdateUserRequest2;
import com.obromex.dd.networking.responses.UsersResponse;
import com.obromex.dd.networking.responses.VehicleDiagnosticsResponse;
import com.obromex.dd.tracking.LocationTracker;
import com.obromex.ubi.InitActivity;
import com.obromex.ubi.crashlog.ScreenHistoryRecorder;
import com.obromex.ubi.database.UbiDatabase;
import com.obromex.ubi.network.EventPostTask;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    /**
     * Throwing here stops instances from being made, including through reflection.
     */
    private AppUtils() {
        throw new IllegalAccessError("Utility class");
    }

    /**
     * Posts a start or stop notice based on the stored "inTripNow" flag. The notice is posted only
     * if the driver's settings for the stored "vehicle_id" allow it.
     */
    public static void showTripNotification(Context context) {
        SharedPreferences preferences = UBIApplication.getPreferences();
        boolean inTripNow = preferences.getBoolean("inTripNow", false);
        // In airplane mode this returns before the trip-state handling and broadcasts, not only
        // before the notification.
        if (isAirplaneModeOn(context)) return;
        DeviceUtils.handleTripStateChange(context);

        String message;
        if (inTripNow) {
            context.sendBroadcast(new Intent("com.obromex.TRIP_START_NOTIFICATION"));
            message = context.getResources().getString(R.string.trip_start_message);
        } else {
            context.sendBroadcast(new Intent("com.obromex.TRIP_STOP_NOTIFICATION"));
            message = context.getResources().getString(R.string.trip_stop_message);
        }

        // The channel id must match the one created below on Android O, or the notification is not
        // shown there.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default_channel").setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setTicker(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(2)
                .setContentIntent(PendingIntent.getActivity(context, 27,
                        new Intent(context, InitActivity.class),
                        PendingIntent.FLAG_CANCEL_CURRENT))
                .setVibrate(inTripNow ? new long[]{0, 1000} : new long[]{0, 400, 200, 400})
                .setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                        context.getPackageName() + "/" +
                        (inTripNow ? R.raw.beep_sound : R.raw.double_beep_sound)))
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= 21) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        }

        Notification notification = builder.build();
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A vehicle id of 0 is used when none is stored.
        Driver.DriverNotificationSettings settings = UBIApplication.getDatabase().
                getNotificationSettings(preferences.getLong("vehicle_id", 0));
        // Start notices need getNotificationsTripStart() == 1 and stop notices need
        // getNotificationsTripStop() == 1. Any other value, or a missing NotificationManager,
        // skips posting.
        if (((inTripNow && (settings.getNotificationsTripStart() == 1)) || (!inTripNow && (settings.getNotificationsTripStop() == 1))) &&
                nMgr != null) {
            // The channel is created only when a notice will be posted. Creating it again with the
            // same id keeps the existing channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "default_channel";
                NotificationChannel channel =
                        new NotificationChannel(channelId, "General",
                                NotificationManager.IMPORTANCE_DEFAULT);
                nMgr.createNotificationChannel(channel);
            }
            // Id 27 makes a new trip notice replace the previous one instead of stacking.
            nMgr.notify(27, notification);
        }
    }

    /**
     * Returns false instead of throwing when the location service raises a runtime exception, such
     * as a SecurityException or an unknown provider.
     */
    public static boolean isGpsEnabled(Context context) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        try {
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (RuntimeException e) {
            Log.i(AppUtils.class.getSimpleName(), e.getMessage());
        }
        return false;
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Devices without Bluetooth hardware have no default adapter, so they report false.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Tracking counts as enabled when the key was never written.
     */
    private static boolean isTrackingEnabledByUser(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).
                getBoolean("trackingEnabledByUser", true);
    }

    /**
     * True for any device type other than "obd", including an empty or missing type. An "obd"
     * device reports only when "deviceEvents" is true.
     */
    private static boolean shouldReportDeviceEvents(Context c) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        return !"obd".equals(preferences.getString("deviceType", "")) ||
                preferences.getBoolean("deviceEvents", false);
    }


    private static boolean isSmartphoneDevice(Context context) {
        return "smartphone".equals(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("deviceType", ""));
    }

    /**
     * A missing "currentTracking" value counts as "disabled", so this reports false until tracking
     * state has been stored.
     */
    public static boolean isLocationOffDuringTracking(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if ("disabled".equals(preferences.getString("currentTracking", "disabled"))) return false;
        return shouldReportDeviceEvents(context) && !isGpsEnabled(context);
    }

    /**
     * Only the "ibeacon", "smartphone" and "ble" device types can report Wi-Fi as a problem. Other
     * types always get false.
     */
    public static boolean isWifiDisabledForDevice(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Log.i("Type", preferences.getString("role", ""));
        // The Wi-Fi manager is taken from the application context, and its state is read only when
        // the device type matches.
        return ("ibeacon".equals(preferences.getString("deviceType", ""))
                || "smartphone".equals(preferences.getString("deviceType", "")) ||
                "ble".equals(preferences.getString("deviceType", "")))
                && !manager.isWifiEnabled();
    }

    public static boolean isWifiEnabled(Context context) {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return manager.isWifiEnabled();
    }

    /**
     * Only the "ibeacon" and "ble" types depend on Bluetooth here. Smartphones use
     * isBluetoothDisabledForSmartphone.
     */
    public static boolean isBluetoothDisabledForBeacon(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return ("ibeacon".equals(preferences.getString("deviceType", "")) ||
                "ble".equals(preferences.getString("deviceType", "")))
                && !isBluetoothEnabled();
    }

    public static boolean isBluetoothDisabledForSmartphone(Context context) {
        return isSmartphoneDevice(context) && !isBluetoothEnabled();
    }

    public static boolean isSmartphoneTrackingDisabled(Context c) {
        return isSmartphoneDevice(c) && !isTrackingEnabledByUser(c);
    }

    /**
     * Public logout with an empty completion runnable. The caller picks whether InitActivity
     * restarts and whether the progress dialog may be shown.
     */
    public static void logout(final Context applicationContext, boolean startApplication,
                              boolean ignoreUI) {
        logoutWithProgress(applicationContext, startApplication, ignoreUI, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Returns without doing anything for a null context.
     */
    private static void logoutWithProgress(Context context, boolean startApplication,
                                           boolean ignoreUI, final Runnable complete) {
        if (context == null) return;

        // The application context is passed on to the callbacks, so the later steps do not depend
        // on the calling Activity.
        final Context appContext = context.getApplicationContext();

        // The dialog is always built because resetAppState hides it later, but it is shown only
        // for an Activity context when UI is not ignored.
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.logout_progress_popup));
        dialog.setCancelable(false);
        if (!ignoreUI && context instanceof Activity) {
            dialog.show();
        }

        // Clears the launcher badge count.
        ShortcutBadger.applyCount(appContext, 0);

        // A connected BLE device is disconnected only when the required permissions are held. Any
        // failure here is logged and logout goes on.
        if ("ble".equals(DeviceUtils.getDeviceType(appContext)) && PermissionUtils.hasRequiredPermissions(appContext)) {
            try {
                if (DeviceManager.getInstance().getActiveConnection() != null) {
                    DeviceManager.getInstance().getActiveConnection().disconnect();
                }
            } catch (Exception e) {
                Log.e("Exception", "Error logout");
            }
        }
        // Server-side logout starts only after the location tracker calls back, with retry enabled
        // for the first attempt.
        LocationTracker.getInstance(context).logout(context, new Runnable() {
            @Override
            public void run() {
                runLogoutTask(appContext, startApplication, dialog, complete, true);
            }
        });
    }

    /**
     * retryParam is true only on the first call. The retry passes false, so there are at most two
     * posts.
     */
    private static void runLogoutTask(final Context contextParam,
                                      final boolean startApplicationParam,
                                      final ProgressDialog dialogParam,
                                      final Runnable runParam,
                                      final boolean retryParam) {
        final SharedPreferences preferences = UBIApplication.getPreferences();

        // Logout runs as an event post, posted once more after a first error. A successful
        // response and the finish callback both reset preferences, stop services and clear session
        // data, and a retried post runs them again, so each step below has to tolerate repeats.
        new EventPostTask(contextParam) {
            @Override
            protected void handleResponse(JSONObject jObject) throws JSONException {
                resetAppState(dialogParam, contextParam, startApplicationParam,
                        runParam, preferences);
                if ("smartphone".equals(DeviceUtils.getDeviceType(contextParam)) &&
                        preferences.getBoolean("ar_enabled", false)) {
                    // Sends the "rem_upd" action to the activity recognition service for
                    // smartphones that had it enabled.
                    Intent intent = new Intent(context, ActivityRecognitionSettingService.class);
                    intent.setAction("rem_upd");
                    context.startService(intent);
                }
                // Resetting "last_files_send" to 0 after the clear stores an explicit zero.
                preferences.edit().putLong("last_files_send", 0).apply();
                UBIApplication.getDatabase().clearUserData();
                UBIApplication.getDatabase().clearSessionData();
                DeviceUtils.cleanupAfterLogout(context);
                DeviceUtils.finishLogout(context);
                runParam.run();
            }

            @Override
            protected void onError(String response) {
                Log.i("StartLogin", "Error logout");
                // A first error starts one new logout task with the same arguments, so a failing
                // request repeats the whole post once.
                if (retryParam) {
                    runLogoutTask(contextParam, startApplicationParam, dialogParam, runParam, false);
                }
            }

            @Override
            protected void onFinish() {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(contextParam);
                resetAppState(dialogParam, contextParam, startApplicationParam,
                        runParam, sharedPreferences);
                UBIApplication.getDatabase().clearSessionData();
                DeviceUtils.cleanupAfterLogout(context);
                DeviceUtils.finishLogout(context);
            }
        }.execute();
    }

    /**
     * Hides the dialog, wipes the given preferences while keeping the server URL and language,
     * stops background services, and may restart at InitActivity.
     */
    private static void resetAppState(ProgressDialog dialog, Context applicationContext,
                                      boolean startApplication, Runnable completeRun,
                                      SharedPreferences preferences) {
        // hide() is used instead of dismiss(), because this method can run more than once on the
        // same dialog.
        dialog.hide();
        // The URL and language are read before clear() because the editor's clear wipes them too.
        // Writing them back keeps the next login on the same server and language.
        String hostUrl = preferences.getString("url", "");
        String lang = preferences.getString("preferred_language", "");

        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.putString("url", hostUrl);
        editor.putString("preferred_language", lang);
        editor.apply();

        // Stops the location, low-power observer and vehicle status services so that no tracking
        // runs after logout.
        applicationContext.stopService(new Intent(applicationContext, LocationService.class));
        applicationContext.stopService(new Intent(applicationContext, LowPowerModeObserverService.class));
        applicationContext.stopService(new Intent(applicationContext, VehicleStatusService.class));
        if (startApplication) {
            Intent initIntent = new Intent(applicationContext, InitActivity.class);
            // CLEAR_TASK with NEW_TASK removes the old back stack. NEW_TASK also lets an
            // application context start an activity.
            initIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            applicationContext.startActivity(initIntent);
        }
        completeRun.run();
    }

    /**
     * Sends the stored user id (0 if missing) and the given vehicle id to the server. It updates
     * the LoadingState, and on success without an error message it restarts through
     * logoutAndRestart.
     */
    public static void syncDriverSettings(Activity activity, SpiceManager spiceManager,
                                          long localVehicleId, LoadingState state) {
        state.setLoading(true);
        spiceManager.execute(new UpdateUserRequest2(UBIApplication.getPreferences().
                        getLong("id", 0), localVehicleId),
                new RequestListener() {
                    @Override
                    public void onRequestSuccess(Object o) {
                        // The response is cast without a check, so the request must return a
                        // UsersResponse.
                        handleUsers((UsersResponse) o);
                    }

                    @Override
                    public void onRequestFailure(SpiceException e) {
                        state.setLoading(false);
                        state.setSuccessful(false);
                        NetworkErrorHandler.handleSpiceException(e, activity, "");
                    }

                    public void handleUsers(UsersResponse response) {
                        state.setLoading(false);
                        // Any non-empty error message from the server counts as failure even
                        // though the request itself succeeded.
                        if (!TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                            state.setSuccessful(false);
                            showToast(activity, response.getModel().getErrorMessage());
                        } else {
                            state.setSuccessful(true);
                            logoutAndRestart(activity);
                        }
                    }
                });
    }

    private static void showToast(Context activity, String text) {
        Toast toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
        // Shows the toast at the top of the screen, shifted 12 px along x.
        toast.setGravity(Gravity.TOP, 12, 0);
        toast.show();
    }

    /**
     * Clears the application preferences but keeps the URL, account and auth key. The restart can
     * then run on the same session without a new login.
     */
    public static void logoutAndRestart(Activity activity) {
        SharedPreferences preferences = UBIApplication.getPreferences();
        String oldUrl = preferences.getString("url", "");
        String oldToken = preferences.getString("auth_key", "");
        String oldAccount = preferences.getString("logged_in_account", "");
        preferences.edit().clear()
                .putString("url", oldUrl)
                .putString("logged_in_account", oldAccount)
                .putString("auth_key", oldToken)
                .apply();
        // The empty runnable means no work follows the restart here.
        UBIApplication.startWithSpice(activity, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public static void confirmLogout(android.support.v4.app.FragmentManager fragmentManager, Context context) {
        final Context applicationContext = context;
        final SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final UbiDatabase database = UBIApplication.getDatabase();

        // Smartphone, iBeacon and BLE users get a message that depends on whether tracking is on.
        // Any other type gets the reset title and a fixed message.
        String deviceType = appPreferences.getString("deviceType", "");
        String popupMessage;
        String title;
        if ("smartphone".equals(deviceType) ||
                "ibeacon".equals(deviceType) ||
                "ble".equals(deviceType)) {
            boolean autoStartTrip = DeviceUtils.isTrackingEnabled(context);
            title = context.getString(R.string.logout_confirmation_question_non_driver);
            popupMessage = context.getString(
                    autoStartTrip ?
                            R.string.logout_confirmation_question_tracking :
                            R.string.logout_confirmation_question_no_tracking);
        } else {
            title = context.getString(R.string.MainActivity_reset);
            popupMessage = context.getString(R.string.logout_confirmation_question_non_driver);
        }

        // Confirming runs logoutWithProgress without a restart. The completion then does a full
        // reset and starts InitActivity itself.
        DialogHelper.showTitledDialog(fragmentManager, (dialog, which) -> logoutWithProgress(applicationContext, false, false, new Runnable() {
            @Override
            public void run() {
                // Unlike resetAppState, this clear keeps no keys, so the URL and language are gone
                // as well.
                appPreferences.edit().clear().apply();
                database.clearAllData();
                // The database is closed after clearing, so nothing in this process should use it
                // before InitActivity sets things up again.
                database.close();

                Intent i = new Intent(applicationContext, InitActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                applicationContext.startActivity(i);
            }
        }), title, context.getString(R.string.MainActivity_reset), context, popupMessage);
    }


    /**
     * Sets the enabled state recursively on all descendants, but not on viewGroup itself.
     */
    public static void setChildrenEnabled(ViewGroup viewGroup, boolean enabled) {
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = viewGroup.getChildAt(i);
            view.setEnabled(enabled);
            if (view instanceof ViewGroup) {
                setChildrenEnabled((ViewGroup) view, enabled);
            }
        }
    }

    /**
     * Multiplies the HSV value by 0.78 and keeps hue and saturation. For example, pure red #FF0000
     * has value 1.0, which becomes 0.78, or about 199 of 255 in the red channel.
     */
    private static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.78f;
        return Color.HSVToColor(hsv);
    }

    /**
     * Builds a background from a color string. An unparseable string falls back to a fixed pair of
     * colors.
     */
    public static StateListDrawable createButtonBackground(String color) {
        StateListDrawable res;
        try {
            int colorInt = Color.parseColor(color);

            res = new StateListDrawable();
            // StateListDrawable uses the first entry whose states match, so the enabled and
            // unpressed entry comes first and pressed or disabled states get the darker color.
            res.addState(new int[]{-android.R.attr.state_pressed, android.R.attr.state_enabled},
                    new ColorDrawable(colorInt));
            res.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
                    new ColorDrawable(darkenColor(colorInt)));
            res.addState(new int[]{-android.R.attr.state_enabled},
                    new ColorDrawable(darkenColor(colorInt)));
        } catch (RuntimeException e) {
            Log.i(AppUtils.class.getSimpleName(), e.getMessage());

            // The fallback has the same three states as above but uses fixed literal colors, one
            // for normal and one for pressed and disabled.
            res = new StateListDrawable();
            res.addState(new int[]{-android.R.attr.state_pressed, android.R.attr.state_enabled},
                    new ColorDrawable(Color.parseColor("#f15b2a")));
            res.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
                    new ColorDrawable(Color.parseColor("#bc4721")));
            res.addState(new int[]{-android.R.attr.state_enabled},
                    new ColorDrawable(Color.parseColor("#bc4721")));
        }
        return res;
    }

    /**
     * Unlike createButtonBackground, an invalid color string throws to the caller here.
     * ColorStateList also uses the first matching entry, so the order of the state arrays matters.
     */
    public static ColorStateList createButtonColorStates(String color) {
        int colorInt = Color.parseColor(color);
        return new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_pressed}, // not pressed
                        new int[]{android.R.attr.state_pressed}, // pressed
                        new int[]{-android.R.attr.state_enabled} // disabled
                },
                new int[]{
                        colorInt, // not pressed
                        darkenColor(colorInt), // pressed
                        darkenColor(colorInt) // disabled
                }
        );
    }

    /**
     * Settings.Global needs API 17, which is why the NewApi lint warning is suppressed. Any
     * non-zero value counts as on, and a missing setting reads as 0.
     */
    @SuppressLint("NewApi")
    public static boolean isAirplaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Returns 0 if the app's own package cannot be found.
     */
    public static int getAppVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(AppUtils.class.getSimpleName(), e.getMessage());
        }
        return 0;
    }

    /**
     * Logs each extra as "key value (class name)", with "null" as the class for null values. Null
     * intents and null extras each get their own log line.
     */
    public static void logIntentExtras(Intent intent, String tag) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                Log.d(tag, "Intent extra is null");
            } else {
                for (String key : extras.keySet()) {
                    Object val = extras.get(key);
                    Log.d(tag, String.format("%s %s (%s)", key, String.valueOf(val),
                            val == null ? "null" : val.getClass().getName()));
                }
            }
        } else {
            Log.d(tag, "Intent is null");
        }
    }

    /**
     * Computes darkness as 1 minus weighted brightness over 255, using weights 0.299, 0.587 and
     * 0.114 for red, green and blue. Pure black gives darkness 1 and returns true; pure white
     * gives 0 and returns false.
     */
    public static boolean isLightColor(int color) {
        double darkness = 1 - (0.299 * Color.red(color) +
                0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return (darkness >= 0.5);
    }

    public static void logDebug(String message, String tag) {
        Log.d(tag, message);
    }

    public static void logAppMessage(String message) {
        AppUtils.logDebug(message, "MODUS_GO");
    }

    /**
     * The theme wrapper and screen name are passed to ScreenHistoryRecorder, which records the
     * screen using the given preferences.
     */
    public static void applyTheme(SharedPreferences prefs, ContextThemeWrapper ctx,
                                  String screen) {
        ScreenHistoryRecorder.forScreen(ctx, screen).recordScreen(prefs);
    }

    /**
     * Does nothing when no view has focus, because the window token comes from the focused view.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, 0);
        }
    }

    /**
     * Treats the keyboard as open when the visible frame is more than 100 dp shorter than the root
     * view. For example, at 3x density the limit is 300 px, and a root of 1920 px with a visible
     * height of 1200 px gives 720 px, so it returns true.
     */
    public static boolean isKeyboardVisible(Activity activity) {
        Rect r = new Rect();
        View contentView = getContentRootView(activity);
        int minKeyboardSize = MapIconUtils.dpToPx(activity, 100);

        contentView.getWindowVisibleDisplayFrame(r);
        int heightDiff = contentView.getRootView().getHeight() - r.height();
        return heightDiff > minKeyboardSize;
    }

    /**
     * Needs the activity's content container to have at least one child; that child is the root of
     * the layout that was set.
     */
    private static View getContentRootView(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Compares the full class name against each running service that the activity manager returns.
     */
    public static boolean isServiceRunning(Context context, Class<?> cls) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            if (cls.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passing true posts an ongoing notice with id 28. Passing false cancels that id, and the trip
     * notice with id 27 is left alone.
     */
    public static void updateAirModeNotification(Context context, boolean add) {
        NotificationManager nMgr = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nMgr != null) {
            // The channel is ensured before either posting or cancelling, using the same id and
            // name as the trip notifications.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "default_channel";
                NotificationChannel channel =
                        new NotificationChannel(channelId, "General",
                                NotificationManager.IMPORTANCE_DEFAULT);
                nMgr.createNotificationChannel(channel);
            }
            if (add) {
                String message = context.getString(R.string.air_mode_notification);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default_channel").setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(message)
                        .setTicker(message)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setPriority(2)
                        .setOngoing(true);
                if (Build.VERSION.SDK_INT >= 21) {
                    builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
                }
                nMgr.notify(28, builder.build());
            } else {
                nMgr.cancel(28);
            }
        }
    }

    /**
     * Returns 0 when the response has no diagnostics. Otherwise it sums the recall and
     * health-alert counts and may add one for maintenance.
     */
    public static int computeDiagnosticsValue(VehicleDiagnosticsResponse diagnosticsResponse,
                                              float odometer) {
        if (diagnosticsResponse.getDiagnostics() != null) {
            // recalls + health alerts, plus one if maintenance is due within 160 of the odometer
            return diagnosticsResponse.getDiagnostics().getActiveRecallsCount() +
                    diagnosticsResponse.getDiagnostics().getActiveHealthAlertsCount() +
                    (Float.compare(diagnosticsResponse.getDiagnostics().getNextMaintenance()
                            - odometer, 160) < 0 &&
                            Float.compare(diagnosticsResponse.getDiagnostics().getNextMaintenance(),
                                    0) > 0 ?
                            1 : 0);
        } else {
            return 0;
        }
    }

    public static boolean isOtomtBuild() {
        return "select".equalsIgnoreCase("otomt") ||
                "select".equalsIgnoreCase("otoimotix");
    }
}
