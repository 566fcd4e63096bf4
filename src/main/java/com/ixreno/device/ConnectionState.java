/*
 * States of a DeviceConnection2, beginning at CONNECTING.
 */
package com.ixreno.device;

public enum ConnectionState {
    CONNECTING,
    CONNECTED,
    DISCONNECTED
}
