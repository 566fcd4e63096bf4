/*
 * Maps one score_statistic row to and from a VehicleSettings object, flattening its RoadStats,
 * AreaStats and DayTimeStats into one REAL column per figure next to vehicle_id and _id.
 * toContentValues builds the values for a write, and fromCursor rebuilds the object from a cursor
 * row using the same column names. All members are static, and the table name and column set are
 * fixed here.
 */
package com.obromex.ubi.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.obromex.dd.networking.model.AreaStats;
import com.obromex.dd.networking.model.DayTimeStats;
import com.obromex.dd.networking.model.RoadStats;
import com.obromex.dd.networking.model.VehicleSettings;

import com.obromex.ubi.utils.SqlJsonUtils;

/**
 * Abstract and holding only static members, so it is used through the class name and never
 * instantiated.
 */
abstract class ScoreStatisticTable implements BaseColumns {

    /**
     * Projection for queries that feed fromCursor. getColumnIndex returns -1 for a name the
     * projection lacks, so every name read in fromCursor must be listed here.
     */
    public static final String[] columns = new String[]{
            "vehicle_id"
            , _ID
            , "highway"
            , "major"
            , "residential"
            , "local"
            , "minor"
            , "urban"
            , "suburban"
            , "rural"
            , "impact"
            , "no_impact"
    };

    /**
     * vehicle_id is given to createTableWithPrimaryKey as its own argument, apart from the other
     * definitions, while _id is listed among them like any other column.
     */
    public static final String createSql = SqlJsonUtils.createTableWithPrimaryKey("score_statistic"
            , "vehicle_id INTEGER"
            , new String[]{
                    _ID + " INTEGER"
                    , "highway REAL"
                    , "major REAL"
                    , "residential REAL"
                    , "local REAL"
                    , "minor REAL"
                    , "urban REAL"
                    , "suburban REAL"
                    , "rural REAL"
                    , "impact REAL"
                    , "no_impact REAL"
            });

    /**
     * getRoadStats, getAreaStats and getDayTimeStats must be non-null, since each result is
     * dereferenced without a check. The order of the puts does not matter because ContentValues is
     * keyed by name.
     */
    public static ContentValues toContentValues(VehicleSettings vehicleSettings) {
        ContentValues cv = new ContentValues();
        cv.put("vehicle_id", vehicleSettings.getVehicleId());
        cv.put(_ID, vehicleSettings.getId());

        RoadStats roadStats = vehicleSettings.getRoadStats();
        cv.put("highway", roadStats.getHighway());
        cv.put("major", roadStats.getMajor());
        cv.put("local", roadStats.getLocal());
        cv.put("minor", roadStats.getMinor());
        cv.put("residential", roadStats.getResidential());

        AreaStats areaStats = vehicleSettings.getAreaStats();
        cv.put("rural", areaStats.getRural());
        cv.put("suburban", areaStats.getSuburban());
        cv.put("urban", areaStats.getUrban());

        DayTimeStats timeStats = vehicleSettings.getDayTimeStats();
        cv.put("impact", timeStats.getImpact());
        cv.put("no_impact", timeStats.getNoImpact());

        return cv;
    }


    /**
     * Reads the row the cursor is already on and never moves it, so the caller must position it
     * first. Columns are found by name, so the projection may list them in any order, unlike the
     * position-based readers in the vehicle tables. REAL values come back through getFloat.
     */
    public static VehicleSettings fromCursor(Cursor cursor) {
        VehicleSettings vehicleSettings = new VehicleSettings();
        vehicleSettings.setVehicleId(cursor.getInt(cursor.getColumnIndex("vehicle_id")));
        vehicleSettings.setId(cursor.getInt(cursor.getColumnIndex(_ID)));

        RoadStats roadStats = new RoadStats();
        roadStats.setHighway(cursor.getFloat(cursor.getColumnIndex("highway")));
        roadStats.setLocal(cursor.getFloat(cursor.getColumnIndex("local")));
        roadStats.setMajor(cursor.getFloat(cursor.getColumnIndex("major")));
        roadStats.setMinor(cursor.getFloat(cursor.getColumnIndex("minor")));
        roadStats.setResidential(cursor.getFloat(cursor.getColumnIndex("residential")));

        AreaStats areaStats = new AreaStats();
        areaStats.setRural(cursor.getFloat(cursor.getColumnIndex("rural")));
        areaStats.setSuburban(cursor.getFloat(cursor.getColumnIndex("suburban")));
        areaStats.setUrban(cursor.getFloat(cursor.getColumnIndex("urban")));

        DayTimeStats timeStats = new DayTimeStats();
        timeStats.setImpact(cursor.getFloat(cursor.getColumnIndex("impact")));
        timeStats.setNoImpact(cursor.getFloat(cursor.getColumnIndex("no_impact")));

        vehicleSettings.setAreaStats(areaStats);
        vehicleSettings.setRoadStats(roadStats);
        vehicleSettings.setDayTimeStats(timeStats);

        return vehicleSettings;
    }
}
