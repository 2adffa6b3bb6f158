/*
 * Finds the SMS text marked as active in SMSTABLE of the IPDB database and returns "UNKNOWN" when
 * there is none. Each empty or unreadable case shows a ServiceNotifier notice, and exceptions are
 * reported through ErrorReporter with the device id given at construction. The database, helper
 * and cursor are opened and closed within each call.
 */
package com.zenriza.softs.instapromo;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

final class DefaultSmsReader {

    Context context;
    private String imei;

    DefaultSmsReader(Context context, String imei) {
        this.context = context;
        this.imei = imei;
    }

    /**
     * Walks every row and keeps the text of the last one whose SETBYUSER is "YES". With rows (A,
     * NO), (B, YES), (C, YES) the result is C.
     */
    final String getDefaultSms() {
        String defaultSms = "UNKNOWN";
        DatabaseHelper databaseHelper = new DatabaseHelper(context, "IPDB");
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            boolean empty = DatabaseUtils.queryNumEntries(db, "SMSTABLE") == 0;
            if (empty) {
                ServiceNotifier serviceNotifier = new ServiceNotifier(context, "UNABLE TO READ THE SMS SET", "WE ARE UNABLE TO FETCH THE SMS AS USER MIGHT HAVE NOT TYPED IT, APP MAY MISBEHAVE OR MIGHT BE CRASHED..");
                serviceNotifier.show();
                return defaultSms;
            }
            String message = defaultSms;
            cursor = db.rawQuery("SELECT MSG, SETBYUSER FROM SMSTABLE", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    boolean noDefault;
                    try {
                        do {
                            String text = cursor.getString(0);
                            String activeStatus = cursor.getString(1);
                            // A null SETBYUSER value makes contentEquals throw, which ends the
                            // scan through the inner catch.
                            if (activeStatus.contentEquals("YES")) {
                                message = text;
                            }
                        } while (cursor.moveToNext());
                        // A chosen text that is itself "UNKNOWN" can't be told apart from no
                        // choice, so it also triggers the notice below.
                        noDefault = message.contentEquals("UNKNOWN");
                    } catch (Exception e) {
                        // a failed scan still returns the message found so far
                        defaultSms = message;
                        throw e;
                    }
                    if (!noDefault) {
                        defaultSms = message;
                    } else {
                        ServiceNotifier serviceNotifier = new ServiceNotifier(context, "LOOKS LIKE NO DEFAULT SMS SET", "WE ARE UNABLE TO READ THE SMS AS USER MIGHT HAVE NOT SELECTED IT, APP MAY MISBEHAVE OR MIGHT BE CRASHED..");
                        serviceNotifier.show();
                    }
                } else {
                    ServiceNotifier serviceNotifier = new ServiceNotifier(context, "COULD NOT TRAVERSE THE SMS", "WE ARE UNABLE TO TRAVERSE THE SMS AS USER MIGHT HAVE NOT SELECTED IT, APP MAY MISBEHAVE OR MIGHT BE CRASHED..");
                    serviceNotifier.show();
                }
            } else {
                ServiceNotifier serviceNotifier = new ServiceNotifier(context, "COULD NOT READ THE SMS", "WE ARE UNABLE TO READ THE SMS AS USER MIGHT HAVE NOT SELECTED IT, APP MAY MISBEHAVE OR MIGHT BE CRASHED..");
                serviceNotifier.show();
            }
        } catch (Exception e) {
            // Exceptions raised inside the try end here, and the caller gets the string held in
            // defaultSms rather than an exception.
            e.printStackTrace();
            ErrorReporter errorReporter = new ErrorReporter(context, imei);
            errorReporter.reportError("API29_GT1_CRASH");
        } finally {
            // The cursor is declared outside the try so that finally can close it on every path,
            // including when a row read throws.
            if (cursor != null) cursor.close();
            db.close();
            databaseHelper.close();
        }
        return defaultSms;
    }
}
