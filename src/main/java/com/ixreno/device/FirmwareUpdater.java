/*
 * Drives a firmware update that sends two partition images as numbered chunk messages. update
 * stores both images, publishes the updater as the static current instance and asks the connection
 * to resume. startPartition loads one image and resets the counter, then hasNextChunk and
 * nextChunk hand out its pieces while reporting progress. start marks the partition done: the
 * second start finishes the update, and the first arms a 30 second timer that fails the update
 * unless startPartition cancels it first. Failure, a return code or finishing each clear the
 * static instance and report through the UpdateListener.
 */
package com.ixreno.device;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Class wrapping Firmware update process. The update is split into multiple partitions (represented
 * by {@link PartitionId} enumeration) that need to be updated separately.
 *
 * @see UpdateListener
 */
public final class FirmwareUpdater {
    /**
     * Null when no update runs or after it ended by error, return code or finish.
     */
    private static FirmwareUpdater instance;

    private byte[] partition0Data;
    private byte[] partition1Data;
    private UpdateListener listener;
    private Timer timeoutTimer;
    private DeviceConnection2 connection;

    /**
     * Current partition image as split by ByteUtils.chunk with size 128; null until the first
     * startPartition.
     */
    private byte[][] chunks;
    /**
     * Index of the next chunk to hand out, which is also its sequence number.
     */
    private int chunkIndex;
    /**
     * Counts startPartition calls; start finishes the update once this reaches 2.
     */
    private int startCount;
    private PartitionId partition;
    private boolean partitionDone;

    /**
     * Returns currently running firmware update.
     *
     * @return instance
     */

    static FirmwareUpdater getInstance() {
        return instance;
    }

    /**
     * Starts an update of the connected device with both partition images; the device answers
     * which partition it takes first.
     */
    public static FirmwareUpdater update(DeviceConnection2 connection, byte[] partition0Data, byte[] partition1Data, UpdateListener listener) {
        FirmwareUpdater updater = new FirmwareUpdater();
        updater.partition0Data = partition0Data;
        updater.partition1Data = partition1Data;
        updater.listener = listener;
        instance = updater;
        // Throws BleException on a null connection, after instance has already been set.
        updater.continueWithConnection(connection);
        return updater;
    }

    /**
     * Runs on the Timer's background thread, so the listener receives this error off the main
     * thread.
     */
    void onTimeout() {
        failWithError(new ConnectionError(ConnectionErrorType.TIME_OUT_ERROR));
        timeoutTimer = null;
    }

    void failWithError(ConnectionError error) {
        instance = null;
        listener.onUpdateError(this, partition, error);
    }

    void failWithResponse(FirmwareReturnCode returnCode) {
        instance = null;
        listener.onPartitionSucceeded(this, partition, returnCode);
    }

    private void finishUpdate() {
        instance = null;
        listener.onUpdateStarted(this);
    }

    /**
     * Marks the current partition as done. After the second partition the update finishes,
     * otherwise a 30 second timeout waits for the next partition.
     */
    void start() {
        partitionDone = true;

        listener.onPartitionStarted(this, partition);

        SdkManager.getInstance().getController().onPartitionDone();

        // The second start finishes the update; the first arms a 30 second wait for the next
        // startPartition.
        if(startCount == 2) {
            finishUpdate();
        }else{
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {
                public void run() {
                    onTimeout();
                }
            }, 30000);
        }
    }

    boolean hasNextChunk() {
        if (chunks == null) {
            return false;
        } else {
            return chunks.length > chunkIndex;
        }
    }

    EncodableMessage nextChunk() {
        if (chunks == null) {
            throw new IllegalStateException("Trying to dequeue a message prior to calling startUpdatingPartition().");
        }

        if (!hasNextChunk()) {
            throw new RuntimeException("Trying to dequeue a message that is not available.");
        }

        // The index is read before incrementing, so sequence numbers start at 0 and progress
        // counts the chunk just taken.
        int sequenceNumber = chunkIndex;
        chunkIndex++;

        // e.g. with 10 chunks the third call reports 0.3.
        listener.onProgress(this, getProgress(), partition);

        return new PartitionChunkMessage(sequenceNumber, chunks[sequenceNumber]);
    }

    void continueWithConnection(DeviceConnection2 connection) {
        if (connection == null) {
            throw new BleException("Continuing update of next partition with nil connection is not supported.");
        } else {
            this.connection = connection;
            connection.resumeFirmwareUpdate();
        }
    }

    void startPartition(PartitionId partition) {
        chunkIndex = 0;
        this.partition = partition;
        startCount++;
        partitionDone = false;

        // Cancelling the timer armed by start keeps the 30 second timeout from firing once the
        // next partition begins.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        timeoutTimer = null;

        switch (partition) {
            case PARTITION_0:
                // The size 128 equals the largest payload PartitionChunkMessage accepts.
                chunks = ByteUtils.chunk(partition0Data, 128);
                break;
            case PARTITION_1:
                chunks = ByteUtils.chunk(partition1Data, 128);
                break;
        }

        listener.onPartitionChanged(this, partition);
    }

    double getProgress() {
        if (chunks == null) {
            return 0f;
        } else {
            return chunkIndex / (double) chunks.length;
        }
    }

    boolean isPartitionDone() {
        return partitionDone;
    }

    public DeviceConnection2 getConnection() {
        return connection;
    }
}
