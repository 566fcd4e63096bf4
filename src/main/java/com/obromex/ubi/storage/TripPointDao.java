/*
 * Stores a trip's event points in significant_trips_points, with many rows per trip id.
 * createTableSql holds the table definition built by SqlJsonUtils, and columns(), toContentValues
 * and fromCursor must agree with it and with each other. save clears the trip's rows and inserts
 * one row per TripEvent, and findByTripId reads them all back. The tags list is turned to and from
 * JSON text through SqlJsonUtils.
 */
package com.obromex.ubi.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.obromex.dd.networking.model.Coords;
import com.obromex.dd.networking.model.TripEvent;
import com.obromex.ubi.utils.SqlJsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TripPointDao implements BaseColumns {

    // Table keyed by trip id and row id together
    public static final String createTableSql = SqlJsonUtils.createTableWithCompositeKey("significant_trips_points",
            "trip_id", " TEXT", _ID , " INTEGER",
            new String[]{
                "latitude REAL ",
                "longitude REAL ",
                "original_locationlatitude REAL ",
                "original_locationlongitude REAL ",
                "events TEXT ",
                "event TEXT ",
                "title TEXT ",
                "speed_limit REAL ",
                "road_speed_limit REAL ",
                "speed REAL ",
                "address TEXT ",
                "date INTEGER",
                "exit INTEGER ",
                "to_time TEXT ",
                "from_time TEXT ",
                "geofence TEXT"
            });

    /**
     * These sixteen columns are listed in the order fromCursor reads them, from index 0 latitude
     * through index 15 geofence.
     */
    private static String[] columns() {
        return new String[]{
                "latitude",
                "longitude",
                "original_locationlatitude",
                "original_locationlongitude",
                "events",
                "event",
                "title",
                "speed_limit",
                "road_speed_limit",
                "speed",
                "address",
                "date",
                "exit",
                "to_time",
                "from_time",
                "geofence"
        };
    }

    /**
     * The start and end coordinates and the date must be non-null, because their getters are
     * dereferenced directly. Tags become one JSON text column, and the date is stored as epoch
     * milliseconds.
     */
    private static ContentValues toContentValues(String tripId, TripEvent item) {
        ContentValues v = new ContentValues();
        v.put("trip_id", tripId);
        v.put("latitude", item.getStart().getLatitude());
        v.put("longitude",item.getStart().getLongitude());
        v.put("original_locationlatitude", item.getEnd().getLatitude());
        v.put("original_locationlongitude",item.getEnd().getLongitude());
        v.put("events", SqlJsonUtils.toJson(item.getTags()));
        v.put("event", item.getType());
        v.put("title", item.getDriverId());
        // Double.valueOf makes the argument a Double, which selects the put(String, Double)
        // overload.
        v.put("speed_limit", Double.valueOf(item.getSpeedLimit()));
        v.put("road_speed_limit", Double.valueOf(item.getRoadSpeedLimit()));
        v.put("speed", item.getSpeed());
        v.put("address", item.getComment());
        v.put("date", item.getDate().getTime());
        // The boolean is stored as 1 or 0, and fromCursor reads any positive value back as true.
        v.put("exit",item.isEstimated());
        v.put("to_time", item.getRoadType());
        v.put("from_time", item.getRoadName());
        v.put("geofence",item.getVehicleId());
        return v;
    }

    /**
     * Reads by position in columns() order. The cursor must already be on a row, and this method
     * does not move it.
     */
    private static TripEvent fromCursor(Cursor c) {
        TripEvent item = new TripEvent();
        item.setStart(new Coords(c.getDouble(0),c.getDouble(1)));
        item.setEnd(new Coords(c.getDouble(2),c.getDouble(3)));
        // The raw cast to ArrayList is unchecked, so the element types SqlJsonUtils produces are
        // not verified here.
        item.setTags((ArrayList)SqlJsonUtils.fromJson(c.getString(4)));
        item.setType(c.getString(5));
        item.setKind(c.getString(6));
        item.setLongitude(c.getFloat(7));
        item.setAltitude(c.getFloat(8));
        item.setSpeed(c.getDouble(9));
        item.setDescription(c.getString(10));
        item.setTime(new Date(c.getLong(11)));
        item.setFlagged(c.getInt(12) > 0);
        item.setLabel(c.getString(13));
        item.setTitle(c.getString(14));
        item.setReference(c.getString(15));
        return item;
    }

    /**
     * Returns all points for the trip, or an empty list when there are none. No ordering is
     * requested, so rows come back in SQLite's own order. The finally block closes the cursor even
     * when mapping a row throws.
     */
    public static List<TripEvent> findByTripId(SQLiteDatabase db, String tripId) {
        Cursor c = null;
        try {
            List<TripEvent> list = new ArrayList<>();

            c = db.query("significant_trips_points", columns(),
                    "trip_id = ? ", new String[]{tripId}, null, null, null);
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    list.add(fromCursor(c));
                    c.moveToNext();
                }
            }
            return list;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * The trip's existing points are deleted first, so each call replaces them.
     */
    public static void save(SQLiteDatabase db, String tripId, List<TripEvent> list) {
        // A null list leaves the stored points untouched, while an empty list deletes them and
        // inserts nothing. Each insert is a separate statement, so three events mean one delete
        // followed by three inserts.
        if (db != null && list != null) {
            delete(db, tripId);
            for (TripEvent item : list) {
                db.insertWithOnConflict("significant_trips_points", null, toContentValues(tripId, item), SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    public static void delete(SQLiteDatabase db, String tripId) {
        if (db != null) {
            db.delete("significant_trips_points", "trip_id = ? ", new String[]{tripId});
        }
    }
}
