/*
 * Saves and loads one Make per vehicle id in the make table. fromCursor reads in getColumns order,
 * skipping vehicle_id at index 0.
 */
package com.obromex.ubi.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obromex.dd.networking.model.Make;

public class MakeTable {

    private static String[] getColumns() {
        return new String[]{"vehicle_id", "makeId", "name", "nicaName"};
    }

    /**
     * The nice name is written to the nicaName column, which getColumns lists at index 3 for
     * fromCursor.
     */
    private static ContentValues toContentValues(long vehicle_id, Make make) {
        ContentValues values = new ContentValues();
        values.put("vehicle_id", vehicle_id);
        values.put("makeId", make.getId());
        values.put("name", make.getName());
        values.put("nicaName", make.getNiceName());
        return values;
    }

    private static Make fromCursor(Cursor cursor) {
        Make make = new Make();
        make.setId(cursor.getLong(1));
        make.setName(cursor.getString(2));
        make.setNiceName(cursor.getString(3));
        return make;
    }

    /**
     * Yields the first matching row or null; the cursor is closed in finally even when a row is
     * returned.
     */
    public static Make getByVehicleId(SQLiteDatabase database, long vehicle_id) {
        Cursor cursor = database.query("make", getColumns(), "vehicle_id = ? ", new String[]{vehicle_id + ""}, null, null, null);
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
     * Does nothing if either argument is null; a conflicting row is replaced rather than making
     * the insert fail.
     */
    public static void insert(SQLiteDatabase database, long vehicle_id, Make make) {
        if (database != null && make != null) {
            database.insertWithOnConflict("make", null, toContentValues(vehicle_id, make), SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
