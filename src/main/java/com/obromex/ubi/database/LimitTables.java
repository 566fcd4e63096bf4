/*
 * Defines the SQLite tables for vehicle limits and converts between their rows and the networking
 * model objects. LimitTable holds the columns every limit shares. Each subtable puts
 * LimitTable.getColumns() into its create statement, starts its ContentValues from
 * LimitTable.toContentValues, and lets LimitTable.fromCursor fill a new instance of its own model
 * type before reading its own columns. Read projections put the shared columns first, with the_id
 * at index 4, so each subtable's own columns start at index 5. Destination and boundary rows add a
 * vehicle id to their key, and boundary points are kept in a separate location point table.
 */
package com.obromex.ubi.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.google.android.gms.maps.model.LatLng;
import com.obromex.dd.networking.JsonStringList;
import com.obromex.dd.networking.model.BoundaryItem;
import com.obromex.dd.networking.model.ConstantMaxSpeed;
import com.obromex.dd.networking.model.DailyMileage;
import com.obromex.dd.networking.model.DestinationItem;
import com.obromex.dd.networking.model.DrivingTime;
import com.obromex.dd.networking.model.Limit;
import com.obromex.dd.networking.model.TypedGeofences;
import com.obromex.ubi.utils.SqlJsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only a container: its members are nested classes, each one table or a set of shared columns.
 */
class LimitTables {
    /**
     * Declares only a create statement, with one row per vehicle id and three TEXT columns.
     */
    public abstract static class LimitArrayTable implements BaseColumns {

        private static final String vehicle_id = "vehicle_id";
        private static final String constant_max_speed = "constant_max_speed";
        private static final String daily_milage = "daily_milage";
        private static final String driving_time = "driving_time";

        public static final String createTable =
                SqlJsonUtils.createTableWithPrimaryKey("limit_array_table", vehicle_id + " REAL",
                        new String[]{constant_max_speed + " TEXT", daily_milage + " TEXT", driving_time + " TEXT"});
    }

    /**
     * Holds the columns common to every limit type; it declares no create statement of its own.
     */
    public abstract static class LimitTable implements BaseColumns {

        private static final String type = "type";
        private static final String active = "active";
        private static final String created_at = "created_at";
        private static final String updated_at = "updated_at";
        private static final String id = "the_id";

        /**
         * Column definitions with their SQL types, for use inside the subtables' create
         * statements. the_id is left out because each subtable passes it separately as its key.
         */
        public static String[] getColumns() {
            return new String[]{type + " TEXT", active + " INTEGER", created_at + " TEXT", updated_at + " TEXT"};
        }

        /**
         * Bare column names for query projections. Index order is type 0, active 1, created_at 2,
         * updated_at 3, the_id 4, and fromCursor depends on that order.
         */
        public static String[] getColumnsWithId(){
            return new String[]{type, active, created_at, updated_at, id};
        }

        /**
         * Also writes the_id, so subtables need not add their key column themselves; active is
         * stored as 1 or 0.
         */
        public static ContentValues toContentValues(Limit limit) {
            ContentValues values = new ContentValues();
            values.put(id, limit.getId());
            values.put(type, limit.getType());
            values.put(active, limit.isActive() ? 1 : 0);
            values.put(created_at, limit.getCreatedAt());
            values.put(updated_at, limit.getUpdatedAt());
            return values;
        }

        /**
         * Fills the instance passed in rather than creating one, so each subtable can pass its own
         * model type and cast the returned value back to it. Only a stored 1 reads as active; any
         * other integer gives false.
         */
        public static Limit fromCursor(Limit limit, Cursor cursor) {
            limit.setType((cursor.getString(0)));
            limit.setActive(cursor.getInt(1) == 1);
            limit.setCreatedAt(cursor.getString(2));
            limit.setUpdatedAt(cursor.getString(3));
            limit.setId(cursor.getString(4));
            return limit;
        }
    }

    public abstract static class ConstantMaxSpeedTable implements BaseColumns {

        private static final String max_speed = "max_speed";
        private static final String max_value = "max_value";
        private static final String min_value = "min_value";
        private static final String step = "step";
        private static final String id = "the_id";

        /**
         * Keyed on the_id alone, so limit ids must be unique within this table; the shared columns
         * come before the four speed columns.
         */
        public static final String createTable =
                SqlJsonUtils.createTableWithPrimaryKey("contant_max_speed_table", id + " TEXT", LimitTable.getColumns(),
                        new String[]{max_speed + " REAL",
                        max_value + " INTEGER",
                        min_value + " INTEGER",
                        step + " INTEGER"});

        /**
         * Starts from the shared values, then adds the raw max, min and step values, which
         * fromCursor hands back through setMaxValue, setMinValue and setStep.
         */
        public static ContentValues toContentValues(ConstantMaxSpeed constantMaxSpeed) {
            ContentValues values = LimitTable.toContentValues(constantMaxSpeed);
            values.put(max_speed, constantMaxSpeed.getMaxSpeed());
            values.put(max_value, constantMaxSpeed.getRawMaxValue());
            values.put(min_value, constantMaxSpeed.getRawMinValue());
            values.put(step, constantMaxSpeed.getRawStep());
            return values;
        }

        /**
         * fromCursor expects this order: shared columns at 0 to 4, then max_speed, max_value,
         * min_value and step at 5 to 8.
         */
        public static String[] getColumns() {
            return SqlJsonUtils.flattenColumns(LimitTable.getColumnsWithId(), new String[]{max_speed, max_value, min_value, step});
        }

        public static ConstantMaxSpeed fromCursor(Cursor cursor) {
            // The cast holds because LimitTable.fromCursor returns the same ConstantMaxSpeed it
            // was given.
            ConstantMaxSpeed res = (ConstantMaxSpeed) LimitTable.fromCursor(new ConstantMaxSpeed(), cursor);
            res.setMaxSpeed(cursor.getDouble(5));
            res.setMaxValue(cursor.getInt(6));
            res.setMinValue(cursor.getInt(7));
            res.setStep(cursor.getInt(8));
            return res;
        }
    }

    public abstract static class DailyMileageTable implements BaseColumns {

        private static final String daily_mileage__formated = "daily_mileage";
        private static final String id = "the_id";

        /**
         * Keyed on the_id, with a single REAL column beyond the shared ones.
         */
        public static final String createTable =
                SqlJsonUtils.createTableWithPrimaryKey("daily_mileage_table", id + " TEXT", LimitTable.getColumns(),
                        new String[]{daily_mileage__formated + " REAL"});

        public static ContentValues toContentValues(DailyMileage dailyMileage) {
            ContentValues values = LimitTable.toContentValues(dailyMileage);
            values.put(daily_mileage__formated, dailyMileage.getDailyMileage());
            return values;
        }

        public static String[] getColumns() {
            return SqlJsonUtils.flattenColumns(LimitTable.getColumnsWithId(), new String[]{daily_mileage__formated});
        }

        public static DailyMileage fromCursor(Cursor cursor) {
            DailyMileage res = (DailyMileage) LimitTable.fromCursor(new DailyMileage(), cursor);
            // daily_mileage is read from index 5, right after the_id in getColumns.
            res.setDailyMileage(cursor.getDouble(5));
            return res;
        }
    }

    public abstract static class DrivingTimeTable implements BaseColumns {

        private static final String driving_time_from = "driving_time_from";
        private static final String driving_time_to = "driving_time_to";
        private static final String id = "the_id";

        public static final String createTable =
                SqlJsonUtils.createTableWithPrimaryKey("driving_time_table", id + " TEXT", LimitTable.getColumns(),
                        new String[]{driving_time_from + " TEXT",
                        driving_time_to + " TEXT"});

        /**
         * Both ends of the driving window are kept as TEXT and copied unchanged in each direction.
         */
        public static ContentValues toContentValues(DrivingTime drivingTime) {
            ContentValues values = LimitTable.toContentValues(drivingTime);
            values.put(driving_time_from, drivingTime.getDrivingTimeFrom());
            values.put(driving_time_to, drivingTime.getDrivingTimeTo());
            return values;
        }

        public static String[] getColumns() {
            return SqlJsonUtils.flattenColumns(LimitTable.getColumnsWithId(), new String[]{driving_time_from, driving_time_to});
        }

        public static DrivingTime fromCursor(Cursor cursor) {
            // Indices 5 and 6 are driving_time_from and driving_time_to, in getColumns order.
            DrivingTime res = (DrivingTime) LimitTable.fromCursor(new DrivingTime(), cursor);
            res.setDrivingTimeFrom(cursor.getString(5));
            res.setDrivingTimeTo(cursor.getString(6));
            return res;
        }
    }

    public abstract static class DestinationItemTable implements BaseColumns {

        private static final String vehicle_id = "vehicle_id";
        private static final String id = "the_id";
        private static final String radius = "radius";
        private static final String address = "address";
        private static final String latitude = "latitude";
        private static final String longitude = "longitude";
        private static final String weekdays = "week_days";
        private static final String trigger_type = "type_trigger";

        /**
         * The composite key pairs vehicle_id with the_id, so the same limit id can be stored once
         * per vehicle.
         */
        public static final String createTable =
                SqlJsonUtils.createTableWithCompositeKey("destination_item_table", vehicle_id, " TEXT",
                        id, " TEXT",
                        LimitTable.getColumns(),
                        new String[]{radius + " REAL",
                        address + " TEXT",
                        latitude + " REAL",
                        longitude + " REAL",
                        trigger_type + " TEXT",
                        weekdays + " TEXT"});

        /**
         * vehicle_id is written here but is absent from getColumns, so fromCursor never reads it
         * back. Latitude and longitude are taken from the item's LatLng, which must not be null
         * here.
         */
        public static ContentValues toContentValues(long vehicle_id, DestinationItem destinationItem) {
            ContentValues values = LimitTable.toContentValues(destinationItem);
            values.put(DestinationItemTable.vehicle_id, vehicle_id);
            values.put(radius, destinationItem.getRadius());
            values.put(address, destinationItem.getAddress());
            values.put(latitude, destinationItem.getLatLng().latitude);
            values.put(longitude, destinationItem.getLatLng().longitude);
            values.put(trigger_type, destinationItem.getTriggerTypeName());

            try {
                JSONObject params = new JSONObject();
                // The list is put as a JSON array. fromCursor reads the key with optJSONArray,
                // so the stored value must parse back as an array there or the weekdays come back
                // empty.
                params.put("week_days", new JsonStringList(destinationItem.getWeekdays()));
                values.put(weekdays, params.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return values;
        }

        /**
         * Read order: shared columns 0 to 4, then address 5, latitude 6, longitude 7, radius 8,
         * trigger type 9 and the weekdays JSON 10.
         */
        public static String[] getColumns() {
            return SqlJsonUtils.flattenColumns(LimitTable.getColumnsWithId(), new String[]{address, latitude, longitude, radius, trigger_type, weekdays});
        }

        public static DestinationItem fromCursor(Cursor cursor) {
            DestinationItem res = (DestinationItem) LimitTable.fromCursor(new DestinationItem(), cursor);

            res.setAddress(cursor.getString(5));
            // The LatLng is rebuilt from the two REAL columns in latitude, longitude order.
            res.setLatLng(new LatLng(cursor.getDouble(6), cursor.getDouble(7)));
            res.setRadius(cursor.getDouble(8));
            res.setTriggerType(cursor.getString(9));

            // The weekdays column holds a JSON object with a week_days array. A missing array
            // yields an empty list. A parse failure or null text is caught and logged, and the
            // item is still returned with its other fields set but without weekdays assigned.
            try {
                List<String> weekdays = new ArrayList<>();
                JSONObject temp = new JSONObject(cursor.getString(10));
                JSONArray jsonArray = temp.optJSONArray("week_days");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        weekdays.add(jsonArray.getString(i));
                    }
                }
                res.setWeekdays(weekdays);
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }

            return res;
        }
    }

    public abstract static class BoundaryItemTable implements BaseColumns {

        private static final String vehicle_id = "vehicle_id";
        private static final String id = "the_id";
        private static final String typed_geofences = "typed_geofences";
        private static final String trigger_type = "type_trigger";
        private static final String weekdays = "weekdays";

        /**
         * Same composite key as the destination table. The typed_geofences column holds the item's
         * name: toContentValues writes getName() into it and fromCursor reads it back with
         * setName.
         */
        public static final String createTable =
                SqlJsonUtils.createTableWithCompositeKey("boundary_item_table", vehicle_id, " TEXT",
                        id, " TEXT",
                        LimitTable.getColumns(),
                        new String[]{typed_geofences + " TEXT",
                        trigger_type + " TEXT",
                        weekdays + " TEXT"});

        /**
         * The trigger type is stored by its key and restored by BoundaryItem.parseTriggerType.
         * Weekdays go in as a JSON object under the key weekdays, not the week_days key the
         * destination table uses. No geofence data is written to this table.
         */
        public static ContentValues toContentValues(long vehicle_id, BoundaryItem boundaryItem) {
            ContentValues values = LimitTable.toContentValues(boundaryItem);
            values.put(BoundaryItemTable.vehicle_id, vehicle_id);
            values.put(typed_geofences, boundaryItem.getName());
            values.put(trigger_type, boundaryItem.getTriggerType().getKey());

            try {
                JSONObject params = new JSONObject();
                params.put("weekdays", new JsonStringList(boundaryItem.getWeekdays()));
                values.put(weekdays, params.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return values;
        }

        public static String[] getColumns() {
            return SqlJsonUtils.flattenColumns(LimitTable.getColumnsWithId(), new String[]{typed_geofences, trigger_type, weekdays});
        }

        /**
         * Geofences come from the caller rather than from this row, so they must be loaded
         * separately and passed in. The name is read at index 5, the trigger key at 6 and the
         * weekdays JSON at 7.
         */
        public static BoundaryItem fromCursor(Cursor cursor, TypedGeofences typedGeofences) {
            BoundaryItem res = (BoundaryItem) LimitTable.fromCursor(new BoundaryItem(), cursor);

            res.setGeofences(typedGeofences);
            res.setName(cursor.getString(5));
            res.setTriggerType(BoundaryItem.parseTriggerType(cursor.getString(6)));

            // Parsed as for destinations but under the key weekdays. An absent array gives an
            // empty list, and a failure is logged without stopping the read.
            try {
                List<String> weekdays = new ArrayList<>();
                JSONObject temp = new JSONObject(cursor.getString(7));
                JSONArray jsonArray = temp.optJSONArray("weekdays");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        weekdays.add(jsonArray.getString(i));
                    }
                }
                res.setWeekdays(weekdays);
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }

            return res;
        }
    }

    /**
     * Holds a boundary's points, one row per LatLng, each tagged with the boundary_id it belongs
     * to.
     */
    public abstract static class LocationPointTable implements BaseColumns {

        private static final String boundary_id = "boundary_id";
        private static final String latitude = "latitude";
        private static final String longitude = "longitude";

        /**
         * Keyed on BaseColumns._ID, so rows are told apart by that column rather than by boundary
         * or position.
         */
        public static final String createTable =
                SqlJsonUtils.createTableWithPrimaryKey("location_points_table", BaseColumns._ID,
                        new String[]{boundary_id + " TEXT",
                        latitude + " TEXT",
                        longitude + " TEXT"});

        /**
         * The _ID column is not set here; boundary_id is what ties each point to its boundary.
         */
        public static ContentValues toContentValues(String boundary_id, LatLng latLng) {
            ContentValues values = new ContentValues();
            values.put(LocationPointTable.boundary_id, boundary_id);
            values.put(latitude, latLng.latitude);
            values.put(longitude, latLng.longitude);
            return values;
        }

        /**
         * Projects only the two coordinates, latitude then longitude, so a row read with it
         * carries no boundary id.
         */
        public static String[] getColumns() {
            return SqlJsonUtils.flattenColumns(new String[][]{{latitude, longitude}});
        }
    }
}
