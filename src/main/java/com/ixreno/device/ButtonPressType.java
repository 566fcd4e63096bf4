/*
 * Enumerates button press kinds, each carrying the integer value that ButtonMessage writes into
 * its frame.
 */
package com.ixreno.device;

public enum ButtonPressType {

    NONE (0),
    LONG (1),
    SHORT(2);

    private int value;

    ButtonPressType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
