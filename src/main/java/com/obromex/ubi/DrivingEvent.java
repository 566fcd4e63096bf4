/*
 * Holds one driving event record as public mutable fields, with its time fixed at construction as
 * a string. Constructors that take epoch milliseconds, and those that take no time and use the
 * current moment, format that instant with the formatter from DateUtils after forcing it to UTC,
 * so the text does not depend on the device's zone. The constructor taking a timestamp string
 * stores it unchanged. Fields a constructor does not set keep their Java defaults or initializers,
 * and processed starts false in every constructor.
 */
package com.obromex.ubi;

import com.obromex.ubi.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DrivingEvent {

    /**
     * Final and assigned once in every constructor; it is text rather than millis, so comparing or
     * subtracting event times needs it parsed again with the matching format.
     */
    public final String timestamp;
    /**
     * Starts empty, but every constructor here assigns the label argument, so a null passed in
     * replaces the empty default.
     */
    public String label = "";
    /**
     * Stays empty unless one of the two full constructors sets it; a null argument there
     * overwrites it.
     */
    public String note = "";
    public double latitude;
    public double longitude;
    public double altitude;
    public float speed;
    public float heading;
    public float accuracy;
    public float gForce;
    public boolean flagged;
    public boolean processed;
    public double distance;
    public double duration;
    public int eventType;
    public int severity;
    public int count;
    public int rank;
    public int score;
    public String code;
    public String description;
    public int startTime;
    public int endTime;

    /**
     * Full constructor from epoch milliseconds; it sets every field from its argument except
     * processed, which starts false.
     */
    public DrivingEvent(long timestampMillis, double latitude, double longitude, double altitude, float speed, float heading, float accuracy, boolean flagged, float gForce, String label, String note,
                        double distance, double duration, int eventType, int severity, int count, int rank, int score,
                        String code, String description, int startTime, int endTime) {

        // The Calendar only turns the millis into a Date, and the formatter's zone decides the
        // output. For the same millis, a device at UTC+2 and one at UTC produce the same string.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestampMillis);
        SimpleDateFormat sdf = DateUtils.getDateFormat();
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.timestamp = sdf.format(calendar.getTime());
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speed = speed;
        this.heading = heading;
        this.accuracy = accuracy;
        this.flagged = flagged;
        this.gForce = gForce;
        this.label = label;
        this.note = note;
        this.processed = false;
        this.distance = distance;
        this.duration = duration;
        this.eventType = eventType;
        this.severity = severity;
        this.count = count;
        this.rank = rank;
        this.score = score;
        this.code = code;
        this.description = description;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Summary form without location or sensor data: coordinates, speed, heading, accuracy, gForce,
     * eventType, severity, count and rank stay 0, note stays empty and code stays null.
     */
    public DrivingEvent(long timestampMillis, String label, boolean flagged, double distance, double duration, int score, String description, int startTime, int endTime) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestampMillis);
        SimpleDateFormat sdf = DateUtils.getDateFormat();
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.timestamp = sdf.format(calendar.getTime());

        this.label = label;
        this.flagged = flagged;
        this.processed = false;
        this.distance = distance;
        this.duration = duration;
        this.score = score;
        this.description = description;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Takes the timestamp already as text and stores it without parsing or converting it, so its
     * format and zone are whatever the caller supplies.
     */
    public DrivingEvent(String timestamp, double latitude, double longitude, double altitude, float speed, float heading, float accuracy, boolean flagged, float gForce, String label, String note,
                        double distance, double duration, int eventType, int severity, int count, int rank, int score,
                        String code, String description, int startTime, int endTime) {

        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speed = speed;
        this.heading = heading;
        this.accuracy = accuracy;
        this.flagged = flagged;
        this.gForce = gForce;
        this.label = label;
        this.note = note;
        this.processed = false;
        this.distance = distance;
        this.duration = duration;
        this.eventType = eventType;
        this.severity = severity;
        this.count = count;
        this.rank = rank;
        this.score = score;
        this.code = code;
        this.description = description;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Stamps the event with the current time, because the calendar is never set to another
     * instant.
     */
    public DrivingEvent(String label) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = DateUtils.getDateFormat();
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.timestamp = sdf.format(calendar.getTime());
        this.label = label;
    }

    /**
     * Same time handling as the millis constructors but with only a label; all other fields keep
     * their defaults.
     */
    public DrivingEvent(String label, long timestampMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestampMillis);
        SimpleDateFormat sdf = DateUtils.getDateFormat();
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.timestamp = sdf.format(calendar.getTime());
        this.label = label;
    }

    /**
     * Uses the current time like the label-only constructor and also sets distance and duration.
     */
    public DrivingEvent(String label, double distance, double duration) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = DateUtils.getDateFormat();
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.timestamp = sdf.format(calendar.getTime());
        this.label = label;
        this.distance = distance;
        this.duration = duration;
    }
}
