/*
 * Holds four on/off feature switches, each read from its own JSON key by fromJson. A null object
 * or a missing key leaves a flag false, so the default state has every feature off.
 */
package com.obromex.dd.networking.model;

import org.json.JSONException;
import org.json.JSONObject;

public class FeatureFlags {
    private boolean scoring;
    private boolean vehicleHealth;
    private boolean killSwitch;
    private boolean speedMonitor;

    public FeatureFlags() {
    }

    public boolean isScoring() {
        return scoring;
    }

    public void setScoring(boolean scoring) {
        this.scoring = scoring;
    }

    public boolean isKillSwitch() {
        return killSwitch;
    }

    public void setKillSwitch(boolean killSwitch) {
        this.killSwitch = killSwitch;
    }

    public boolean isVehicleHealth() {
        return vehicleHealth;
    }

    public void setVehicleHealth(boolean vehicleHealth) {
        this.vehicleHealth = vehicleHealth;
    }

    public boolean isSpeedMonitor() {
        return speedMonitor;
    }

    public void setSpeedMonitor(boolean speedMonitor) {
        this.speedMonitor = speedMonitor;
    }

    public static FeatureFlags fromJson(JSONObject json) throws JSONException {
        FeatureFlags featureFlags = new FeatureFlags();
        // With null input the new instance is returned untouched, all false, rather than throwing.
        if (json != null) {
            // optBoolean reads real booleans and the strings "true" or "false" ignoring case; any
            // other value counts as false.
            featureFlags.setScoring(json.optBoolean("scoring"));
            featureFlags.setVehicleHealth(json.optBoolean("vehicle_health"));
            featureFlags.setKillSwitch(json.optBoolean("kill_switch"));
            featureFlags.setSpeedMonitor(json.optBoolean("speed_monitor"));
        }
        return featureFlags;
    }
}
