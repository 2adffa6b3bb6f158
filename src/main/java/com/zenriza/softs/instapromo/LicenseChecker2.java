/*
 * Turns the single USER row of the IPDB database into a "NAME#STATE#DAYSLEFT" string. It counts
 * whole days between today and the INSTALL date, both in dd/MM/yyyy, and compares them with
 * LicenseChecker's DEMO_DAYS or LICENSE_DAYS, chosen by TYPE. Each call opens and closes its own
 * helper and database, so nothing is kept between calls.
 */
package com.zenriza.softs.instapromo;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Returns the licence status as "NAME#STATE#DAYSLEFT" from the USER row, on LicenseChecker's day
 * rules. STATE is UNREGISTERED, EXPIRED DEMO, EXPIRED LICENCE, the TYPE, or UNKNOWN when USER
 * can't be read.
 */
final class LicenseChecker2 {
    Context context;
    private String tag;

    LicenseChecker2(Context context, String tag)
    {
        this.context = context;
        this.tag = tag;
    }

    final String getLicenseStatus()
    {
        // This value stays when the cursor is null or has no first row.
        String result = "UNKNOWN#UNKNOWN#0";
        DatabaseHelper databaseHelper = new DatabaseHelper(context, "IPDB");
        SQLiteDatabase sqLiteDatabase = databaseHelper.getReadableDatabase();
        try {
            // An empty USER table means registration never happened, so the name is unknown too.
            if (DatabaseUtils.queryNumEntries(sqLiteDatabase, "USER") == 0L) {
                result = "UNKNOWN#UNREGISTERED#0";
            } else {
                // Only the first row is read.
                Cursor cursor = sqLiteDatabase.rawQuery("SELECT NAME, TYPE, INSTALL FROM USER", null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String NAME = cursor.getString(0);
                        String TYPE = cursor.getString(1);
                        SimpleDateFormat sdformat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                        // Formatting today and parsing it back drops the time of day, so both
                        // dates fall at midnight and the difference is whole days: an INSTALL of
                        // 01/03/2020 read on 11/03/2020 gives diffd 10.
                        Date d1 = sdformat.parse(sdformat.format(new Date()));
                        // A null or unparseable INSTALL throws here and ends in the catch with
                        // UNKNOWN.
                        Date d2 = sdformat.parse(cursor.getString(2));
                        long diffd = Math.abs(d1.getTime() - d2.getTime()) / (24 * 60 * 60 * 1000);
                        // Any TYPE other than DEMO gets LICENSE_DAYS; a null TYPE throws and ends
                        // in the catch.
                        long validDays = TYPE.contentEquals("DEMO") ? LicenseChecker.DEMO_DAYS : LicenseChecker.LICENSE_DAYS;
                        // Expiry needs diffd to exceed validDays. With validDays 30, day 30 still
                        // gives DAYSLEFT 0 and day 31 gives EXPIRED.
                        if (diffd > validDays && TYPE.contentEquals("DEMO")) {
                            result = NAME + "#EXPIRED DEMO#0";
                        } else if (diffd > validDays && TYPE.contentEquals("LICENSE")) {
                            result = NAME + "#EXPIRED LICENCE#0";
                        } else {
                            // A TYPE that is neither DEMO nor LICENSE also lands here when past
                            // its days; Math.max then clamps DAYSLEFT to 0.
                            result = NAME + "#" + TYPE + "#" + Math.max(0, validDays - diffd);
                        }
                    }
                    cursor.close();
                }
            }
        } catch (Exception e) {
            result = "UNKNOWN#UNKNOWN#0";
            new ErrorReporter(context, tag).reportError("API29_GVT2_CRASH");
        } finally {
            // This runs on every path, including after the catch.
            sqLiteDatabase.close();
            databaseHelper.close();
        }
        return result;
    }
}
