/*
 * Keeps the highway and city figures for each vehicle id in the mpg table. It uses the same
 * write-with-replace and read-first-row approach as the other per-vehicle tables.
 */
package com.obromex.ubi.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obromex.dd.networking.model.Mpg;

public class MpgTable {

    /**
     * vehicle_id occupies index 0 of the projection, so highway and city are read from indices 1
     * and 2.
     */
    private static String[] getColumns() {
        return new String[]{"vehicle_id", "highway", "city"};
    }

    private static ContentValues toContentValues(long vehicle_id, Mpg mpg) {
        ContentValues values = new ContentValues();
        values.put("vehicle_id", vehicle_id);
        values.put("highway", mpg.getHighway());
        values.put("city", mpg.getCity());
        return values;
    }

    /**
     * Both figures are read with getString, so they come back as text whatever storage type the
     * column holds.
     */
    private static Mpg fromCursor(Cursor cursor) {
        Mpg mpg = new Mpg();
        mpg.setHighway(cursor.getString(1));
        mpg.setCity(cursor.getString(2));
        return mpg;
    }

    /**
     * A null result means no mpg row exists for this vehicle; the finally block closes the cursor
     * on every path.
     */
    public static Mpg getByVehicleId(SQLiteDatabase database, long vehicle_id) {
        Cursor cursor = database.query("mpg", getColumns(), "vehicle_id = ? ", new String[]{vehicle_id + ""}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return fromCursor(cursor);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Silently skips the write when the database or mpg is null.
     */
    public static void insert(SQLiteDatabase database, long vehicle_id, Mpg mpg) {
        if (database != null && mpg != null) {
            database.insertWithOnConflict("mpg", null, toContentValues(vehicle_id, mpg), SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
