package com.ixreno.device;

// Listener that will be notified when a peripheral is connected or a connection error occurs.
public interface ConnectionListener {
    /**
     * Called once the connection reaches CONNECTED.
     */
    void onConnected(DeviceConnection2 connection);
    void onError(ConnectionError error);
}
