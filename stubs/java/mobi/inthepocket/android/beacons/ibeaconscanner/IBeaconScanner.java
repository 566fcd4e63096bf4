package mobi.inthepocket.android.beacons.ibeaconscanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the iBeacon scanner library (mobi.inthepocket ibeaconscanner, not served): monitors
 * beacons with Android's BluetoothLeScanner, filtering Apple's iBeacon manufacturer data, and calls
 * back on the main thread when a monitored beacon is first seen and when it has not been seen for
 * the exit timeout. The app initializes it once with its context (newInitializer(context).build()).
 */
public final class IBeaconScanner {
    private static final int APPLE = 0x004C;
    static final long EXIT_TIMEOUT_MS = 10000;
    private static IBeaconScanner instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<Beacon> monitored = new LinkedHashSet<>();
    private final Map<Beacon, Long> inside = new HashMap<>();
    private Callback callback;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Beacon seen = parse(result.getScanRecord());
            if (seen == null || !monitored.contains(seen)) return;
            boolean entered = !inside.containsKey(seen);
            inside.put(seen, SystemClock.elapsedRealtime());
            if (entered) {
                handler.removeCallbacks(exitCheck);
                handler.postDelayed(exitCheck, 1000);
                if (callback != null) callback.didEnterBeacon(seen);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            if (callback != null) callback.monitoringDidFail(Error.NO_BLUETOOTH_LE);
        }
    };

    private final Runnable exitCheck = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            for (Beacon beacon : new ArrayList<>(inside.keySet())) {
                if (now - inside.get(beacon) >= EXIT_TIMEOUT_MS) {
                    inside.remove(beacon);
                    if (callback != null) callback.didExitBeacon(beacon);
                }
            }
            if (!inside.isEmpty()) handler.postDelayed(this, 1000);
        }
    };

    private final BluetoothAdapter adapter;

    private IBeaconScanner(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static Initializer newInitializer(Context context) {
        return new Initializer(context.getApplicationContext());
    }

    public static void initialize(Initializer initializer) {
        instance = new IBeaconScanner(initializer.context);
    }

    public static IBeaconScanner getInstance() {
        if (instance == null) {
            throw new IllegalStateException("IBeaconScanner.initialize must be called first");
        }
        return instance;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void startMonitoring(Beacon beacon) {
        monitored.add(beacon);
        restartScan();
    }

    public void stopMonitoring(Beacon beacon) {
        monitored.remove(beacon);
        inside.remove(beacon);
        restartScan();
    }

    private void restartScan() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
        if (monitored.isEmpty()) return;
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            if (callback != null) callback.monitoringDidFail(Error.BLUETOOTH_OFF);
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        for (Beacon beacon : monitored) {
            byte[] data = manufacturerData(beacon);
            byte[] mask = new byte[data.length];
            Arrays.fill(mask, (byte) 0xff);
            filters.add(new ScanFilter.Builder().setManufacturerData(APPLE, data, mask).build());
        }
        scanner = adapter.getBluetoothLeScanner();
        scanner.startScan(filters, new ScanSettings.Builder().build(), scanCallback);
    }

    /** iBeacon manufacturer data without the trailing TX power: 0x02 0x15, UUID, major, minor. */
    private static byte[] manufacturerData(Beacon beacon) {
        ByteBuffer buffer = ByteBuffer.allocate(22);
        buffer.put((byte) 0x02).put((byte) 0x15);
        buffer.putLong(beacon.getUUID().getMostSignificantBits()).putLong(beacon.getUUID().getLeastSignificantBits());
        buffer.putShort((short) beacon.getMajor()).putShort((short) beacon.getMinor());
        return buffer.array();
    }

    private static Beacon parse(ScanRecord record) {
        byte[] data = record == null ? null : record.getManufacturerSpecificData(APPLE);
        if (data == null || data.length < 22 || data[0] != 0x02 || data[1] != 0x15) return null;
        ByteBuffer buffer = ByteBuffer.wrap(data, 2, 20);
        UUID uuid = new UUID(buffer.getLong(), buffer.getLong());
        return Beacon.newBuilder().setUUID(uuid.toString())
                .setMajor(buffer.getShort() & 0xffff).setMinor(buffer.getShort() & 0xffff).build();
    }

    public static final class Initializer {
        private final Context context;

        private Initializer(Context context) {
            this.context = context;
        }

        public Initializer build() {
            return this;
        }
    }

    public interface Callback {
        void didEnterBeacon(Beacon beacon);

        void didExitBeacon(Beacon beacon);

        void monitoringDidFail(Error error);
    }
}
