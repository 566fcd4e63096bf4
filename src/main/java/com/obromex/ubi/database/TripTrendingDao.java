/*
 * Declares the schema of the trip_trending table and eleven child tables as pairs of a createSql
 * string and a columns array in the same order, and updates the two address columns of a
 * trip_trending row. Additional routes and events carry a trip_trending_id and have their own _id.
 * Their coordinate and point rows carry additional_route_id or event_id. Route coordinates and the
 * approximate start and stop rows carry trip_trending_id directly. Nothing here reads rows.
 */
package com.obromex.ubi.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.obromex.ubi.utils.SqlJsonUtils;

class TripTrendingDao {

    /**
     * The main row. id is passed to createTableWithPrimaryKey on its own, and the rest hold counts
     * and totals (trips_count, distance, event counts, scores, duration), the same road and area
     * breakdown as score_statistic, impact, noImpact, two name and two address text columns, and
     * uuids. The column is named noImpact here, where score_statistic uses no_impact.
     */
    public static final class TripTrendingTable {

        public static final String createSql = SqlJsonUtils.createTableWithPrimaryKey("trip_trending"
                , "id INTEGER"
                , new String[]{
                        "vehicle_id INTEGER"
                        , "start_name TEXT"
                        , "end_name TEXT"
                        , "trips_count INTEGER"
                        , "distance REAL"
                        , "speeding_distance REAL"
                        , "harsh_braking INTEGER"
                        , "harsh_acceleration INTEGER"
                        , "phone_usage INTEGER"
                        , "call_usage INTEGER"
                        , "speeding INTEGER"
                        , "rated_score REAL"
                        , "score_impact REAL"
                        , "duration REAL"
                        , "urban REAL"
                        , "suburban REAL"
                        , "rural REAL"
                        , "highway REAL"
                        , "major REAL"
                        , "residential REAL"
                        , "local REAL"
                        , "minor REAL"
                        , "impact REAL"
                        , "noImpact REAL"
                        , "start_address TEXT"
                        , "end_address TEXT"
                        , "uuids INTEGER"
                });


        /**
         * The same 28 names as createSql, with id first and the rest in the order they are passed
         * to createTableWithPrimaryKey.
         */
        public static final String[] columns = new String[]{
                "id"
                , "vehicle_id"
                , "start_name"
                , "end_name"
                , "trips_count"
                , "distance"
                , "speeding_distance"
                , "harsh_braking"
                , "harsh_acceleration"
                , "phone_usage"
                , "call_usage"
                , "speeding"
                , "rated_score"
                , "score_impact"
                , "duration"
                , "urban"
                , "suburban"
                , "rural"
                , "highway"
                , "major"
                , "residential"
                , "local"
                , "minor"
                , "impact"
                , "noImpact"
                , "start_address"
                , "end_address"
                , "uuids"
        };
    }

    /**
     * Each additional route has its own _id plus a trip_trending_id. Its coordinates, its start
     * and stop part coordinates, and its route start and stop points all carry that _id as
     * additional_route_id.
     */
    public static final class TripTrendingAdditionalRouteTable {
        public static final String createSql = SqlJsonUtils
                .createTableWithPrimaryKey("trip_trending_additional_route"
                        , "_id INTEGER"
                        , new String[]{
                                "trip_trending_id INTEGER"
                                , "route_group_id TEXT"
                                , "uuids INTEGER"
                        });

        public static final String[] columns = new String[]{
                "_id"
                , "trip_trending_id"
                , "route_group_id"
                , "uuids"
        };
    }

    /**
     * The coordinate tables (this one, route coords and the start and stop part coords) share one
     * shape: an owner id, an INTEGER order_number, then latitude and longitude as REAL. No key
     * column is passed for any of them.
     */
    public static final class TripTrendingAdditionalRouteCoordsTable {
        public static final String createSql = SqlJsonUtils.createTable("trip_trending_additional_route_coords"
                , new String[]{
                        "additional_route_id INTEGER"
                        , "order_number INTEGER"
                        , "latitude REAL"
                        , "longitude REAL"
                });

        public static final String[] columns = new String[]{
                "additional_route_id"
                , "order_number"
                , "latitude"
                , "longitude"
        };
    }


    /**
     * Events get their own _id so that event point rows can carry it as event_id. event_group_id
     * and event_type are TEXT.
     */
    public static final class TripTrendingEventTable {
        public static final String createSql = SqlJsonUtils
                .createTableWithPrimaryKey("trip_trending_event"
                        , "_id INTEGER"
                        , new String[]{
                                "trip_trending_id INTEGER"
                                , "event_group_id TEXT"
                                , "event_type TEXT"
                                , "latitude REAL"
                                , "longitude REAL"
                        });

        public static final String[] columns = new String[]{
                "_id"
                , "trip_trending_id"
                , "event_group_id"
                , "event_type"
                , "latitude"
                , "longitude"
        };
    }

    /**
     * The point tables (this one and the route start and stop ones) share eight columns: owner id,
     * timestamp as TEXT, speed, speed_limit, road_speed_limit, latitude, longitude and address.
     * Only the owner column differs between them.
     */
    public static final class TripTrendingEventPointTable {
        public static final String createSql = SqlJsonUtils.createTable("trip_trending_event_point"
                , new String[]{
                        "event_id INTEGER"
                        , "timestamp TEXT"
                        , "speed REAL"
                        , "speed_limit REAL"
                        , "road_speed_limit REAL"
                        , "latitude REAL"
                        , "longitude REAL"
                        , "address TEXT"
                });

        public static final String[] columns = new String[]{
                "event_id"
                , "timestamp"
                , "speed"
                , "speed_limit"
                , "road_speed_limit"
                , "latitude"
                , "longitude"
                , "address"
        };
    }

    /**
     * Coordinates tied directly to trip_trending_id, not to an additional route.
     */
    public static final class TripTrendingRouteCoordsTable {
        public static final String createSql = SqlJsonUtils.createTable("trip_trending_route_coords"
                , new String[]{
                        "trip_trending_id INTEGER"
                        , "order_number INTEGER"
                        , "latitude REAL"
                        , "longitude REAL"
                });

        public static final String[] columns = new String[]{
                "trip_trending_id"
                , "order_number"
                , "latitude"
                , "longitude"
        };
    }

    /**
     * Same layout as the additional route coords table. The start and stop part tables differ only
     * in their table names.
     */
    public static final class TripTrendingAdditionalRouteStartPartCoordsTable {
        public static final String createSql = SqlJsonUtils.createTable("trip_trending_additional_route_start_part_coords"
                , new String[]{
                        "additional_route_id INTEGER"
                        , "order_number INTEGER"
                        , "latitude REAL"
                        , "longitude REAL"
                });

        public static final String[] columns = new String[]{
                "additional_route_id"
                , "order_number"
                , "latitude"
                , "longitude"
        };
    }

    public static final class TripTrendingAdditionalRouteStopPartCoordsTable {
        public static final String createSql = SqlJsonUtils.createTable("trip_trending_additional_route_stop_part_coords"
                , new String[]{
                        "additional_route_id INTEGER"
                        , "order_number INTEGER"
                        , "latitude REAL"
                        , "longitude REAL"
                });

        public static final String[] columns = new String[]{
                "additional_route_id"
                , "order_number"
                , "latitude"
                , "longitude"
        };
    }

    /**
     * Point rows that carry additional_route_id, not event_id. The stop table below has the
     * identical layout.
     */
    public static final class TripTrendingEventPointRouteStartTable {
        public static final String createSql = SqlJsonUtils.createTable("trip_trending_event_point_route_start"
                , new String[]{
                        "additional_route_id INTEGER"
                        , "timestamp TEXT"
                        , "speed REAL"
                        , "speed_limit REAL"
                        , "road_speed_limit REAL"
                        , "latitude REAL"
                        , "longitude REAL"
                        , "address TEXT"
                });

        public static final String[] columns = new String[]{
                "additional_route_id"
                , "timestamp"
                , "speed"
                , "speed_limit"
                , "road_speed_limit"
                , "latitude"
                , "longitude"
                , "address"
        };
    }

    public static final class TripTrendingEventPointRouteStopTable {
        public static final String createSql = SqlJsonUtils.createTable("trip_trending_event_point_route_stop"
                , new String[]{
                        "additional_route_id INTEGER"
                        , "timestamp TEXT"
                        , "speed REAL"
                        , "speed_limit REAL"
                        , "road_speed_limit REAL"
                        , "latitude REAL"
                        , "longitude REAL"
                        , "address TEXT"
                });

        public static final String[] columns = new String[]{
                "additional_route_id"
                , "timestamp"
                , "speed"
                , "speed_limit"
                , "road_speed_limit"
                , "latitude"
                , "longitude"
                , "address"
        };
    }

    /**
     * Rows carry trip_trending_id, latitude and longitude as REAL, and an INTEGER radius. The stop
     * table has the same layout.
     */
    public static final class TripTrendingApproxStartTable {
        public static final String createSql = SqlJsonUtils.createTable("trip_trending_approx_start"
                , new String[]{
                        "trip_trending_id INTEGER"
                        , "latitude REAL"
                        , "longitude REAL"
                        , "radius INTEGER"
                });

        public static final String[] columns = new String[]{
                "trip_trending_id"
                , "latitude"
                , "longitude"
                , "radius"
        };
    }

    public static final class TripTrendingApproxStopTable {
        public static final String createSql = SqlJsonUtils.createTable("trip_trending_approx_stop"
                , new String[]{
                        "trip_trending_id INTEGER"
                        , "latitude REAL"
                        , "longitude REAL"
                        , "radius INTEGER"
                });

        public static final String[] columns = new String[]{
                "trip_trending_id"
                , "latitude"
                , "longitude"
                , "radius"
        };
    }

    /**
     * Sets start_address on the trip_trending row whose id equals the given string and leaves its
     * other columns as they are. The id is bound as a selection argument, not spliced into the
     * SQL. If no row has that id, nothing changes, and the row count returned by update is
     * discarded.
     */
    public static void updateStartAddress(SQLiteDatabase db, String id, String startAddress) {
        ContentValues cv = new ContentValues();
        cv.put("start_address", startAddress);
        // A null db skips the write. The ContentValues is still built first.
        if (db != null)
            db.update("trip_trending", cv, "id = ? ", new String[]{id});
    }

    /**
     * Works like updateStartAddress but for end_address. The two are separate updates, so setting
     * both addresses takes two calls.
     */
    public static void updateEndAddress(SQLiteDatabase db, String id, String endAddress) {
        ContentValues cv = new ContentValues();
        cv.put("end_address", endAddress);
        if (db != null)
            db.update("trip_trending", cv, "id = ? ", new String[]{id});
    }

}
