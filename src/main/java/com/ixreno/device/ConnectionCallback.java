package com.ixreno.device;

/**
 * Handler for BLE connection changes
 */
public interface ConnectionCallback {

    void onConnected();

    void onDisconnected();

}
