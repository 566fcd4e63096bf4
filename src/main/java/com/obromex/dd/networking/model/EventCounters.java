package com.obromex.dd.networking.model;

/**
 * Plain mutable holder for six event counts, each a separate int with its own getter and setter
 * and no link between them. Every count is 0 until its setter is called, and nothing here checks
 * for negative values or overflow.
 */
public class EventCounters {
    private int brakeCount;
    private int accelCount;
    private int turnCount;
    private int speedCount;
    private int phoneCount;
    private int idleCount;

    public int getBrakeCount() {
        return brakeCount;
    }

    public void setBrakeCount(int brakeCount) {
        this.brakeCount = brakeCount;
    }

    public int getAccelCount() {
        return accelCount;
    }

    public void setAccelCount(int accelCount) {
        this.accelCount = accelCount;
    }

    public int getTurnCount() {
        return turnCount;
    }

    public void setTurnCount(int turnCount) {
        this.turnCount = turnCount;
    }

    public int getSpeedCount() {
        return speedCount;
    }

    public void setSpeedCount(int speedCount) {
        this.speedCount = speedCount;
    }

    public int getPhoneCount() {
        return phoneCount;
    }

    public void setPhoneCount(int phoneCount) {
        this.phoneCount = phoneCount;
    }

    public int getIdleCount() {
        return idleCount;
    }

    public void setIdleCount(int idleCount) {
        this.idleCount = idleCount;
    }
}
