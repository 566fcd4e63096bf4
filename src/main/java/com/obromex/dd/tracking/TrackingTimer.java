package com.obromex.dd.tracking;

/**
 * Base for trackers that expose the time of their last tracking event.
 */
public class TrackingTimer {
    private long timestamp;

    /**
     * Zero means no event time is set.
     */
    protected long getTimestamp() {
        return timestamp;
    }
}
