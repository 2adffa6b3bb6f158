/*
 * Reads the single summary row of the SCHEDULED table and returns its BIRTHDAYS and SERVICES
 * values joined by "#". Each call opens the "IPDB" database and closes it before returning, so
 * callers get a plain string and hold no database handle.
 */
package com.zenriza.softs.instapromo;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

final class ScheduleReader
{
    Context context;
    private String imei;

    ScheduleReader(Context context, String imei)
    {
        this.context = context;
        this.imei = imei;
    }

    final String getScheduleSummary()
    {
        // Returned unchanged when the table is empty, no row can be read, or the query throws.
        String  scheduleSummary = "0#0";
        DatabaseHelper mydb = new DatabaseHelper(context, "IPDB");
        SQLiteDatabase db = mydb.getReadableDatabase();

        try
        {
            // Counting rows first skips the query on an empty table, and only the first row is
            // used: BIRTHDAYS "3" and SERVICES "5" give "3#5". A NULL column becomes the text
            // "null".
            if(DatabaseUtils.queryNumEntries(db, "SCHEDULED") != 0)
            {
                Cursor  cursor = db.rawQuery("SELECT BIRTHDAYS, SERVICES FROM SCHEDULED", null);
                if  (cursor != null &&  cursor.moveToFirst())
                {
                    scheduleSummary = cursor.getString(0)  +  "#"  +  cursor.getString(1);
                    cursor.close();
                }
            }
        }
        catch (Exception e)  {   new ErrorReporter(context, imei).reportError("API29_SDS1_CRASH"); }
        finally
        {
            db.close();  mydb.close();
        }

        return scheduleSummary;
    }
}
