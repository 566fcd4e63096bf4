package com.obromex.ubi.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obromex.dd.networking.model.Style;

import java.util.ArrayList;

public class StyleTable {

    private static String[] columns() {
        return new String[]{
                "styleId"
                , "vehicle_id"
                , "name"
                , "trim"
        };
    }

    private static ContentValues toContentValues(long vehicleId, Style style) {
        ContentValues cv = new ContentValues();
        cv.put("vehicle_id", vehicleId);
        cv.put("styleId", style.getId());
        cv.put("name", style.getName());
        cv.put("trim", style.getTrim());
        return cv;
    }

    /**
     * Reads by position, so it depends on the order in columns(): 0 styleId, 1 vehicle_id, 2 name,
     * 3 trim. The submodel is looked up by vehicle_id (which holds the year's id, see YearTable),
     * so every style of a year gets the same submodel.
     */
    private static Style fromCursor(Cursor cursor, SQLiteDatabase db) {
        Style style = new Style();
        style.setId(cursor.getLong(0));
        style.setName(cursor.getString(2));
        style.setTrim(cursor.getString(3));
        style.setSubmodel(SubmodelTable.queryByVehicleId(db, cursor.getLong(1)));
        return style;
    }

    /**
     * Returns an empty list, never null, when no styles are stored under the id (a year's id).
     */
    public static ArrayList<Style> queryByVehicleId(SQLiteDatabase db, long vehicleId) {
        Cursor cursor = db.query("style", columns(), "vehicle_id = ? ",
                new String[]{vehicleId + ""}, null, null, null);
        ArrayList<Style> styles = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                Style style = fromCursor(cursor, db);
                styles.add(style);
            }
        } finally {
            cursor.close();
        }
        return styles;
    }

    public static void insertAll(SQLiteDatabase db, long vehicleId, ArrayList<Style> styles) {
        // A null db or list writes nothing and raises no error.
        if (db != null && styles != null) {
            for (Style style : styles) {
                // If the row clashes with an existing key, it replaces that row instead of
                // failing. The submodel is then stored against the same id (the year's), which is
                // how fromCursor reads it back.
                db.insertWithOnConflict("style", null, toContentValues(vehicleId, style),
                        SQLiteDatabase.CONFLICT_REPLACE);
                SubmodelTable.insert(db, vehicleId, style.getSubmodel());
            }
        }
    }
}
