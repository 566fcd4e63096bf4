/*
 * Stores one Submodel per id in the submodel table and reads it back. StyleTable passes a year's
 * id as that id, so all styles of one year share one row. insert replaces a clashing row, and
 * queryByVehicleId returns the first match or null.
 */
package com.obromex.ubi.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obromex.dd.networking.model.Submodel;

public class SubmodelTable {

    private static String[] columns() {
        return new String[]{
                "vehicle_id"
                , "body"
                , "modelName"
                , "nicaName"};
    }

    private static ContentValues toContentValues(long vehicleId, Submodel submodel) {
        ContentValues cv = new ContentValues();
        cv.put("vehicle_id", vehicleId);
        cv.put("body", submodel.getBody());
        cv.put("modelName", submodel.getModelName());
        cv.put("nicaName", submodel.getNiceName());
        return cv;
    }

    /**
     * Reads by position in columns(): 1 body, 2 modelName, 3 nicaName. The vehicle_id at position
     * 0 is not copied into the Submodel.
     */
    private static Submodel fromCursor(Cursor cursor) {
        Submodel submodel = new Submodel();
        submodel.setBody(cursor.getString(1));
        submodel.setModelName(cursor.getString(2));
        submodel.setNiceName(cursor.getString(3));
        return submodel;
    }

    public static Submodel queryByVehicleId(SQLiteDatabase db, long vehicleId) {
        Cursor cursor = db.query("submodel", columns(), "vehicle_id = ? ",
                new String[]{vehicleId + ""}, null, null, null);
        try {
            if (cursor.moveToFirst()) return fromCursor(cursor);
            else return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * A null db or submodel writes nothing and raises no error.
     */
    public static void insert(SQLiteDatabase db, long vehicleId, Submodel submodel) {
        if (db != null && submodel != null)
            db.insertWithOnConflict("submodel", null, toContentValues(vehicleId, submodel),
                    SQLiteDatabase.CONFLICT_REPLACE);
    }
}
