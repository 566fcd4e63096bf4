/*
 * Singleton that scans for peripherals, keeps recently seen devices keyed by address, and manages
 * at most one connection at a time. Scan callbacks add or refresh devices. They also reconnect to
 * a firmware updater's peripheral, or auto-connect to the last connected address when the listener
 * allows it. An attempt is in progress exactly while connectionListeners is non-null, and
 * reportConnected, onDisconnected, onConnectionError and both timeouts clear it. A periodic loop
 * prunes devices not seen recently, and adapter state changes either restart scanning or tear down
 * the connection and the device list. initialize must run before getInstance.
 */
package com.ixreno.device;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public final class DeviceManager
{
    // MARK: - Properties

    private static DeviceManager instance;

    /**
     * Declared as HashMap but built as LinkedHashMap, so getDevices returns devices in first-added
     * order, and removeInactiveDevices indexes into that order.
     */
    private HashMap<String, Device> devices = new LinkedHashMap<>();
    /**
     * May be null; the device-found and device-removed notifications are skipped while it is.
     */
    private DeviceManagerListener listener;
    /**
     * The single current connection. It is set in the GATT success callback and cleared by
     * reportError, onDisconnected or a timeout.
     */
    private DeviceConnection2 connection;
    private Scheduler.ScheduledTask connectionTask;
    private CountDownTimer timeoutTimer;
    private Context context;
    /**
     * Last observed adapter state; it lets updateScanState react once to a switch from enabled to
     * disabled.
     */
    private boolean bluetoothEnabled;
    /**
     * Non-null exactly while a connection attempt is in progress; isConnecting and
     * getActiveConnection both derive from it.
     */
    private ConnectionListener[] connectionListeners;
    /**
     * Counts status-133 retries within one attempt chain. It is reset when scanning starts, on a
     * successful connection, on reportError and in disconnectConnection.
     */
    private int retryCount = 0;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Message listeners saved from the last connection on disconnect, and attached again when the
     * firmware updater reconnects.
     */
    private ArrayList<MessageListener> messageListeners;
    private Handler handler;
    private Runnable refreshRunnable;

    private BleAdapter.ScanListener scanListener = new BleAdapter.ScanListener()
    {
        @Override
        public void onDeviceFound(BluetoothDeviceWrapper peripheral)
        {
            // A result that arrives while the adapter is off re-runs updateScanState, so the
            // disabled state is handled; the result itself is ignored.
            if (!BleAdapter.getInstance().isEnabled())
            {
                if (bluetoothEnabled)
                {
                    Logger.log("Found some peripheral, but adapter is disabled.");
                }
                updateScanState();
                return;
            }

            if (peripheral == null)
            {
                Logger.log("Found null peripheral.");
                return;
            }

            final FirmwareUpdater updater = FirmwareUpdater.getInstance();

            // This means that we are in the middle of firmware updater process
            // and we trying to get back into the same device and continuing with the process
            if (updater != null && updater.getConnection().getPeripheral().getAddress().equals(peripheral.getAddress()))
            {
                // Reconnects only when there is neither an attempt nor a connection, so repeated
                // advertisements during a reconnect only log.
                if (connectionListeners == null && connection == null)
                {
                    Device device = getOrCreateDevice(peripheral);

                    // Throttle connection attempts; the device has already been added to the list above.
                    if (!DebugMode.isEnabled() && new Date().getTime() - device.getCreatedAt().getTime() < 2000)
                    {
                        Logger.log("We are waiting for a little bit...");
                        return;
                    }

                    connect(device, updater.getConnection().getConfiguration(), new ConnectionListener()
                    {
                        @Override
                        public void onConnected(DeviceConnection2 connection)
                        {
                            Logger.log("Reconnected to " + updater.getConnection().getPeripheral().getName());
                            // Adds the listeners saved by onDisconnected to the new connection, so
                            // consumers keep receiving messages across the firmware-update
                            // reconnect.
                            for (MessageListener messageListener : messageListeners)
                            {
                                connection.addListener(messageListener);
                            }
                            // continuing with the process
                            updater.continueWithConnection(connection);
                        }

                        @Override
                        public void onError(ConnectionError error)
                        {
                            Logger.log("Failed to reconnect to " + updater.getConnection().getPeripheral().getName());
                            Logger.log("\tError Type: " + error.getErrorCode());
                            Logger.log("\tError Code: " + error.getResultCode());
                            updater.failWithError(error);
                        }
                    });
                }
                else
                {
                    Logger.log("We are already reconnecting...");
                }
                return;
            }

            // Add the peripheral if we don't know it yet, otherwise refresh the time it was last seen.
            if (!devices.containsKey(peripheral.getAddress()))
            {
                getOrCreateDevice(peripheral);
                Logger.log(Logger.currentTimestamp() + " - Found a peripheral " + peripheral.getName());
            }
            else
            {
                Date now = new Date();
                Date since = devices.get(peripheral.getAddress()).getCreatedAt();
                // For example, last seen at 10.0 s: an advertisement at 11.5 s is ignored, and one
                // at 12.1 s stores 12.1 s and goes on to the auto-connect check.
                if (now.getTime() - since.getTime() > 2 * 1000)
                {
                    devices.get(peripheral.getAddress()).setCreatedAt(now);
                }
                else
                {
                    // Seen again too soon; ignore this event.
                    return;
                }
            }

            // Only auto-connect while no connection is active or being made.
            if (isConnecting() || getActiveConnection() != null)
            {
                return;
            }

            // Snapshot of important data before dropping down into the autoconnect section.
            String mostRecent = getLastConnectedAddress();
            ConnectionConfiguration configuration = getLastConfiguration();

            boolean isMostRecent = mostRecent != null && peripheral.getAddress().equals(mostRecent);
            Device device = getOrCreateDevice(peripheral);

            // Auto-connect needs all four: this address matches the last connected one, a stored
            // configuration, a listener, and the listener's consent. Because of the short-circuit,
            // shouldAutoConnect is only asked when the first three hold.
            boolean shouldAutoConnect = isMostRecent && configuration != null && listener != null;
            shouldAutoConnect = shouldAutoConnect && listener.shouldAutoConnect(device);
            if (shouldAutoConnect)
            {
                Logger.log("Will attempt automatic connection to " + peripheral.getName());

                // connect throws a RuntimeException when its preconditions fail; here that is only
                // logged, so the scan callback returns normally.
                try
                {
                    connect(device, configuration, autoConnectListener(device));
                }
                catch (RuntimeException e)
                {
                    Logger.log(e.getMessage());
                }
            }
        }
    };
    /**
     * Builds the listener for auto-connect attempts; it passes success and failure on to the
     * DeviceManagerListener.
     */
    private ConnectionListener autoConnectListener(final Device device)
    {
        return new ConnectionListener()
        {
            @Override
            public void onConnected(DeviceConnection2 connection)
            {
                Logger.log("Did automatically connect to " + connection.getPeripheral().getName());
                // Passes the manager's connection field rather than the callback argument;
                // reportConnected only notifies when the two are the same object.
                listener.onAutoConnected(DeviceManager.this.connection);
            }

            @Override
            public void onError(ConnectionError error)
            {
                Logger.log("Failed to automatically connect to " + device.getName());
                Logger.log("\tError Type: " + error.getErrorCode());
                Logger.log("\tError Code: " + error.getResultCode());
                listener.onConnectionFailed(device, error);
            }
        };
    }

    /**
     * Returns the stored device for the address, or creates, stores and reports a new one. The
     * Device constructor reads this manager's context.
     */
    private Device getOrCreateDevice(BluetoothDeviceWrapper peripheral)
    {
        if (devices.get(peripheral.getAddress()) != null)
        {
            return devices.get(peripheral.getAddress());
        }
        else
        {
            Device device = new Device(peripheral);
            devices.put(peripheral.getAddress(), device);

            FirmwareUpdater updater = FirmwareUpdater.getInstance();
            // New devices are not reported to the listener while a firmware updater instance
            // exists.
            if (updater == null && listener != null)
            {
                listener.onDeviceFound(device);
            }
            return device;
        }
    }

    private void removeDevice(Device device)
    {
        devices.remove(device.getAddress());
        if (listener != null)
        {
            listener.onDeviceRemoved(device);
        }
    }

    private BleAdapter.StateListener stateListener = new BleAdapter.StateListener()
    {
        @Override
        public void onStateChanged()
        {
            updateScanState();
        }
    };

    // MARK: - Initialization

    DeviceManager(Context context)
    {
        // In debug mode the instance registers itself and keeps the given context. Otherwise
        // initialize assigns the instance after construction, and the adapter state listener is
        // registered here.
        if (DebugMode.isEnabled())
        {
            this.context = context;
            instance = this;
        }
        else
        {
            this.context = context.getApplicationContext();
            BleAdapter.getInstance().setStateListener(stateListener);
        }

        // Read before updateScanState, so an adapter that is disabled at start-up takes the no-op
        // path outside debug mode.
        bluetoothEnabled = BleAdapter.getInstance().isEnabled();
        updateScanState();
        startRefreshLoop();
    }

    private void updateScanState()
    {
        // In debug mode only the registered instance reacts.
        if (DebugMode.isEnabled() && instance != this)
        {
            return;
        }

        // Nothing to do while the adapter stays disabled.

        BleAdapter adapter = BleAdapter.getInstance();
        // Runs when the adapter is enabled, when it was enabled at the last check (an
        // enabled-to-disabled switch), or in debug mode; an adapter that stays disabled is
        // skipped.
        if (adapter.isEnabled() || bluetoothEnabled || DebugMode.isEnabled())
        {
            bluetoothEnabled = adapter.isEnabled();

            if (adapter.isEnabled())
            {
                adapter.startScan(scanListener);
                retryCount = 0;
                Logger.log(Logger.currentTimestamp() + " - Started scanning for peripherals with service " + DeviceConnection2.serviceUuid);
            }
            else
            {
                Logger.log(Logger.currentTimestamp() + " - stopped scanning and removed devices");

                // When the adapter goes off, a live connection is asked to disconnect. On API 26
                // and later onDisconnected is also called at once, and then every known device is
                // removed and reported.
                if (connection != null && connection.getState() != ConnectionState.DISCONNECTED)
                {
                    disconnectConnection(connection);
                    if (Build.VERSION.SDK_INT >= 26 && connection != null)
                    {
                        Device device = connection.getPeripheral();
                        onDisconnected(device.getConnection(), device);
                    }
                }

                // Iterates over the copy from getDevices, so removing devices from the map inside
                // the loop is allowed.
                for (Device device : getDevices())
                {
                    removeDevice(device);
                }
            }
        }
    }

    /**
     * Throws until initialize, or the debug-mode constructor, has set the shared instance.
     */
    public synchronized static DeviceManager getInstance()
    {
        if (instance == null)
        {
            throw new RuntimeException("First is required call createSharedInstanceWithContext method.");
        }
        return instance;
    }

    /**
     * The shared adapter and the logger are created first because the constructor queries the
     * adapter. A second call throws.
     */
    public static void initialize(Context context)
    {
        if (instance != null)
        {
            throw new RuntimeException("DeviceManager shared instance has been already created.");
        }

        BleAdapter.createSharedInstance(context);
        Logger.initialize(context);

        instance = new DeviceManager(context);

        Logger.log(Logger.currentTimestamp() + " - Device manager initialized");
    }

    // MARK: - Accessors

    public void setListener(DeviceManagerListener listener)
    {
        this.listener = listener;
    }

    // MARK: - Connection

    private boolean retryConnection(Device device, ConnectionConfiguration configuration, int numberOfTries, ConnectionListener... connectionListeners)
    {
        Logger.log("Retrying connection.");
        if (retryCount >= numberOfTries)
        {
            Logger.log("Already tried it " + numberOfTries +  " times. Bailing out.");
            return false;
        }

        retryCount++;
        ConnectionListener[] listener = this.connectionListeners;
        this.connectionListeners = null;
        try
        {
            this.connect(device, configuration, connectionListeners);
        }
        catch (RuntimeException e)
        {
            Logger.log("Exception during reconnection:");
            Logger.log("\t" + e.getMessage());
            this.connectionListeners = listener;
            return false;
        }
        return true;
    }

    /**
     * Rejects a device no longer in the map, a pending attempt, or an existing connection. It then
     * stores the listeners, which marks the attempt as in progress, opens the GATT connection and
     * starts the timeout. A null GATT result is reported as an error at once.
     */
    public void connect(final Device device, final ConnectionConfiguration configuration, final ConnectionListener... connectionListener) throws RuntimeException
    {
        if (!devices.containsKey(device.getAddress()))
        {
            throw new RuntimeException("Trying to connect to a device that has been removed due to inactivity.");
        }

        if (isConnecting())
        {
            throw new RuntimeException("Trying to connect to a device while another connection attempt is being made.");
        }

        if (connection != null)
        {
            throw new RuntimeException("Trying to connect to a device while another connection is already active.");
        }

        connectionListeners = connectionListener;

        device.setConnection(device.getWrapper().connect(new GattConnection.MtuListener()
        {
            @Override
            public void onMtuChanged(GattConnection gatt, int status, int newState)
            {
                // On GATT success in the connected state, cancels both timeout mechanisms and
                // creates the DeviceConnection2, which starts discovery. The attempt stays in
                // progress until reportConnected is called for it.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_CONNECTED)
                {
                    // Returns early when the device's GATT handle was already cleared before this
                    // callback ran, for example by the timeout.
                    if (device.getConnection() == null)
                    {
                        Logger.log("onConnectionStateChange gatt is null");
                        return;
                    }

                    if (timeoutTimer != null)
                    {
                        timeoutTimer.cancel();
                    }
                    if (connectionTask != null)
                    {
                        connectionTask.cancel();
                    }

                    connection = new DeviceConnection2(device, configuration);
                    connection.startDiscovery();
                }
                else if (status == 133)
                {
                    if (isConnecting())
                    {
                        Logger.log("[133] Closing gatt on " + device.getName());
                        gatt.close();
                        device.setConnection(null);
                        Logger.log("Got gatt status 133 - retrying to connect");
                        retryConnection(device, configuration, 3, connectionListener);
                    }
                }
                else if (newState == BluetoothGatt.STATE_DISCONNECTED)
                {
                    onDisconnected(gatt, device);
                }
                else
                {
                    Logger.log("onConnectionStateChange Unhandled scenario newState "+newState+", status: "+status);
                }
            }
        }));

        startConnectionTimeout(device);

        if (device.getConnection() == null)
        {
            onConnectionError(new ConnectionError(ConnectionErrorType.BLUETOOTH_GATT_NULL));
        }
    }

    /**
     * Only the manager's current connection can complete an attempt; any other connection is
     * logged and ignored. The listeners are detached before they are called, so inside onConnected
     * isConnecting is false and getActiveConnection returns the connection.
     */
    void reportConnected(DeviceConnection2 connection)
    {
        if (this.connection != connection)
        {
            Logger.log("Connection finalization to " + connection.getPeripheral().getName() + " failed as this is not the current connection.");
            return;
        }

        if (connectionListeners == null)
        {
            throw new RuntimeException("We've established connection and there is no ConnectionEstablishmentListener.");
        }

        retryCount = 0;

        ConnectionListener[] tempListeners = connectionListeners;
        connectionListeners = null;

        for (ConnectionListener listener : tempListeners)
        {
            listener.onConnected(connection);
        }

        // Saves this address and configuration, so a later advertisement from the same device can
        // trigger auto-connect.
        persistLastConnection();
        Logger.log("Successfully connected to " + this.connection.getPeripheral().getName());
    }

    /**
     * Tears down after a disconnect. It keeps the connection's message listeners for a
     * firmware-update reconnect and closes the GATT handle. It then either fails a pending attempt
     * with TIME_OUT_ERROR or tells each message listener of an established connection that the
     * session ended.
     */
    private void onDisconnected(GattConnection gatt, Device device)
    {
        if (connection != null)
        {
            messageListeners = connection.getListeners();
        }
        if (connection != null)
        {
            connection.handleDisconnect();
            Logger.log("Closing gatt on " + connection.getPeripheral().getName());
        }
        if (gatt != null)
        {
            gatt.close();
        }
        device.setConnection(null);

        if (connectionListeners != null )
        {
            onConnectionError(new ConnectionError(ConnectionErrorType.TIME_OUT_ERROR));
        }
        else
        {
            if (connection != null && connection.getListeners() != null)
            {
                for (MessageListener listener : connection.getListeners())
                {
                    listener.onSessionEnded();
                }
            }
        }

        // Cleared only after the branch above, which still reads the connection's listeners.
        connection = null;
        connectionListeners = null;
        Logger.log("Disconnected from device " + device.getName());
        updateScanState();
    }

    /**
     * Aborts an in-progress attempt: it disconnects and closes the GATT handle, clears the
     * connection and retry count, and then notifies the attempt's listeners. It throws if no
     * attempt is in progress.
     */
    protected void reportError(ConnectionError error)
    {
        Logger.log("Aborting connection with connection error.");
        Logger.log("\tError Type: " + error.getErrorCode());
        Logger.log("\tError Code: " + error.getResultCode());
        if (connectionListeners == null)
        {
            throw new RuntimeException("We're aborting a mCurrentConnection that either wasn't initiated, or was already established.");
        }

        if (connection.getPeripheral().getConnection() != null)
        {
            GattConnection gattConnection = connection.getPeripheral().getConnection();
            gattConnection.disconnect();
            gattConnection.close();
        }

        connection = null;
        retryCount = 0;

        onConnectionError(error);
    }

    /**
     * Only asks for a disconnect. The state cleanup runs when the disconnected state reaches the
     * connect callback, which calls onDisconnected.
     */
    protected void disconnectConnection(DeviceConnection2 connection)
    {
        connection.getPeripheral().getConnection().disconnect();
        retryCount = 0;
    }

    // MARK: - Accessors

    public List<Device> getDevices()
    {
        // Returns a copy in insertion order, so callers can iterate while devices are removed.
        return new ArrayList<>(devices.values());
    }

    /**
     * Returns null while an attempt is still in progress, even when the DeviceConnection2 already
     * exists.
     */
    public DeviceConnection2 getActiveConnection()
    {
        // Only return a fully established connection.
        if (connectionListeners != null)
        {
            return null;
        }
        return connection;
    }

    public boolean isConnecting()
    {
        return connectionListeners != null;
    }

    // MARK: - Cleaning

    private void removeInactiveDevices()
    {
        // Devices are pruned after 4 s without an advertisement (twice the 2 s refresh throttle,
        // so a device still advertising is refreshed first), or 3 s in debug mode.
        int timeout = DebugMode.isEnabled() ? 3000 : 4000;

        // Walks indices backwards over a fresh copy each step, so removing the current device does
        // not shift the indices still to visit.
        for (int i = devices.values().size() - 1; i >= 0; i--)
        {
            Device device = getDevices().get(i);

            // Remove iff not connected and surpassed timeout.
            if (connection != null && connection.getPeripheral() == device)
            {
                continue;
            }

            Date now = new Date();
            // For example, outside debug mode a device last seen at 10.0 s is removed on the first
            // pass at or after 14.0 s.
            if (now.getTime() - device.getCreatedAt().getTime() >= timeout)
            {
                Logger.log("Removing device " + device.getName() + " since it's been inactive for over " + timeout/1000 + " seconds from " + dateFormat.format(device.getCreatedAt()) + " to " + dateFormat.format(now));
                removeDevice(device);
            }
        }
    }

    // MARK: - Utilities

    public void onConnectionError(ConnectionError error)
    {
        // Notifies the pending attempt's listeners, if any, then ends the attempt and re-checks
        // scanning. With no pending attempt, only the log and the scan update happen.
        Logger.log("Disconnected from device with error: " + error.getResultCode() + ", "+ error.getErrorCode());
        if (connectionListeners != null)
        {
            ConnectionListener[] oldListeners = connectionListeners;
            for (ConnectionListener listener : oldListeners)
            {
                listener.onError(error);
            }
        }
        connectionListeners = null;
        updateScanState();
    }

    private void persistLastConnection()
    {
        // Reads the current connection; it is called from reportConnected after the listeners have
        // run.
        CalibrationStore.getInstance().saveLastConnected(connection.getPeripheral().getAddress(), connection.getConfiguration());
    }

    private String getLastConnectedAddress()
    {
        String lastConnected = CalibrationStore.getInstance().getLastConnectedDevice();
        return lastConnected;
    }

    private ConnectionConfiguration getLastConfiguration()
    {
        ConnectionConfiguration configuration = CalibrationStore.getInstance().getLastConfig();
        if (configuration == null)
        {
            return null;
        }
        return configuration;
    }

    /**
     * In debug mode, prunes inactive devices every second through Scheduler. Otherwise it prunes
     * on the main looper, first after 200 ms and then every 2 s.
     */
    private void startRefreshLoop()
    {
        if (DebugMode.isEnabled())
        {
            Scheduler.Callback callback = new Scheduler.Callback()
            {
                protected void run()
                {
                    removeInactiveDevices();
                }
            };
            Scheduler.getInstance().scheduleRepeating(callback, 1000, true);
        }
        else
        {
            handler = new Handler(Looper.getMainLooper());
            refreshRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    removeInactiveDevices();
                    // The runnable posts itself again after each run, which keeps the 2 s loop
                    // going.
                    handler.postDelayed(refreshRunnable, 2000);
                }
            };
            handler.postDelayed(refreshRunnable, 200);
        }
    }

    /**
     * Starts the attempt timeout: 2 s through Scheduler in debug mode, otherwise a 15 s
     * CountDownTimer that replaces any earlier one. On expiry the GATT handle is disconnected and
     * closed, the connection is cleared, and TIME_OUT_ERROR goes to any pending listeners.
     */
    private void startConnectionTimeout(final Device device)
    {
        if (DebugMode.isEnabled())
        {
            Scheduler.Callback callback = new Scheduler.Callback()
            {
                protected void run()
                {
                    if (device.getConnection() != null)
                    {
                        device.getConnection().disconnect();
                        device.getConnection().close();
                    }
                    device.setConnection(null);
                    connection = null;
                    onConnectionError(new ConnectionError(ConnectionErrorType.TIME_OUT_ERROR));
                }
            };
            connectionTask = Scheduler.getInstance().schedule(callback, 2000);
        }
        else
        {
            if (timeoutTimer != null)
            {
                timeoutTimer.cancel();
            }

            // The interval equals the total time and onTick is empty, so only onFinish does work.
            timeoutTimer = new CountDownTimer(15000, 15000)
            {
                @Override
                public void onTick(long millisUntilFinished)
                {
                }

                @Override
                public void onFinish()
                {
                    if (connection != null)
                    {
                        disconnectConnection(connection);
                    }
                    if (device.getConnection() != null)
                    {
                        device.getConnection().disconnect();
                        device.getConnection().close();
                    }

                    device.setConnection(null);

                    connection = null;
                    onConnectionError(new ConnectionError(ConnectionErrorType.TIME_OUT_ERROR));
                }
            }.start();
        }
    }

    /**
     * Device's constructor uses this to check that a context is set.
     */
    Context getContext()
    {
        return context;
    }
}
