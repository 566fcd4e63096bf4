/*
 * Persists one ScoreThresholds record per trip id in the day_time table, using the column names
 * noted on toContentValues. findByTripId queries the four columns, fromCursor turns the first
 * matching row into an object, save inserts with replace-on-conflict, and delete drops every row
 * for the trip.
 */
package com.obromex.ubi.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obromex.dd.networking.model.ScoreThresholds;

public class DayTimeDao {

    /**
     * The column order here fixes the cursor indexes 0 to 3 that fromCursor reads.
     */
    private static String[] columns() {
        return new String[]{
                "value",
                "weight",
                "score",
                "score_impact"
        };
    }

    /**
     * The risk level goes into value; low, mid and high thresholds into weight, score and
     * score_impact, in that order.
     */
    private static ContentValues toContentValues(String tripId, ScoreThresholds item) {
        ContentValues v = new ContentValues();
        v.put("trip_id", tripId);
        v.put("value", item.getRiskLevel());
        v.put("weight", item.getLowThreshold());
        v.put("score", item.getMidThreshold());
        v.put("score_impact",item.getHighThreshold());
        return v;
    }

    private static ScoreThresholds fromCursor(Cursor c, SQLiteDatabase db) {
        ScoreThresholds item = new ScoreThresholds();
        item.setId(c.getInt(0));
        item.setLowThreshold(c.getFloat(1));
        item.setMidThreshold(c.getFloat(2));
        item.setHighThreshold(c.getFloat(3));
        return item;
    }

    /**
     * Gives null when the trip has no day_time row. Otherwise only the first row the cursor yields
     * is mapped.
     */
    public static ScoreThresholds findByTripId(SQLiteDatabase db, String tripId) {
        ScoreThresholds item = null;

        Cursor c = db.query("day_time", columns(),
                "trip_id = ? ", new String[]{tripId}, null, null, null);

        if (c.moveToFirst()) {
            item = fromCursor(c, db);
        }
        c.close();
        return item;
    }

    /**
     * Does nothing when the database or the item is null.
     */
    public static void save (SQLiteDatabase db, String tripId, ScoreThresholds item) {
        if(db != null && item != null) {
            db.insertWithOnConflict("day_time", null, toContentValues(tripId, item), SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Removes every day_time row whose trip_id equals the given string. Matching no rows is not an
     * error.
     */
    public static void delete(SQLiteDatabase db, String tripId){
        if(db != null) {
            db.delete("day_time", "trip_id = ? ", new String[]{tripId});
        }
    }
}
