// Stand-in for a phone's contacts provider, for the tests under Robolectric (README: Stand-ins).
package com.zenriza.softs.instapromo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

/** Stand-in for the phone's contacts provider, which Robolectric lacks: four phone numbers. */
public class PhoneContacts extends ContentProvider {
    static void install() {
        Robolectric.setupContentProvider(PhoneContacts.class, android.provider.ContactsContract.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER});
        cursor.addRow(new Object[]{1, "Meera Shah", "98220 11111"});
        cursor.addRow(new Object[]{2, "Ravi Kumar", "(982) 201-2222"});
        cursor.addRow(new Object[]{4, "Ravi Kumar", "98220 44444"});
        cursor.addRow(new Object[]{3, "Ravindra Patil", "9822033333"});
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
