/*
 * Reads the ASK column from the first row of the SETTINGS table in the IPDB database and returns
 * it as text. When the table is empty or the row cannot be read, it returns a status message
 * instead. Each call opens its own DatabaseHelper and connection and closes them in the finally
 * block, so nothing is kept between calls except the context and tag.
 */
package com.zenriza.softs.instapromo;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

final class AskSettingsReader {
    Context context;
    private String tag;
    AskSettingsReader(Context context, String tag)
    {
        this.context = context;
        this.tag = tag;
    }
    /**
     * If an exception is thrown, the result keeps its last value, which is "UNKNOWN" when the
     * failure comes before any branch sets one. The exception is printed and reported under the
     * caller's tag, not rethrown.
     */
    final String readAsk()
    {
        String result = "UNKNOWN";
        DatabaseHelper databaseHelper = new DatabaseHelper(context,"IPDB");
        SQLiteDatabase sqLiteDatabase = databaseHelper.getReadableDatabase();
    try {
        long num_of_entries = DatabaseUtils.queryNumEntries(sqLiteDatabase, "SETTINGS");
        // Rows are counted first, so an empty table yields a message rather than an empty cursor.
        if (num_of_entries == 0L) {
            result = "TABLE IS EMPTY...";
        } else {
            String query = "SELECT ASK FROM SETTINGS";
            Cursor cursor = sqLiteDatabase.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Only the first row is used. A NULL ASK value comes back as null, not as a
                    // message.
                    result = cursor.getString(0);
                } else {
                    result = "COULD NOT READ SETTINGS...";
                }
                cursor.close();
            }
            else { result = "COULD NOT READ SETTINGS..."; }
        }

    }catch(Exception e)
    {
        e.printStackTrace();
        ErrorReporter error = new ErrorReporter(context,tag);
        error.reportError("API29_GP1_CRASH");
    }
        finally {
        sqLiteDatabase.close();
        databaseHelper.close();
    }
        return result;
}
    }
