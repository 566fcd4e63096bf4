/*
 * Drives one BLE link to a peripheral, from service discovery to message exchange. After
 * startDiscovery, the gatt callback finds the main service and its read and write characteristics,
 * turns on incoming data and sends a LicenseMessage. Notification bytes are gathered in
 * receiveBuffer, cut into whole messages by their length byte, parsed by MessageFactory and
 * dispatched by type in handleMessage. Acknowledgements and publish responses move the state from
 * CONNECTING to CONNECTED or DISCONNECTED and report it to DeviceManager. Other messages go to the
 * MessageListeners, to calibration storage on the peripheral, or to the FirmwareUpdater. While a
 * FirmwareUpdater instance exists, incoming data skips the buffer and watchdog pings stop.
 */
package com.ixreno.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;


import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DeviceConnection2 {
    /**
     * Ids of the peripheral's main service and its write and read characteristics, matched in
     * onStatusChanged; 00002902 is the standard Client Characteristic Configuration descriptor,
     * written to turn on indications.
     */
    static final UUID writeCharacteristicUuid = UUID.fromString("6a6e79a0-bc2e-11e4-bad4-0002a5d5c51b");
    static final UUID readCharacteristicUuid = UUID.fromString("645706e0-bc2e-11e4-97e7-0002a5d5c51b");
    static final UUID serviceUuid = UUID.fromString("58d79b40-bc2e-11e4-b205-0002a5d5c51b");
    static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Starts as CONNECTING. It becomes CONNECTED after a successful acknowledgement or a NORMAL
     * publish response, and DISCONNECTED after a failed acknowledgement or handleDisconnect.
     */
    private ConnectionState state;
    private Device peripheral;
    private ConnectionConfiguration configuration;
    /**
     * When set and the state is no longer CONNECTING, the next publish response is passed to it
     * and the field is cleared; a disconnect also fires it and clears it.
     */
    private ConnectionCallback pendingBlinkCallback;
    private DeviceInfo deviceInfo;
    private CharacteristicWrapper writeCharacteristic;
    private CharacteristicWrapper readCharacteristic;

    private ArrayList<MessageListener> listeners = new ArrayList<MessageListener>();
    /**
     * A single worker thread, used only for crash reports, so listeners get them one at a time and
     * in arrival order.
     */
    private ExecutorService executor;

    /**
     * Collects notification bytes across calls, because one message can arrive split over several
     * notifications and one notification can hold several messages; processReceiveBuffer removes
     * whole messages from its front.
     */
    private ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream();

    protected DeviceConnection2(Device peripheral, ConnectionConfiguration configuration) {
        this.peripheral = peripheral;
        this.configuration = configuration;
        this.state = ConnectionState.CONNECTING;
        // Must happen before startDiscovery, since the discovery result is delivered to this
        // callback.
        this.peripheral.getConnection().setListener(gattCallback);
        executor = Executors.newFixedThreadPool(1);
    }

    /**
     * Only starts discovery; the connect sequence continues in gattCallback.onStatusChanged.
     */
    protected void startDiscovery() {
        peripheral.getConnection().discoverServices();
    }

    // Getter
    public Device getPeripheral() {
        return peripheral;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public ConnectionState getState() {
        return state;
    }

    public ConnectionConfiguration getConfiguration() {
        return configuration;
    }

    // Disconnects the peripheral
    public void disconnect() {
        // A call after disconnect does nothing. Otherwise the executor stops taking new crash
        // deliveries and DeviceManager tears down the link.
        if (getState() == ConnectionState.DISCONNECTED) {
            return;
        }
        executor.shutdown();
        DeviceManager.getInstance().disconnectConnection(this);
    }

    public void addListener(MessageListener listener) {
        listeners.add(listener);
    }

    boolean sendMessage(EncodableMessage message) {
        // Pings go out after each idle notification, so they are left out of the log.
        if (!PingMessage.class.isInstance(message)) {
            Logger.log(Logger.currentTimestamp() + " - Sending message " + message.getClass().getSimpleName() + " - " + ByteUtils.toHexString(message.toBytes()));
        }
        return peripheral.getConnection().send(message);
    }

    private void sendWatchdogIfIdle() {
        // No ping while still connecting, after disconnect, or while a firmware update is using
        // the link.
        if (state != ConnectionState.CONNECTED || FirmwareUpdater.getInstance() != null) {
            return;
        }

        Logger.log("Watch dog!");
        sendMessage(new PingMessage());
    }

    private void processReceiveBuffer() {
        // Byte 1 holds the length after the 2 header bytes, so a length byte of 0x05 gives a
        // 7-byte message. The loop takes whole messages until less than one remains.
        while (receiveBuffer.size() >= 2) {
            byte[] data = receiveBuffer.toByteArray();
            int messageSize = ByteUtils.readUnsignedByte(1, data) + 2;
            // A zero length byte means the size depends on the third byte: 0x56 means 258 bytes.
            // Any other third byte leaves the size at 2, so only the header is taken. With just 2
            // bytes buffered, it waits for more data.
            if (messageSize == 2) {
                // The message has no length, so it has to be determined programmatically.
                if (receiveBuffer.size() == 2) {
                    // No data, something is wrong.
                    break;
                }

                if (ByteUtils.readSignedByte(2, data) == 0x56) {
                    messageSize = 258;
                }
            }

            // Part of a message: keep the bytes and wait for the next notification to complete it.
            if (receiveBuffer.size() < messageSize) {
                Logger.log(String.format(
                        "Delaying message processing, currently have %d/%d bytes, waiting for remainder.",
                        receiveBuffer.size(),
                        messageSize
                ));
                break;
            }

            // Copies one message out, then refills the buffer with only the bytes after it; 10
            // buffered bytes and a 7-byte message leave 3 for the next pass.
            byte[] rawMessageData = Arrays.copyOfRange(receiveBuffer.toByteArray(), 0, messageSize);
            // Create new receiveBuffer with unparsed data.
            if (receiveBuffer.size() == messageSize) {
                receiveBuffer.reset();
            } else {
                byte[] unparsedData = Arrays.copyOfRange(receiveBuffer.toByteArray(), messageSize, receiveBuffer.size());
                receiveBuffer.reset();
                if (unparsedData.length > 0) {
                    try {
                        receiveBuffer.write(unparsedData);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Runs after the buffer is trimmed, so if handleMessage throws, the bytes still
            // buffered are kept for the next notification.
            handleMessage(rawMessageData);
        }
    }

    /**
     * The first branch whose type matches handles the message; other parsed types are only logged.
     */
    private void handleMessage(final byte[] data) {
        Message2 message = MessageFactory.parse(data);

        // Watchdog messages are frequent, so they are not logged.
        if (!WatchdogMessage.class.isInstance(message)) {
            Logger.log(Logger.currentTimestamp() + " - Processed message: " + message.getClass().getSimpleName() + " " + ByteUtils.toHexString(data));
        }

        // An acknowledgement is only expected while CONNECTING; at any other time this throws out
        // of onValueChanged.
        if (ConnectionAckMessage.class.isInstance(message)) {
            // Validate TEP
            if (state != ConnectionState.CONNECTING)
                throw new RuntimeException("Received connection acknowledgement message while not connecting.");

            ConnectionAckMessage tep = (ConnectionAckMessage) message;
            // Device info is kept even when the acknowledgement reports a failure.
            deviceInfo = tep.getDeviceInfo();

            if (tep.getReturnCode().isSuccess()) {
                // DEVICE_MANAGEMENT and ECALL count as connected as soon as the acknowledgement
                // succeeds. Other profiles stay CONNECTING and first send calibration messages.
                // They reach CONNECTED in handleResponse when a NORMAL publish response arrives.
                if (configuration.getProfile() == ConnectionProfile.DEVICE_MANAGEMENT || configuration.getProfile() == ConnectionProfile.ECALL) {
                    state = ConnectionState.CONNECTED;
                    DeviceManager.getInstance().reportConnected(this);
                } else {
                    // calibration check
                    if (peripheral.getCalibrationMessages() == null) {
                        // We don't have default messages yet to apply, so let's determine calibration state.
                        peripheral.setCalibrationState(CalibrationState.UNKNOWN);
                        sendMessage(new CalibrationMessage());
                    } else {
                        // Apply default messages.
                        for (String stringMessage : peripheral.getCalibrationMessages()) {
                            // Stored messages are hex strings. Each must parse to one of the two
                            // calibration types or BleException stops the loop, and the ones
                            // before it have already been sent.
                            Message2 defaultMessage = MessageFactory.parse(ByteUtils.hexToBytes(stringMessage));
                            if (!CalibrationMessage.class.isInstance(defaultMessage) && !SecondCalibrationMessage.class.isInstance(defaultMessage))
                                throw new BleException("Deserialized message from defaults is not an autocalibration message.");

                            sendMessage((EncodableMessage) defaultMessage);
                        }
                    }
                }
            } else {
                Logger.log("Peripheral returned ACK with non-success return code: " + tep.getReturnCode());
                // A failed acknowledgement ends the attempt: DeviceManager gets a TEP_ERROR
                // carrying the acknowledgement's return code.
                state = ConnectionState.DISCONNECTED;
                DeviceManager.getInstance().reportError(new ConnectionError(tep.getReturnCode()));
            }
        } else if (PublishResponseMessage.class.isInstance(message)) {
            handleResponse((PublishResponseMessage) message);
        } else if (CrashMessage.class.isInstance(message)) {
            // Crash message.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    for (MessageListener listener: listeners) {
                        listener.onCrashReported((CrashMessage) message);
                    }
                }
            };
            executor.execute(runnable);
        } else if (DrivingEventMessage.class.isInstance(message)) {
            for (MessageListener listener: listeners) {
                listener.onMessageReceived((DrivingEventMessage) message);
            }
        } else if (OfflineEventMessage.class.isInstance(message)) {
            for (MessageListener listener: listeners) {
                listener.onMessageEvent((OfflineEventMessage) message);
            }
            // The peripheral gets the offline-event acknowledgement only after every listener has
            // been called.
            sendMessage(new PublishResponseMessage(FirmwareReturnCode.OFFLINE_EVENT_ACK));
        } else if (CalibrationMessage.class.isInstance(message)) {
            // Listeners hear about calibration only when processCalibrationMessage reports a
            // change.
            boolean changed = peripheral.processCalibrationMessage((CalibrationMessage) message);
            if (changed) {
                for (MessageListener listener: listeners) {
                    listener.onDeviceStatus(peripheral.getCalibrationState());
                }
            }
        } else if (SecondCalibrationMessage.class.isInstance(message)) {
            peripheral.storeSecondCalibrationMessage((SecondCalibrationMessage) message);
        } else if (FirmwareUpdatePublishMessage.class.isInstance(message)) {
            FirmwareUpdatePublishMessage updatePublish = new FirmwareUpdatePublishMessage(data);
            FirmwareUpdater updater = FirmwareUpdater.getInstance();
            // Any error code fails the update with the firmware return code of the same number;
            // NO_ERROR starts the update.
            if (updatePublish.getErrorCode() != ErrorCode.NO_ERROR) {
                updater.failWithResponse(FirmwareReturnCode.fromCode(updatePublish.getErrorCode().getCode()));
            } else {
                updater.start();
            }
        }
    }

    // Process a publish response, e.g. during connecting or firmware update.
    private void handleResponse(PublishResponseMessage response) {
        // The first owner that matches takes the response: a connect in progress, then a pending
        // blink change, then a running firmware update. If none of them applies, the response is
        // ignored.
        if (state == ConnectionState.CONNECTING) {
            // During connect, any code other than NORMAL throws instead of reporting a
            // ConnectionError.
            if (response.getCode() != FirmwareReturnCode.NORMAL)
                throw new RuntimeException("The device responded with an error - " + response.getCode());

            state = ConnectionState.CONNECTED;
            DeviceManager.getInstance().reportConnected(this);
        } else if (pendingBlinkCallback != null) {

            // Cleared before the callback runs, so a later response or a disconnect cannot call it
            // a second time.
            ConnectionCallback callback = pendingBlinkCallback;
            pendingBlinkCallback = null;

            if (response.getCode() != FirmwareReturnCode.NORMAL) {
                Logger.log("Blink mode change failed with result " + response.getCode());
                callback.onDisconnected();
            } else {
                callback.onConnected();
            }
        } else if (FirmwareUpdater.getInstance() != null) {
            // Only FIRMWARE_NO_ERROR and the two partition codes let the update go on; any other
            // code fails it.
            if (response.getCode() != FirmwareReturnCode.FIRMWARE_NO_ERROR && response.getCode() != FirmwareReturnCode.UPDATE_ON_PARTITION_0 && response.getCode() != FirmwareReturnCode.UPDATE_ON_PARTITION_1) {
                FirmwareUpdater.getInstance().failWithResponse(response.getCode());
                return;
            }

            FirmwareUpdater updater = FirmwareUpdater.getInstance();
            // A partition code first picks the target partition and then sends the first chunk.
            // FIRMWARE_NO_ERROR only sends the next chunk.
            if (response.getCode() == FirmwareReturnCode.UPDATE_ON_PARTITION_0) {
                updater.startPartition(PartitionId.PARTITION_0);
            } else if (response.getCode() == FirmwareReturnCode.UPDATE_ON_PARTITION_1) {
                updater.startPartition(PartitionId.PARTITION_1);
            }

            if (!updater.hasNextChunk()) {
                return;
            }

            sendMessage(updater.nextChunk());
        }
    }

    // Special method to process a firmware response.
    private void handleFirmwareResponse(byte[] data) {
        FirmwareUpdater updater = FirmwareUpdater.getInstance();
        if (data.length == 2 && updater.hasNextChunk()) {
            sendMessage(updater.nextChunk());
            return;
        }

        Message2 message = MessageFactory.parse(data);
        if (message != null) {
            handleMessage(data);
            return;
        }

        if (!DebugMode.isEnabled()) {
            Logger.log("Unknown Firmware update response: " + ByteUtils.toHexString(data));
        }
        FirmwareUpdater.getInstance().failWithResponse(FirmwareReturnCode.FIRMWARE_OTHER_ERROR);
    }

    /**
     * Closes the GATT link even when the state is already DISCONNECTED. The cleanup below runs
     * only on the first call.
     */
    void handleDisconnect() {
        if (peripheral.getConnection() != null) {
            peripheral.getConnection().disconnect();
        }

        if (state == ConnectionState.DISCONNECTED) {
            return;
        }

        // A pending blink change ends as disconnected.
        if (pendingBlinkCallback != null) {
            pendingBlinkCallback.onDisconnected();
            pendingBlinkCallback = null;
        }

        FirmwareUpdater updater = FirmwareUpdater.getInstance();
        if (updater != null) {
            // A disconnect after the current partition is done is not treated as a failure.
            // Otherwise the update fails with FIRMWARE_OTHER_ERROR.
            if (updater.isPartitionDone()) {
                state = ConnectionState.DISCONNECTED;
                return;
            }
            // Firmware update was incomplete.
            updater.failWithResponse(FirmwareReturnCode.FIRMWARE_OTHER_ERROR);
        }

        state = ConnectionState.DISCONNECTED;
    }

    /**
     * Only valid while a FirmwareUpdater instance exists; it sends an EndUpdateMessage to the
     * peripheral.
     */
    void resumeFirmwareUpdate() {
        if (FirmwareUpdater.getInstance() == null) {
            throw new IllegalStateException("Can't resume firmware update when there is no update in progress.");
        }

        sendMessage(new EndUpdateMessage());
    }

    /**
     * Returns the list itself, so changes to it change who receives messages.
     */
    ArrayList<MessageListener> getListeners() {
        return listeners;
    }

    // Abstraction of gatt callback.
    private GattConnection.GattEventListener gattCallback = new GattConnection.GattEventListener() {
        @Override
        public void onStatusChanged(GattConnection connection, int status) {
            // Any discovery failure is reported as CANNOT_FIND_MAIN_SERVICE, and so is a missing
            // service or characteristic list.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.log("An error occurred during onServicesDiscovered write. Gatt Status: " + status);
                DeviceManager.getInstance().reportError(new ConnectionError(ConnectionErrorType.CANNOT_FIND_MAIN_SERVICE));
                return;
            }

            ServiceWrapper mainService = connection.getService(serviceUuid);
            if (mainService == null) {
                Logger.log("Peripheral " + peripheral.getName() + "does not contain required service");
                DeviceManager.getInstance().reportError(new ConnectionError(ConnectionErrorType.CANNOT_FIND_MAIN_SERVICE));
                return;
            }

            List<CharacteristicWrapper> characteristics = mainService.getCharacteristics();
            if (characteristics == null) {
                Logger.log("Service does not contain required characteristics");
                DeviceManager.getInstance().reportError(new ConnectionError(ConnectionErrorType.CANNOT_FIND_MAIN_SERVICE));
                return;
            }

            // Get service and characteristic
            for (CharacteristicWrapper characteristic : characteristics) {
                if (characteristic.getUuid().equals(readCharacteristicUuid)) {
                    readCharacteristic = characteristic;
                }

                if (characteristic.getUuid().equals(writeCharacteristicUuid)) {
                    writeCharacteristic = characteristic;
                    peripheral.getConnection().setCharacteristic(characteristic);
                }
            }

            // These errors are reported to DeviceManager, but the state stays CONNECTING.
            if (readCharacteristic == null) {
                Logger.log("Service does not contain read characteristic");
                DeviceManager.getInstance().reportError(new ConnectionError(ConnectionErrorType.CANNOT_FIND_READ_CHARACTERISTIC));
                return;
            }

            if (writeCharacteristic == null) {
                Logger.log("Service does not contain write characteristic");
                DeviceManager.getInstance().reportError(new ConnectionError(ConnectionErrorType.CANNOT_FIND_WRITE_CHARACTERISTIC));
                return;
            }

            // Notifications are first enabled on this side. Outside debug mode, writing the
            // indication value to the 2902 descriptor turns them on at the peripheral, and
            // onDescriptorWritten continues the sequence.
            connection.setNotification(readCharacteristic, true);
            if (!DebugMode.isEnabled()) {
                BluetoothGattDescriptor descriptor = readCharacteristic.getDescriptor(clientConfigUuid);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                Logger.log("Peripheral " + peripheral.getName() + " found main service");
                connection.writeDescriptor(descriptor);
            } else {
                sendMessage(new LicenseMessage(configuration));
            }
        }

        @Override
        public void onCharacteristicWritten(GattConnection connection, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A successful write moves on to the next queued chunk. If writeNextChunk returns
                // false, the connection is dropped.
                if (!connection.writeNextChunk()) {
                    DeviceManager.getInstance().disconnectConnection(DeviceConnection2.this);
                }
            } else {
                // A failed write is only logged, with no retry and no error report.
                Logger.log("An error occurred during onCharacteristic write. Gatt Status: " + status);
            }
        }

        @Override
        public void onValueChanged(GattConnection connection, byte[] data) {
            Logger.log(Logger.currentTimestamp() + " - Peripheral " + peripheral.getName() + " did update characteristic");
            if (data == null) {
                // No data
                Logger.log("\t\tNo Data");
                return;
            }

            // Any non-null notification updates the peripheral's createdAt time.
            peripheral.setCreatedAt(new Date());

            Logger.log("\t\t" + ByteUtils.toHexString(data));

            // During a firmware update, data skips framing and the watchdog ping.
            if (FirmwareUpdater.getInstance() != null) {
                handleFirmwareResponse(data);
                return;
            }

            try {
                // The catch is required by the write signature. Processing and the watchdog ping
                // come after it, so a state change to CONNECTED made by this data is already in
                // place when the ping check runs.
                receiveBuffer.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Process message
            processReceiveBuffer();

            // Reset watchdog timer, unless firmware update is in progress.
            sendWatchdogIfIdle();
        }

        @Override
        public void onDescriptorWritten(GattConnection connection, BluetoothGattDescriptor descriptor, int status) {
            // Indications are now on, so the license can be sent, and its acknowledgement finishes
            // the connect. A failed descriptor write is only logged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendMessage(new LicenseMessage(configuration));
            } else {
                Logger.log("An error occured during onDescriptorWrite. Gatt Status: " + status);
            }
        }
    };
}
