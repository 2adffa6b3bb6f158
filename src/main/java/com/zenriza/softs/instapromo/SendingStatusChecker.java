/*
 * Checks the SSTOP flag in the first SETTINGS row and returns "OKAY" when sending is allowed. A
 * "YES" flag, an empty table or an unreadable row each return a status message and show a
 * ServiceNotifier explaining it. Exceptions are reported through ErrorReporter. The settingsRead
 * flag decides whether an exception replaces the result with "UNKNOWN". The database is opened and
 * closed within each call.
 */
package com.zenriza.softs.instapromo;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

final class SendingStatusChecker {
    private Context context;
        private String tag;
    SendingStatusChecker(Context context, String tag)
    {
        this.context = context;
        this.tag = tag;
    }
    final String checkSendingStatus()
    {
        // Preset, so the null-cursor and no-row branches return it without assigning anything.
        String result = "COULD NOT READ SETTINGS...";
        // true once the settings lookup itself went through; a failure before that yields "UNKNOWN"
        boolean settingsRead = false;
        DatabaseHelper databaseHelper = new DatabaseHelper(context, "IPDB");
        SQLiteDatabase sqLiteDatabase = databaseHelper.getReadableDatabase();
        Cursor cursor = null;
        try {

            long num_of_entries = DatabaseUtils.queryNumEntries(sqLiteDatabase, "SETTINGS");
            if (num_of_entries == 0L) {
                settingsRead = true;
                result = "TABLE IS EMPTY...";
                ServiceNotifier notifier = new ServiceNotifier(context, "SETTINGS CAN NOT BE FOUND", "WE ARE UNABLE TO FIND THE USER SETTINGS, AS A RESULT APP MAY MISBEHAVE OR MIGHT BE CRASHED..");
                        notifier.show();
            } else {
                String query = "SELECT SSTOP FROM SETTINGS";
                cursor = sqLiteDatabase.rawQuery(query, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String SSTOP = cursor.getString(0);
                        // The check is case-sensitive: only exactly "YES" stops sending, and any
                        // other value, including "yes", returns "OKAY".
                        if (SSTOP.contentEquals("YES")) {
                                settingsRead = true;
                                result = "ENABLE SMS SENDING FROM ADVANCED SETTINGS...";
                                ServiceNotifier notifier = new ServiceNotifier(context, "ENABLE SMS SENDING FROM ADVANCED SETTINGS", "WE ARE UNABLE TO SEND THE SMS, AS WE FOUND APP IS DISABLED, IF YOU WANT TO START IT AGAIN, START IT FROM ADVANCE SETTINGS OF THE APP..");
                                notifier.show();
                            }
                        else {
                                result = "OKAY";
                                settingsRead = true;
                            }
                } else {
                        // Reached when the count found rows but the cursor has none; the result
                        // stays at the preset message.
                        settingsRead = true;
                        ServiceNotifier notifier = new ServiceNotifier(context, "COULD NOT TRAVERSE THE SETTINGS", "WE ARE UNABLE TO TRAVERSE THE SETTINGS, AS A RESULT APP MAY MISBEHAVE OR MIGHT BE CRASHED..");
                        notifier.show();
                    }
                } else {
                    settingsRead = true;
                    ServiceNotifier notifier = new ServiceNotifier(context, "COULD NOT READ SETTINGS", "WE ARE UNABLE TO READ THE SETTINGS, AS A RESULT APP MAY MISBEHAVE OR MIGHT BE CRASHED..");
                    notifier.show();

                }
            }
        }
        catch (Exception e)
        {
            // A failure in queryNumEntries, or a null SSTOP, leaves settingsRead false and returns
            // "UNKNOWN". A failure inside ServiceNotifier after a branch has set the flag keeps
            // that branch's message.
            if (!settingsRead) {
                result = "UNKNOWN";
            }
            // Reports with the application context, whereas the other readers pass the context as
            // given.
            ErrorReporter error = new ErrorReporter(context.getApplicationContext(), tag);
            error.reportError("API29_ISD1_CRASH");
        }
        finally {
        // The cursor is declared outside the try so that finally closes it on every path.
        if (cursor != null) cursor.close();
        sqLiteDatabase.close();
        databaseHelper.close();
        }

        return result;
    }
    }
