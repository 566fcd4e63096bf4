/*
 * Reads and writes whole trips: a row in significant_trips plus the per-trip data held by six
 * other storage classes, all joined on the trip id written as a decimal string. Loading goes
 * through findByVehicleId or findByTripId into fromCursor, which maps the row and then queries
 * each of the six child finders. insert and update write the main row first and then call each
 * child's save. delete removes the main row and then each child's rows, and two small updaters
 * change only the address columns.
 */
package com.obromex.ubi.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obromex.dd.networking.model.Trip2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TripDao {

    /**
     * This projection is shared by every full trip query. fromCursor reads these 23 columns by
     * position 0 to 22, so the order here and there must stay in step.
     */
    private static String[] columns() {
        return new String[]{
                "trip_id",
                "start_date",
                "end_date",
                "idle_time",
                "hidden",
                "viewed",
                "update_at",
                "score",
                "grade",
                "harsh_events_count",
                "mileage",
                "trip_category_id",
                "trip_status",
                "declined",
                "fue_used",
                "avg_speed",
                "max_speed",
                "distance",
                "speeding_distance",
                "rated_score",
                "rated_score_impact",
                "first_point_address",
                "last_point_address"
        };
    }

    /**
     * Vehicle and trip ids are stored as strings, so id 42 becomes "42", the same text the child
     * tables and the trip_id queries use. Dates go in as epoch milliseconds and booleans as 1 or
     * 0. The start, end and last-modified dates must be non-null, or getTime throws
     * NullPointerException.
     */
    private static ContentValues toContentValues(final long vehicleId, Trip2 item) {
        ContentValues v = new ContentValues();
        v.put("vehicle_id", String.valueOf(vehicleId));
        v.put("trip_id", String.valueOf(item.getId()));
        v.put("start_date", item.getStartTime().getTime());
        v.put("end_date",item.getEndTime().getTime());
        v.put("idle_time", item.getDistance());
        v.put("hidden", item.isFlagged() ? 1 : 0);

        v.put("viewed", item.isArchived() ? 1 : 0);
        v.put("update_at", item.getLastModified().getTime());

        v.put("score", item.getAverageSpeed());
        v.put("grade", item.getName());
        v.put("harsh_events_count", item.getMaxSpeed());
        v.put("mileage", item.getFuelUsed());
        v.put("trip_category_id", item.getStops());
        v.put("trip_status", item.getReason());
        v.put("declined", item.isUnsafe() ? 1 : 0);
        v.put("fue_used", item.getHardBrakeScore());
        v.put("avg_speed",item.getHardAccelScore());
        v.put("max_speed", item.getSpeedingScore());
        v.put("distance",item.getPhoneScore());
        v.put("speeding_distance", item.getCornerScore());
        v.put("rated_score", item.getNightScore());
        v.put("rated_score_impact",item.getIdleScore());
        v.put("first_point_address", item.getLabel());
        v.put("last_point_address",item.getNote());
        return v;
    }

    /**
     * Maps the current row by index and then loads the trip's child data. It never moves the
     * cursor, so callers drive the iteration.
     */
    private static Trip2 fromCursor(Cursor c, SQLiteDatabase db) {
        Trip2 item = new Trip2();
        item.setId(c.getInt(0));
        item.setStartTime(new Date(c.getLong(1)));
        item.setEndTime(new Date(c.getLong(2)));
        item.setDistance(c.getInt(3));
        item.setFlagged(c.getInt(4) == 1);

        item.setArchived(c.getLong(5) == 1);
        item.setLastModified(new Date(c.getLong(6)));

        item.setAverageSpeed(c.getFloat(7));
        item.setName(c.getString(8));
        item.setMaxSpeed(c.getInt(9));
        item.setFuelUsed(c.getFloat(10));
        item.setStops(c.getInt(11));
        item.setReason(c.getString(12));
        item.setUnsafe(c.getFloat(13) == 1);
        item.setHardBrakeScore(c.getFloat(14));
        item.setHardAccelScore(c.getFloat(15));
        item.setSpeedingScore(c.getFloat(16));
        item.setPhoneScore(c.getFloat(17));
        item.setCornerScore(c.getFloat(18));
        item.setNightScore(c.getFloat(19));
        item.setIdleScore(c.getFloat(20));
        item.setLabel(c.getString(21));
        item.setNote(c.getString(22));

        // Each of these six calls runs its own query keyed by the trip id string, so loading N
        // trips costs 1 + 6N queries, for example 61 for ten trips. The single-object finders give
        // null when the trip has no row, and the route and event finders give empty lists.
        item.setRoadCondition(EventStatusDao.findByTripId(db, String.valueOf(item.getId())));
        item.setPoints(TripRouteDao.findByTripId(db, String.valueOf(item.getId())));
        item.setEvents(TripPointDao.findByTripId(db, String.valueOf(item.getId())));
        item.setAreaStats(AreaStatsDao.findByTripId(db, String.valueOf(item.getId())));
        item.setRoadStats(RoadStatsDao.findByTripId(db, String.valueOf(item.getId())));
        item.setDrivingStyle(DayTimeDao.findByTripId(db, String.valueOf(item.getId())));

        return item;
    }

    /**
     * Returns every trip of the vehicle, possibly an empty list but never null. No ordering is
     * requested, so the list follows whatever order SQLite returns. The finally block closes the
     * cursor even if a child query throws.
     */
    public static List<Trip2> findByVehicleId(SQLiteDatabase db, final long vehicleId) {
        Cursor c = null;
        try {
            List<Trip2> list = new ArrayList<>();
            c = db.query("significant_trips", columns(),
                    "vehicle_id = ?", new String[]{String.valueOf(vehicleId)}, null, null, null);
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    list.add(fromCursor(c, db));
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

    /**
     * Returns the first trip with this id, fully loaded with its child data, or null when no row
     * matches.
     */
    public static Trip2 findByTripId(SQLiteDatabase db, String tripId) {
        Cursor c = null;
        try {
            c = db.query("significant_trips", columns(),
                    "trip_id = ? ", new String[]{tripId}, null, null, null);
            if (c.moveToFirst()) {
                return fromCursor(c, db);
            }
            return null;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Reads only the id column and loads no child data. Each stored trip_id must parse as an int,
     * or Integer.valueOf throws NumberFormatException. An empty table gives an empty list.
     */
    public static List<Integer> findTripIds(SQLiteDatabase db) {
        Cursor c = null;
        try {
            List<Integer> list = new ArrayList<>();
            c = db.query("significant_trips", new String[]{"trip_id"}, null, null, null, null, null);
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    list.add(Integer.valueOf(c.getString(0)));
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

    /**
     * Changes only an existing main row. If no row has this trip id, significant_trips stays as it
     * was, but the child saves below still run.
     */
    public static void update(SQLiteDatabase db,final long vehicleId, Trip2 item) {
        if (db != null && item != null) {
            db.updateWithOnConflict("significant_trips", toContentValues(vehicleId,item),
                    "trip_id = ? ",
                    new String[]{String.valueOf(item.getId())},
                    SQLiteDatabase.CONFLICT_REPLACE);

            // A child part that is null on the trip is skipped, so its stored rows are left as
            // they were. A non-null route list replaces the stored route points.
            AreaStatsDao.save(db, String.valueOf(item.getId()), item.getAreaStats());
            DayTimeDao.save(db, String.valueOf(item.getId()), item.getDrivingStyle());
            EventStatusDao.save(db, String.valueOf(item.getId()), item.getRoadCondition());
            RoadStatsDao.save(db, String.valueOf(item.getId()), item.getRoadStats());
            TripRouteDao.save(db, String.valueOf(item.getId()), item.getPoints());
            // Saving the event points replaces the trip's earlier ones, so repeated saves do not
            // accumulate rows.
            TripPointDao.save(db, String.valueOf(item.getId()), item.getEvents());

        }
    }

    /**
     * With CONFLICT_REPLACE, a row that clashes with a stored one on a unique or primary key makes
     * SQLite delete the old row before inserting this one, so re-inserting a trip does not fail.
     * The child data is then written the same way as in update.
     */
    public static void insert(SQLiteDatabase db,final long vehicleId, Trip2 item) {
        if (db != null && item != null) {
            db.insertWithOnConflict("significant_trips", null, toContentValues(vehicleId,item),
                    SQLiteDatabase.CONFLICT_REPLACE);

            AreaStatsDao.save(db, String.valueOf(item.getId()), item.getAreaStats());
            DayTimeDao.save(db, String.valueOf(item.getId()), item.getDrivingStyle());
            EventStatusDao.save(db, String.valueOf(item.getId()), item.getRoadCondition());
            RoadStatsDao.save(db, String.valueOf(item.getId()), item.getRoadStats());
            TripRouteDao.save(db, String.valueOf(item.getId()), item.getPoints());
            TripPointDao.save(db, String.valueOf(item.getId()), item.getEvents());

        }
    }

    /**
     * Removes the trip row, then the trip's rows in all six child tables, all matched by the same
     * id string.
     */
    public static void delete(SQLiteDatabase db, String tripId) {
        if (db != null) {
            db.delete("significant_trips", "trip_id = ? ", new String[]{tripId});
        }

        AreaStatsDao.delete(db, String.valueOf(tripId));
        DayTimeDao.delete(db, String.valueOf(tripId));
        EventStatusDao.delete(db, String.valueOf(tripId));
        RoadStatsDao.delete(db, String.valueOf(tripId));
        TripRouteDao.delete(db, String.valueOf(tripId));
        TripPointDao.delete(db, String.valueOf(tripId));
    }

    /**
     * Sets only first_point_address on every row with this trip id and leaves the other columns
     * alone. A null label stores SQL NULL, and an unknown id changes nothing.
     */
    public static void updateFirstPointAddress(SQLiteDatabase db, String tripId, String label){
        ContentValues values = new ContentValues();
        values.put("first_point_address", label);
        if (db != null) {
            db.update("significant_trips", values, "trip_id = ? ", new String[]{tripId});
        }
    }

    /**
     * Behaves the same as updateFirstPointAddress, but for last_point_address.
     */
    public static void updateLastPointAddress(SQLiteDatabase db, String tripId, String label){
        ContentValues values = new ContentValues();
        values.put("last_point_address", label);
        if (db != null) {
            db.update("significant_trips", values, "trip_id = ? ", new String[]{tripId});
        }
    }
}
