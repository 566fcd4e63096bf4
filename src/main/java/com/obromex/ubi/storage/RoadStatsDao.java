/*
 * Saves and loads a trip's five road-type floats in the road_stats table, matching rows by trip id
 * string. findByTripId projects columns(), hands the first row to fromCursor, and closes the
 * cursor in a finally block. save uses replace-on-conflict, and delete removes all rows for the
 * id.
 */
package com.obromex.ubi.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obromex.dd.networking.model.RoadStats;

public class RoadStatsDao {

    /**
     * These are the five columns that fromCursor reads as indexes 0 to 4.
     */
    private static String[] columns() {
        return new String[]{
                "highway",
                "major",
                "residential",
                "local",
                "minor"
        };
    }

    private static ContentValues toContentValues(String tripId, RoadStats item) {
        ContentValues v = new ContentValues();
        v.put("trip_id", tripId);
        v.put("highway", item.getHighway());
        v.put("major", item.getMajor());
        v.put("residential",item.getResidential());
        v.put("local", item.getLocal());
        v.put("minor", item.getMinor());
        return v;
    }

    /**
     * Floats are read by index in the same order as columns().
     */
    private static RoadStats fromCursor(Cursor c, SQLiteDatabase db) {
        RoadStats item = new RoadStats();
        item.setHighway(c.getFloat(0));
        item.setMajor(c.getFloat(1));
        item.setResidential(c.getFloat(2));
        item.setLocal(c.getFloat(3));
        item.setMinor(c.getFloat(4));
        return item;
    }

    /**
     * Returns null when nothing matches. The finally block closes the cursor even if reading a
     * column throws.
     */
    public static RoadStats findByTripId(SQLiteDatabase db, String tripId) {

        RoadStats item = null;
        Cursor c = db.query("road_stats", columns(),
                "trip_id = ? ", new String[]{tripId}, null, null, null);
        try {
            if (c.moveToFirst()) {
                item = fromCursor(c, db);
            }
        } finally {
            c.close();
        }
        return item;
    }

    /**
     * Does nothing for a null database or item.
     */
    public static void save (SQLiteDatabase db, String tripId, RoadStats item) {
        if(db != null && item != null) {
            db.insertWithOnConflict("road_stats", null, toContentValues(tripId, item), SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Deletes all road_stats rows for the trip. Matching none is not an error.
     */
    public static void delete(SQLiteDatabase db, String tripId){
        if(db != null) {
            db.delete("road_stats", "trip_id = ? ", new String[]{tripId});
        }
    }


}
