/*
 * Maps vehicles between the Vehicle model and a local SQLite table named vehicles. createTableSql
 * defines the table. insertVehicles writes a whole list through one compiled INSERT OR REPLACE
 * statement inside a transaction. updateVehicles rewrites existing rows one at a time from the
 * ContentValues built by VehicleValues. fromCursor and readVehicleDetail rebuild a Vehicle from a
 * query row. All of these agree on the column names shown here and match rows by the _id primary
 * key, and queries fed to the two readers must put _id first and the group id string last.
 */
package com.obromex.ubi.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.utils.SqlJsonUtils;

import java.util.List;

public class VehicleTable {

    /**
     * Holds 32 names with _ID first. It lacks several columns that fromCursor and
     * readVehicleDetail look up by name, such as fuel_type and marker_icon, so a cursor projected
     * with only these names does not carry everything either reader needs.
     */
    public static final String[] listColumns = new String[]{
            VehicleValues._ID,
            "vehicle_name",
            "make",
            "model",
            "year",
            "dtc_count",
            "new_alerts",
            "driver_photo",
            "in_trip",
            "hide_engine_icon",
            "device_type",
            "unplugged",
            "fuel_block",
            "updated_at",
            "device_status",
            "location_date",
            "time_zone_abbr",
            "time_zone_name",
            "uuid",
            "subscribe_auth_key",
            "address",
            "first_name",
            "last_name",
            "driver_id",
            "latitude",
            "longitude",
            "last_alert",
            "service_maintenances_status",
            "vin_status",
            "vin_candidate",
            "invitation_date",
            "logout_at"
    };

    /**
     * Holds 70 names, and the order is the contract for insertVehicles: the name at array position
     * n is filled by bind index n + 1. For example, "vin" sits at position 4 and is bound as
     * parameter 5. The list includes odometer, which neither reader in this class looks up.
     */
    public static final String[] detailColumns = new String[]{
            VehicleValues._ID,
            "vehicle_name",
            "marker_icon",
            "driver_photo",
            "vin",
            "make",
            "model",
            "year",
            "fuel_level",
            "fuel_unit",
            "fuel_status",
            "dtc_count",
            "latitude",
            "longitude",
            "address",
            "in_trip",
            "hide_engine_icon",
            "total_trips",
            "new_alerts",
            "odometer",
            "limits_blocked",
            "limits_blocked_by",
            "device_type",
            "fuel_block",
            "unplugged",
            "updated_at",
            "fuel_type",
            "fuel_tank_size",
            "fuel_economy",
            "transmission_type",
            "transmission_speeds",
            "mileage_init",
            "mileage",
            "car_image",
            "speed",
            "heading",
            "device_status",
            "location_date",
            "time_zone",
            "time_zone_name",
            "time_zone_offset",
            "time_zone_abbr",
            "uuid",
            "subscribe_auth_key",
            "driver_id",
            "battery_threshold",
            "engine_temp_threshold",
            "license_plate",
            "license_plate_expiration_date",
            "first_name",
            "last_name",
            "meid",
            "heart_beat_at",
            "gps_active",
            "status_changed_at",
            "last_alert",
            "service_maintenances_status",
            "driver_role",
            "driver_status",
            "driver_email",
            "service_phone_number",
            "logged_in",
            "retail_price",
            "private_party_price",
            "trade_in_price",
            "vin_candidate",
            "vin_status",
            "invitation_date",
            "logout_at",
            "limits_updatable"
    };

    /**
     * Builds a Vehicle from the cursor's current row, so the caller must already have moved the
     * cursor onto a row. Most fields are found by name through getColumnIndex, which yields -1 for
     * a name that is not in the projection, so the cursor must carry every column read here.
     * Stored flags are compared with 1, so 0, 2 or NULL (which getInt reads as 0) all become
     * false. For example, limits_blocked = 1 gives true and logged_in = 2 gives false.
     */
    public static Vehicle fromCursor(Cursor cursor) {
        Vehicle vehicle = new Vehicle();

        // The id is read by position, not by name. If a projection puts any other column first,
        // that column's value silently becomes the vehicle id.
        vehicle.setVehicleId(cursor.getLong(0));
        vehicle.setCarFuelType(cursor.getString(cursor.getColumnIndex("fuel_type")));
        vehicle.setCarFuelTankSize(cursor.getFloat(cursor.getColumnIndex("fuel_tank_size")));
        vehicle.setCarFuelEconomy(cursor.getFloat(cursor.getColumnIndex("fuel_economy")));
        vehicle.setCarTransmissionType(cursor.getString(cursor.getColumnIndex("transmission_type")));
        vehicle.setCarTransmissionSpeeds(cursor.getString(cursor.getColumnIndex("transmission_speeds")));
        vehicle.setCarMileageInit(cursor.getFloat(cursor.getColumnIndex("mileage_init")));
        vehicle.setName(cursor.getString(cursor.getColumnIndex("vehicle_name")));
        vehicle.setMarkerIcon(cursor.getString(cursor.getColumnIndex("marker_icon")));
        vehicle.setPhoto(cursor.getString(cursor.getColumnIndex("driver_photo")));
        vehicle.setCarMake(cursor.getString(cursor.getColumnIndex("make")));
        vehicle.setCarModel(cursor.getString(cursor.getColumnIndex("model")));
        vehicle.setCarYear(cursor.getString(cursor.getColumnIndex("year")));
        vehicle.setCarVin(cursor.getString(cursor.getColumnIndex("vin")));
        vehicle.setCarFuelLevel(cursor.getFloat(cursor.getColumnIndex("fuel_level")));
        vehicle.setCarFuelUnit(cursor.getString(cursor.getColumnIndex("fuel_unit")));
        vehicle.setCarFuelStatus(cursor.getString(cursor.getColumnIndex("fuel_status")));
        vehicle.setCarDtcCount(cursor.getInt(cursor.getColumnIndex("dtc_count")));
        // in_trip goes through updateInTrip rather than a plain setter. This line and the
        // device_status read below are the two fields that readVehicleDetail does not load. A
        // Vehicle built there keeps the values a new Vehicle starts with for both.
        vehicle.updateInTrip(cursor.getString(cursor.getColumnIndex("in_trip")));
        vehicle.setAlerts(cursor.getInt(cursor.getColumnIndex("new_alerts")));
        vehicle.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
        vehicle.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
        vehicle.setAddress(cursor.getString(cursor.getColumnIndex("address")));
        vehicle.setTotalTripsCount(cursor.getInt(cursor.getColumnIndex("total_trips")));
        vehicle.setCarMileage(cursor.getFloat(cursor.getColumnIndex("mileage")));
        vehicle.setLimitsBlocked(cursor.getInt(cursor.getColumnIndex("limits_blocked")) == 1);
        vehicle.setLimitsBlockedBy(cursor.getString(cursor.getColumnIndex("limits_blocked_by")));
        vehicle.setDeviceType(cursor.getString(cursor.getColumnIndex("device_type")));
        vehicle.setShowFuelBlock(cursor.getInt(cursor.getColumnIndex("fuel_block")) == 1);
        vehicle.setUnplugged(cursor.getString(cursor.getColumnIndex("unplugged")));
        vehicle.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
        vehicle.setCarImage(cursor.getString(cursor.getColumnIndex("car_image")));
        vehicle.setSpeed(cursor.getFloat(cursor.getColumnIndex("speed")));
        vehicle.setHeading(cursor.getInt(cursor.getColumnIndex("heading")));
        // device_status is written from getEffectiveDeviceStatus on both write paths and is read
        // back here into setDeviceStatus.
        vehicle.setDeviceStatus(cursor.getString(cursor.getColumnIndex("device_status")));
        vehicle.setLocationDate(cursor.getString(cursor.getColumnIndex("location_date")));
        vehicle.setTimeZone(cursor.getString(cursor.getColumnIndex("time_zone")));
        vehicle.setTimeZoneName(cursor.getString(cursor.getColumnIndex("time_zone_name")));
        vehicle.setTimeZoneOffset(cursor.getString(cursor.getColumnIndex("time_zone_offset")));
        vehicle.setTimeZoneAbbr(cursor.getString(cursor.getColumnIndex("time_zone_abbr")));
        vehicle.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
        vehicle.setSubscribeAuthKey(cursor.getString(cursor.getColumnIndex("subscribe_auth_key")));
        vehicle.setDriverId(cursor.getLong(cursor.getColumnIndex("driver_id")));
        vehicle.setBatteryThreshold(cursor.getFloat(cursor.getColumnIndex("battery_threshold")));
        vehicle.setEngineTempThreshold(cursor.getFloat(cursor.getColumnIndex("engine_temp_threshold")));
        vehicle.setLicencePlate(cursor.getString(cursor.getColumnIndex("license_plate")));
        vehicle.setLicencePlateExpDateString(cursor.getString(cursor.getColumnIndex("license_plate_expiration_date")));
        vehicle.setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
        vehicle.setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
        vehicle.setMeid(cursor.getString(cursor.getColumnIndex("meid")));
        vehicle.setHeartbeat(cursor.getString(cursor.getColumnIndex("heart_beat_at")));
        vehicle.setGpsActive(cursor.getInt(cursor.getColumnIndex("gps_active")) == 1);
        vehicle.setStatusChanged(cursor.getString(cursor.getColumnIndex("status_changed_at")));
        vehicle.setLastAlert(cursor.getString(cursor.getColumnIndex("last_alert")));
        vehicle.setServiceMaintenancesStatus(cursor.getString(cursor.getColumnIndex("service_maintenances_status")));
        vehicle.setDriverRole(cursor.getString(cursor.getColumnIndex("driver_role")));
        vehicle.setDriverStatus(cursor.getString(cursor.getColumnIndex("driver_status")));
        vehicle.setDriverEmail(cursor.getString(cursor.getColumnIndex("driver_email")));
        vehicle.setDriverPhoneNumber(cursor.getString(cursor.getColumnIndex("service_phone_number")));
        vehicle.setLoggedIn(cursor.getInt(cursor.getColumnIndex("logged_in")) == 1);
        vehicle.setRetailPrice(cursor.getDouble(cursor.getColumnIndex("retail_price")));
        vehicle.setPrivatePartyPrice(cursor.getDouble(cursor.getColumnIndex("private_party_price")));
        vehicle.setTradeInPrice(cursor.getDouble(cursor.getColumnIndex("trade_in_price")));
        vehicle.setVinCandidate(cursor.getString(cursor.getColumnIndex("vin_candidate")));
        vehicle.setVinStatus(cursor.getString(cursor.getColumnIndex("vin_status")));
        vehicle.setInvitationDate(cursor.getString(cursor.getColumnIndex("invitation_date")));
        vehicle.setHideEngineIcon(cursor.getInt(cursor.getColumnIndex("hide_engine_icon")) == 1);
        vehicle.setLogoutAt(cursor.getString(cursor.getColumnIndex("logout_at")));
        vehicle.setAreLimitsUpdatable(cursor.getInt(cursor.getColumnIndex("limits_updatable")) == 1);

        // The last column of the cursor, whatever its name, is taken as the group id string. For a
        // 72-column row that is index 71. A query must append it after the vehicle columns,
        // otherwise the final vehicle column is handed to addGroupsFromString whenever it is not
        // NULL. A NULL value leaves the vehicle's groups as a new Vehicle has them.
        if(!cursor.isNull(cursor.getColumnCount() - 1)) {
            String groupsIds = cursor.getString(cursor.getColumnCount() - 1);
            vehicle.addGroupsFromString(groupsIds);
        }
        return vehicle;
    }

    /**
     * Repeats fromCursor's mapping line for line, except that it skips in_trip and device_status.
     * A change to one mapping, such as a new column, has to be made in both methods, in
     * detailColumns, in the insert binds and in toContentValues.
     */
    public static Vehicle readVehicleDetail(Cursor cursor) {
        Vehicle vehicle = new Vehicle();
        // The same positional rule as fromCursor applies here: _id must be the first projected
        // column.
        vehicle.setVehicleId(cursor.getLong(0));
        vehicle.setCarFuelType(cursor.getString(cursor.getColumnIndex("fuel_type")));
        vehicle.setCarFuelTankSize(cursor.getFloat(cursor.getColumnIndex("fuel_tank_size")));
        vehicle.setCarFuelEconomy(cursor.getFloat(cursor.getColumnIndex("fuel_economy")));
        vehicle.setCarTransmissionType(cursor.getString(cursor.getColumnIndex("transmission_type")));
        vehicle.setCarTransmissionSpeeds(cursor.getString(cursor.getColumnIndex("transmission_speeds")));
        vehicle.setCarMileageInit(cursor.getFloat(cursor.getColumnIndex("mileage_init")));
        vehicle.setName(cursor.getString(cursor.getColumnIndex("vehicle_name")));
        vehicle.setMarkerIcon(cursor.getString(cursor.getColumnIndex("marker_icon")));
        vehicle.setPhoto(cursor.getString(cursor.getColumnIndex("driver_photo")));
        vehicle.setCarMake(cursor.getString(cursor.getColumnIndex("make")));
        vehicle.setCarModel(cursor.getString(cursor.getColumnIndex("model")));
        vehicle.setCarYear(cursor.getString(cursor.getColumnIndex("year")));
        vehicle.setCarVin(cursor.getString(cursor.getColumnIndex("vin")));
        vehicle.setCarFuelLevel(cursor.getFloat(cursor.getColumnIndex("fuel_level")));
        vehicle.setCarFuelUnit(cursor.getString(cursor.getColumnIndex("fuel_unit")));
        vehicle.setCarFuelStatus(cursor.getString(cursor.getColumnIndex("fuel_status")));
        vehicle.setCarDtcCount(cursor.getInt(cursor.getColumnIndex("dtc_count")));
        vehicle.setAlerts(cursor.getInt(cursor.getColumnIndex("new_alerts")));
        vehicle.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
        vehicle.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
        vehicle.setAddress(cursor.getString(cursor.getColumnIndex("address")));
        vehicle.setTotalTripsCount(cursor.getInt(cursor.getColumnIndex("total_trips")));
        vehicle.setCarMileage(cursor.getFloat(cursor.getColumnIndex("mileage")));
        // Stored integers become booleans only when they equal 1, the same as in fromCursor.
        vehicle.setLimitsBlocked(cursor.getInt(cursor.getColumnIndex("limits_blocked")) == 1);
        vehicle.setLimitsBlockedBy(cursor.getString(cursor.getColumnIndex("limits_blocked_by")));
        vehicle.setDeviceType(cursor.getString(cursor.getColumnIndex("device_type")));
        vehicle.setShowFuelBlock(cursor.getInt(cursor.getColumnIndex("fuel_block")) == 1);
        vehicle.setUnplugged(cursor.getString(cursor.getColumnIndex("unplugged")));
        vehicle.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
        vehicle.setCarImage(cursor.getString(cursor.getColumnIndex("car_image")));
        vehicle.setSpeed(cursor.getFloat(cursor.getColumnIndex("speed")));
        vehicle.setHeading(cursor.getInt(cursor.getColumnIndex("heading")));
        vehicle.setLocationDate(cursor.getString(cursor.getColumnIndex("location_date")));
        vehicle.setTimeZone(cursor.getString(cursor.getColumnIndex("time_zone")));
        vehicle.setTimeZoneName(cursor.getString(cursor.getColumnIndex("time_zone_name")));
        vehicle.setTimeZoneOffset(cursor.getString(cursor.getColumnIndex("time_zone_offset")));
        vehicle.setTimeZoneAbbr(cursor.getString(cursor.getColumnIndex("time_zone_abbr")));
        vehicle.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
        vehicle.setSubscribeAuthKey(cursor.getString(cursor.getColumnIndex("subscribe_auth_key")));
        vehicle.setDriverId(cursor.getLong(cursor.getColumnIndex("driver_id")));
        vehicle.setBatteryThreshold(cursor.getFloat(cursor.getColumnIndex("battery_threshold")));
        vehicle.setEngineTempThreshold(cursor.getFloat(cursor.getColumnIndex("engine_temp_threshold")));
        vehicle.setLicencePlate(cursor.getString(cursor.getColumnIndex("license_plate")));
        vehicle.setLicencePlateExpDateString(cursor.getString(cursor.getColumnIndex("license_plate_expiration_date")));
        vehicle.setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
        vehicle.setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
        vehicle.setMeid(cursor.getString(cursor.getColumnIndex("meid")));
        vehicle.setHeartbeat(cursor.getString(cursor.getColumnIndex("heart_beat_at")));
        vehicle.setGpsActive(cursor.getInt(cursor.getColumnIndex("gps_active")) == 1);
        vehicle.setStatusChanged(cursor.getString(cursor.getColumnIndex("status_changed_at")));
        vehicle.setLastAlert(cursor.getString(cursor.getColumnIndex("last_alert")));
        vehicle.setServiceMaintenancesStatus(cursor.getString(cursor.getColumnIndex("service_maintenances_status")));
        vehicle.setDriverRole(cursor.getString(cursor.getColumnIndex("driver_role")));
        vehicle.setDriverStatus(cursor.getString(cursor.getColumnIndex("driver_status")));
        vehicle.setDriverEmail(cursor.getString(cursor.getColumnIndex("driver_email")));
        vehicle.setDriverPhoneNumber(cursor.getString(cursor.getColumnIndex("service_phone_number")));
        vehicle.setLoggedIn(cursor.getInt(cursor.getColumnIndex("logged_in")) == 1);
        vehicle.setRetailPrice(cursor.getDouble(cursor.getColumnIndex("retail_price")));
        vehicle.setPrivatePartyPrice(cursor.getDouble(cursor.getColumnIndex("private_party_price")));
        vehicle.setTradeInPrice(cursor.getDouble(cursor.getColumnIndex("trade_in_price")));
        vehicle.setVinCandidate(cursor.getString(cursor.getColumnIndex("vin_candidate")));
        vehicle.setVinStatus(cursor.getString(cursor.getColumnIndex("vin_status")));
        vehicle.setInvitationDate(cursor.getString(cursor.getColumnIndex("invitation_date")));
        vehicle.setHideEngineIcon(cursor.getInt(cursor.getColumnIndex("hide_engine_icon")) == 1);
        vehicle.setLogoutAt(cursor.getString(cursor.getColumnIndex("logout_at")));
        vehicle.setAreLimitsUpdatable(cursor.getInt(cursor.getColumnIndex("limits_updatable")) == 1);
        // The same last-column rule as in fromCursor applies: a non-NULL final column is parsed as
        // group ids.
        if(!cursor.isNull(cursor.getColumnCount() - 1)) {
            String groupsIds = cursor.getString(cursor.getColumnCount() - 1);
            vehicle.addGroupsFromString(groupsIds);
        }
        return vehicle;
    }

    /**
     * Android's SQLiteStatement.bindString throws IllegalArgumentException for a null value, so
     * every text bind in insertVehicles goes through this. As a result, null fields written by
     * insertVehicles are stored and read back as "", while updateVehicles stores them as SQL NULL
     * and they read back as null.
     */
    private static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }

    /**
     * Issues one UPDATE per vehicle, matched on _id, with no surrounding transaction. Each update
     * therefore takes effect on its own, and an exception partway through leaves the earlier
     * vehicles already updated. Only rows that already exist change: a vehicle whose id has no row
     * is not inserted, and the affected-row count is not checked. A null db or list makes this a
     * no-op.
     */
    public static void updateVehicles(SQLiteDatabase db, List<Vehicle> vehicles) {
        if(db != null && vehicles != null) {
            for (Vehicle vehicle : vehicles) {
                // Only the keys put by toContentValues are written. odometer is not among them, so
                // an existing row keeps its stored odometer value across this update.
                db.updateWithOnConflict(
                        "vehicles", VehicleValues.toContentValues(vehicle),
                        VehicleValues._ID + " = ? ", new String[]{String.valueOf(vehicle.getVehicleId())},
                        SQLiteDatabase.CONFLICT_REPLACE
                );
            }
        }
    }

    /**
     * Compiles the insert once and reuses it for every vehicle. INSERT OR REPLACE is keyed on the
     * _id primary key: a vehicle whose id already has a row replaces that whole row, and any other
     * vehicle adds a new row. All rows go in one transaction, so they either all land or, if any
     * bind or execute throws, none do. An empty list commits an empty transaction.
     */
    public static void insertVehicles(SQLiteDatabase db, List<Vehicle> vehicles) {
        if (db != null && vehicles != null) {
            // Compiled before the try block. If this call throws, no transaction has been started
            // and there is no statement to close.
            SQLiteStatement statement = db.compileStatement(
                    SqlJsonUtils.createInsertStatement("INSERT OR REPLACE", "vehicles", VehicleTable.detailColumns)
            );

            // Wrapping the loop in one transaction makes SQLite commit once for the whole batch,
            // and lets a failure roll back every row already executed in this call.
            db.beginTransaction();
            try {
            String ids = "";
            Vehicle vehicle;

            for (int i = 0; i < vehicles.size(); i++) {
                vehicle = vehicles.get(i);
                ids += i != vehicles.size()-1 ? vehicle.getVehicleId()+"," : vehicle.getVehicleId();
                // Clears the previous vehicle's values before the 70 binds for this vehicle. Every
                // slot is rebound below anyway, so this only guards against a slot being left out.
                statement.clearBindings();
                // Bind indexes follow the order of detailColumns
                statement.bindLong(1, vehicle.getVehicleId());
                statement.bindString(2, nullToEmpty(vehicle.getName()));
                statement.bindString(3, nullToEmpty(vehicle.getMarkerIcon()));
                statement.bindString(4, nullToEmpty(vehicle.getPhoto()));
                statement.bindString(5, nullToEmpty(vehicle.getCarVin()));
                statement.bindString(6, nullToEmpty(vehicle.getCarMake()));
                statement.bindString(7, nullToEmpty(vehicle.getCarModel()));
                statement.bindString(8, nullToEmpty(vehicle.getCarYear()));
                // fuel_level is declared INTEGER, so SQLite's integer affinity stores an integral
                // double such as 37.0 as 37. A value such as 37.5 is kept as a real number.
                statement.bindDouble(9, vehicle.getCarFuelLevel());
                statement.bindString(10, nullToEmpty(vehicle.getCarFuelUnit()));
                statement.bindString(11, nullToEmpty(vehicle.getCarFuelStatus()));
                statement.bindLong(12, vehicle.getCarDtcCount());
                statement.bindDouble(13, vehicle.getLatitude());
                statement.bindDouble(14, vehicle.getLongitude());
                statement.bindString(15, nullToEmpty(vehicle.getAddress()));
                // Slot 16 is the in_trip column and is filled from getTripStatus. toContentValues
                // writes getInTrip to the same column, and fromCursor reads it back through
                // updateInTrip.
                statement.bindString(16, nullToEmpty(vehicle.getTripStatus()));
                // Boolean fields are stored as 1 or 0, which the readers turn back into booleans
                // by comparing with 1.
                statement.bindLong(17, vehicle.isHideEngineIcon() ? 1 : 0);
                statement.bindLong(18, vehicle.getTotalTripsCount());
                statement.bindLong(19, vehicle.getAlerts());
                // Slot 20 is the odometer column in detailColumns. It receives getCarMileage, the
                // same value that slot 33 stores in mileage.
                statement.bindDouble(20, vehicle.getCarMileage());
                statement.bindLong(21, vehicle.isLimitsBlocked() ? 1 : 0);
                statement.bindString(22, nullToEmpty(vehicle.getLimitsBlockedBy()));
                statement.bindString(23, nullToEmpty(vehicle.getDeviceType()));
                statement.bindLong(24, vehicle.isShowFuelBlock() ? 1 : 0);
                statement.bindString(25, nullToEmpty(vehicle.getUnplugged()));
                statement.bindString(26, nullToEmpty(vehicle.getUpdatedAt()));
                statement.bindString(27, nullToEmpty(vehicle.getCarFuelType()));
                // fuel_tank_size and fuel_economy are declared TEXT, so under TEXT affinity a
                // bound double such as 15.5 is stored as the text "15.5". The readers' getFloat
                // converts it back. This path binds the raw getters, while toContentValues uses
                // the Display getters for the same two columns.
                statement.bindDouble(28, vehicle.getCarFuelTankSize());
                statement.bindDouble(29, vehicle.getCarFuelEconomy());
                statement.bindString(30, nullToEmpty(vehicle.getCarTransmissionType()));
                statement.bindString(31, nullToEmpty(vehicle.getCarTransmissionSpeeds()));
                statement.bindDouble(32, vehicle.getCarMileageInit());
                statement.bindDouble(33, vehicle.getCarMileage());
                statement.bindString(34, nullToEmpty(vehicle.getCarImage()));
                // speed is bound from the raw getSpeed here, while updateVehicles writes
                // getSpeedRounded to the same REAL column. A row's stored speed therefore depends
                // on which path last wrote it.
                statement.bindDouble(35, vehicle.getSpeed());
                statement.bindLong(36, vehicle.getHeading());
                statement.bindString(37, nullToEmpty(vehicle.getEffectiveDeviceStatus()));
                statement.bindString(38, nullToEmpty(vehicle.getLocationDate()));
                statement.bindString(39, nullToEmpty(vehicle.getTimeZone()));
                statement.bindString(40, nullToEmpty(vehicle.getTimeZoneName()));
                statement.bindString(41, nullToEmpty(vehicle.getTimeZoneOffset()));
                statement.bindString(42, nullToEmpty(vehicle.getTimeZoneAbbr()));
                statement.bindString(43, nullToEmpty(vehicle.getUuid()));
                statement.bindString(44, nullToEmpty(vehicle.getSubscribeAuthKey()));
                // driver_id is bound as a long and read back with getLong.
                statement.bindLong(45, vehicle.getDriverId());
                statement.bindDouble(46, vehicle.getBatteryThreshold());
                statement.bindDouble(47, vehicle.getEngineTempThreshold());
                statement.bindString(48, nullToEmpty(vehicle.getLicencePlate()));
                statement.bindString(49, nullToEmpty(vehicle.getLicencePlateExpDateString()));
                statement.bindString(50, nullToEmpty(vehicle.getFirstName()));
                statement.bindString(51, nullToEmpty(vehicle.getLastName()));
                statement.bindString(52, nullToEmpty(vehicle.getMeid()));
                statement.bindString(53, nullToEmpty(vehicle.getHeartbeat()));
                statement.bindLong(54, vehicle.isGpsActive() ? 1 : 0);
                statement.bindString(55, nullToEmpty(vehicle.getStatusChanged()));
                statement.bindString(56, nullToEmpty(vehicle.getLastAlert()));
                statement.bindString(57, nullToEmpty(vehicle.getServiceMaintenancesStatus()));
                statement.bindString(58, nullToEmpty(vehicle.getDriverRole()));
                statement.bindString(59, nullToEmpty(vehicle.getDriverStatus()));
                statement.bindString(60, nullToEmpty(vehicle.getDriverEmail()));
                statement.bindString(61, nullToEmpty(vehicle.getDriverPhoneNumber()));
                // logged_in is stored as 1 or 2 here, while toContentValues writes 1 or 0. The
                // readers compare with 1, so both 2 and 0 read back as false.
                statement.bindLong(62, vehicle.isLoggedIn() ? 1 : 2);
                statement.bindDouble(63, vehicle.getRetailPrice());
                statement.bindDouble(64, vehicle.getPrivatePartyPrice());
                statement.bindDouble(65, vehicle.getTradeInPrice());
                statement.bindString(66, nullToEmpty(vehicle.getVinCandidate()));
                statement.bindString(67, nullToEmpty(vehicle.getVinStatus()));
                statement.bindString(68, nullToEmpty(vehicle.getInvitationDate()));
                statement.bindString(69, nullToEmpty(vehicle.getLogoutAt()));
                // Slot 70 is the last placeholder and matches the last entry in detailColumns,
                // limits_updatable.
                statement.bindLong(70,vehicle.isAreLimitsUpdatable() ? 1 : 0 );
                // Runs the insert for this vehicle with the current bindings. The statement is
                // then rebound for the next vehicle in the list.
                statement.execute();
            }

            // Reached only after every vehicle has executed without an exception. This marks the
            // transaction for commit at endTransaction.
            db.setTransactionSuccessful();
            } finally {
                // Ends the transaction whether or not the loop finished. It commits only if
                // setTransactionSuccessful ran and otherwise rolls back every row inserted in this
                // call, and the compiled statement is closed on both paths.
                db.endTransaction();
                statement.close();
            }

        }
    }

    /**
     * Abstract and used only through its static method. Implementing BaseColumns supplies the _ID
     * constant, "_id", that the schema, the column arrays and the update's where clause all share.
     */
    public static abstract class VehicleValues implements BaseColumns {
        /**
         * Builds the values that updateVehicles writes. It puts 69 keys, every detailColumns name
         * except odometer. ContentValues keeps null strings as-is, so null fields become SQL NULL
         * on this path instead of the empty strings that insertVehicles stores.
         */
        public static ContentValues toContentValues(Vehicle vehicle) {
            ContentValues values = new ContentValues();
            values.put(_ID, vehicle.getVehicleId());
            values.put("vehicle_name", vehicle.getName());
            values.put("first_name", vehicle.getFirstName());
            values.put("last_name", vehicle.getLastName());
            values.put("driver_photo", vehicle.getPhoto());
            values.put("marker_icon", vehicle.getMarkerIcon());
            values.put("vin", vehicle.getCarVin());
            values.put("make", vehicle.getCarMake());
            values.put("model", vehicle.getCarModel());
            values.put("year", vehicle.getCarYear());
            values.put("car_image", vehicle.getCarImage());
            values.put("fuel_level", vehicle.getCarFuelLevel());
            values.put("fuel_unit", vehicle.getCarFuelUnit());
            values.put("fuel_type", vehicle.getCarFuelType());
            // The Display getters feed fuel_tank_size and fuel_economy here, whereas
            // insertVehicles binds getCarFuelTankSize and getCarFuelEconomy. The stored text can
            // therefore differ for the same vehicle depending on which path wrote it.
            values.put("fuel_tank_size", vehicle.getCarFuelTankSizeDisplay());
            values.put("fuel_economy", vehicle.getCarFuelEconomyDisplay());
            values.put("transmission_type", vehicle.getCarTransmissionType());
            values.put("transmission_speeds", vehicle.getCarTransmissionSpeeds());
            // mileage_init receives getCarMileageInit, separate from the mileage column below.
            values.put("mileage_init", vehicle.getCarMileageInit());
            values.put("fuel_status",vehicle.getCarFuelStatus());
            values.put("dtc_count", vehicle.getCarDtcCount());
            values.put("fuel_block", vehicle.isShowFuelBlock() ? 1 : 0);
            values.put("gps_active", vehicle.isGpsActive() ? 1 : 0);
            values.put("new_alerts", vehicle.getAlerts());
            values.put("latitude", vehicle.getLatitude());
            values.put("longitude", vehicle.getLongitude());
            // Speed is written through getSpeedRounded on this path only. insertVehicles binds
            // getSpeed to the same column.
            values.put("speed", vehicle.getSpeedRounded());
            values.put("heading", vehicle.getHeading());
            values.put("address", vehicle.getAddress());
            // in_trip comes from getInTrip here, while insertVehicles uses getTripStatus for the
            // same column.
            values.put("in_trip", vehicle.getInTrip());
            values.put("total_trips", vehicle.getTotalTripsCount());
            values.put("mileage", vehicle.getCarMileage());
            values.put("limits_blocked", vehicle.isLimitsBlocked() ? 1 : 0);
            values.put("limits_blocked_by", vehicle.getLimitsBlockedBy());
            values.put("updated_at", vehicle.getUpdatedAt());
            values.put("hide_engine_icon", vehicle.isHideEngineIcon() ? 1 : 0);
            values.put("device_type", vehicle.getDeviceType());
            values.put("meid", vehicle.getMeid());
            values.put("device_status",vehicle.getEffectiveDeviceStatus());
            values.put("last_alert", vehicle.getLastAlert());
            values.put("time_zone", vehicle.getTimeZone());
            values.put("time_zone_name", vehicle.getTimeZoneName());
            values.put("time_zone_offset", vehicle.getTimeZoneOffset());
            values.put("time_zone_abbr", vehicle.getTimeZoneAbbr());
            values.put("unplugged", vehicle.getUnplugged());
            values.put("location_date", vehicle.getLocationDate());
            values.put("heart_beat_at", vehicle.getHeartbeat());
            values.put("status_changed_at", vehicle.getStatusChanged());
            values.put("uuid", vehicle.getUuid());
            values.put("subscribe_auth_key", vehicle.getSubscribeAuthKey());
            values.put("driver_id", vehicle.getDriverId());
            values.put("battery_threshold", vehicle.getBatteryThreshold());
            values.put("engine_temp_threshold", vehicle.getEngineTempThreshold());
            values.put("license_plate", vehicle.getLicencePlate());
            values.put("license_plate_expiration_date", vehicle.getLicencePlateExpDateString());
            values.put("service_maintenances_status", vehicle.getServiceMaintenancesStatus());
            values.put("driver_role", vehicle.getDriverRole());
            values.put("driver_status", vehicle.getDriverStatus());
            values.put("driver_email", vehicle.getDriverEmail());
            values.put("service_phone_number", vehicle.getDriverPhoneNumber());
            // A logged-out vehicle is stored as 0 here but as 2 by insertVehicles. The readers
            // treat both as false.
            values.put("logged_in", vehicle.isLoggedIn() ? 1 : 0);
            values.put("retail_price", vehicle.getRetailPrice());
            values.put("private_party_price", vehicle.getPrivatePartyPrice());
            values.put("trade_in_price", vehicle.getTradeInPrice());
            values.put("vin_candidate", vehicle.getVinCandidate());
            values.put("vin_status", vehicle.getVinStatus());
            values.put("invitation_date", vehicle.getInvitationDate());
            values.put("logout_at", vehicle.getLogoutAt());
            // limits_updatable is stored as 1 or 0, matching slot 70 of the insert and the
            // readers' comparison with 1.
            values.put("limits_updatable",vehicle.isAreLimitsUpdatable() ? 1 : 0);
            return values;
        }
    }

    /**
     * Returns the DDL for the vehicles table. It has no IF NOT EXISTS clause, so running it
     * against a database that already has the table fails. _id INTEGER PRIMARY KEY is SQLite's
     * rowid alias and is the key that INSERT OR REPLACE and the update's where clause both match
     * on. Declared types only set affinity: INTEGER columns such as mileage keep fractional
     * doubles as reals, and TEXT columns store bound numbers as text. The column order differs
     * from detailColumns, so a plain SELECT * from this table alone starts with _id but ends with
     * limits_updatable, which the readers would then parse as group ids.
     */
    public static String createTableSql() {
        return "CREATE TABLE vehicles ("
                + VehicleValues._ID + " INTEGER PRIMARY KEY,"
                + "vehicle_name TEXT , "
                + "marker_icon TEXT , "
                + "driver_photo TEXT , "
                + "fuel_type TEXT , "
                + "fuel_tank_size TEXT , "
                + "fuel_economy TEXT , "
                + "transmission_type TEXT , "
                + "transmission_speeds TEXT , "
                + "mileage_init INTEGER , "
                + "mileage INTEGER , "
                + "vin TEXT , "
                + "make TEXT , "
                + "model TEXT , "
                + "year TEXT , "
                + "fuel_level INTEGER , "
                + "fuel_unit TEXT , "
                + "fuel_status TEXT , "
                + "dtc_count INTEGER , "
                + "latitude REAL , "
                + "longitude REAL , "
                + "address TEXT , "
                + "in_trip TEXT , "
                + "hide_engine_icon INTEGER , "
                + "total_trips INTEGER , "
                + "new_alerts INTEGER , "
                + "odometer INTEGER , "
                + "limits_blocked INTEGER , "
                + "limits_blocked_by TEXT , "
                + "device_type TEXT , "
                + "fuel_block INTEGER , "
                + "unplugged TEXT , "
                + "updated_at TEXT , "
                + "car_image TEXT , "
                + "speed REAL , "
                + "heading INTEGER , "
                + "device_status TEXT , "
                + "location_date TEXT , "
                + "time_zone TEXT , "
                + "time_zone_name TEXT , "
                + "time_zone_offset TEXT , "
                + "time_zone_abbr TEXT , "
                + "uuid TEXT , "
                + "subscribe_auth_key TEXT , "
                + "driver_id INTEGER , "
                + "battery_threshold REAL , "
                + "engine_temp_threshold INTEGER , "
                + "license_plate TEXT , "
                + "license_plate_expiration_date TEXT , "
                + "first_name TEXT , "
                + "last_name TEXT , "
                + "meid TEXT , "
                + "heart_beat_at TEXT , "
                + "gps_active INTEGER , "
                + "status_changed_at TEXT , "
                + "last_alert TEXT , "
                + "service_maintenances_status TEXT , "
                + "driver_role TEXT , "
                + "driver_status TEXT , "
                + "driver_email TEXT , "
                + "service_phone_number TEXT , "
                + "logged_in INTEGER , "
                + "retail_price REAL , "
                + "private_party_price REAL , "
                + "trade_in_price REAL , "
                + "vin_candidate TEXT , "
                + "vin_status TEXT , "
                + "invitation_date TEXT , "
                + "logout_at TEXT , "
                + "limits_updatable INTEGER "
                +"); ";
    }
}
