package com.zenriza.softs.instapromo;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * Returns the WHATSSENT value from SETTINGS, or "N/A".
 */
final class SentCountReader {
        Context context;
        private String tag;
        SentCountReader(Context context, String tag)
        {
                this.context = context;
                this.tag = tag;
        }
        final String getSentCount()
        {
            String result = "N/A";
            DatabaseHelper databaseHelper = new DatabaseHelper(context, "IPDB");
            SQLiteDatabase sqLiteDatabase = databaseHelper.getReadableDatabase();
            try
            {
                // The emptiness check is made on AUTOSYNC, while the value is read from SETTINGS.
                long check = DatabaseUtils.queryNumEntries(sqLiteDatabase,"AUTOSYNC");
                if(check == 0L)
                {
                    result = "N/A";
                }
                else
                {
                    String query = "SELECT WHATSSENT FROM SETTINGS";
                    Cursor cursor = sqLiteDatabase.rawQuery(query,null);
                    if(cursor != null)
                    {
                        if(cursor.moveToFirst())
                        {
                            // The cursor is closed only inside this branch; when there is no first
                            // row it is left open.
                            result = cursor.getString(0);
                            cursor.close();
                        }
                    }
                }

            } catch (Exception e)
            {
                // Errors are reported, and the result keeps its "N/A" default.
                ErrorReporter error = new ErrorReporter(context, tag);
                error.reportError("API29_GW1_CRASH");
            }
            finally {
                sqLiteDatabase.close();
                databaseHelper.close();
            }
            return result;
        }
    }
