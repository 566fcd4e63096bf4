/*
 * Keeps six integer event counters per trip in the event_status table under a trip id string.
 * toContentValues and fromCursor are the two directions of the mapping. findByTripId loads the
 * first row for an id or null, save writes with replace-on-conflict, and delete removes all rows
 * for the id.
 */
package com.obromex.ubi.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obromex.dd.networking.model.EventCounters;

public class EventStatusDao {

    /**
     * The comma after the last name is allowed in a Java array initializer and adds no element, so
     * six columns are queried and fromCursor reads them as indexes 0 to 5.
     */
    private static String[] columns() {
        return new String[]{
                "harsh_acceleration",
                "harsh_braking",
                "harsh_turn",
                "phone_call",
                "phone_usage",
                "speeding",
        };
    }

    private static ContentValues toContentValues(String tripId, EventCounters item) {
        ContentValues v = new ContentValues();
        v.put("trip_id", tripId);
        v.put("harsh_acceleration", item.getBrakeCount());
        v.put("harsh_braking", item.getAccelCount());
        v.put("harsh_turn", item.getTurnCount());
        v.put("phone_call",item.getSpeedCount());
        v.put("phone_usage", item.getPhoneCount());
        v.put("speeding", item.getIdleCount());
        return v;
    }

    /**
     * Each counter is read with getInt at the position its column holds in columns(). The cursor
     * must already sit on a row.
     */
    private static EventCounters fromCursor(Cursor c) {
        EventCounters item = new EventCounters();
        item.setBrakeCount(c.getInt(0));
        item.setAccelCount(c.getInt(1));
        item.setTurnCount(c.getInt(2));
        item.setSpeedCount(c.getInt(3));
        item.setPhoneCount(c.getInt(4));
        item.setIdleCount(c.getInt(5));
        return item;
    }

    public static EventCounters findByTripId(SQLiteDatabase db, String tripId) {
        EventCounters item = null;
        Cursor c = db.query("event_status", columns(),
                "trip_id = ? ", new String[]{tripId}, null, null, null);
        if (c.moveToFirst()) {
            item = fromCursor(c);
        }
        c.close();
        return item;
    }

    /**
     * A null item, as when a trip carries no counters, writes nothing.
     */
    public static void save (SQLiteDatabase db, String tripId, EventCounters item) {
        if(db != null && item != null) {
            db.insertWithOnConflict("event_status", null, toContentValues(tripId, item), SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public static void delete(SQLiteDatabase db, String tripId){
        if(db != null) {
            db.delete("event_status", "trip_id = ? ", new String[]{tripId});
        }
    }

}
