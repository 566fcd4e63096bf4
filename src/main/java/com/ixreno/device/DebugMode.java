/*
 * Holds the global flag that makes other classes take their debug code paths.
 */
package com.ixreno.device;

final class DebugMode {

    private static boolean enabled = false;

    static boolean isEnabled() {
        return enabled;
    }
}
