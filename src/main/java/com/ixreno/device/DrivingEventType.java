package com.ixreno.device;

/**
 * Maneuver types the device reports. Some of them are one-shot, while others
 * are delimited by start/stop events.
 */
public enum  DrivingEventType
{
    NONE(0),
    BRAKING(1),
    ACCELERATION(2),
    LATERAL_RIGHT(3),
    LATERAL_LEFT(4),
    STOP(5),
    START(6);

    /**
     * These codes must match the event-type byte sent by the device.
     */
    private int value;

    DrivingEventType(int value)
    {
        this.value = value;
    }

    /**
     * A linear scan over the values; an unknown code throws instead of returning null.
     */
    public static  DrivingEventType fromValue(int type)
    {
        for (DrivingEventType maneuver : DrivingEventType.values())
        {
            if (maneuver.value == type)
            {
                return maneuver;
            }
        }

        throw new BleException("Given event type doesn't exist. Event type: " + type);
    }
}
