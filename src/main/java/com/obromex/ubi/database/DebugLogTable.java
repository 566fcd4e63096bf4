/*
 * Maps push notifications to rows of the debug_log_entry table and back: toContentValues for
 * writes, getColumns plus fromCursor for reads. Both directions use the four column names declared
 * here.
 */
package com.obromex.ubi.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.obromex.dd.networking.model.PushNotification;
import com.obromex.ubi.utils.SqlJsonUtils;

abstract class DebugLogTable implements BaseColumns {

    static final String tag = "tag";
    static final String date = "date";
    static final String title = "title";
    static final String body = "body";

    /**
     * Rows are keyed on tag and date together, so two entries with the same tag but different
     * timestamps can both be stored.
     */
    public static final String createTable =
            SqlJsonUtils.createTableWithCompositeKey("debug_log_entry", tag, " TEXT", date, " REAL",
                    new String[]{title + " TEXT", body + " TEXT"});


    /**
     * The notification timestamp goes into the date column, the REAL half of the key; title and
     * body are plain TEXT columns.
     */
    static public ContentValues toContentValues(PushNotification notification) {
        ContentValues values = new ContentValues();
        values.put(tag, notification.getTag());
        values.put(date, notification.getTimestamp());
        values.put(title, notification.getTitle());
        values.put(body, notification.getBody());
        return values;
    }
        
    public static String[] getColumns() {
        return new String[]{tag, date, title, body};
    }

    /**
     * Indices follow getColumns(): 0 tag, 1 date, 2 title, 3 body. Values are passed to the
     * constructor in the order timestamp, tag, title, body, so argument order matters here.
     */
    public static PushNotification fromCursor(Cursor cursor) {
        String tag = cursor.getString(0);
        long date = cursor.getLong(1);
        String title = cursor.getString(2);
        String body = cursor.getString(3);
        return new PushNotification(date, tag, title, body);
    }
}
