package com.obromex.ubi.utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

/**
 * A position a marker is animated to, with the time it was there and the speed and heading
 * reported with it. Two points are the same when position and time agree.
 */
public class AnimationPoint {

    final LatLng latLng;
    final Date time;
    final float speed;
    final int heading;

    /**
     * latLng and time must not be null, because equals and hashCode dereference them.
     */
    public AnimationPoint(LatLng latLng, Date time, float speed, int heading) {
        this.latLng = latLng;
        this.time = time;
        this.speed = speed;
        this.heading = heading;
    }

    /**
     * Speed and heading are left out. Two reports of the same place and time count as one point
     * whatever they carry.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AnimationPoint)) return false;
        AnimationPoint other = (AnimationPoint) o;
        return latLng.equals(other.latLng) && time.equals(other.time);
    }

    /**
     * Uses the same two fields as equals, so equal points hash alike.
     */
    @Override
    public int hashCode() {
        return 31 * latLng.hashCode() + time.hashCode();
    }
}
