/*
 * Maps numeric return codes to named results. fromCode searches the constants in declaration order
 * and throws BleException for any code that is not listed.
 */
package com.ixreno.device;

public enum FirmwareReturnCode {
    NORMAL(0xa0),
    CALIBRATED(0xa1),
    SETUP_ACTION_IN_NORMAL_MODE(0xa2),
    ACTION_IN_E_CALL_MODE(0xa3),
    COMMAND_NOT_ALLOWED(0xa4),
    UPDATE_ON_PARTITION_0(0x60),
    UPDATE_ON_PARTITION_1(0x61),
    FIRMWARE_NO_ERROR(0xf0),
    FIRMWARE_INVALID_BINARY_CHECKSUM(0xf1),
    FIRMWARE_OLD_SOFTWARE(0xf2),
    FIRMWARE_VERIFICATION_FAILED(0xf3),
    FIRMWARE_PACKET_DECRYPTION_FAILED(0xf4),
    /**
     * 0x100 does not fit in one byte, so a code read as a single unsigned byte (0 to 255) never
     * maps to this constant.
     */
    FIRMWARE_OTHER_ERROR(0x100),
    OFFLINE_EVENT_ACK(0x0);

    private int code;

    public static FirmwareReturnCode fromCode(int code) {
        for (FirmwareReturnCode returnCode : FirmwareReturnCode.values()) {
            if (returnCode.code == code) {
                return returnCode;
            }
        }
        throw new BleException("Return Code doesn't exist. Return code: " + code);
    }

    FirmwareReturnCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
