/*
 * Stores RouteNotMatched entries against a trip id in the routenotmatched table, each entry being
 * a style with start and stop indices. insert adds one entry per call, and getByTripId gathers
 * every entry for a trip into a list, reading columns in the order of the columns array.
 */
package com.obromex.ubi.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obromex.dd.networking.model.RouteNotMatched;
import com.obromex.ubi.utils.SqlJsonUtils;

import java.util.ArrayList;

class RouteNotMatchedTable {
    /**
     * toContentValues never sets id; only the four columns after it are written.
     */
    public static final String createTable = SqlJsonUtils.createTableWithPrimaryKey("routenotmatched", "id INTEGER",
            new String[]{"trip_id INTEGER",
            "style TEXT",
            "start_index INTEGER",
            "stop_index INTEGER"});

    /**
     * The projection leaves out id, so trip_id is at index 0 and fromCursor reads style,
     * start_index and stop_index from indices 1 to 3.
     */
    public static final String[] columns = {"trip_id", "style", "start_index", "stop_index"};


    private static ContentValues toContentValues(long trip_id, RouteNotMatched routeNotMatched) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("trip_id", trip_id);
        contentValues.put("style", routeNotMatched.getStyle());
        contentValues.put("start_index", routeNotMatched.getStartIndex());
        contentValues.put("stop_index", routeNotMatched.getStopIndex());
        return contentValues;
    }

    private static RouteNotMatched fromCursor(Cursor cursor) {
        RouteNotMatched routeNotMatched = new RouteNotMatched();
        routeNotMatched.setStyle(cursor.getString(1));
        routeNotMatched.setStartIndex(cursor.getInt(2));
        routeNotMatched.setStopIndex(cursor.getInt(3));
        return routeNotMatched;
    }

    /**
     * The vehicle_id argument is compared with the trip_id column. Every matching row is walked in
     * cursor order, and with no match the list comes back empty rather than null.
     */
    public static ArrayList<RouteNotMatched> getByTripId(SQLiteDatabase database, long vehicle_id) {
        Cursor cursor = database.query("routenotmatched", columns, "trip_id = ? ", new String[]{vehicle_id + ""}, null, null, null);
        ArrayList<RouteNotMatched> routeNotMatchedList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                routeNotMatchedList.add(fromCursor(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return routeNotMatchedList;
    }

    /**
     * Each call adds one row for the trip. A null database or entry makes it a no-op, and
     * CONFLICT_REPLACE replaces a row that breaks a unique constraint.
     */
    public static void insert(SQLiteDatabase database, long trip_id, RouteNotMatched routeNotMatched) {
        if (database != null && routeNotMatched != null) {
            database.insertWithOnConflict("routenotmatched", null, toContentValues(trip_id, routeNotMatched), SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
