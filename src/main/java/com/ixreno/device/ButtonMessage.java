/*
 * Encodes a button press as a fixed four-byte frame whose last byte is the press type's value.
 */
package com.ixreno.device;

class ButtonMessage implements EncodableMessage {

    private ButtonPressType pressType;

    ButtonMessage(ButtonPressType pressType) {
        this.pressType = pressType;
    }

    @Override
    public byte[] toBytes() {
        return new byte[]{0x30, 0x02, (byte) 'E', (byte) pressType.getValue()};
    }
}
