/*
 * Stores and loads one trip's three area-type floats in the area_stats table, matched by a trip id
 * string. save writes a row with SQLite's replace-on-conflict, findByTripId reads the first
 * matching row back, and delete removes every row for the id.
 */
package com.obromex.ubi.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obromex.dd.networking.model.AreaStats;

public class AreaStatsDao {

    /**
     * This is the projection for findByTripId, and fromCursor reads these columns by position 0 to
     * 2, so any reordering here must be mirrored there.
     */
    private static String[] columns() {
        return new String[]{
                "urban",
                "suburban",
                "rural"
        };
    }

    private static ContentValues toContentValues(String tripId, AreaStats item) {
        ContentValues v = new ContentValues();
        v.put("trip_id", tripId);
        v.put("urban", item.getUrban());
        v.put("suburban",item.getSuburban());
        v.put("rural", item.getRural());
        return v;
    }

    private static AreaStats fromCursor(Cursor c) {
        AreaStats item = new AreaStats();
        item.setUrban(c.getFloat(0));
        item.setSuburban(c.getFloat(1));
        item.setRural(c.getFloat(2));
        return item;
    }

    /**
     * Returns null when no row has this trip id. When several rows match, only the first one the
     * cursor yields is used.
     */
    public static AreaStats findByTripId(SQLiteDatabase db, String tripId) {
        AreaStats item = null;
        Cursor c = db.query("area_stats", columns(),
                "trip_id = ? ", new String[]{tripId}, null, null, null);
        if (c.moveToFirst()) {
            item = fromCursor(c);
        }
        c.close();
        return item;
    }

    /**
     * Does nothing when the database or the item is null, so a trip without area stats writes no
     * row.
     */
    public static void save (SQLiteDatabase db, String tripId, AreaStats item) {
        if(db != null && item != null) {
            db.insertWithOnConflict("area_stats", null, toContentValues(tripId, item), SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public static void delete(SQLiteDatabase db, String tripId){
        if(db != null) {
            db.delete("area_stats", "trip_id = ? ", new String[]{tripId});
        }
    }
}
