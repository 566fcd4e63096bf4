/*
 * Stores a VinInfo per vehicle id. Its scalar fields go into vin_info, and each nested part (make,
 * model, price, categories, years, mpg) goes to its own table under the same vehicle id. insert
 * writes vin_info first and then each part. queryByVehicleId reads the first matching vin_info
 * row, and fromCursor rebuilds the parts with one lookup per table. For years, YearTable goes on
 * to load styles, and StyleTable loads submodels.
 */
package com.obromex.ubi.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obromex.dd.networking.model.VinInfo;

public class VinInfoTable {

    private static String[] columns() {
        return new String[]{
                "vehicle_id"
                , "drivenWheels"
                , "numOfDoors"
                , "manufacturerCode"
                , "vin"
                , "squishVin"
                , "matchingType"
        };
    }

    private static ContentValues toContentValues(long vehicleId, VinInfo vinInfo) {
        ContentValues cv = new ContentValues();
        cv.put("vehicle_id", vehicleId);
        cv.put("drivenWheels", vinInfo.getDrivenWheels());
        cv.put("numOfDoors", vinInfo.getNumOfDoors());
        cv.put("manufacturerCode", vinInfo.getManufacturerCode());
        cv.put("vin", vinInfo.getVin());
        cv.put("squishVin", vinInfo.getSquishVin());
        cv.put("matchingType", vinInfo.getMatchingType());
        return cv;
    }

    /**
     * Reads by position in columns(): 0 vehicle_id, 1 drivenWheels, 2 numOfDoors, 3
     * manufacturerCode, 4 vin, 5 squishVin, 6 matchingType. Each nested object is loaded from its
     * own table by the vehicle id, one query per table.
     */
    private static VinInfo fromCursor(Cursor cursor, SQLiteDatabase db) {
        VinInfo vinInfo = new VinInfo();
        // Equals the queried id, since the query filters on vehicle_id. Every nested lookup below
        // uses it.
        long vehicleId = cursor.getInt(0);
        vinInfo.setMake(MakeTable.getByVehicleId(db, vehicleId));
        vinInfo.setModel(ModelTable.getByVehicleId(db, vehicleId));
        vinInfo.setDrivenWheels(cursor.getString(1));
        vinInfo.setNumOfDoors(cursor.getString(2));
        vinInfo.setManufacturerCode(cursor.getString(3));
        vinInfo.setPrice(PriceTable.getByVehicleId(db, vehicleId));
        vinInfo.setCategories(CategoriesTable.getByVehicleId(db, vehicleId));
        vinInfo.setVin(cursor.getString(4));
        vinInfo.setSquishVin(cursor.getString(5));
        vinInfo.setMatchingType(cursor.getString(6));
        // Years cost more queries than the other parts. For 2 years with 3 styles each, this runs
        // 1 year query, 2 style queries and 6 submodel queries.
        vinInfo.setYears(YearTable.queryByVehicleId(db, vehicleId));
        vinInfo.setMpg(MpgTable.getByVehicleId(db, vehicleId));
        return vinInfo;
    }

    public static VinInfo queryByVehicleId(SQLiteDatabase db, long vehicleId) {
        Cursor cursor = db.query("vin_info", columns(), "vehicle_id = ? ",
                new String[]{vehicleId + ""}, null, null, null);
        try {
            // Only the first matching row is used. No match gives null, not an empty VinInfo.
            if (cursor.moveToFirst()) return fromCursor(cursor, db);
            return null;
        } finally {
            cursor.close();
        }
    }

    public static void insert(SQLiteDatabase db, long vehicleId, VinInfo vinInfo) {
        if (db != null && vinInfo != null) {
            // The part inserts that follow run as separate statements. A caller that needs
            // vin_info and all its parts written together must open a transaction around insert.
            db.insertWithOnConflict("vin_info", null, toContentValues(vehicleId, vinInfo),
                    SQLiteDatabase.CONFLICT_REPLACE);
            MakeTable.insert(db, vehicleId, vinInfo.getMake());
            ModelTable.insert(db, vehicleId, vinInfo.getModel());
            PriceTable.insert(db, vehicleId, vinInfo.getPrice());
            CategoriesTable.insert(db, vehicleId, vinInfo.getCategories());
            YearTable.insertAll(db, vehicleId, vinInfo.getYears());
            MpgTable.insert(db, vehicleId, vinInfo.getMpg());
        }
    }
}
