/*
 * Holds a label and a timestamp fixed at construction, with read-only access. Nothing in the class
 * assigns latitude or longitude, so their getters return the default 0.0.
 */
package com.obromex.dd.networking.model;

public class Checkpoint {
    private String label;
    private long timestamp;
    private double latitude;
    private double longitude;

    public Checkpoint(String label, long timestamp) {
        this.label = label;
        this.timestamp = timestamp;
    }

    public String getLabel() {
        return label;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
