/*
 * Holds a single DeviceDetails object so it can be set and read as one field.
 */
package com.obromex.dd.networking.model.details;

public class DetailWrapper {
    private DeviceDetails details;

    public DeviceDetails getDetails() {
        return details;
    }

    public void setDetails(DeviceDetails details) {
        this.details = details;
    }
}
