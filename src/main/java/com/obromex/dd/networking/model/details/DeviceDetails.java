/*
 * Pairs two DetailRecord entries, first and second, each set and read separately; both stay null
 * until set.
 */
package com.obromex.dd.networking.model.details;

public class DeviceDetails {
    DetailRecord first;
    DetailRecord second;

    public DetailRecord getFirst() {
        return first;
    }

    public void setFirst(DetailRecord first) {
        this.first = first;
    }

    public DetailRecord getSecond() {
        return second;
    }

    public void setSecond(DetailRecord second) {
        this.second = second;
    }
}
