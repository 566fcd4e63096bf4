/*
 * Stores a vehicle's pricing figures in the price table, one Price per vehicle id, and restores
 * them from the first row matching that id. The column order in getColumns drives the indices that
 * fromCursor reads.
 */
package com.obromex.ubi.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obromex.dd.networking.model.Price;

public class PriceTable {

    /**
     * Index map for fromCursor: vehicle_id 0, the six amounts 1 to 6, estimateTmv 7,
     * tmvRecommendedRating 8.
     */
    private static String[] getColumns() {
        return new String[]{"vehicle_id", "baseMSRP", "baseInvoice", "deliveryCharges", "usedTmvRetail", "usedPrivateParty", "usedTradeIn", "estimateTmv", "tmvRecommendedRating"};
    }

    private static ContentValues toContentValues(long vehicle_id, Price price) {
        ContentValues values = new ContentValues();
        values.put("vehicle_id", vehicle_id);
        values.put("baseMSRP", price.getBaseMsrp());
        values.put("baseInvoice", price.getBaseInvoice());
        values.put("deliveryCharges", price.getDeliveryCharges());
        values.put("usedTmvRetail", price.getUsedTmvRetail());
        values.put("usedPrivateParty", price.getUsedPrivateParty());
        values.put("usedTradeIn", price.getUsedTradeIn());
        // The boolean is kept as 1 or 0, and fromCursor treats only 1 as true.
        values.put("estimateTmv", price.isEstimateTmv() ? 1 : 0);
        values.put("tmvRecommendedRating", price.getTmvRecommendedRating());
        return values;
    }

    private static Price fromCursor(Cursor cursor) {
        Price price = new Price();
        // Amounts are read with getLong and the rating with getFloat, so the cursor converts
        // whatever storage type those columns hold.
        price.setBaseMsrp(cursor.getLong(1));
        price.setBaseInvoice(cursor.getLong(2));
        price.setDeliveryCharges(cursor.getLong(3));
        price.setUsedTmvRetail(cursor.getLong(4));
        price.setUsedPrivateParty(cursor.getLong(5));
        price.setUsedTradeIn(cursor.getLong(6));
        price.setEstimateTmv(cursor.getInt(7) == 1);
        price.setTmvRecommendedRating(cursor.getFloat(8));

        return price;
    }

    /**
     * Returns the first matching row or null; finally closes the cursor on every path.
     */
    public static Price getByVehicleId(SQLiteDatabase database, long vehicle_id) {
        Cursor cursor = database.query("price", getColumns(), "vehicle_id = ? ", new String[]{vehicle_id + ""}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return fromCursor(cursor);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * A no-op for a null database or price; a clashing row is replaced.
     */
    public static void insert(SQLiteDatabase database, long vehicle_id, Price price) {
        if (database != null && price != null) {
            database.insertWithOnConflict("price", null, toContentValues(vehicle_id, price), SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
