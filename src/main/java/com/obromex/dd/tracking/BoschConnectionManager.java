/*
 * Tracks the link to a Bluetooth telematics device through the DeviceManager SDK and turns
 * connection changes, location fixes and device driving messages into trip events for
 * LocationTracker. Construction retries each second until the app has its permissions, then
 * initializes the SDK and registers this object as the device-manager listener. A found device is
 * connected when its name matches an id derived from the stored deviceMEID, and each connection
 * callback adds this object as message listener. Connects and disconnects go through
 * handleConnectionEvent, which keeps the in-memory state (connected, lastDisconnectTime,
 * lastMovingTime, lastSpeed, longStopWait) and the persisted beaconConnected flag that
 * handleLocation and the shouldStop checks read to decide when a trip has stopped.
 */
package com.obromex.dd.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixreno.device.CalibrationState;
import com.ixreno.device.ConnectionConfiguration;
import com.ixreno.device.ConnectionError;
import com.ixreno.device.ConnectionListener;
import com.ixreno.device.ConnectionProfile;
import com.ixreno.device.CrashMessage;
import com.ixreno.device.Device;
import com.ixreno.device.DeviceConnection2;
import com.ixreno.device.DeviceManager;
import com.ixreno.device.DeviceManagerListener;
import com.ixreno.device.DrivingEventMessage;
import com.ixreno.device.MessageListener;
import com.ixreno.device.OfflineEventMessage;
import com.obromex.dd.UBIApplication;
import com.obromex.ubi.utils.Logger;
import com.obromex.ubi.utils.PermissionUtils;
import com.obromex.ubi.utils.UnitUtils;

public class BoschConnectionManager extends TrackingTimer
        implements ConnectionListener, MessageListener, DeviceManagerListener {

    private static BoschConnectionManager instance;
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * In-memory link state; it can differ from the persisted beaconConnected flag that
     * isBeaconConnected reports.
     */
    private boolean connected = false;
    private boolean serviceReady;
    /**
     * Refreshed by a connected fix faster than 2.777778 m/s, by a connect, or by a three-fix
     * high-speed run; the connected stop rule fires when it is more than 600000 ms old.
     */
    private long lastMovingTime = System.currentTimeMillis();
    /**
     * Set at disconnect when the last speed was at least tripSpeedThreshold; it stretches the
     * disconnected stop wait to 60000 ms instead of tripStopDuration.
     */
    private boolean longStopWait = false;
    /**
     * 0 after each connect; the stop checks treat 0 as no disconnect recorded.
     */
    private long lastDisconnectTime;
    private BoschEventListener listener;
    private static final float tripSpeedThreshold = UnitUtils.milesToKm(10) / 3.6f; // 10 mph in m/s
    private float lastSpeed = 0;
    /**
     * Counts consecutive fixes above 5.5 m/s in trackHighSpeed; any slower fix resets it.
     */
    private int highSpeedCount = 0;
    private int keyIndex;
    private ConnectionProfile mode;
    private String beaconKey;
    /**
     * Gates onMessageReceived and onMessageEvent: driving messages are forwarded only while the
     * device reports CALIBRATED.
     */
    private boolean calibrated;
    private Handler handler;
    /**
     * Created once and then kept, so later refreshes reuse the same task.
     */
    private Runnable retryTask;

    /**
     * Construction runs the first refresh, so when permissions are missing the first getInstance
     * call must come from a thread with a Looper, because that path creates a Handler for the
     * current thread.
     */
    private BoschConnectionManager(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        refreshConnection();
    }

    /**
     * Not synchronized; the context passed on the first call is the one kept for the instance's
     * lifetime.
     */
    public static BoschConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new BoschConnectionManager(context);
        }

        return instance;
    }

    /**
     * With permissions it cancels any pending retry, initializes the SDK only while serviceReady
     * is false, registers the listener and resets the connection defaults. Without them it ends a
     * live session and starts the retry loop.
     */
    private void refreshConnection() {
        if (PermissionUtils.hasRequiredPermissions(context)) {
            if (handler != null && retryTask != null) handler.removeCallbacks(retryTask);
            if (!serviceReady) DeviceManager.initialize(UBIApplication.getAppContext());
            registerBeaconListener();
            setDefaults();
            serviceReady = true;
        } else {
            if (connected) {
                onSessionEnded();
            }
            serviceReady = false;
            if (handler == null) handler = new Handler();
            // The nested call made by the retry task reaches here with retryTask already set, so
            // only the task itself reposts and one retry stays pending.
            if (retryTask == null) {
                // retry every second until the permissions are granted
                retryTask = () -> {
                    refreshConnection();
                    // The success path cancels pending posts and sets serviceReady, so the loop
                    // ends on the first run that finds the permissions.
                    if (!serviceReady) handler.postDelayed(retryTask, 1000);
                };
                handler.post(retryTask);
            }
        }
    }

    private void registerBeaconListener() {
        DeviceManager.getInstance().setListener(this);
    }

    @Override
    public void onDeviceFound(Device device) {
        Logger.logDeviceFound(device.getAddress(), device.getName());
        // Connects only when the advertised name equals the id built from the stored deviceMEID
        // and an auth_key is stored; a deviceMEID of ten characters or fewer gives an empty
        // expected id.
        if (device.getName().equals(buildTepId(prefs.getString("deviceMEID", ""))) && !prefs.getString("auth_key", "").isEmpty()) {
            connectDevice(device);
        }
    }

    /**
     * Takes the three characters ending two before the end, reads them as hex, subtracts one and
     * writes the result as upper-case hex after TEP_. Example: "ABCDEF123456" gives "234", 0x234 -
     * 1 = 0x233, so "TEP_233"; "000" gives -1 and "TEP_FFFFFFFF". Non-hex characters there make
     * parseInt throw NumberFormatException.
     */
    private String buildTepId(String deviceMEID) {
        if (deviceMEID.length() > 10) {
            return "TEP_" + Integer.toHexString(Integer.parseInt(deviceMEID.substring(deviceMEID.length() - 5, deviceMEID.length() - 2), 16)-1).toUpperCase();
        } else return "";
    }

    @Override
    public void onAutoConnected(DeviceConnection2 connection) {
        // The connected event fires only on a transition, so a repeat callback while connected
        // just refreshes calibration and adds the listener again.
        if (!connected) {
            handleConnectionEvent("bosch_connected", System.currentTimeMillis(), connection);
        }
        connected = true;
        Logger.logBoschState(true);
        saveConnected();
        Logger.logCalibration(connection.getPeripheral().getCalibrationState() != null ? connection.getPeripheral().getCalibrationState().name() : "null");
        // A null calibration state counts as not calibrated, so driving messages are dropped until
        // onDeviceStatus reports CALIBRATED.
        calibrated = connection.getPeripheral().getCalibrationState() == CalibrationState.CALIBRATED;
        Logger.logBoschEvent("bosch connect automatically", calibrated);
        connection.addListener(this);
    }

    @Override
    public boolean shouldAutoConnect(Device device) {
        // Auto-connect is allowed for any device once an auth_key is stored.
        return !prefs.getString("auth_key", "").isEmpty() ? true : false;
    }

    @Override
    public void onConnected(DeviceConnection2 connection) {
        // Same handling as onAutoConnected apart from the logged label.
        if (!connected) {
            handleConnectionEvent("bosch_connected", System.currentTimeMillis(), connection);
        }
        connected = true;
        Logger.logBoschState(true);
        saveConnected();
        Logger.logCalibration(connection.getPeripheral().getCalibrationState() != null ? connection.getPeripheral().getCalibrationState().name() : "null");
        calibrated = connection.getPeripheral().getCalibrationState() == CalibrationState.CALIBRATED;
        Logger.logBoschEvent("bosch connect", calibrated);
        connection.addListener(this);
    }

    @Override
    public void onError(ConnectionError connectionError) {
        Log.i("Bosch Logic", "Connection failed: " + connectionError.getErrorCode());
        String errorCode;
        // For result codes 192 and 256 the more specific error-code name is shown, with a leading
        // space; any other result shows its own name.
        if (connectionError.getResultCode().getCode() == 192 || connectionError.getResultCode().getCode() == 256) {
            errorCode = " " + connectionError.getErrorCode().name();
        } else errorCode = connectionError.getResultCode().name();
        Logger.logConnectionError(errorCode);
        Toast.makeText(context, errorCode, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnectionFailed(Device device, ConnectionError connectionError) {
    }

    @Override
    public void onDeviceRemoved(Device device) {
    }

    /**
     * A RuntimeException from the configuration (the placeholder key is no licence) or from
     * connect is shown as a toast rather than propagated. A null message
     * gives an empty toast.
     */
    private void connectDevice(Device device) {
        try {
            DeviceManager.getInstance().connect(device, createConfig(), this);
        } catch (final RuntimeException e) {
            String message = e.getMessage();
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * These values feed createConfig, which is called for each connection attempt. They are reset on
     * every successful refresh.
     */
    private void setDefaults() {
        keyIndex = 7;
        mode = ConnectionProfile.COMBINED;
        beaconKey = "YOUR_DEVICE_KEY";
    }

    private ConnectionConfiguration createConfig() {ConnectionConfiguration configuration = new ConnectionConfiguration(mode, keyIndex, beaconKey);return configuration;}

    private void saveConnected() {
        prefs.edit().putBoolean("beaconConnected", true).apply();
    }

    private void clearConnected() {
        prefs.edit().putBoolean("beaconConnected", false).apply();
    }

    /**
     * Notifies the listener before any state changes. status is used only on connect and is null
     * when called from onSessionEnded.
     */
    private void handleConnectionEvent(String action, long time, DeviceConnection2 status) {
        boolean inTrip = prefs.getBoolean("inTripNow", false);
        SharedPreferences.Editor editor = prefs.edit();

        if (listener != null) listener.onEvent(action);
        switch (action) {
            case "bosch_connected":
                editor.putBoolean("beaconConnected", true).apply();
                lastDisconnectTime = 0;
                longStopWait = false;
                lastSpeed = 0;
                lastMovingTime = System.currentTimeMillis();
                connected = true;

                // On connect, sync is paused during a trip and pending data is flushed otherwise.
                if (inTrip) {
                    LocationTracker.getInstance(context).pauseSync();
                } else {
                    LocationTracker.getInstance(context).flushPendingSync();
                }
                LocationTracker.getInstance(context).sendEventWithStats(action, time, status);
                break;
            case "disconnected":
                editor.putBoolean("beaconConnected", false).apply();
                // onSessionEnded clears connected before calling, so this passes only while
                // lastDisconnectTime is still the 0 a connect left; repeated disconnects do not
                // push the stop timer back.
                if (connected || lastDisconnectTime == 0) {
                    lastDisconnectTime = System.currentTimeMillis();
                    connected = false;
                    longStopWait = lastSpeed >= tripSpeedThreshold;
                }

                if (!inTrip) {
                    LocationTracker.getInstance(context).flushPendingSync();
                }

                LocationTracker.getInstance(context).sendSimpleEvent(action, time, 0);
                break;
        }

    }

    /**
     * Reads the persisted flag written by saveConnected, clearConnected and handleConnectionEvent.
     */
    public boolean isBeaconConnected() {
        return prefs.getBoolean("beaconConnected", false);
    }

    /**
     * Disconnected: every fix is sent, and a stop is recorded once the time since disconnect
     * exceeds the wait; with no tripStopDuration stored and longStopWait false, a fix 15000 ms
     * after disconnect gives 15000 > 10000 and a stop. Connected: a stop is recorded after more
     * than 600000 ms without movement, otherwise the fix is sent silently.
     */
    void handleLocation(Location location) {
        String eventType = "";
        if (!connected) {
            LocationTracker.getInstance(context).sendLocation(location);
            if (prefs.getBoolean("inTripNow", false) && System.currentTimeMillis() - lastDisconnectTime >
                    (longStopWait ? 60000 : prefs.getLong("tripStopDuration", 10000L))
                    && lastDisconnectTime != 0) {
                eventType = "stop";
                LocationTracker.getInstance(context).flushPendingSync();
                Logger.info("inTripLocationChangedBosch: " + connected);
            }
        } else {
            if (location.getSpeed() > 2.777778f) lastMovingTime = System.currentTimeMillis();

            // Keeps the latest connected speed for the longStopWait decision at disconnect; fixes
            // without speed count as 0.
            if (location.hasSpeed()) {
                lastSpeed = location.getSpeed();
            } else {
                lastSpeed = 0;
            }

            if (prefs.getBoolean("inTripNow", false) && System.currentTimeMillis() - lastMovingTime >
                    600000L && lastMovingTime != 0) {
                Logger.info("inTripLocationChangedBosch: " + connected);
                eventType = "stop";
                LocationTracker.getInstance(context).flushPendingSync();
            } else {
                LocationTracker.getInstance(context).sendLocationSilently(location);
            }

        }

        if (!TextUtils.isEmpty(eventType)) {
            LocationTracker.getInstance(context).recordTripEvent(eventType, System.currentTimeMillis());
        }
    }

    /**
     * Exposes the disconnect time to TrackingTimer; it is 0 after a connect or before any
     * disconnect.
     */
    @Override
    protected long getTimestamp() {
        return lastDisconnectTime;
    }

    /**
     * Same disconnected stop rule as handleLocation but without the inTripNow check, and only for
     * the "ble" event; a null event throws NullPointerException.
     */
    boolean shouldStopOnBle(String event) {
        return event.equals("ble") && !connected && System.currentTimeMillis() - lastDisconnectTime >
                (longStopWait ? 60000 : prefs.getLong("tripStopDuration", 10000L))
                && lastDisconnectTime != 0;
    }

    /**
     * Acts only while connected. Three consecutive fixes above 5.5 m/s, e.g. 6, 7 and 8 m/s,
     * refresh lastMovingTime and resume sync, then counting starts again; a fix at or below 5.5
     * breaks the run.
     */
    void trackHighSpeed(Location location) {
        if (connected) {
            LocationTracker.getInstance(context).sendLocation(location);

            if (location.getSpeed() > 5.5) {
                highSpeedCount++;
                if (highSpeedCount >= 3) {
                    highSpeedCount = 0;
                    lastMovingTime = System.currentTimeMillis();
                    LocationTracker.getInstance(context).resumeSync();
                }
            } else {
                highSpeedCount = 0;
            }
        }
    }

    /**
     * Connected counterpart: true for "ble" when lastMovingTime is more than 600000 ms old.
     */
    boolean shouldStopOnBleSpeed(String event) {
        return event.equals("ble") && connected && System.currentTimeMillis() - lastMovingTime > 600000L && lastMovingTime != 0;
    }

    /**
     * Clears connected before handleConnectionEvent, so the disconnect time is set only if a
     * connect reset it to 0.
     */
    @Override
    public void onSessionEnded() {
        connected = false;
        Logger.logBoschState(false);
        clearConnected();
        handleConnectionEvent("disconnected", System.currentTimeMillis(), null);
    }

    @Override
    public void onCrashReported(CrashMessage crashMessage) {
        // Forwarded whatever the calibration state, stamped with the current time.
        LocationTracker.getInstance(context).sendFullEvent("bosch_crash_event", System.currentTimeMillis(), crashMessage.getCrashIndex(), crashMessage.getSeverity().getValue(), crashMessage.getModuleId(), crashMessage.getLineNumber());
    }

    @Override
    public void onMessageReceived(DrivingEventMessage drivingEvent) {
        // Every message is logged, null and uncalibrated ones included, but only calibrated ones
        // are forwarded, stamped now; types outside these six are ignored.
        Logger.logBoschEvent(drivingEvent != null ? drivingEvent.getType() + " Heaviness: " + drivingEvent.getValue() : "null", calibrated);
        if (calibrated && drivingEvent != null) {
            switch (drivingEvent.getType()) {
                case START:
                    LocationTracker.getInstance(context).sendSimpleEvent("bosch_start", System.currentTimeMillis(), drivingEvent.getValue());
                    break;
                case STOP:
                    LocationTracker.getInstance(context).sendSimpleEvent("bosch_stop", System.currentTimeMillis(), drivingEvent.getValue());
                    break;
                case ACCELERATION:
                    LocationTracker.getInstance(context).sendSimpleEvent("bosch_acceleration", System.currentTimeMillis(), drivingEvent.getValue());
                    break;
                case BRAKING:
                    LocationTracker.getInstance(context).sendSimpleEvent("bosch_braking", System.currentTimeMillis(), drivingEvent.getValue());
                    break;
                case LATERAL_LEFT:
                    LocationTracker.getInstance(context).sendSimpleEvent("bosch_turn_left", System.currentTimeMillis(), drivingEvent.getValue());
                    break;
                case LATERAL_RIGHT:
                    LocationTracker.getInstance(context).sendSimpleEvent("bosch_turn_right", System.currentTimeMillis(), drivingEvent.getValue());
                    break;
            }

        }
    }

    @Override
    public void onDeviceStatus(CalibrationState calibrationState) {
        // A null state clears calibrated and is logged, but no calibration event is sent.
        calibrated = calibrationState == CalibrationState.CALIBRATED;
        Logger.logCalibration(calibrationState != null ? calibrationState.name() : "null");
        if (calibrationState != null) {
            LocationTracker.getInstance(context).sendEventWithLabel("bosch_calibration", System.currentTimeMillis(), calibrationState.name());
        }
    }

    @Override
    public void onMessageEvent(OfflineEventMessage offlineEventMessage) {
        // Offline events carry the message's own timestamp and an _offline suffix; otherwise they
        // follow onMessageReceived.
        Logger.logBoschEvent(offlineEventMessage != null ? offlineEventMessage.getEventType() + " Heaviness: " + offlineEventMessage.getEventValue() : "null", calibrated);
        if (calibrated && offlineEventMessage != null) {
            switch (offlineEventMessage.getEventType()) {
                case START:
                    LocationTracker.getInstance(context).sendSimpleEvent("bosch_start_offline", offlineEventMessage.getTimestamp(), offlineEventMessage.getEventValue());
                    break;
                case STOP:
                    LocationTracker.getInstance(context).sendSimpleEvent("bosch_stop_offline", offlineEventMessage.getTimestamp(), offlineEventMessage.getEventValue());
                    break;
                case ACCELERATION:
                    LocationTracker.getInstance(context).sendSimpleEvent("bosch_acceleration_offline", offlineEventMessage.getTimestamp(), offlineEventMessage.getEventValue());
                    break;
                case BRAKING:
                    LocationTracker.getInstance(context).sendSimpleEvent("bosch_braking_offline", offlineEventMessage.getTimestamp(), offlineEventMessage.getEventValue());
                    break;
                case LATERAL_LEFT:
                    LocationTracker.getInstance(context).sendSimpleEvent("bosch_turn_left_offline", offlineEventMessage.getTimestamp(), offlineEventMessage.getEventValue());
                    break;
                case LATERAL_RIGHT:
                    LocationTracker.getInstance(context).sendSimpleEvent("bosch_turn_right_offline", offlineEventMessage.getTimestamp(), offlineEventMessage.getEventValue());
                    break;
            }

        }
    }

    /**
     * Only one listener is kept; it receives each action string before handleConnectionEvent
     * updates state.
     */
    public void setListener(BoschEventListener listener) {
        this.listener = listener;
    }

    public interface BoschEventListener {
        void onEvent(String name);
    }
}
