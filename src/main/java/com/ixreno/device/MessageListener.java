/*
 * Callbacks a DeviceConnection2 invokes when it receives parsed messages or calibration state
 * changes.
 */
package com.ixreno.device;

public interface MessageListener {
    void onMessageEvent(OfflineEventMessage message);
    void onDeviceStatus(CalibrationState calibrationState);
    void onCrashReported(CrashMessage message);
    void onMessageReceived(DrivingEventMessage message);
    void onSessionEnded();
}
