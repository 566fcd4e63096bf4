/*
 * Decides whether the configured iBeacon, with proximity UUID, major and minor from preferences,
 * is in range, and turns entry, exit and location fixes into trip events for LocationTracker. On
 * Lollipop and later with a Bluetooth adapter it monitors through IBeaconScanner: the enter
 * callback marks the beacon connected and the exit callback starts the BleScanner-based legacy
 * scan. That scanner's onEntered and onExited report presence and, on the monitoring path, restart
 * monitoring. Connection changes pass through handleConnectionEvent, which keeps the state shared
 * with the location and stop checks (connected, lastDisconnectTime, lastMovingTime, lastSpeed,
 * longStopWait) and the persisted beaconConnected flag.
 */
package com.obromex.dd.tracking;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.obromex.dd.BleScanner;
import com.obromex.ubi.utils.Logger;
import com.obromex.ubi.utils.UnitUtils;

import mobi.inthepocket.android.beacons.ibeaconscanner.Beacon;
import mobi.inthepocket.android.beacons.ibeaconscanner.IBeaconScanner;

/**
 * Handles detection of iBeacon.
 */
public class IBeaconConnectionManager extends TrackingTimer
        implements BleScanner.ScanListener, IBeaconScanner.Callback {

    private static final float tripSpeedThreshold = UnitUtils.milesToKm(10) / 3.6f; // 10 mph in m/s
    private static IBeaconConnectionManager instance;
    private final Context context;
    private final SharedPreferences prefs;
    private boolean connected = false;
    /**
     * Refreshed by a connected fix faster than 2.777778 m/s, a connect or a high-speed run; the
     * connected stop rule compares against it.
     */
    private long lastMovingTime = System.currentTimeMillis();
    /**
     * Set when the last speed at disconnect was at least tripSpeedThreshold; the stop wait then
     * becomes 60000 ms.
     */
    private boolean longStopWait = false;
    private long lastDisconnectTime;
    /**
     * Runs the delayed end of a one-off legacy scan; startScanning and stopLegacyScan clear its
     * pending tasks.
     */
    private Handler handler;
    /**
     * Last beacon built from preferences; kept when no proximity UUID is stored.
     */
    private Beacon beacon;
    private BleScanner bleScanner;
    private IBeaconEventListener listener;
    private float lastSpeed = 0;
    private int highSpeedCount = 0;

    /**
     * The IBeaconScanner callback is registered only where that scanner is used; older devices
     * rely on the legacy scanner alone.
     */
    private IBeaconConnectionManager(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && BluetoothAdapter.getDefaultAdapter() != null) {
            IBeaconScanner.getInstance().setCallback(this);
        }
    }

    /**
     * Not synchronized; the first context is kept.
     */
    public static IBeaconConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new IBeaconConnectionManager(context);
        }

        return instance;
    }

    public void setListener(IBeaconEventListener listener) {
        this.listener = listener;
    }

    /**
     * A delay of zero or less does nothing. Otherwise pending delayed tasks are dropped, then
     * either monitoring starts, or the legacy scanner is reconfigured and restarted and, after
     * delay ms, a still-false beaconConnected flag yields a disconnect event.
     */
    public void startScanning(final long delay) {
        if (delay <= 0) return;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && BluetoothAdapter.getDefaultAdapter() != null) {
            buildBeacon();
            IBeaconScanner.getInstance().startMonitoring(beacon);
        } else {
            // True when a scanner already existed and was running; only then is continuous
            // scanning resumed after the delay.
            final boolean stoppedBefore = bleScanner != null && !bleScanner.isStopped();
            if (bleScanner == null) {
                bleScanner = new BleScanner(context);
            }
            bleScanner.setBeaconUuid(prefs.getString("proximity", ""));
            bleScanner.setMajor(prefs.getLong("major", 0));
            bleScanner.setMinor(prefs.getLong("minor", 0));
            bleScanner.setListener(this);

            bleScanner.stopScanning();
            bleScanner.startScanning(500);

            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Read before the disconnect event, because that event can discard and replace
                    // bleScanner when the last speed was above 2.777778 m/s.
                    BleScanner oneOffScanner = bleScanner;
                    if (!isBeaconConnected()) {
                        handleConnectionEvent("disconnected", System.currentTimeMillis());
                    }
                    // A fast disconnect restarts a fresh continuous scanner, which is left running.
                    if (bleScanner != null && bleScanner == oneOffScanner) {
                        bleScanner.stopScanning();
                        if (stoppedBefore) {
                            bleScanner.startScanning();
                        }
                    }
                }
            }, delay);
        }
    }

    /**
     * Broadcasts the state intent, then starts monitoring or the legacy scan; a running legacy
     * scanner keeps its settings.
     */
    void restartScan() {
        context.sendBroadcast(new Intent("com.obromex.IBEACON_STATE"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && BluetoothAdapter.getDefaultAdapter() != null) {
            buildBeacon();
            IBeaconScanner.getInstance().startMonitoring(beacon);
        } else {
            startLegacyScan();
        }
    }

    /**
     * Broadcasts the state intent, then stops monitoring, or stops and discards the legacy
     * scanner.
     */
    public void stopScan() {
        context.sendBroadcast(new Intent("com.obromex.IBEACON_STATE"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && BluetoothAdapter.getDefaultAdapter() != null) {
            IBeaconScanner.getInstance().stopMonitoring(beacon);
        } else {
            stopLegacyScan();
        }
    }

    /**
     * With no stored proximity UUID the previous beacon, possibly null, stays. major and minor are
     * narrowed from long to int.
     */
    private void buildBeacon() {
        if (!prefs.getString("proximity", "").isEmpty()) {
            beacon = Beacon.newBuilder()
                    .setUUID(prefs.getString("proximity", ""))
                    .setMajor((int) prefs.getLong("major", 0))
                    .setMinor((int) prefs.getLong("minor", 0))
                    .build();
        }
    }

    /**
     * Settings are applied only to a stopped scanner, so new proximity, major or minor values need
     * a stop first.
     */
    private void startLegacyScan() {
        if (bleScanner == null) {
            bleScanner = new BleScanner(context);
        }
        if (bleScanner.isStopped()) {
            bleScanner.setBeaconUuid(prefs.getString("proximity", ""));
            bleScanner.setMajor(prefs.getLong("major", 0));
            bleScanner.setMinor(prefs.getLong("minor", 0));
            bleScanner.setListener(this);
            bleScanner.startScanning();
        }
    }

    /**
     * Also drops pending delayed checks from startScanning, and nulls the scanner so the next
     * start builds a new one.
     */
    private void stopLegacyScan() {
        if (bleScanner != null) {
            if (!bleScanner.isStopped()) {
                bleScanner.stopScanning();
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            bleScanner = null;
        }
    }

    @Override
    protected long getTimestamp() {
        return lastDisconnectTime;
    }

    public boolean isBeaconConnected() {
        return prefs.getBoolean("beaconConnected", false);
    }

    /**
     * Legacy scanner entry; refreshScan restarts monitoring on newer devices before the connected
     * state is saved.
     */
    @Override
    public void onEntered() {
        if (!connected) {
            handleConnectionEvent("connected", System.currentTimeMillis());
        }
        refreshScan();
        connected = true;
        Logger.logBeaconState(true);
        saveConnected();
    }

    /**
     * Clears connected before the disconnect event, so the disconnect time is set only for the
     * first exit after a connect.
     */
    @Override
    public void onExited() {
        refreshScan();
        connected = false;
        Logger.logBeaconState(false);
        clearConnected();
        handleConnectionEvent("disconnected", System.currentTimeMillis());

    }

    @Override
    public void didEnterBeacon(Beacon beacon) {
        if (!connected) {
            handleConnectionEvent("connected", System.currentTimeMillis());
        }
        connected = true;
        Logger.logBeaconState(true);
        saveConnected();
    }

    /**
     * An exit from monitoring does not mark the beacon gone; it starts the legacy scan, whose
     * onExited reports the disconnect.
     */
    @Override
    public void didExitBeacon(Beacon beacon) {
        startLegacyScan();
    }

    /**
     * Does nothing below Lollipop or without an adapter; otherwise discards the legacy scanner and
     * restarts monitoring.
     */
    private void refreshScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && BluetoothAdapter.getDefaultAdapter() != null) {
            stopLegacyScan();
            stopScan();
            restartScan();
        }
    }

    private void clearConnected() {
        prefs.edit().putBoolean("beaconConnected", false).apply();
    }

    private void saveConnected() {
        prefs.edit().putBoolean("beaconConnected", true).apply();
    }

    /**
     * Same rules as BoschConnectionManager.handleLocation: disconnected fixes are sent and end the
     * trip after the stop wait; connected fixes are sent silently until more than 600000 ms pass
     * without movement.
     */
    void handleLocation(Location location) {
        String eventType = "";
        if (!connected) {
            LocationTracker.getInstance(context).sendLocation(location);
            if (prefs.getBoolean("inTripNow", false) && System.currentTimeMillis() - lastDisconnectTime >
                    (longStopWait ? 60000 : prefs.getLong("tripStopDuration", 10000L))
                    && lastDisconnectTime != 0) {
                Logger.info("inTripLocationChangedIbeacon: " + connected);
                eventType = "stop";
                LocationTracker.getInstance(context).flushPendingSync();
            }
        } else {
            if (location.getSpeed() > 2.777778f) lastMovingTime = System.currentTimeMillis();

            if (location.hasSpeed()) {
                lastSpeed = location.getSpeed();
            } else {
                lastSpeed = 0;
            }

            if (prefs.getBoolean("inTripNow", false) && System.currentTimeMillis() - lastMovingTime >
                    600000L && lastMovingTime != 0) {
                Logger.info("inTripLocationChangedIbeacon: " + connected);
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
     * While connected, three consecutive fixes above 5.5 m/s refresh lastMovingTime and resume
     * sync; a slower fix restarts the count.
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
     * Notifies the listener before state changes; the connect event is sent as a simple event with
     * value 0.
     */
    private void handleConnectionEvent(String action, long time) {
        boolean inTrip = prefs.getBoolean("inTripNow", false);
        SharedPreferences.Editor editor = prefs.edit();

        if (listener != null) listener.onEvent(action);
        switch (action) {
            case "connected":
                editor.putBoolean("beaconConnected", true).apply();
                lastDisconnectTime = 0;
                longStopWait = false;
                lastSpeed = 0;
                lastMovingTime = System.currentTimeMillis();
                connected = true;

                if (inTrip) {
                    LocationTracker.getInstance(context).pauseSync();
                } else {
                    LocationTracker.getInstance(context).flushPendingSync();
                }

                LocationTracker.getInstance(context).sendSimpleEvent(action, time, 0);
                break;
            case "disconnected":
                // A disconnect while the last fix was above 2.777778 m/s restarts scanning before
                // the state changes.
                if (lastSpeed > 2.777778f) {
                    stopScan();
                    restartScan();
                }
                editor.putBoolean("beaconConnected", false).apply();
                // The time is recorded while connected is still true, as from the delayed check in
                // startScanning, or when a connect left it at 0; later repeats keep the first
                // time.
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
     * True for "ibeacon" once the disconnect is older than the stop wait: 60000 ms after a fast
     * disconnect, else tripStopDuration with a default of 10000.
     */
    boolean shouldStopIbeacon(String event) {
        return event.equals("ibeacon") && !connected
                && System.currentTimeMillis() - lastDisconnectTime >
                (longStopWait ? 60000 : prefs.getLong("tripStopDuration", 10000L))
                && lastDisconnectTime != 0;
    }

    /**
     * Connected counterpart: true for "ibeacon" when there has been no movement for more than
     * 600000 ms.
     */
    boolean shouldStopIbeaconSpeed(String event) {
        return event.equals("ibeacon") && connected
                && System.currentTimeMillis() - lastMovingTime > 600000L
                && lastMovingTime != 0;
    }

    long getLastDisconnectTime() {
        return lastDisconnectTime;
    }

    @Override
    public void monitoringDidFail(mobi.inthepocket.android.beacons.ibeaconscanner.Error error) {
    }

    public interface IBeaconEventListener {
        void onEvent(String name);
    }
}
