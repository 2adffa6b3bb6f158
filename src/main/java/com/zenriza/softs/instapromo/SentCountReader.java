/*
 * Returns the WHATSSENT counter from the first SETTINGS row as text, or "N/A" when the table is
 * empty or has no readable row. SendModeResolver resets this counter to "0" whenever the stored
 * day changes. One connection is opened and closed per call.
 */
package com.zenriza.softs.instapromo;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

final class SentCountReader {
        Context context;
        private String tag;
        SentCountReader(Context context, String tag)
        {
                this.context = context;
                this.tag = tag;
        }
        /**
         * Errors are reported under tag and swallowed. The result then stays "N/A" unless the
         * column had already been read.
         */
        final String getSentCount()
        {
            String result = "N/A";
            DatabaseHelper databaseHelper = new DatabaseHelper(context, "IPDB");
            SQLiteDatabase sqLiteDatabase = databaseHelper.getReadableDatabase();
            Cursor cursor = null;
            try
            {
                long check = DatabaseUtils.queryNumEntries(sqLiteDatabase,"SETTINGS");
                if(check == 0L)
                {
                    // Keeps the preset value, so an empty table and a missing row both return
                    // "N/A".
                    result = "N/A";
                }
                else
                {
                    String query = "SELECT WHATSSENT FROM SETTINGS";
                    cursor = sqLiteDatabase.rawQuery(query,null);
                    if(cursor != null)
                    {
                        if(cursor.moveToFirst())
                        {
                            // The column is returned as stored text; a NULL value yields null, not
                            // "N/A".
                            result = cursor.getString(0);
                        }
                    }
                }

            } catch (Exception e)
            {
                ErrorReporter error = new ErrorReporter(context, tag);
                error.reportError("API29_GW1_CRASH");
            }
            finally {
                if (cursor != null) cursor.close();
                sqLiteDatabase.close();
                databaseHelper.close();
            }
            return result;
        }
    }
