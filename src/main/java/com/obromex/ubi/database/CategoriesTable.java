/*
 * Stores one Categories record per vehicle id in the categories table and reads it back. Writes go
 * through toContentValues into insertWithOnConflict with replace. Reads query the columns from
 * getColumns and map the first matching row with fromCursor, which relies on that same column
 * order.
 */
package com.obromex.ubi.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obromex.dd.networking.model.Categories;

public class CategoriesTable {

    /**
     * This is the projection order for queries. vehicle_id sits at index 0, which is why
     * fromCursor starts reading at index 1.
     */
    private static String[] getColumns() {
        return new String[]{"vehicle_id", "market", "EPAClass", "vehicleSize", "primaryBodyType", "vehicleStyle", "vehicleType"};
    }

    private static ContentValues toContentValues(long vehicle_id, Categories categories) {
        ContentValues values = new ContentValues();
        values.put("vehicle_id", vehicle_id);
        values.put("market", categories.getMarket());
        values.put("EPAClass", categories.getEpaClass());
        values.put("vehicleSize", categories.getVehicleSize());
        values.put("primaryBodyType", categories.getPrimaryBodyType());
        values.put("vehicleStyle", categories.getVehicleStyle());
        values.put("vehicleType", categories.getVehicleType());
        return values;
    }

    /**
     * Reads indices 1 to 6 in getColumns order, from market through vehicleType; the vehicle id at
     * index 0 is not copied onto the result.
     */
    private static Categories fromCursor(Cursor cursor) {
        Categories categories = new Categories();
        categories.setMarket(cursor.getString(1));
        categories.setEpaClass(cursor.getString(2));
        categories.setVehicleSize(cursor.getString(3));
        categories.setPrimaryBodyType(cursor.getString(4));
        categories.setVehicleStyle(cursor.getString(5));
        categories.setVehicleType(cursor.getString(6));
        return categories;
    }

    /**
     * Returns the first row for the vehicle, or null when none matches; the finally block closes
     * the cursor on both paths.
     */
    public static Categories getByVehicleId(SQLiteDatabase database, long vehicle_id) {
        Cursor cursor = database.query("categories", getColumns(), "vehicle_id = ? ", new String[]{vehicle_id + ""}, null, null, null);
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
     * A null database or categories makes this a silent no-op. With CONFLICT_REPLACE, a row that
     * clashes with a unique constraint of the table is deleted and this row is inserted instead.
     */
    public static void insert(SQLiteDatabase database, long vehicle_id, Categories categories) {
        if (database != null && categories != null) {
            database.insertWithOnConflict("categories", null, toContentValues(vehicle_id, categories), SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
