package com.ixreno.device;

/**
 * Profiles that can have different functions.
 */

public enum ConnectionProfile {
    /**
     * The codes are the profile byte sent in the license message.
     */
    ECALL(1),
    PHYD(3),
    COMBINED(4),
    DEVICE_MANAGEMENT(9);

   int code;
   ConnectionProfile(int code) {
       this.code = code;
   }
   public int getCode() {
       return code;
   }
}
