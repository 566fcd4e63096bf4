package com.ixreno.device;

public interface DeviceManagerListener
{
    /**
     * Called whenever a new device is found.
     */
    void onDeviceFound(Device device);

    /**
     * Called whenever mCurrentConnection fails during establishment.
     * Opportunity for any cleanup after a failed mCurrentConnection.
     *
     * @param error - the error that caused connection to fail
     */
    void onConnectionFailed(Device device, ConnectionError error);

    /**
     * Called whenever we've successfully established a mCurrentConnection,
     * w/o user interaction.
     *
     * @param connection - the established mCurrentConnection
     */
    void onAutoConnected(DeviceConnection2 connection);

    /**
     * Called when a peripheral has been removed.
     */
    void onDeviceRemoved(Device device);

    /**
     * Called whenever a peripheral sends an advertisement with
     * the same address as the last device that was connected
     * to. Gives DeviceManager consumer a chance to prevent
     * automatic connection attempt to that device.
     */
    boolean shouldAutoConnect(Device device);
}
