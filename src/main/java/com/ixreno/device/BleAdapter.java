/*
 * Process-wide wrapper over Bluetooth Low Energy scanning that uses either the platform
 * BluetoothAdapter or, in debug mode, a ScanController. Callers create the shared instance once
 * with createSharedInstance and fetch it with getInstance; each of them throws when called out of
 * order. In normal mode it registers a receiver for adapter on and off broadcasts and relays them
 * on the main thread to the StateListener. Scan results are filtered by service UUID and signal
 * strength and are also delivered on the main thread. Which fields are filled depends on DebugMode
 * at construction, while each method checks the flag again on every call.
 */
package com.ixreno.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Singleton connecting either to hardware BLE adapter or mocked BLE adapter in debug mode.
 *
 * @see BluetoothAdapter
 */
class BleAdapter {
    /**
     * Set by createSharedInstance and, in debug mode, also by the constructor itself.
     */
    private static BleAdapter instance;

    /**
     * Only set outside debug mode; getAdapter gives null on a device without Bluetooth, which
     * isEnabled and startScan check for.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Callback of the running scan, kept so that the next startScan can stop it first.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Only set in debug mode; ScanController.create gives null when disabled, which makes
     * isEnabled return false.
     */
    private ScanController scanController;

    /**
     * Stays null in debug mode, since setStateListener ignores calls there.
     */
    private StateListener stateListener;

    /**
     * This method must be called before using singleton instance.
     *
     * @param context Android context
     */
    static void createSharedInstance(Context context) {
        // A second call throws instead of replacing the adapter and its registered receiver.
        if (instance != null) {
            throw new RuntimeException("Adapter shared instance has been already created.");
        }

        instance = new BleAdapter(context);
    }

    /**
     * Returns adapter instance.
     *
     * @return singleton instance
     */
    static BleAdapter getInstance() {
        if (instance == null) {
            throw new RuntimeException("Adapter requires to call createSharedInstanceWithContext method first.");
        }

        return instance;
    }

    BleAdapter(Context context) {
        if (DebugMode.isEnabled()) {
            scanController = ScanController.create();
            instance = this;
        } else {
            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            // The stateReceiver field is already initialized here, because instance field
            // initializers run before the constructor body.
            registerStateReceiver(context);
        }
    }

    /**
     * Checks whether Bluetooth adapter is enabled.
     *
     * @return true if enabled
     */
    boolean isEnabled() {
        if (DebugMode.isEnabled()) {
            return scanController != null && scanController.isEnabled();
        } else {
            return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        }
    }

    /**
     * Starts scanning for devices.
     *
     * @param listener listener that receives discovered devices
     */

    void startScan(final ScanListener listener) {
        if (DebugMode.isEnabled()) {
            scanController.setListener(listener);

        } else {
            if (bluetoothAdapter == null) {
                return;
            }

            // Stops the previous scan so only one callback stays registered with the adapter.
            if (leScanCallback != null) {
                bluetoothAdapter.stopLeScan(leScanCallback);
            }

            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    // Null devices and signals weaker than -80 dBm are dropped; e.g. -85 is
                    // ignored while -70 is reported.
                    if (device == null || rssi < -80) {
                        return;
                    }

                    // Delivery is posted to the main looper so the listener always runs on the
                    // main thread.
                    android.os.Handler androidHandler = new android.os.Handler(Looper.getMainLooper());
                    androidHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDeviceFound(new BluetoothDeviceWrapper(device));
                        }
                    });
                }
            };

            // Only devices advertising the service UUID of DeviceConnection2 are reported.
            bluetoothAdapter.startLeScan(new UUID[]{DeviceConnection2.serviceUuid}, leScanCallback);
        }
    }

    void setStateListener(StateListener stateListener) {
        if (!DebugMode.isEnabled()) {
            this.stateListener = stateListener;
        }
    }

    private void registerStateReceiver(Context context) {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on the application context, so the receiver is not tied to the context that
        // was passed in.
        context.getApplicationContext().registerReceiver(stateReceiver, filter);
    }

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                // A missing extra falls back to ERROR, which matches neither case and is ignored,
                // as are the turning on and turning off states.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Logger.log("Bluetooth state change off");

                        android.os.Handler offHandler = new android.os.Handler(Looper.getMainLooper());
                        offHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Skipped if a state change arrives before setStateListener has
                                // been called.
                                if (stateListener != null) {
                                    stateListener.onStateChanged();
                                }
                            }
                        });

                        break;

                    // On and off both trigger the same parameterless callback; the listener must
                    // query the adapter for the new state.
                    case BluetoothAdapter.STATE_ON:
                        Logger.log("Bluetooth state change on");

                        android.os.Handler onHandler = new android.os.Handler(Looper.getMainLooper());
                        onHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (stateListener != null) {
                                    stateListener.onStateChanged();
                                }
                            }
                        });
                    }
            }
        }
    };

    interface ScanListener {
        void onDeviceFound(BluetoothDeviceWrapper device);
    }

    interface StateListener {
        void onStateChanged();
    }
}
