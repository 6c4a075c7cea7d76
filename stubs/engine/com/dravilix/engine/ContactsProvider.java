/*
 * Answers only queries under the e-mail data URI, with one row per installed address that fills
 * just the ADDRESS column. Unlike Android's contacts provider, it ignores selection, arguments and
 * sort order, returns null from getType and throws on every write.
 */
package com.dravilix.engine;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the device's contacts provider: it holds the e-mail addresses a run or test gives
 * it and answers queries of the contacts' e-mail data with them, to an app holding READ_CONTACTS.
 */
public class ContactsProvider extends ContentProvider {
    private List<String> emails;

    /** Installs the provider on the device with these contacts' e-mail addresses. */
    public static void install(String... emails) {
        ContactsProvider provider = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        provider.emails = Arrays.asList(emails);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("Permission Denial: reading contacts requires " + Manifest.permission.READ_CONTACTS);
        String[] columns = projection != null ? projection : new String[] { ContactsContract.CommonDataKinds.Email.ADDRESS };
        MatrixCursor cursor = new MatrixCursor(columns);
        if (!uri.toString().startsWith(ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString())) return cursor;
        for (String email : emails) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].equals(ContactsContract.CommonDataKinds.Email.ADDRESS)) row[i] = email;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
