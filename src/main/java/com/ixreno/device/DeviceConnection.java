/*
 * Creates a debug GattConnection backed by a DeviceSession rather than a BluetoothDevice, attaches
 * the listener, and schedules a follow-up task whose delay depends on static flags.
 */
package com.ixreno.device;

/**
 * This class is used for DEBUGGING purposes only.
 */
class DeviceConnection {

    /**
     * When set, connect returns the connection without scheduling anything.
     */
    private static boolean useStub = false;
    private static boolean delayed = false;
    private static boolean shortDelayPending = false;

    private String name;
    private String address;

    DeviceConnection() {
    }

    /**
     * The checks run in this order. useStub returns at once. delayed always schedules 1000 ms.
     * Otherwise a pending short delay schedules 100 ms once and is then cleared, so the following
     * call schedules 1000 ms.
     */
    GattConnection connect(GattConnection.MtuListener listener) {
        GattConnection result = new GattConnection(new DeviceSession());
        result.setMtuListener(listener);

        if (useStub == true) {
            return result;
        }

        if (DeviceConnection.delayed) {
            Scheduler.getInstance().schedule(new Scheduler.Callback() {
            }, 1000);

            return result;
        }

        if (DeviceConnection.shortDelayPending) {
            Scheduler.getInstance().schedule(new Scheduler.Callback() {
            }, 100);

            DeviceConnection.shortDelayPending = false;
        } else {
            Scheduler.getInstance().schedule(new Scheduler.Callback() {
            }, 1000);
        }

        return result;
    }

    String getAddress() {
        return address;
    }

    String getName() {
        return name;
    }
}
