/*
 * Reads the country code kept in the first row of the USER table of the IPDB database and returns
 * it, or "ERROR" when it can't. An empty table, a null cursor, a missing first row and the XX
 * value each show a ServiceNotifier notice instead of throwing. An exception is reported through
 * ErrorReporter with the device id given at construction. The database and helper are opened and
 * closed inside each call, so an instance holds no open handle between calls.
 */
package com.zenriza.softs.instapromo;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

final class CountryReader {

    Context context;
    private String imei;

    CountryReader(Context context, String imei) {
        this.context = context;
        this.imei = imei;
    }

    /**
     * Returns "ERROR" in every case but one: a readable first row whose code is not "XX". Only the
     * first row is read, and any further rows are ignored.
     */
    final String readCountryCode() {
        String countryCode = "ERROR";
        DatabaseHelper databaseHelper = new DatabaseHelper(context, "IPDB");
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        try {
            boolean empty = DatabaseUtils.queryNumEntries(db, "USER") == 0;
            if (empty) {
                ServiceNotifier serviceNotifier = new ServiceNotifier(context, "USER TABLE HAS NO DATA", "WE ARE UNABLE TO READ THE USER DATABASE DATA AS IT HAS NO ROWS FOUND, APP MAY BEHAVE WRONG OR CAN CRASH TOO..");
                serviceNotifier.show();
                // The early return still passes through finally, so the database is closed on this
                // path too.
                return countryCode;
            }
            Cursor cursor = db.rawQuery("SELECT CNTRYCODE FROM USER", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String getCountryCode = cursor.getString(0);
                    // The value XX is treated as unset, so the notice runs and "ERROR" stays as
                    // the result.
                    if (!getCountryCode.contentEquals("XX")) {
                        countryCode = getCountryCode;
                    } else {
                        ServiceNotifier serviceNotifier = new ServiceNotifier(context, "USER HAS NOT CHOSEN THE COUNTRY", "WE ARE UNABLE TO FETCH THE COUNTRY AS USER MIGHT HAVE NOT SELECTED IT, APP MAY MISBEHAVE OR MIGHT BE CRASHED..");
                        serviceNotifier.show();
                    }
                } else {
                    ServiceNotifier serviceNotifier = new ServiceNotifier(context, "USER TABLE CAN NOT BE TRAVERSED", "WE ARE UNABLE TO TRAVERSE THE USER TABLE, AS A RESULT APP MAY MISBEHAVE OR MIGHT BE CRASHED..");
                    serviceNotifier.show();
                }
                cursor.close();
            } else {
                ServiceNotifier serviceNotifier = new ServiceNotifier(context, "USER TABLE HAS RETURNED THE NULL", "WE ARE UNABLE TO READ THE NECESSARY SETTINGS, AS A RESULT APP MAY MISBEHAVE OR MIGHT BE CRASHED..");
                serviceNotifier.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter errorReporter = new ErrorReporter(context, imei);
            errorReporter.reportError("API29_GCN1_CRASH");

        } finally {
            db.close();
            databaseHelper.close();
        }
        return  countryCode;
    }
}
