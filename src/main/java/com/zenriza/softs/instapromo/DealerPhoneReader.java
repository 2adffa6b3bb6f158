/*
 * Looks up the dealer phone number stored in the first row of the AUTOSYNC table of the IPDB
 * database. It falls back to a built-in default number when the table is empty, the row can't be
 * read or an exception occurs during the lookup.
 */
package com.zenriza.softs.instapromo;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

final class DealerPhoneReader {

        Context context;
        private String imei;

        DealerPhoneReader(Context context, String imei) {
            this.context = context;
            this.imei = imei;
        }

    final String getDealerPhone() {
        DatabaseHelper databaseHelper = new DatabaseHelper(context, "IPDB");
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String dealerPhone = "+910000000000";
            try {
                boolean dataExists = DatabaseUtils.queryNumEntries(db, "AUTOSYNC") != 0;
                if (dataExists) {
                    Cursor cursor = db.rawQuery("SELECT DEALERPHONE FROM AUTOSYNC", null);
                    if (cursor != null && cursor.moveToFirst()) {
                        dealerPhone = cursor.getString(0);
                        cursor.close();
                    }
                }
            }
            catch (Exception e) {
                // Errors are only reported through ErrorReporter and never shown to the user, and
                // the default number is still returned.
                ErrorReporter errorReporter = new ErrorReporter(context, imei);
                errorReporter.reportError("API29_GD1_CRASH");

            } finally {
                db.close();
                databaseHelper.close();
            }
        return dealerPhone;
    }
}
