package com.obromex.dd.networking.model;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds one notification's tag, title, body and millisecond timestamp, and formats them on one
 * line in toString.
 */
public class PushNotification {
    private String tag;
    private String body;
    private String title;
    private long timestamp;
    /**
     * Uses the default time zone and locale; "hh" is the 12-hour clock and the pattern has no
     * AM/PM field. Each instance builds its own formatter.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS");

    public PushNotification(long timestamp, String tag, String title, String body) {
        this.tag = tag;
        this.timestamp = timestamp;
        this.title = title;
        this.body = body;
    }

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // Yields the formatted date followed by the quoted fields, in the shape "<date>: tag='x',
        // title='y', body='z'".
        return dateFormat.format(new Date(timestamp)) + ": tag='" + tag + "', title='" + title +
                "', body='" + body + '\'';
    }
}
