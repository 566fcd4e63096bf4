/*
 * Read-only view of one point on a trip: time, speed, speed limits, heading, identifiers, road
 * details and text. TelemetryPoint implements it from JSON data.
 */
package com.obromex.dd.networking.model;

import java.util.Date;

public interface TrackPoint {

    double getSpeed();

    Date getDate();

    boolean isEstimated();

    String getVehicleId();

    String getDriverId();

    double getSpeedLimit();

    double getRoadSpeedLimit();

    String getRoadName();

    String getRoadType();

    String getComment();

    double getHeading();

    String getLabel();
}
