package com.ixreno.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

/**
 * This class wraps the BluetoothDevice class in order to low-level call with a common API.
 */
class BluetoothDeviceWrapper {
    private BluetoothDevice device;
    private DeviceConnection connectionImpl;

    BluetoothDeviceWrapper(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * This call connects to BluetoothDevice.connectGatt(...).
     *
     * @param mtuListener The mtu listener
     * @return A wrapped GattConnection.
     * <p>
     * This call is only to be used internally
     */
    GattConnection connect(GattConnection.MtuListener mtuListener) {
        if (DebugMode.isEnabled()) {
            return connectionImpl.connect(mtuListener);
        }
        GattCallbackHandler callbackHandler = new GattCallbackHandler(mtuListener);
        BluetoothGatt gatt = device.connectGatt(DeviceManager.getInstance().getContext(), false, callbackHandler);
        callbackHandler.connection = new GattConnection(gatt, callbackHandler);
        return callbackHandler.connection;
    }

    private class GattCallbackHandler extends BluetoothGattCallback {

        GattConnection.MtuListener listener;
        GattConnection connection;
        Handler handler;

        GattCallbackHandler(GattConnection.MtuListener listener) {
            this.listener = listener;
            this.handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onMtuChanged(connection, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connection.listener.onStatusChanged(connection, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connection.listener.onCharacteristicWritten(connection, status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connection.listener.onValueChanged(connection, value);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connection.listener.onDescriptorWritten(connection, descriptor, status);
                }
            });
        }
    }

    /**
     * @return The address of the Bluetooth device, or the name if the DebugMode is active.
     * <p>
     * This call is only to be used internally
     */
    String getAddress() {
        if (DebugMode.isEnabled()) {
            return connectionImpl.getName();
        }
        return device.getAddress();
    }

    /**
     * @return The name of the Bluetooth device, or address if it's null or the name, address or null if DebugMode is active.
     * <p>
     * This call is only to be used internally
     */
    String getName() {
        if (DebugMode.isEnabled()) {
            if (connectionImpl.getAddress() == null) {
                return connectionImpl.getName();
            }
            return connectionImpl.getAddress();
        }
        if (device.getName() == null) {
            return device.getAddress();
        }
        return device.getName();
    }
}
