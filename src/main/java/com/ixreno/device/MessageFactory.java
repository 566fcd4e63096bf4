package com.ixreno.device;

/**
 * Factory class used to parse incoming BLE message contents and return instances of certain message classes.
 *
 * @see Message2
 */
final class MessageFactory {

    /**
     * Returns instance of a message classe based on received raw data.
     *
     * @param data raw message bytes
     * @return message instance
     */
    static Message2 parse(byte[] data) {
        // Checks run in order and the first match wins, so a payload valid for several types goes
        // to the earliest.
        if (WatchdogMessage.isValid(data)) {
            return new WatchdogMessage(data);
        } else if (DrivingEventMessage.isValid(data)) {
            return new DrivingEventMessage(data);
        } else if (OfflineEventMessage.isValid(data)) {
            return new OfflineEventMessage(data);
        } else if (ConnectionAckMessage.isValidAck(data)) {
            return new ConnectionAckMessage(data);
        }else if (CalibrationMessage.isValid(data)){
            return new CalibrationMessage(data);
        }else if (SecondCalibrationMessage.isValid(data)){
            return new SecondCalibrationMessage(data);
        }else if (PublishResponseMessage.isValid(data)) {
            return new PublishResponseMessage(data);
        } else if (CrashMessage.matchesHeader(data)) {
            return new CrashMessage(data);
        } else if (FirmwareUpdatePublishMessage.isValidPayload(data)) {
            return new FirmwareUpdatePublishMessage(data);
        } else {
            // Data matching no known format is wrapped instead of rejected.
            return new UnknownMessage(data);
        }
    }
}
