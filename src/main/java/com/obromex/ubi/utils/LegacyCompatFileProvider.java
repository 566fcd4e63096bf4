/*
 * Serves files like the support FileProvider, except that every query result is wrapped in a
 * LegacyCompatCursorWrapper before it reaches the caller.
 */
package com.obromex.ubi.utils;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.commonsware.cwac.provider.LegacyCompatCursorWrapper;

public class LegacyCompatFileProvider extends FileProvider
{
    @Override
    public Cursor query(final Uri uri, final String[] array, final String s, final String[] array2, final String s2) {
        return new LegacyCompatCursorWrapper(super.query(uri, array, s, array2, s2));
    }
}
