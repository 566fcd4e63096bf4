/*
 * Keeps the app's offline data in one SQLite file. The file holds fixed tables built from CREATE,
 * a tracking_point queue of the phone's driving events, the debug log, and object_store, a generic
 * table where server objects are saved by kind, owner and key. Most public methods are thin
 * wrappers: they pick a kind, derive an owner (usually a vehicle id as text) and a key from the
 * object, then call putItem, putItems, item, items or itemAnyOwner. Parcelable objects other than
 * Trip are stored as marshalled parcels and all others as Gson JSON; both are read back by their
 * stored class name. All callers share one helper instance from getInstance.
 */
package com.obromex.ubi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obromex.dd.networking.model.Driver;
import com.obromex.dd.networking.model.PushNotification;
import com.obromex.dd.networking.model.TrackingSchedule;
import com.obromex.dd.networking.model.Trip2;
import com.obromex.dd.networking.model.User;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.model.VehicleGroup;
import com.obromex.dd.networking.model.VehicleSettings;
import com.obromex.dd.networking.model.VinInfo;
import com.obromex.dd.networking.model.CategoryCollection;
import com.obromex.dd.networking.model.FeatureFlags;
import com.obromex.dd.networking.model.TripCategory;
import com.obromex.ubi.DrivingEvent;
import com.obromex.ubi.storage.TripDao;
import com.obromex.ubi.utils.DateUtils;
import com.obromex.ubi.storage.TripPointDao;
import com.obromex.ubi.storage.VehicleSettingsDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The app's local database: the tables of the *Table classes and the storage DAOs, the phone's
 * tracking points waiting for upload, the debug log, and a store of the server objects the
 * screens show offline (kept per kind and owner, e.g. a vehicle's recalls; Parcelable objects are
 * kept as parcels, others as JSON).
 */
public class UbiDatabase extends SQLiteOpenHelper {
    /**
     * Raising VERSION makes the helper call onUpgrade on existing installs, and onUpgrade discards
     * every stored row, including unsent tracking points.
     */
    private static final String NAME = "ubi.db";
    private static final int VERSION = 1;
    /**
     * The shared helper; getInstance replaces it rather than hand out one that is closed or bound
     * to another context.
     */
    private static UbiDatabase instance;
    /**
     * Set by close, so that getInstance builds a fresh helper instead of returning a closed one.
     */
    private boolean closed;
    // parsers leave absent numbers NaN
    private static final Gson gson = new GsonBuilder().excludeFieldsWithModifiers(java.lang.reflect.Modifier.STATIC).serializeSpecialFloatingPointValues().create();

    /** One database per application, opened again after close(). */
    public static synchronized UbiDatabase getInstance(Context context) {
        // Builds a new helper when none exists, when the last one was closed, or when the caller's
        // application context is not the same object as the stored one.
        if (instance == null || instance.closed || instance.context != context.getApplicationContext()) {
            instance = new UbiDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Read only by getInstance's identity check.
     */
    private final Context context;

    private UbiDatabase(Context context) {
        super(context, NAME, null, VERSION);
        this.context = context;
    }

    /**
     * onCreate runs these statements in this order, and only when the file is new or after
     * onUpgrade. A table added here therefore reaches existing installs only if VERSION rises.
     * object_store's key (kind, owner, item_key) means saving the same key again replaces the row.
     */
    private static final String[] CREATE = {
            VehicleTable.createTableSql(),
            DebugLogTable.createTable,
            TrackingSchedulerTable.createSql(),
            RouteNotMatchedTable.createTable,
            ScoreStatisticTable.createSql,
            ScoreTables.ScoreTable.createSql,
            ScoreTables.ScoreValueTable.createSql,
            ScoreTables.ScoreComponentTable.createSql,
            ScoreTables.ScoreComponentValueTable.createSql,
            LimitTables.LimitArrayTable.createTable,
            LimitTables.ConstantMaxSpeedTable.createTable,
            LimitTables.DailyMileageTable.createTable,
            LimitTables.DrivingTimeTable.createTable,
            LimitTables.DestinationItemTable.createTable,
            LimitTables.BoundaryItemTable.createTable,
            LimitTables.LocationPointTable.createTable,
            TripTrendingDao.TripTrendingTable.createSql,
            TripTrendingDao.TripTrendingAdditionalRouteTable.createSql,
            TripTrendingDao.TripTrendingAdditionalRouteCoordsTable.createSql,
            TripTrendingDao.TripTrendingEventTable.createSql,
            TripTrendingDao.TripTrendingEventPointTable.createSql,
            TripTrendingDao.TripTrendingRouteCoordsTable.createSql,
            TripTrendingDao.TripTrendingAdditionalRouteStartPartCoordsTable.createSql,
            TripTrendingDao.TripTrendingAdditionalRouteStopPartCoordsTable.createSql,
            TripTrendingDao.TripTrendingEventPointRouteStartTable.createSql,
            TripTrendingDao.TripTrendingEventPointRouteStopTable.createSql,
            TripTrendingDao.TripTrendingApproxStartTable.createSql,
            TripTrendingDao.TripTrendingApproxStopTable.createSql,
            TripPointDao.createTableSql,
            // tables whose classes read and write rows but hold no CREATE statement
            "CREATE TABLE vin_info (vehicle_id INTEGER PRIMARY KEY, drivenWheels TEXT, numOfDoors TEXT, "
                    + "manufacturerCode TEXT, vin TEXT, squishVin TEXT, matchingType TEXT)",
            "CREATE TABLE make (vehicle_id INTEGER PRIMARY KEY, makeId INTEGER, name TEXT, nicaName TEXT)",
            "CREATE TABLE model (vehicle_id INTEGER PRIMARY KEY, modelId TEXT, name TEXT, nicaName TEXT)",
            "CREATE TABLE mpg (vehicle_id INTEGER PRIMARY KEY, highway TEXT, city TEXT)",
            "CREATE TABLE price (vehicle_id INTEGER PRIMARY KEY, baseMSRP REAL, baseInvoice REAL, deliveryCharges REAL, "
                    + "usedTmvRetail REAL, usedPrivateParty REAL, usedTradeIn REAL, estimateTmv INTEGER, tmvRecommendedRating INTEGER)",
            "CREATE TABLE categories (vehicle_id INTEGER PRIMARY KEY, market TEXT, EPAClass TEXT, vehicleSize TEXT, "
                    + "primaryBodyType TEXT, vehicleStyle TEXT, vehicleType TEXT)",
            "CREATE TABLE submodel (vehicle_id INTEGER PRIMARY KEY, body TEXT, modelName TEXT, nicaName TEXT)",
            "CREATE TABLE year (yearId INTEGER, vehicle_id INTEGER, year INTEGER, PRIMARY KEY (yearId, vehicle_id))",
            "CREATE TABLE style (styleId INTEGER, vehicle_id INTEGER, name TEXT, trim TEXT, PRIMARY KEY (styleId, vehicle_id))",
            "CREATE TABLE make_model_year_table (" + idColumn() + ", make TEXT, model TEXT, years TEXT)",
            "CREATE TABLE significant_trips (trip_id INTEGER PRIMARY KEY, vehicle_id INTEGER, start_date TEXT, end_date TEXT, "
                    + "idle_time INTEGER, hidden INTEGER, viewed INTEGER, update_at TEXT, score REAL, grade TEXT, "
                    + "harsh_events_count INTEGER, mileage REAL, trip_category_id INTEGER, trip_status TEXT, declined INTEGER, "
                    + "fue_used REAL, avg_speed REAL, max_speed REAL, distance REAL, speeding_distance REAL, rated_score REAL, "
                    + "rated_score_impact REAL, first_point_address TEXT, last_point_address TEXT)",
            "CREATE TABLE significant_trip_routes (_id INTEGER PRIMARY KEY AUTOINCREMENT, trip_id TEXT, latitude REAL, longitude REAL)",
            "CREATE TABLE area_stats (trip_id TEXT PRIMARY KEY, urban REAL, suburban REAL, rural REAL)",
            "CREATE TABLE day_time (trip_id TEXT PRIMARY KEY, value INTEGER, weight REAL, score REAL, score_impact REAL)",
            "CREATE TABLE event_status (trip_id TEXT PRIMARY KEY, harsh_acceleration INTEGER, harsh_braking INTEGER, "
                    + "harsh_turn INTEGER, phone_call INTEGER, phone_usage INTEGER, speeding INTEGER)",
            "CREATE TABLE road_stats (trip_id TEXT PRIMARY KEY, highway REAL, major REAL, minor REAL, residential REAL, local REAL)",
            "CREATE TABLE vehicle_settings (_id INTEGER PRIMARY KEY, vehicle_id INTEGER, scoring INTEGER, "
                    + "vehicle_health INTEGER, kill_switch INTEGER, speeding_monitor INTEGER)",
            "CREATE TABLE vehicle_groups (vehicle_id INTEGER, group_id INTEGER, PRIMARY KEY (vehicle_id, group_id))",
            "CREATE TABLE trip_category (id INTEGER PRIMARY KEY, name TEXT, color INTEGER, protected INTEGER)",
            // the phone's own trip data, until uploaded
            "CREATE TABLE tracking_point (_id INTEGER PRIMARY KEY AUTOINCREMENT, driver_id INTEGER, temp INTEGER, event TEXT)",
            "CREATE TABLE object_store (kind TEXT, owner TEXT, item_key TEXT, position INTEGER, class_name TEXT, "
                    + "parcel BLOB, json TEXT, PRIMARY KEY (kind, owner, item_key))",
    };

    /**
     * Builds the _id column as an autoincrementing primary key, so ids are never reused after
     * deletes.
     */
    private static String idColumn() {
        return android.provider.BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT";
    }

    /** The tables of server data: all but the unsent tracking points and the debug log. */
    private List<String> serverTables(SQLiteDatabase db) {
        // Reads the table names from sqlite_master rather than from CREATE, so every table present
        // in the file is included. SQLite's internal tables, such as the sqlite_sequence that
        // AUTOINCREMENT creates, and the framework's android_metadata are excluded.
        List<String> tables = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'"
                + " AND name NOT IN ('android_metadata', 'tracking_point', 'debug_log_entry')", null);
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        return tables;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside its own transaction, so a failing statement leaves
        // no half-built schema.
        for (String sql : CREATE) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops every user table, not only the ones that changed, then rebuilds the schema from
        // CREATE. All stored data is lost.
        List<String> tables = serverTables(db);
        tables.add("tracking_point");
        tables.add("debug_log_entry");
        for (String table : tables) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    @Override
    public synchronized void close() {
        // The flag is set before the database closes, so a concurrent getInstance sees the helper
        // as unusable.
        closed = true;
        super.close();
    }

    private SQLiteDatabase db() {
        // The helper keeps the writable database open and returns the same connection each time.
        // Calls made during a transaction started on it therefore take part in that transaction.
        return getWritableDatabase();
    }

    // clearing

    /** Everything the server sent; the phone's unsent tracking points and debug log stay. */
    public void clearSessionData() {
        // Runs in one transaction, so either every server table is emptied or none is.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (String table : serverTables(db)) {
                db.delete(table, null, null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void clearUserData() {
        // Clears the same tables as clearSessionData; the tracking points and the debug log stay.
        clearSessionData();
    }

    public void clearAllData() {
        // Three separate steps with no shared transaction. A failure after the first step leaves
        // server data gone but the tracking points and log in place.
        clearSessionData();
        db().delete("tracking_point", null, null);
        clearDebugLog();
    }

    // debug log

    public void addDebugLogEntry(PushNotification entry) {
        // CONFLICT_REPLACE overwrites a row that clashes on a unique column of the log table
        // instead of failing.
        db().insertWithOnConflict("debug_log_entry", null, DebugLogTable.toContentValues(entry), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<PushNotification> getDebugLogEntries() {
        List<PushNotification> entries = new ArrayList<>();
        // Oldest first, ordered by the date column.
        Cursor cursor = db().query("debug_log_entry", DebugLogTable.getColumns(), null, null, null, null, "date");
        while (cursor.moveToNext()) {
            entries.add(DebugLogTable.fromCursor(cursor));
        }
        cursor.close();
        return entries;
    }

    public void clearDebugLog() {
        db().delete("debug_log_entry", null, null);
    }

    // tracking points of the phone's trips

    /** A stored point and its row id. */
    public static class TrackingPoint {
        /**
         * The _id that deleteTrackingPoints takes once this point has been uploaded.
         */
        public final long rowId;
        public final long driverId;
        public final DrivingEvent event;

        TrackingPoint(long rowId, long driverId, DrivingEvent event) {
            this.rowId = rowId;
            this.driverId = driverId;
            this.event = event;
        }
    }

    /**
     * Stored with temp 0, so the point can be uploaded at once.
     */
    public void saveTrackingPoint(DrivingEvent event, long driverId) {
        saveTrackingPoint(event, driverId, false);
    }

    /** A temporary point is held back from upload until flushTempTracking keeps or drops it. */
    public void saveTrackingPoint(DrivingEvent event, long driverId, boolean temporary) {
        ContentValues values = new ContentValues();
        values.put("driver_id", driverId);
        values.put("temp", temporary ? 1 : 0);
        values.put("event", gson.toJson(event));
        db().insert("tracking_point", null, values);
    }

    /** keep: the driver's temporary points become part of the trip; otherwise they are dropped. */
    public void flushTempTracking(long driverId, boolean keep) {
        String[] args = {String.valueOf(driverId)};
        if (keep) {
            ContentValues values = new ContentValues();
            values.put("temp", 0);
            // Keeping only clears the flag, so the points keep their _id and stay in insertion
            // order among the driver's other points rather than moving to the end.
            db().update("tracking_point", values, "temp = 1 AND driver_id = ?", args);
        } else {
            db().delete("tracking_point", "temp = 1 AND driver_id = ?", args);
        }
    }

    public void clearTracking(boolean temporaryOnly) {
        // With temporaryOnly false, every point of every driver is removed, uploaded or not.
        db().delete("tracking_point", temporaryOnly ? "temp = 1" : null, null);
    }

    /** The oldest points ready for upload. */
    public List<TrackingPoint> getTrackingPoints(int limit) {
        List<TrackingPoint> points = new ArrayList<>();
        // Returns only points with temp 0, oldest _id first, at most limit of them. Because _id
        // grows with each insert, this reads the queue in insertion order. Rows remain until
        // deleteTrackingPoints removes them, so a failed upload gets the same points on the next
        // read.
        Cursor cursor = db().query("tracking_point", new String[]{"_id", "driver_id", "event"}, "temp = 0",
                null, null, null, "_id", String.valueOf(limit));
        while (cursor.moveToNext()) {
            points.add(new TrackingPoint(cursor.getLong(0), cursor.getLong(1),
                    gson.fromJson(cursor.getString(2), DrivingEvent.class)));
        }
        cursor.close();
        return points;
    }

    public void deleteTrackingPoints(List<Long> rowIds) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // Deletes one row per id inside a single transaction, so a batch is removed whole or
            // not at all. An empty list commits nothing.
            for (Long id : rowIds) {
                db.delete("tracking_point", "_id = ?", new String[]{String.valueOf(id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // vehicles

    public void saveVehicle(Vehicle vehicle) {
        // A null vehicle is ignored.
        if (vehicle != null) {
            insertVehicles(db(), Collections.singletonList(vehicle));
        }
    }

    /** The detail columns, then the vehicle's group ids, which VehicleTable reads from the last column. */
    private static final String[] VEHICLE_COLUMNS = java.util.stream.Stream.concat(Arrays.stream(VehicleTable.detailColumns),
            java.util.stream.Stream.of(com.obromex.ubi.storage.VehicleGroupSql.groupIdsSubquery())).toArray(String[]::new);

    /** The vehicles and the links to their groups. */
    private static void insertVehicles(SQLiteDatabase db, List<Vehicle> vehicles) {
        // Replaces the group links vehicle by vehicle: the old rows are deleted, then one row is
        // inserted per group id, so a vehicle that leaves a group loses its link. The caller
        // decides whether this runs inside a transaction.
        VehicleTable.insertVehicles(db, vehicles);
        for (Vehicle vehicle : vehicles) {
            db.delete("vehicle_groups", "vehicle_id = ?", new String[]{String.valueOf(vehicle.getVehicleId())});
            for (Long groupId : vehicle.getGroups()) {
                ContentValues values = new ContentValues();
                values.put("vehicle_id", vehicle.getVehicleId());
                values.put("group_id", groupId);
                db.insert("vehicle_groups", null, values);
            }
        }
    }

    /** The full list from the server replaces the stored one. */
    public void saveVehicles(List<Vehicle> vehicles) {
        if (vehicles == null) {
            return;
        }
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // Emptying the table first drops stored vehicles that the server list no longer
            // contains. The delete and the inserts share one transaction, so readers never see an
            // empty table after a failure.
            db.delete("vehicles", null, null);
            insertVehicles(db, vehicles);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** A user's vehicles: stored, and remembered as the user's assigned vehicles. */
    public void saveVehicles(long userId, List<Vehicle> vehicles) {
        if (vehicles == null) {
            return;
        }
        // Adds or updates these vehicles without removing any others, unlike the overload that
        // takes only a list. Their ids are then stored as the user's assignment.
        insertVehicles(db(), vehicles);
        List<Long> ids = new ArrayList<>();
        for (Vehicle vehicle : vehicles) {
            ids.add(vehicle.getVehicleId());
        }
        saveAssignedVehicles(userId, ids);
    }

    public Vehicle getVehicle(long vehicleId) {
        // The last column of VEHICLE_COLUMNS is the group-id subquery, so the returned Vehicle
        // carries its groups. Returns null when no row has this _id.
        Cursor cursor = db().query("vehicles", VEHICLE_COLUMNS, "_id = ?",
                new String[]{String.valueOf(vehicleId)}, null, null, null);
        Vehicle vehicle = cursor.moveToFirst() ? VehicleTable.readVehicleDetail(cursor) : null;
        cursor.close();
        return vehicle;
    }

    public Vehicle getVehicleDetails(long vehicleId) {
        return getVehicle(vehicleId);
    }

    public Vehicle loadVehicle(long vehicleId) {
        return getVehicle(vehicleId);
    }

    public ArrayList<Vehicle> getVehicles() {
        ArrayList<Vehicle> vehicles = new ArrayList<>();
        // Sorted by vehicle_name, ignoring case.
        Cursor cursor = db().query("vehicles", VEHICLE_COLUMNS, null, null, null, null, "vehicle_name COLLATE NOCASE");
        while (cursor.moveToNext()) {
            vehicles.add(VehicleTable.fromCursor(cursor));
        }
        cursor.close();
        return vehicles;
    }

    public ArrayList<Vehicle> getVehiclesShort() {
        return getVehicles();
    }

    public void updateVehicleAddresses(Vehicle[] vehicles) {
        VehicleTable.updateVehicles(db(), Arrays.asList(vehicles));
    }

    // tracking schedule

    public void saveTrackingScheduler(TrackingSchedule scheduler) {
        TrackingSchedulerTable.insert(db(), scheduler);
    }

    public TrackingSchedule getTrackingScheduler(long driverId) {
        // Returns the first row for the driver, or null when no schedule is stored.
        Cursor cursor = db().query("tracking_scheduler", TrackingSchedulerTable.columns, "driver_id = ?",
                new String[]{String.valueOf(driverId)}, null, null, null);
        TrackingSchedule scheduler = cursor.moveToFirst() ? TrackingSchedulerTable.fromCursor(cursor) : null;
        cursor.close();
        return scheduler;
    }

    public void deleteScheduler(TrackingSchedule scheduler) {
        // Deletes every schedule row of that schedule's driver.
        db().delete("tracking_scheduler", "driver_id = ?", new String[]{String.valueOf(scheduler.getDriverId())});
    }

    // vehicle information

    public void saveVinInfo(long vehicleId, VinInfo vinInfo) {
        VinInfoTable.insert(db(), vehicleId, vinInfo);
    }

    public VinInfo getVinInfo(long vehicleId) {
        return VinInfoTable.queryByVehicleId(db(), vehicleId);
    }

    /** The make, model and year catalog. */
    public void saveMakeModelYearCatalog(CategoryCollection catalog) {
        // Clearing first means the stored catalog is exactly the last one saved, not a merge with
        // older ones.
        MakeModelYearTable.clear(db());
        MakeModelYearTable.save(db(), catalog);
    }

    public CategoryCollection getMakeModelYearCatalog() {
        return MakeModelYearTable.load(db());
    }

    public void saveTripStatistics(VehicleSettings statistics) {
        if (statistics != null) {
            // CONFLICT_REPLACE overwrites the earlier statistics row that clashes on the table's
            // key. A null argument stores nothing.
            db().insertWithOnConflict("score_statistic", null, ScoreStatisticTable.toContentValues(statistics),
                    SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public VehicleSettings getTripStatistics(long vehicleId) {
        Cursor cursor = db().query("score_statistic", ScoreStatisticTable.columns, "vehicle_id = ?",
                new String[]{String.valueOf(vehicleId)}, null, null, null);
        VehicleSettings statistics = cursor.moveToFirst() ? ScoreStatisticTable.fromCursor(cursor) : null;
        cursor.close();
        return statistics;
    }

    /** Feature toggles of the vehicle (the trip's vehicle). */
    public void saveFeatureToggles(long vehicleId, FeatureFlags flags) {
        if (flags == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("vehicle_id", vehicleId);
        values.put("scoring", flags.isScoring() ? 1 : 0);
        values.put("vehicle_health", flags.isVehicleHealth() ? 1 : 0);
        values.put("kill_switch", flags.isKillSwitch() ? 1 : 0);
        values.put("speeding_monitor", flags.isSpeedMonitor() ? 1 : 0);
        // vehicle_id is not unique in vehicle_settings (its key is _id), so the delete-then-insert
        // is what keeps one row per vehicle.
        db().delete("vehicle_settings", "vehicle_id = ?", new String[]{String.valueOf(vehicleId)});
        db().insert("vehicle_settings", null, values);
    }

    public FeatureFlags getFeatureToggles(long vehicleId) {
        Cursor cursor = db().query("vehicle_settings", VehicleSettingsDao.settingsColumns, "vehicle_id = ?",
                new String[]{String.valueOf(vehicleId)}, null, null, null);
        // Null when no toggles are stored for the vehicle.
        FeatureFlags flags = cursor.moveToFirst() ? VehicleSettingsDao.fromCursor(cursor) : null;
        cursor.close();
        return flags;
    }

    // significant trips (storage DAOs)

    public void saveTripTag(long vehicleId, Trip2 trip) {
        TripDao.insert(db(), vehicleId, trip);
    }

    public Trip2 getTrip(int tripId) {
        // The int id becomes the text key that TripDao looks trips up by.
        return TripDao.findByTripId(db(), String.valueOf(tripId));
    }

    public List<Trip2> getVehicleAlertSpecs(long vehicleId) {
        return TripDao.findByVehicleId(db(), vehicleId);
    }

    /** Drops the vehicle's stored significant trips that the server no longer lists. */
    public void deleteVehiclesNotIn(long vehicleId, List<Integer> tripIds) {
        // Reads the vehicle's stored trips and deletes each one whose id the list lacks. An empty
        // list deletes them all.
        for (Trip2 trip : TripDao.findByVehicleId(db(), vehicleId)) {
            if (!tripIds.contains(trip.getId())) {
                TripDao.delete(db(), String.valueOf(trip.getId()));
            }
        }
    }

    /** The start address of a significant trip or a trending trip. */
    public void saveTripTagFilter(long tripId, String address) {
        // The same update is applied through both TripDao and TripTrendingDao with the same id.
        TripDao.updateFirstPointAddress(db(), String.valueOf(tripId), address);
        TripTrendingDao.updateStartAddress(db(), String.valueOf(tripId), address);
    }

    /** The end address of a significant trip or a trending trip. */
    public void deleteTripTagFilter(long tripId, String address) {
        TripDao.updateLastPointAddress(db(), String.valueOf(tripId), address);
        TripTrendingDao.updateEndAddress(db(), String.valueOf(tripId), address);
    }

    // trip categories (tags, labels)

    public void saveTripCategories(List<TripCategory> categories, boolean replace) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // replace empties the table inside the same transaction, so if any insert fails, the
            // old categories remain.
            if (replace) {
                db.delete("trip_category", null, null);
            }
            for (TripCategory category : categories) {
                saveTripCategory(category);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void saveTripCategory(TripCategory category) {
        ContentValues values = new ContentValues();
        values.put("id", category.getId());
        values.put("name", category.getName());
        values.put("color", category.getColor());
        values.put("protected", category.isProtected() ? 1 : 0);
        // CONFLICT_REPLACE on the id key overwrites a category that is already stored.
        db().insertWithOnConflict("trip_category", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveLabel(TripCategory label) {
        saveTripCategory(label);
    }

    public void removeLabel(long labelId) {
        db().delete("trip_category", "id = ?", new String[]{String.valueOf(labelId)});
    }

    public ArrayList<TripCategory> getTripCategories() {
        ArrayList<TripCategory> categories = new ArrayList<>();
        Cursor cursor = db().query("trip_category", new String[]{"id", "name", "color", "protected"},
                null, null, null, null, "name COLLATE NOCASE");
        while (cursor.moveToNext()) {
            // A null color reads back as -1. protected is stored as 1 or 0 and read back as true
            // only for 1.
            categories.add(new TripCategory(cursor.getInt(0), cursor.getString(1),
                    cursor.isNull(2) ? -1 : cursor.getInt(2), cursor.getInt(3) == 1));
        }
        cursor.close();
        return categories;
    }

    public List<TripCategory> getTripTags() {
        return getTripCategories();
    }

    public TripCategory getTripCategory(int categoryId) {
        // Scans the full category list in name order and returns the first id match, or null.
        for (TripCategory category : getTripCategories()) {
            if (category.getId() == categoryId) {
                return category;
            }
        }
        return null;
    }

    // notification settings

    public void saveNotificationSettings(List<Driver.DriverNotificationSettings> settings, boolean replace) {
        // Settings are kept once per vehicle id. With replace, the whole previous set is cleared
        // first.
        putItems("notification_settings", "", settings, replace, s -> String.valueOf(s.getVehicleId()));
    }

    /** The vehicle's settings; all unknown (-1) when none are stored. */
    public Driver.DriverNotificationSettings getNotificationSettings(long vehicleId) {
        Driver.DriverNotificationSettings settings = item("notification_settings", "", String.valueOf(vehicleId));
        // Callers always get an object; a missing row gives a freshly built default rather than
        // null.
        return settings != null ? settings : new Driver.DriverNotificationSettings();
    }

    public void saveSettings(Driver.DriverNotificationSettings settings) {
        putItem("notification_settings", "", String.valueOf(settings.getVehicleId()), settings);
    }

    public void saveDriverNotificationSettings(List<Driver.DriverNotificationSettings> settings, boolean replace) {
        putItems("notification_settings", "", settings, replace, s -> String.valueOf(s.getVehicleId()));
    }

    public void saveDriverNotificationSettings(Driver.DriverNotificationSettings settings) {
        putItem("notification_settings", "", String.valueOf(settings.getVehicleId()), settings);
    }

    public ArrayList<Driver.DriverNotificationSettings> getDriverNotificationSettings() {
        // Returned in stored position order.
        return new ArrayList<>(this.<Driver.DriverNotificationSettings>items("notification_settings", ""));
    }

    public Driver.DriverNotificationSettings getDriverNotificationSetting(long vehicleId) {
        return item("notification_settings", "", String.valueOf(vehicleId));
    }

    // stored server objects

    interface Key<T> {
        /**
         * Derives an item's store key. putItems, when given a null Key, uses the list index as the
         * key instead.
         */
        String of(T item);
    }

    public void saveUser(Object user) {
        // userId casts to User, so passing any other type throws ClassCastException.
        putItem("user", "", String.valueOf(userId(user)), user);
    }

    public void saveUsers(List<?> users, boolean replace) {
        putItems("user", "", users, replace, u -> String.valueOf(userId(u)));
    }

    private static long userId(Object user) {
        return ((User) user).getId();
    }

    public ArrayList<User> getUsers() {
        return new ArrayList<>(this.<User>items("user", ""));
    }

    /** Users whose first or last name or e-mail holds one of the words. */
    public ArrayList<User> getUsers(String... names) {
        ArrayList<User> found = new ArrayList<>();
        for (User user : getUsers()) {
            // Matches words as case-insensitive substrings of the first name, last name and e-mail
            // joined by spaces. The break adds a user only once even when several words match;
            // null words are skipped.
            String text = (user.getFirstName() + " " + user.getLastName() + " " + user.getEmail()).toLowerCase();
            for (String name : names) {
                if (name != null && text.contains(name.toLowerCase())) {
                    found.add(user);
                    break;
                }
            }
        }
        return found;
    }

    public User getUserByVehicleId(long vehicleId) {
        for (User user : getUsers()) {
            // Returns the first stored user whose vehicle id matches, or null.
            if (user.getVehicleId() == vehicleId) {
                return user;
            }
        }
        return null;
    }

    /** Removes the user who drives the vehicle. */
    public void deleteUser(long vehicleId) {
        User user = getUserByVehicleId(vehicleId);
        if (user != null) {
            // The user is found through the vehicle, but the row is removed by the user's own id,
            // which is its store key.
            removeItem("user", "", String.valueOf(user.getId()));
        }
    }

    /** A null list leaves the assignment unchanged. */
    public void saveAssignedVehicles(long userId, List<Long> vehicleIds) {
        if (vehicleIds == null) {
            return;
        }
        // Stored as one list under the user id, replacing the previous assignment.
        putItem("assigned_vehicles", "", String.valueOf(userId), new ArrayList<>(vehicleIds));
    }

    public void saveVehicleGroup(Object group) {
        putItem("vehicle_group", "", String.valueOf(groupId(group)), group);
    }

    public void saveVehicleGroups(List<?> groups, boolean replace) {
        putItems("vehicle_group", "", groups, replace, g -> String.valueOf(groupId(g)));
    }

    private static long groupId(Object group) {
        return ((VehicleGroup) group).getId();
    }

    public ArrayList<VehicleGroup> getVehicleGroups() {
        return new ArrayList<>(this.<VehicleGroup>items("vehicle_group", ""));
    }

    /** The ids of the vehicles in the group. */
    public List<Long> getUserVehicleIds(long groupId) {
        VehicleGroup group = item("vehicle_group", "", String.valueOf(groupId));
        // An empty list, not null, when the group is not stored.
        return group != null ? group.getVehicleIds() : new ArrayList<Long>();
    }

    public void saveCategories(List<?> categories, Object key) {
        // No key function is given, so list indexes serve as keys. replace is true, so the
        // previous list for that key is cleared first.
        putItems("categories_state", String.valueOf(key), categories, true, null);
    }

    public <T> ArrayList<T> getCategories(Object key) {
        return new ArrayList<>(this.<T>items("categories_state", String.valueOf(key)));
    }

    public <T> ArrayList<T> getAiItems() {
        return new ArrayList<>(this.<T>items("server_item", ""));
    }

    public void saveTrip(long vehicleId, Object trip) {
        putItem("trip", String.valueOf(vehicleId), String.valueOf(tripId(trip)), trip);
    }

    public void saveTrips(long vehicleId, List<?> trips) {
        putItems("trip", String.valueOf(vehicleId), trips, false, t -> String.valueOf(tripId(t)));
    }

    private static long tripId(Object trip) {
        return ((com.obromex.dd.networking.model.Trip) trip).getTripId();
    }

    public <T> T getTrip(long tripId) {
        return itemAnyOwner("trip", String.valueOf(tripId));
    }

    /**
     * The newest trips that start before startDate (null: any time), as many as the list on screen holds
     * (TripsFragment passes its trip count as dayCount; 0: all); only the closed (declined) ones when
     * includeClosed (the not-my-trips list), else only the others; deleted ones (status "deleted") when asked for. userId 0 means every vehicle.
     */
    public <T> ArrayList<T> getTrips(Date startDate, int dayCount, long userId, boolean includeClosed, boolean includeDeleted) {
        ArrayList<com.obromex.dd.networking.model.Trip> found = new ArrayList<>();
        // userId 0 passes a null owner, which reads trips of every owner. Any other id reads only
        // the trips stored with that text as their owner.
        for (T item : this.<T>items("trip", userId == 0 ? null : String.valueOf(userId))) {
            com.obromex.dd.networking.model.Trip trip = (com.obromex.dd.networking.model.Trip) item;
            Date start = trip.getStartDate();
            // A trip without a start date is always left out. includeClosed selects exclusively:
            // true keeps only declined trips, false only trips that are not declined.
            if (start != null && (startDate == null || start.before(startDate))
                    && trip.isDeclined() == includeClosed && (includeDeleted || !"deleted".equals(trip.getTripStatus()))) {
                found.add(trip);
            }
        }
        // Newest start first, so the cut below keeps the most recent trips.
        Collections.sort(found, (a, b) -> b.getStartDate().compareTo(a.getStartDate()));
        ArrayList<T> newest = new ArrayList<>();
        for (com.obromex.dd.networking.model.Trip trip : found) {
            // dayCount counts trips, not days. With dayCount 20 and 50 matches, the 20 newest are
            // returned; 0 or less returns all of them.
            if (dayCount > 0 && newest.size() == dayCount) break;
            newest.add((T) trip);
        }
        return newest;
    }

    public void deleteTripsForVehicle(long vehicleId) {
        removeItems("trip", String.valueOf(vehicleId));
    }

    public void setTripDeclined(boolean declined, long tripId, long vehicleId) {
        // Read, change, then save again under the same vehicle and trip key; a trip that is not
        // stored is left alone.
        com.obromex.dd.networking.model.Trip trip = item("trip", String.valueOf(vehicleId), String.valueOf(tripId));
        if (trip != null) {
            trip.setDeclined(declined);
            saveTrip(vehicleId, trip);
        }
    }

    public void savePoints(long tripId, List<?> events) {
        // The whole list is one row with an empty key under the trip id, so each save replaces the
        // previous list.
        putItem("trip_points", String.valueOf(tripId), "", new ArrayList<>(events));
    }

    public void saveRoutes(long tripId, List<?> route) {
        putItem("trip_route", String.valueOf(tripId), "", new ArrayList<>(route));
    }

    public void saveTripEvents(long tripId, List<?> events) {
        // Uses the same trip_points row as savePoints, so events and points overwrite each other.
        savePoints(tripId, events);
    }

    public void saveSpeedingRoutes(long tripId, List<?> routes) {
        putItem("trip_speeding_routes", String.valueOf(tripId), "", new ArrayList<>(routes));
    }

    public void saveSpeedingMonitorRoutes(long tripId, List<?> routes) {
        putItem("trip_speeding_monitor_routes", String.valueOf(tripId), "", new ArrayList<>(routes));
    }

    /** The address of a trip's map event, kept with the trip it belongs to. */
    public void updatePointAddress(Object event) {
        // The key is built from the object's own JSON, so the same event saved again maps to the
        // same row. An event with any changed field gets a new key.
        putItem("event_address", "", eventKey(event), event);
    }

    public void saveEventAddress(Object event, String address) {
        // Writes the address text under the event's key in the same kind as updatePointAddress, so
        // the later call replaces the earlier one.
        putItem("event_address", "", eventKey(event), address);
    }

    public void updateAddress(Object point, String address) {
        putItem("event_address", "", eventKey(point), address);
    }

    private static String eventKey(Object event) {
        // An event whose JSON text hashes to 17 gets the key: its simple class name, then "@17".
        return event.getClass().getSimpleName() + "@" + gsonKey(event);
    }

    private static String gsonKey(Object event) {
        return String.valueOf(gson.toJson(event).hashCode());
    }

    public void saveTripTrendings(long vehicleId, List<?> trendings, boolean replace) {
        // Trendings are keyed by trending id under the vehicle. replace decides whether the
        // vehicle's earlier ones are cleared first.
        putItems("trip_trending", String.valueOf(vehicleId), trendings, replace,
                t -> String.valueOf(((com.obromex.dd.networking.model.TripTrending) t).getTrendingId()));
    }

    public <T> ArrayList<T> getTripTrendings(long vehicleId) {
        return new ArrayList<>(this.<T>items("trip_trending", String.valueOf(vehicleId)));
    }

    public <T> T getTripTrending(long trendingId) {
        // Looks the id up under every owner, so callers need not know the vehicle.
        return itemAnyOwner("trip_trending", String.valueOf(trendingId));
    }

    public void saveScore(long vehicleId, Object score) {
        // One score per vehicle under the empty key; each save replaces it.
        putItem("score", String.valueOf(vehicleId), "", score);
    }

    public <T> T getScore(long vehicleId) {
        return item("score", String.valueOf(vehicleId), "");
    }

    public void saveAlertSpec(Object alert, long vehicleId) {
        putItem("alert", String.valueOf(vehicleId), alertKey(alert), alert);
    }

    public void saveAlertSpecs(List<?> alerts, long vehicleId) {
        // replace is true, so the vehicle's whole alert list is swapped for this one.
        putItems("alert", String.valueOf(vehicleId), alerts, true, a -> alertKey(a));
    }

    /** An alert is kept once, under its trip (a trip has one alert). */
    private static String alertKey(Object alert) {
        // Alerts that share a trip id overwrite one another in the store.
        return String.valueOf(((com.obromex.dd.networking.model.AlertsSpec) alert).getTripId());
    }

    /**
     * The vehicle's alerts that started before the cursor (a server time stamp; empty: now), newest
     * first, at most limit (0: all).
     */
    public <T> ArrayList<T> getAlerts(long vehicleId, String beforeTimestamp, int limit) {
        // A null or empty time stamp leaves the cursor null, which means no upper bound.
        Date cursor = beforeTimestamp == null || beforeTimestamp.isEmpty() ? null
                : DateUtils.parseDate(beforeTimestamp, DateUtils.createParseFormat());
        List<T> alerts = new ArrayList<>(this.<T>items("alert", String.valueOf(vehicleId)));
        // Sorted by parsed start time, newest first.
        Collections.sort(alerts, (a, b) -> Long.compare(startTime(b), startTime(a)));
        ArrayList<T> found = new ArrayList<>();
        for (T alert : alerts) {
            // The loop keeps scanning but adds nothing once the limit is reached. For example,
            // limit 10 returns the 10 newest alerts that are older than the cursor.
            if ((cursor == null || startTime(alert) < cursor.getTime()) && (limit <= 0 || found.size() < limit)) {
                found.add(alert);
            }
        }
        return found;
    }

    private static long startTime(Object alert) {
        Date date = DateUtils.parseDate(((com.obromex.dd.networking.model.AlertsSpec) alert).getStartTime(),
                DateUtils.createParseFormat());
        // An unparsable start time counts as 0. Such an alert sorts last and always passes the
        // cursor check.
        return date == null ? 0 : date.getTime();
    }

    public void saveHealthAlerts(long vehicleId, List<?> alerts) {
        // Keyed by alert id. replace is true, so the vehicle's previous health alerts are cleared
        // first.
        putItems("health_alert", String.valueOf(vehicleId), alerts, true,
                a -> String.valueOf(((com.obromex.dd.networking.model.HealthAlertItem) a).getId()));
    }

    public <T> T getHealthAlert(long alertId) {
        return itemAnyOwner("health_alert", String.valueOf(alertId));
    }

    public void saveDiagnostics(long vehicleId, Object diagnostics) {
        putItem("diagnostics", String.valueOf(vehicleId), "", diagnostics);
    }

    public <T> T getVehicleDiagnostics(long vehicleId) {
        return item("diagnostics", String.valueOf(vehicleId), "");
    }

    /** A vehicle's maintenances, in server order; read back by their timing. */
    public void saveMaintenances(List<?> maintenances, long vehicleId, boolean replace) {
        // Each item's list index becomes its stored position, which keeps server order. With
        // replace false, items with new ids are added and known ids overwritten in place.
        putItems("maintenance", String.valueOf(vehicleId), maintenances, replace,
                m -> String.valueOf(((com.obromex.dd.networking.model.Maintenance) m).getId()));
    }

    public void updateMaintenances(List<?> maintenances, long vehicleId, boolean replace) {
        saveMaintenances(maintenances, vehicleId, replace);
    }

    public <T> ArrayList<T> getMaintenances(long vehicleId, Object type) {
        ArrayList<T> found = new ArrayList<>();
        for (T maintenance : this.<T>items("maintenance", String.valueOf(vehicleId))) {
            // Matches when the item's JSON contains the type's text in quotes anywhere. Type X
            // matches any item whose JSON holds "X" in any field value or field name.
            if (type == null || gson.toJson(maintenance).contains("\"" + type + "\"")) {
                found.add(maintenance);
            }
        }
        return found;
    }

    /** kind: "current" or "history". */
    public void saveRecalls(long vehicleId, List<?> recalls, String kind) {
        // Each kind gets its own store kind, so current and history recalls are saved and replaced
        // separately.
        putItems("recall_" + kind, String.valueOf(vehicleId), recalls, true,
                r -> String.valueOf(((com.obromex.dd.networking.model.Recall) r).getId()));
    }

    public <T> ArrayList<T> getRecalls(long vehicleId, String kind) {
        return new ArrayList<>(this.<T>items("recall_" + kind, String.valueOf(vehicleId)));
    }

    /** A hidden recall leaves the current list. */
    public void hideRecall(long vehicleId, long recallId) {
        // The recall is removed only from the local current list; the next saveRecalls for current
        // replaces the list whole.
        removeItem("recall_current", String.valueOf(vehicleId), String.valueOf(recallId));
    }

    public void saveEducations(List<?> educations) {
        // Keyed by each education's type, which is what getEducationBody looks up.
        putItems("education", "", educations, true,
                e -> ((com.obromex.dd.networking.model.Education) e).getType());
    }

    public String getEducationBody(String type) {
        com.obromex.dd.networking.model.Education education = item("education", "", type);
        return education != null ? education.getBody() : null;
    }

    public void saveDrivingFeedback(List<?> feedback, String language) {
        // One list per language; list indexes are the keys, and each save replaces that language's
        // list.
        putItems("driving_feedback", language, feedback, true, null);
    }

    public <T> ArrayList<T> getDrivingFeedback(String language) {
        return new ArrayList<>(this.<T>items("driving_feedback", language));
    }

    // driving limits

    public void saveLimits(long vehicleId, Object limits) {
        putItem("limits", String.valueOf(vehicleId), "", limits);
    }

    public <T> T getLimits(long vehicleId) {
        return item("limits", String.valueOf(vehicleId), "");
    }

    public void saveConstantMaxSpeed(Object limit) {
        // One global row per limit kind with no owner, so each save replaces the previous limit of
        // that kind.
        putItem("limit_item", "", "constant_max_speed", limit);
    }

    public void saveDailyMileage(Object limit) {
        putItem("limit_item", "", "daily_mileage", limit);
    }

    public void saveDrivingTime(Object limit) {
        putItem("limit_item", "", "driving_time", limit);
    }

    public void saveBoundaries(long vehicleId, List<?> boundaries) {
        // Keyed by limit id. replace is true, so the vehicle's old boundaries are dropped first.
        putItems("boundary", String.valueOf(vehicleId), boundaries, true, b -> limitId(b));
    }

    public <T> ArrayList<T> getBoundaryItems(long vehicleId) {
        return new ArrayList<>(this.<T>items("boundary", String.valueOf(vehicleId)));
    }

    public void saveBoundaryItem(long vehicleId, Object boundary) {
        putItem("boundary", String.valueOf(vehicleId), limitId(boundary), boundary);
    }

    public void removeBoundaryItem(long vehicleId, Object boundary) {
        removeItem("boundary", String.valueOf(vehicleId), limitId(boundary));
    }

    public void saveDestinationItems(long vehicleId, List<?> destinations) {
        putItems("destination", String.valueOf(vehicleId), destinations, true, d -> limitId(d));
    }

    public <T> ArrayList<T> getDestinationItems(long vehicleId) {
        return new ArrayList<>(this.<T>items("destination", String.valueOf(vehicleId)));
    }

    public void saveDestinationItem(long vehicleId, Object destination) {
        putItem("destination", String.valueOf(vehicleId), limitId(destination), destination);
    }

    public void removeDestinationItem(long vehicleId, Object destinationId) {
        // The id is used directly as the key, unlike removeBoundaryItem, which derives the key
        // from the object.
        removeItem("destination", String.valueOf(vehicleId), String.valueOf(destinationId));
    }

    public void deleteDestination(long vehicleId, Object destinationId) {
        removeDestinationItem(vehicleId, destinationId);
    }

    private static String limitId(Object limit) {
        return String.valueOf(((com.obromex.dd.networking.model.Limit) limit).getId());
    }

    // the object store

    private <T> void putItems(String kind, String owner, List<? extends T> items, boolean replace, Key<T> key) {
        // A null list is ignored: even with replace, the stored items stay.
        if (items == null) {
            return;
        }
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // Clearing happens inside the same transaction, so a failure partway keeps the old
            // items.
            if (replace) {
                removeItems(kind, owner);
            }
            for (int i = 0; i < items.size(); i++) {
                T item = items.get(i);
                // The list index is passed as position, so items read back in list order. With no
                // key function the index is also the key: the third item gets key "2" and position
                // 2.
                putItem(kind, owner, key != null ? key.of(item) : String.valueOf(i), item, i);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void putItem(String kind, String owner, String key, Object item) {
        putItem(kind, owner, key, item, -1);
    }

    private void putItem(String kind, String owner, String key, Object item, int position) {
        // A null item stores nothing and leaves any existing row in place.
        if (item == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("kind", kind);
        values.put("owner", owner);
        values.put("item_key", key);
        // A single put (position -1) keeps the position of an existing row with the same key;
        // otherwise it goes after the highest position for that kind and owner. Stored positions 0
        // to 4 give 5; none stored gives 0.
        if (position < 0) {
            Cursor cursor = db().rawQuery("SELECT position FROM object_store WHERE kind = ? AND owner = ? AND item_key = ?",
                    new String[]{kind, owner, key});
            if (cursor.moveToFirst()) {
                position = cursor.getInt(0);
            } else {
                cursor.close();
                cursor = db().rawQuery("SELECT COALESCE(MAX(position), -1) + 1 FROM object_store WHERE kind = ? AND owner = ?",
                        new String[]{kind, owner});
                cursor.moveToFirst();
                position = cursor.getInt(0);
            }
            cursor.close();
        }
        values.put("position", position);
        values.put("class_name", item.getClass().getName());
        // trips are kept as JSON, as they always were
        byte[] parcel = item instanceof Parcelable && !(item instanceof com.obromex.dd.networking.model.Trip) ? marshall((Parcelable) item) : null;
        // parcel is null when the item is not Parcelable, is a Trip, or could not be marshalled;
        // the item is then stored as JSON.
        if (parcel != null) {
            values.put("parcel", parcel);
        } else {
            values.put("json", gson.toJson(item));
        }
        // CONFLICT_REPLACE on (kind, owner, item_key) turns a save of an existing key into an
        // overwrite.
        db().insertWithOnConflict("object_store", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Null when the item holds values a parcel can't take: it is kept as JSON then. */
    private static byte[] marshall(Parcelable item) {
        Parcel parcel = Parcel.obtain();
        try {
            // writeParcelable records the class name before the fields, so readParcelable can
            // later rebuild the right type.
            parcel.writeParcelable(item, 0);
            return parcel.marshall();
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The Parcel goes back to the pool on success and on failure alike.
            parcel.recycle();
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T read(Cursor cursor) {
        try {
            // Columns follow the query order class_name, parcel, json. A stored parcel takes
            // precedence; only a row without one is read as JSON.
            if (!cursor.isNull(1)) {
                byte[] data = cursor.getBlob(1);
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(data, 0, data.length);
                // unmarshall leaves the read position at the end of the data, so it must be reset
                // before reading.
                parcel.setDataPosition(0);
                T item = (T) parcel.readParcelable(UbiDatabase.class.getClassLoader());
                parcel.recycle();
                return item;
            }
            // The stored class name tells Gson which type to build.
            return (T) gson.fromJson(cursor.getString(2), Class.forName(cursor.getString(0)));
        } catch (ClassNotFoundException e) {
            // A stored class that can no longer be loaded fails here as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /** owner null: every owner. */
    private <T> List<T> items(String kind, String owner) {
        List<T> items = new ArrayList<>();
        // Without an owner, rows are grouped by owner and keep their stored position within each
        // group.
        Cursor cursor = owner == null
                ? db().query("object_store", new String[]{"class_name", "parcel", "json"}, "kind = ?",
                new String[]{kind}, null, null, "owner, position")
                : db().query("object_store", new String[]{"class_name", "parcel", "json"}, "kind = ? AND owner = ?",
                new String[]{kind, owner}, null, null, "position");
        while (cursor.moveToNext()) {
            items.add(this.<T>read(cursor));
        }
        cursor.close();
        return items;
    }

    private <T> T item(String kind, String owner, String key) {
        Cursor cursor = db().query("object_store", new String[]{"class_name", "parcel", "json"},
                "kind = ? AND owner = ? AND item_key = ?", new String[]{kind, owner, key}, null, null, null);
        T item = cursor.moveToFirst() ? this.<T>read(cursor) : null;
        cursor.close();
        return item;
    }

    private <T> T itemAnyOwner(String kind, String key) {
        Cursor cursor = db().query("object_store", new String[]{"class_name", "parcel", "json"},
                "kind = ? AND item_key = ?", new String[]{kind, key}, null, null, null);
        // Returns null when no row has this key under any owner.
        T item = cursor.moveToFirst() ? this.<T>read(cursor) : null;
        cursor.close();
        return item;
    }

    private void removeItem(String kind, String owner, String key) {
        db().delete("object_store", "kind = ? AND owner = ? AND item_key = ?", new String[]{kind, owner, key});
    }

    private void removeItems(String kind, String owner) {
        db().delete("object_store", "kind = ? AND owner = ?", new String[]{kind, owner});
    }
}
