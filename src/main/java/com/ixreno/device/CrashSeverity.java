/*
 * Crash severity levels, matched against the 0..4 value in byte 6 of a crash message.
 */
package com.ixreno.device;

public enum CrashSeverity {
    NONE(0),
    SMALL(1),
    START(2),
    MEDIUM(3),
    MASSIVE(4);

    private int value;

    CrashSeverity(int value) {
        if (value <= 4) {
            this.value = value;
        }
    }
    public int getValue() {
        return value;
    }
    /**
     * Checks the constants in order; any value outside 0..4 throws BleException, which also aborts
     * CrashMessage construction.
     */
    public static CrashSeverity fromValue(int value) {
        for (CrashSeverity severity: CrashSeverity.values()) {
            if (severity.getValue() == value) {
                return severity;
            }
        }

        throw new BleException("Given Crash status doesn't exist. Crash status: " + value);
    }
}
