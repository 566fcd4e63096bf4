/*
 * Persists one TrackingSchedule per driver in tracking_scheduler. Because driver_id is the primary
 * key, a second insert for the same driver replaces the earlier row. active is stored as 1 or 0,
 * and the weekday list is stored as JSON text shaped as an object with a "weekdays" array. insert
 * writes that shape and fromCursor parses it back.
 */
package com.obromex.ubi.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.obromex.dd.networking.model.TrackingSchedule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obromex.ubi.utils.SqlJsonUtils;

public class TrackingSchedulerTable {

    public static final String[] columns = new String[]{
            "driver_id"
            , "active"
            , "time_from"
            , "time_to"
            , "further_time"
            , "weekdays"
            , "type"
    };

    public static String createSql() {
        return "CREATE TABLE tracking_scheduler ("
                + "driver_id INTEGER PRIMARY KEY,"
                + "active INTEGER , "
                + "time_from TEXT , "
                + "time_to TEXT , "
                + "further_time TEXT , "
                + "weekdays TEXT , "
                + "type TEXT " + "); ";
    }

    /**
     * Columns are looked up by name, so the projection order does not matter. The method reads the
     * current row and never moves the cursor.
     */
    public static TrackingSchedule fromCursor(Cursor cursor) {
        TrackingSchedule scheduler = new TrackingSchedule();
        scheduler.setDriverId(cursor.getLong(cursor.getColumnIndex("driver_id")));
        // Any stored value other than 1, including 0 and NULL read as 0, comes back as inactive.
        scheduler.setActive(cursor.getInt(cursor.getColumnIndex("active")) == 1);
        scheduler.setTimeFrom(cursor.getString(cursor.getColumnIndex("time_from")));
        scheduler.setTimeTo(cursor.getString(cursor.getColumnIndex("time_to")));
        scheduler.setFurtherTime(cursor.getString(cursor.getColumnIndex("further_time")));
        try {
            List<String> days = new ArrayList<>();
            // weekdays are stored as a JSON object wrapping an array under the "weekdays" key
            JSONObject jsonObject = new JSONObject(cursor.getString(cursor
                    .getColumnIndex("weekdays")));
            // optJSONArray returns null when the key is absent or is not an array. In that case an
            // empty list is set, not left unset.
            JSONArray weekdays = jsonObject.optJSONArray("weekdays");
            if (weekdays != null) {
                for (int i = 0; i < weekdays.length(); i++) {
                    days.add(weekdays.getString(i));
                }
            }
            scheduler.setWeekdays(days);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        scheduler.setScheduleType(cursor.getString(cursor.getColumnIndex("type")));
        return scheduler;
    }

    public static void insert(SQLiteDatabase db, TrackingSchedule scheduler) {
        if (db != null && scheduler != null) {
            SQLiteStatement stmt = db.compileStatement(SqlJsonUtils.createInsertStatement
                    ("INSERT OR REPLACE", "tracking_scheduler", columns));
            db.beginTransaction();
            try {
            stmt.clearBindings();
            // Bind positions 1 to 7 follow the order of columns: driver_id, active, time_from,
            // time_to, further_time, weekdays, type.
            stmt.bindLong(1, scheduler.getDriverId());
            stmt.bindLong(2, scheduler.isActive() ? 1 : 0);
            // bindString throws on a null value, so time_from, time_to, further_time and type must
            // all be non-null.
            stmt.bindString(3, scheduler.getTimeFrom());
            stmt.bindString(4, scheduler.getTimeTo());
            stmt.bindString(5, scheduler.getFurtherTime());
            JSONObject root = null;

            try {
                root = new JSONObject();
                JSONArray weekdays = new JSONArray(scheduler.getWeekdays());
                root.put("weekdays", weekdays);
                stmt.bindString(6, root.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            stmt.bindString(7, scheduler.getScheduleType());
            stmt.execute();
            // This line is reached only after execute succeeds. Without it, endTransaction rolls
            // the write back and the previous row for the driver stays.
            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                stmt.close();
            }
        }
    }
}
