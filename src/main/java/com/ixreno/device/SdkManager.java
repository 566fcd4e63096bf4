package com.ixreno.device;

/**
 * Entry point the firmware updater reports to; its controller records the end of each partition
 * in the SDK log while the device restarts into the new image.
 */
final class SdkManager {
    private static SdkManager instance;
    private final Controller controller = new Controller();

    /**
     * Created on first call and reused afterwards, so every caller shares one Controller.
     */
    static SdkManager getInstance() {
        if (instance == null) {
            instance = new SdkManager();
        }
        return instance;
    }

    Controller getController() {
        return controller;
    }

    static final class Controller {
        /**
         * Only writes a timestamped line to the log.
         */
        void onPartitionDone() {
            Logger.log(Logger.currentTimestamp() + " - Partition written, waiting for the device to restart");
        }
    }
}
