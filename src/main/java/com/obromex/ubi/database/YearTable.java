/*
 * Stores the years of a vehicle in the year table, and StyleTable keeps each year's styles keyed
 * by the year's id. insertAll writes each year and then its styles. queryByVehicleId rebuilds
 * every matching year together with its styles and their submodels.
 */
package com.obromex.ubi.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obromex.dd.networking.model.Year;

import java.util.ArrayList;

public class YearTable {

    private static String[] columns() {
        return new String[]{
                "yearId"
                , "vehicle_id"
                , "year"
        };
    }

    private static ContentValues toContentValues(long vehicleId, Year year) {
        ContentValues cv = new ContentValues();
        cv.put("vehicle_id", vehicleId);
        cv.put("yearId", year.getId());
        cv.put("year", year.getYear());
        return cv;
    }

    /**
     * Reads by position in columns(): 0 yearId, 1 vehicle_id, 2 year. Styles are looked up by
     * yearId, so each year gets only its own styles.
     */
    private static Year fromCursor(Cursor cursor, SQLiteDatabase db) {
        Year year = new Year();
        year.setId(cursor.getLong(0));
        // The vehicle_id at position 1 is not copied into the Year.
        year.setYear(cursor.getInt(2));
        year.setStyles(StyleTable.queryByVehicleId(db, cursor.getLong(0)));
        return year;
    }

    /**
     * Returns an empty list, never null, when no year is stored for the vehicle. Rows come back in
     * whatever order the query yields, since no orderBy is given.
     */
    public static ArrayList<Year> queryByVehicleId(SQLiteDatabase db, long vehicleId) {
        Cursor cursor = db.query("year", columns(), "vehicle_id = ? ",
                new String[]{vehicleId + ""}, null, null, null);
        ArrayList<Year> years = new ArrayList<>();
        while (cursor.moveToNext()) {
            Year year = fromCursor(cursor, db);
            years.add(year);
        }
        cursor.close();
        return years;
    }

    public static void insertAll(SQLiteDatabase db, long vehicleId, ArrayList<Year> years) {
        // A null db or null list writes nothing and raises no error.
        if(db!=null && years!=null){
            // Each year's styles are stored under the year's id, which is how fromCursor reads
            // them back.
            for(Year year : years){
                db.insertWithOnConflict("year", null, toContentValues(vehicleId, year),
                        SQLiteDatabase.CONFLICT_REPLACE);
                StyleTable.insertAll(db, year.getId(), year.getStyles());
            }
        }
    }
}
