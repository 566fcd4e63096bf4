/*
 * Return codes from byte 7 of the connection acknowledgement; only NORMAL counts as success.
 */
package com.ixreno.device;

public enum ReturnCode {
    /**
     * 256 cannot come from an unsigned byte (0..255), so fromCode gives UNKNOWN only for values no
     * other constant matches.
     */
    UNKNOWN(256),
    NORMAL(192),
    WRONG_MESSAGE_SIZE(193),
    LICENSE_KEY_EXPIRED(194),
    LICENSE_KEY_NOT_VALID(195),
    LICENSE_SWITCH_NOT_ALLOWED(196);

    private int code;
    private ReturnCode(int code) {
        this.code = code;
    }
    static ReturnCode fromCode(int c) {
        for (ReturnCode code:ReturnCode.values()) {
            if (code.code == c) {
                return code;
            }
        }
        return UNKNOWN;
    }
    boolean isSuccess() {
        return code == NORMAL.code;
    }
    public int getCode() {
        return code;
    }
}
