/*
 * Watches for one iBeacon, matched on UUID, major and minor, and tells a ScanListener when the
 * phone comes within an estimated distance of 4 and when it leaves. A Handler loop alternates
 * ScanStarter, which clears the result and opens a 2.5 s BLE scan, with ScanChecker, which stops
 * the scan, reads the flags onLeScan set and schedules the next round after scanIntervalMs.
 * onEntered fires on the first positive check; onExited needs more than two consecutive misses
 * plus a last-seen time over 10 s old. The beacon identifiers are read on every scan callback.
 */
package com.obromex.dd;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.neovisionaries.bluetooth.ble.advertising.IBeacon;
import com.obromex.ubi.utils.Logger;

import java.util.UUID;

@TargetApi(18)
public class BleScanner implements BluetoothAdapter.LeScanCallback {

    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Misses tolerated before an exit is considered: the third consecutive miss (missCount 3 > 2)
     * is the first that can reach onExited.
     */
    private final int maxMisses = 2;

    private String beaconUuid;
    private long major, minor;
    private int missCount;
    /**
     * 0 after a close match; otherwise the time of the latest far sighting of the target or of any
     * other iBeacon. ScanChecker needs it more than 10 s old before exiting.
     */
    private long lastSeenMillis;
    /**
     * Written by onLeScan during a scan window and read by ScanChecker after it; ScanStarter
     * clears it when each window opens.
     */
    private volatile boolean detected;
    /**
     * Set once onEntered has been sent, so later positive checks do not repeat it.
     */
    private boolean entered;
    private ScanListener listener;
    private long scanIntervalMs = 5000;

    private boolean scanning;
    /**
     * Both Runnables do nothing while this is true, which is how stopScanning ends the loop.
     */
    private boolean stopped = true;

    private final Runnable startScanTask = new ScanStarter();
    private final Runnable checkTask = new ScanChecker();
    /**
     * Uses the constructing thread's Looper, so BleScanner must be built on a thread that has one;
     * scan rounds and listener calls run there.
     */
    private final Handler handler = new Handler();

    public BleScanner(Context context) {
        scanning = false;
        stopped = true;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        missCount = 0;
    }

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    public void setBeaconUuid(String beaconUuid) {
        this.beaconUuid = beaconUuid;
    }

    public void setMinor(long minor) {
        this.minor = minor;
    }

    public void setMajor(long major) {
        this.major = major;
    }

    public void startScanning() {
        startScanning(-1);
    }

    public void startScanning(int scanIntervalMillis) {
        // A negative value, including the -1 from the no-argument overload, selects 5000 ms; 0
        // starts the next scan right after each check.
        if (scanIntervalMillis >= 0) {
            this.scanIntervalMs = scanIntervalMillis;
        } else {
            this.scanIntervalMs = 5000;
        }

        // If already running, only the interval changes, taking effect when ScanChecker next
        // schedules a scan.
        if (stopped) {
            Logger.logDuration(scanIntervalMs, 5000);
            stopped = false;
            // Dropping pending tasks first keeps a single ScanStarter/ScanChecker chain alive.
            handler.removeCallbacksAndMessages(null);
            handler.post(startScanTask);
        }
    }

    public void stopScanning() {
        if (!stopped) {
            Logger.logStop();
            stopped = true;
            handler.removeCallbacksAndMessages(null);
            stopLeScan();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        boolean foundIBeacon = false;
        for (ADStructure bleAdvertisedData : ADPayloadParser.getInstance().parse(scanRecord)) {
            if (bleAdvertisedData instanceof IBeacon) {
                IBeacon iBeaconAdvertisedData = (IBeacon) bleAdvertisedData;
                UUID uuid = iBeaconAdvertisedData.getUUID();
                int major = iBeaconAdvertisedData.getMajor();
                int minor = iBeaconAdvertisedData.getMinor();
                int calibratedTxPower = iBeaconAdvertisedData.getPower();

                // UUID, major and minor must all match for the target beacon.
                if (uuid.toString().equalsIgnoreCase(beaconUuid) && major == this.major && minor == this.minor) {

                    double distance = calculateDistance(calibratedTxPower, rssi);
                    // Example: txPower -59 and rssi -59 give ratio 1.0 and a distance of about
                    // 1.01, a detection; rssi -118 gives ratio 2 and about 188, a far sighting.
                    if (distance <= 4) {
                        detected = true;
                        lastSeenMillis = 0;
                        // Stopping right after a match cuts off later callbacks that would clear
                        // detected before ScanChecker reads it.
                        stopLeScan();
                    } else {
                        detected = false;
                        lastSeenMillis = System.currentTimeMillis();
                        stopLeScan();
                    }
                    foundIBeacon = true;
                }
                else {
                    lastSeenMillis = System.currentTimeMillis();
                    detected = false;
                }
            }
        }
        // A callback without the target undoes an earlier positive from the same window.
        if (!foundIBeacon  && detected ) {
            detected = false;
            lastSeenMillis = System.currentTimeMillis();
        }
    }

    private synchronized void startLeScan() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && !scanning) {
            scanning = true;
            bluetoothAdapter.startLeScan(this);
        }
    }

    private synchronized void stopLeScan() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && scanning) {
            scanning = false;
            bluetoothAdapter.stopLeScan(this);
        }
    }

    private void notifyEntered() {
        if (listener != null) listener.onEntered();
    }

    private void notifyExited() {
        if (listener != null) listener.onExited();
    }

    // Estimates the distance to the beacon from the RSSI and its calibrated TX power
    private static double calculateDistance(int txPower, double rssi) {
        // An RSSI of 0 yields -1.0, which passes the distance <= 4 test in onLeScan.
        if (rssi == 0) return -1.0;

        double ratio = rssi * 1.0 / txPower;
        // Example: rssi -50 over txPower -59 gives ratio 0.8475 and 0.8475^10, about 0.19.
        if (ratio < 1.0) return Math.pow(ratio, 10);

        return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
    }

    private class ScanStarter implements Runnable {

        @Override
        public void run() {
            if (!stopped) {
                detected = false;
                startLeScan();
                // The check follows 2500 ms after the scan starts, so each window lasts that long.
                handler.postDelayed(checkTask, 2500);
            }
        }
    }

    private class ScanChecker implements Runnable {

        @Override
        public void run() {
            if (!stopped) {
                // Stopped here too, for windows in which onLeScan never matched.
                stopLeScan();
                if (detected) {
                    missCount = 0;
                    if (!entered) {
                        notifyEntered();
                        entered = true;
                    }
                } else {
                    missCount++;
                    // With the default interval checks are 7.5 s apart, so the third miss comes at
                    // least 15 s after the first.
                    if (missCount > maxMisses) {
                        if (System.currentTimeMillis() - lastSeenMillis > 10*1000) {
                            notifyExited();
                            entered = false;
                        }
                    }
                }
                // scanIntervalMs is read now, so a changed interval applies from this round on.
                handler.postDelayed(startScanTask, scanIntervalMs);
            }
        }
    }

    public interface ScanListener {
        void onEntered();
        void onExited();
    }

}
