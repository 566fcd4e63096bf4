package com.obromex.dd.speed;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Infers a location's speed from the distance and time between the newest and the fifth-newest
 * buffered locations. At least 5 locations have to be buffered before a speed is calculated.
 */
@SuppressWarnings("unused")
public class SpeedCalculator {

    /**
     * One calculator per instance name, shared across callers; the first caller's overrideSpeed
     * sticks and later values are ignored.
     */
    private static final Map<String, SpeedCalculator> instances = new TreeMap<>();
    private final List<Location> locations;
    private boolean overrideSpeed = false;

    private SpeedCalculator(Context context, boolean overrideSpeed) {
        locations = new ArrayList<>();
        this.overrideSpeed = overrideSpeed;
    }

    public static SpeedCalculator getInstance(String instanceName, Context context, boolean overrideSpeed) {
        if (instances.containsKey(instanceName)) {
            return instances.get(instanceName);
        } else {
            final SpeedCalculator result = new SpeedCalculator(context, overrideSpeed);
            instances.put(instanceName, result);
            return result;
        }
    }

    /**
     * Wrapper function for setting the speed after calculating it from the locations' deltas.
     *
     * @param location the location to augment.
     * @return the speed-augmented Location object.
     */
    public Location withSpeed(Location location) {
        //  Add the location.
        addLocation(location);

        // Only overwrites the fix's own speed when it has none or overriding was requested, so the
        // buffer still advances for every location.
        if (!location.hasSpeed() || this.overrideSpeed) {
            //  Augment the location.
            location.setSpeed((float) computeSpeed());
        }
        //  Return the new augmented location.
        return location;
    }

    /**
     * Prepend the location to the front of the list (at index 0) in order to provide a LIFO buffer.
     * Restrict the queue to 10 elements to avoid unneccessary memory consumption.
     *
     * @param location the location object.
     */
    private void addLocation(Location location) {
        // The buffer holds at most 10 locations; the oldest, at the end, is dropped before the new
        // one goes in at index 0.
        if (locations.size() >= 10) {
            locations.remove(locations.size() - 1);
        }
        locations.add(0, location);
    }

    /**
     * Computes the speed between location 0 (newest) and location 4 (fifth-newest).
     */
    private double computeSpeed() {
        if (locations.size() >= 5) {
            // Example: 100 m between newest and fifth-newest over 8 s gives 12.5 m/s.
            return ratio(distanceMeters(locations.get(0), locations.get(4)), timeDeltaSeconds(locations.get(0), locations.get(4)));
        }
        //  Return zero if fewer than 5 locations are buffered.
        return 0d;
    }

    // Returns -1 when no time has passed between the locations.
    private double ratio(double distanceMeters, double timeSeconds) {
        // A speed of -1 marks a zero time delta.
        if (timeSeconds == 0d) {
            return -1d;
        } else if (distanceMeters == 0) {
            return 0d;
        }
        return distanceMeters / Math.abs(timeSeconds);
    }

    private double timeDeltaSeconds(Location l1, Location l2) {
        // Millisecond division keeps fractional seconds, e.g. 1999 ms becomes 1.999 s.
        return Math.abs(l1.getTime() - l2.getTime()) / 1000d;
    }

    private static Double distanceMeters(Location l1, Location l2) {
        Double lat1 = l1.getLatitude();
        Double lat2 = l2.getLatitude();
        Double lng1 = l1.getLongitude();
        Double lng2 = l2.getLongitude();
        return haversine(lat1, lng1, lat2, lng2);
    }

    private static Double haversine(Double lat1, Double lng1, Double lat2, Double lng2) {
        Double slat = toRadians(lat2 - lat1);
        Double slng = toRadians(lng2 - lng1);
        Double a = Math.sin(slat / 2) * Math.sin(slat / 2) + Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) * Math.sin(slng / 2) * Math.sin(slng / 2);
        // Uses an Earth radius of 6378000 m; a is the haversine of the central angle.
        Double res = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 6378000;
        return res;
    }

    private static Double toRadians(Double deg) {
        // Example: 180 degrees gives pi radians.
        return deg * Math.PI / 180f;
    }
}
