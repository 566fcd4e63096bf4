package com.ixreno.device;

/**
 * Interface for listening to changes in state of Firmware update process.
 *
 * @see FirmwareUpdater
 */
public interface UpdateListener {
    /**
     * Called when the current partition is marked as done.
     *
     * @param updater   instance of updater
     * @param partition current partition
     */
    void onPartitionStarted(FirmwareUpdater updater, PartitionId partition);

    /**
     * Called when the update ends with a firmware return code.
     *
     * @param updater    instance of updater
     * @param partition  current partition
     * @param returnCode received return code
     */
    void onPartitionSucceeded(FirmwareUpdater updater, PartitionId partition, FirmwareReturnCode returnCode);

    /**
     * Called when an update of the process fails.
     *
     * @param updater       instance of updater
     * @param partition     partition during which the error happened
     * @param connectionErr error that occurred
     */
    void onUpdateError(FirmwareUpdater updater, PartitionId partition, ConnectionError connectionErr);

    /**
     * Called when a new partition is started.
     *
     * @param updater   instance of updater
     * @param partition partition that starts
     */
    void onPartitionChanged(FirmwareUpdater updater, PartitionId partition);

    /**
     * Called when update progresses.
     *
     * @param updater   udpdater
     * @param progress  progress value
     * @param partition current partition
     */
    void onProgress(FirmwareUpdater updater, double progress, PartitionId partition);

    /**
     * Called when the update finishes after the second partition.
     *
     * @param updater instance of updater
     */
    void onUpdateStarted(FirmwareUpdater updater);
}
