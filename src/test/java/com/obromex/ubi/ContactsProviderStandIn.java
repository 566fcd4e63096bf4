/*
 * Serves a fixed set of people to any query on the contacts authority during Robolectric tests.
 * install fills a static list and registers the provider; query then picks the cursor's shape from
 * the URI path and selection arguments. Email and Phone queries match the contact id in args[0],
 * and phone also requires args[1] to be the mobile type. Any other query with arguments gets name
 * columns, and one without arguments gets three data rows per person. The write methods change
 * nothing.
 */
package com.obromex.ubi;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts for tests (Robolectric has no contacts provider): data rows of one person
 * per contact id, answered for the Data, Email and Phone tables the contact picker reads.
 */
public class ContactsProviderStandIn extends ContentProvider {

    /**
     * Static, so it is shared by every instance the platform creates. Each entry is {id, given
     * name, family name, email, mobile}, and an empty email or mobile means the person has none.
     */
    private static final List<String[]> people = new ArrayList<>();

    /** Registers the provider with the people: {id, given name, family name, email, mobile}. */
    public static void install(String[]... persons) {
        // Cleared first because the list outlives a test, so each install replaces the people of
        // an earlier one.
        people.clear();
        for (String[] p : persons) people.add(p);
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String path = uri.getPath();
        MatrixCursor cursor;
        // The Email and Phone branches come before the generic args branch because their queries
        // also carry arguments. Both read args[0], so they expect non-null arguments.
        if (path.startsWith(Email.CONTENT_URI.getPath())) {
            cursor = new MatrixCursor(new String[]{Email.CONTACT_ID, Email.DATA1});
            for (String[] p : people) if (p[0].equals(args[0]) && !p[3].isEmpty()) cursor.addRow(new Object[]{p[0], p[3]});
        } else if (path.startsWith(Phone.CONTENT_URI.getPath())) {
            cursor = new MatrixCursor(new String[]{Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE});
            for (String[] p : people) {
                // The phone type is compared as text, so only a query for the mobile type gets
                // rows. A person with an empty mobile, such as {"8", "Alex", "Avery", ..., ""},
                // gets none.
                if (p[0].equals(args[0]) && String.valueOf(Phone.TYPE_MOBILE).equals(args[1]) && !p[4].isEmpty()) {
                    cursor.addRow(new Object[]{p[0], p[4], Phone.TYPE_MOBILE});
                }
            }
        } else if (args != null) {
            cursor = new MatrixCursor(new String[]{StructuredName.CONTACT_ID, StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME});
            for (String[] p : people) if (p[0].equals(args[0])) cursor.addRow(new Object[]{p[0], p[1], p[2]});
        } else {
            // Uses the caller's projection, and each row has three values, so the projection must
            // have three columns. The second column holds the display name. For example, two
            // installed people give six rows.
            cursor = new MatrixCursor(projection);
            for (String[] p : people) {
                // one data row per name, email and phone, as the Data table holds them
                for (int i = 0; i < 3; i++) cursor.addRow(new Object[]{p[0], p[1] + " " + p[2], null});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
