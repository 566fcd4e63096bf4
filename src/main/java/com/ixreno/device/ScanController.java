package com.ixreno.device;

/**
 * Class used to control the scanning process in debug mode.
 *
 * @see BleAdapter
 */
class ScanController {
    private static boolean disabled;
    private BleAdapter.ScanListener listener;
    /**
     * New controllers start enabled.
     */
    private boolean enabled = true;

    /**
     * Creates the instance of a {@link ScanController}.
     *
     * @return returns instance or null if disabled.
     */
    static ScanController create() {
        // When disabled, create returns null and BleAdapter reports Bluetooth as off.
        if (disabled) {
            return null;
        } else {
            return new ScanController();
        }
    }

    /**
     * Attaches listener to the controller.
     *
     * @param listener listener to attach
     */
    void setListener(BleAdapter.ScanListener listener) {
        this.listener = listener;
    }

    boolean isEnabled() {
        return enabled;
    }
}
