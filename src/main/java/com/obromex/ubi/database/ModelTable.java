/*
 * Handles Model records the way the make table handles makes: one row per vehicle id in the model
 * table, written with replace-on-conflict and read back from the first matching row.
 */
package com.obromex.ubi.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obromex.dd.networking.model.Model;

public class ModelTable {

    private static String[] getColumns() {
        return new String[]{"vehicle_id", "modelId", "name", "nicaName"};
    }

    private static ContentValues toContentValues(long vehicle_id, Model model) {
        ContentValues values = new ContentValues();
        values.put("vehicle_id", vehicle_id);
        values.put("modelId", model.getId());
        values.put("name", model.getName());
        values.put("nicaName", model.getNiceName());
        return values;
    }

    /**
     * The model id is read back with getString at index 1, after vehicle_id; the names follow at 2
     * and 3.
     */
    private static Model fromCursor(Cursor cursor) {
        Model model = new Model();
        model.setId(cursor.getString(1));
        model.setName(cursor.getString(2));
        model.setNiceName(cursor.getString(3));
        return model;
    }

    /**
     * Returns null if the vehicle has no model row, otherwise the first one; the cursor is closed
     * either way.
     */
    public static Model getByVehicleId(SQLiteDatabase database, long vehicle_id) {
        Cursor cursor = database.query("model", getColumns(), "vehicle_id = ? ", new String[]{vehicle_id + ""}, null, null, null);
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
     * A null database or model skips the write; CONFLICT_REPLACE swaps out a row that breaks a
     * unique constraint.
     */
    public static void insert(SQLiteDatabase database, long vehicle_id, Model model) {
        if (database != null && model != null) {
            database.insertWithOnConflict("model", null, toContentValues(vehicle_id, model), SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
