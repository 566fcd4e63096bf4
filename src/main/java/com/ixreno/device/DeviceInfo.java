/*
 * Holds the four version numbers of a connected device as read-only values; only code in the
 * com.ixreno.device package can build one, and callers elsewhere read it through the getters.
 */
package com.ixreno.device;

/**
 * Versions the device reports in its connection acknowledgement (bytes 8 to 11).
 */
public final class DeviceInfo {
    private final int hardwareVersion;
    private final int firmwareVersion;
    private final int softwareVersion;
    private final int bootloaderVersion;

    /**
     * Package-private, so the values are set once when the acknowledgement is read and never
     * change afterwards.
     */
    DeviceInfo(int hardwareVersion, int firmwareVersion, int softwareVersion, int bootloaderVersion) {
        this.hardwareVersion = hardwareVersion;
        this.firmwareVersion = firmwareVersion;
        this.softwareVersion = softwareVersion;
        this.bootloaderVersion = bootloaderVersion;
    }

    public int getHardwareVersion() {
        return hardwareVersion;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public int getSoftwareVersion() {
        return softwareVersion;
    }

    public int getBootloaderVersion() {
        return bootloaderVersion;
    }
}
