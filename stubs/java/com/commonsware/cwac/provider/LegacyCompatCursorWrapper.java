// Stand-in for the CWAC provider library's LegacyCompatCursorWrapper (not served by Maven
// Central): gives a FileProvider cursor the "_data" column that older clients ask for, with no
// file path in it (null), when the cursor lacks it.
package com.commonsware.cwac.provider;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.MediaStore;

import java.util.Arrays;

public class LegacyCompatCursorWrapper extends CursorWrapper {
    private static final String DATA = MediaStore.MediaColumns.DATA;
    private final int dataIndex;

    public LegacyCompatCursorWrapper(Cursor cursor) {
        super(cursor);
        dataIndex = cursor.getColumnIndex(DATA) < 0 ? cursor.getColumnCount() : -1;
    }

    @Override
    public int getColumnCount() {
        return super.getColumnCount() + (dataIndex >= 0 ? 1 : 0);
    }

    @Override
    public int getColumnIndex(String columnName) {
        return dataIndex >= 0 && DATA.equalsIgnoreCase(columnName) ? dataIndex : super.getColumnIndex(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        return dataIndex >= 0 && DATA.equalsIgnoreCase(columnName) ? dataIndex : super.getColumnIndexOrThrow(columnName);
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columnIndex == dataIndex ? DATA : super.getColumnName(columnIndex);
    }

    @Override
    public String[] getColumnNames() {
        String[] names = super.getColumnNames();
        if (dataIndex < 0) {
            return names;
        }
        String[] all = Arrays.copyOf(names, names.length + 1);
        all[dataIndex] = DATA;
        return all;
    }

    @Override
    public String getString(int columnIndex) {
        return columnIndex == dataIndex ? null : super.getString(columnIndex);
    }

    @Override
    public int getType(int columnIndex) {
        return columnIndex == dataIndex ? FIELD_TYPE_NULL : super.getType(columnIndex);
    }

    @Override
    public boolean isNull(int columnIndex) {
        return columnIndex == dataIndex || super.isNull(columnIndex);
    }
}
