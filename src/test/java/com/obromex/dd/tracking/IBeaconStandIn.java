/*
 * Simulates an iBeacon under Robolectric by handing one fixed advertisement record to the
 * Bluetooth LE scans the app has open. The constructor builds the record once. powerOn starts a
 * main-looper runnable that delivers the record and reposts itself a second later, and powerOff
 * ends that loop at its next turn.
 */
package com.obromex.dd.tracking;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Stand-in for an iBeacon on Robolectric's Bluetooth shadows: while powered it advertises Apple's
 * iBeacon record (proximity UUID, major, minor, calibrated TX power) once a second to the LE scans
 * whose filters match it and to the legacy LE scan callbacks.
 */
public final class IBeaconStandIn {
    private final BluetoothDevice device;
    private final byte[] record;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean powered;

    public IBeaconStandIn(String address, UUID uuid, int major, int minor) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The record is big-endian: nine fixed leading bytes, the 16 UUID bytes, two bytes each
        // for major and minor, and one TX power byte, 30 in all. Major and minor keep only their
        // low 16 bits.
        record = ByteBuffer.allocate(30).put(new byte[]{2, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59).array();
    }

    public void powerOn() {
        powered = true;
        // Dropping any pending run first keeps a second powerOn from starting a second loop.
        handler.removeCallbacks(advertise);
        handler.post(advertise);
    }

    public void powerOff() {
        // Only clears the flag: the run already posted sees it and returns without reposting.
        powered = false;
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!powered) return;
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos());
            ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
            // Copies are iterated so that scans started or stopped from inside a callback do not
            // disturb the loop.
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
                // A scan with no filters gets every result; otherwise one matching filter is
                // enough.
                boolean match = scan.scanFilters().isEmpty();
                for (ScanFilter filter : scan.scanFilters()) match |= filter.matches(result);
                if (match && scan.scanCallback() != null) scan.scanCallback().onScanResult(1, result);
            }
            // Legacy callbacks get the raw record unfiltered.
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                callback.onLeScan(device, -50, record);
            }
            handler.postDelayed(this, 1000);
        }
    };
}
