/*
 * Keeps a trip's route as latitude and longitude rows in significant_trip_routes. findByTripId
 * turns every row for a trip id into a Coords list. save replaces that list by deleting the old
 * rows and bulk-inserting the new ones through one precompiled statement inside a transaction.
 */
package com.obromex.ubi.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import com.obromex.dd.networking.model.Coords;

import java.util.ArrayList;
import java.util.List;

public class TripRouteDao implements BaseColumns {

    /**
     * This is the projection for findByTripId, where index 0 is latitude and index 1 is longitude.
     */
    private static final String[] routeColumns = {
            "latitude",
            "longitude"
    };

    /**
     * Returns an empty list when the trip has no route. No ordering is requested.
     */
    public static List<Coords> findByTripId(SQLiteDatabase db, String tripId) {
        Cursor c = null;
        try {
            List<Coords> list = new ArrayList<>();

            c = db.query("significant_trip_routes", routeColumns,
                    "trip_id = ? ", new String[]{tripId}, null, null, null);
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    list.add(new Coords(c.getDouble(0), c.getDouble(1)));
                    c.moveToNext();
                }
            }
            return list;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    public static void save(SQLiteDatabase db, String tripId, List<Coords> list) {

        if (db != null && list != null) {
            delete(db, tripId);
            String sql = "INSERT INTO significant_trip_routes (trip_id,latitude,longitude) VALUES (?,?,?);";
            // The INSERT is compiled once and rebound for each point, which avoids parsing the SQL
            // again per row.
            SQLiteStatement statement = db.compileStatement(sql);
            db.beginTransaction();
            try {
                for (Coords point : list) {
                    // Clears the previous point's values before the three new ones are bound.
                    statement.clearBindings();
                    statement.bindString(1, tripId);
                    statement.bindDouble(2, point.getLatitude());
                    statement.bindDouble(3, point.getLongitude());
                    statement.execute();
                }
                // The transaction is marked successful only after every point is inserted, so if
                // any execute throws, endTransaction rolls back all inserts from this call. Three
                // points give three executes and one commit.
                db.setTransactionSuccessful();
            } finally {
                // endTransaction and the statement close run even if an insert throws.
                db.endTransaction();
                statement.close();
            }
        }
    }

    public static void delete(SQLiteDatabase db, String tripId) {
        db.delete("significant_trip_routes", "trip_id = ? ", new String[]{tripId});
    }
}
