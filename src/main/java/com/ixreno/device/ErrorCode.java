/*
 * Maps the status byte the device reports after an update to named outcomes. fromCode falls back
 * to OTHER_ERROR for any value not listed.
 */
package com.ixreno.device;

/**
 * Error codes sent by the device after processing the whole update.
 */
public enum ErrorCode {
    NO_ERROR(0xF0),
    INVALID_BINARY_CHECKSUM(0xF1),
    OLD_SOFTWARE(0xF2),
    VERIFICATION_FAILED(0xF3),
    PACKET_DECRYPTION_FAILED(0xF4),
    OTHER_ERROR(0x100);

    private int code;

    ErrorCode(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }

    /**
     * e.g. 0xF3 gives VERIFICATION_FAILED while 0x05 gives OTHER_ERROR; 0x100 is above any single
     * unsigned byte value.
     */
    static ErrorCode fromCode(int code) {
        for (ErrorCode value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return OTHER_ERROR;
    }
}
