/*
 * Reads the first SETTINGS row to decide how messages are sent, mapping the WHATSTYPE and PHONESMS
 * switches to "DATA", "BOTH", "TEXT" or "WRONG". As a side effect, whenever TODAY differs from the
 * current date, it stores today's date in TODAY and resets the WHATSSENT counter to "0", which
 * SentCountReader reads. The readable and writable handles come from one DatabaseHelper and are
 * all closed in the finally block.
 */
package com.zenriza.softs.instapromo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class SendModeResolver {
    Context context;
    private String tag;

    SendModeResolver(Context context, String tag)
    {
        this.context = context;
        this.tag = tag;
    }

   final String getSendMode()
   {
       String result = "EXCEPTION IN GETWAY...";
       DatabaseHelper databaseHelper = new DatabaseHelper(context,"IPDB");
       SQLiteDatabase sqLiteDatabase = databaseHelper.getReadableDatabase();
       // Both handles are opened before the try, so a failure while opening them propagates to the
       // caller rather than returning the exception message.
       SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
       Cursor cursor = null;
       try
       {
         long num_of_entries = DatabaseUtils.queryNumEntries(sqLiteDatabase,"SETTINGS");
         if(num_of_entries == 0L)
                {
                    result = "TABLE IS EMPTY...";
                }
                else {
                    // Preset, so a null cursor or a query with no rows keeps this message.
                    result = "COULD NOT READ SETTINGS...";
                    String query = "SELECT PHONESMS, WHATSTYPE, TODAY FROM SETTINGS";
                    cursor = sqLiteDatabase.rawQuery(query, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            String PHONESMS = cursor.getString(0);
                            String WHATSTYPE = cursor.getString(1);
                            String TODAY = cursor.getString(2);

                            // reset the daily sent counter when the day has changed
                            String currentdate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
                            // The dates are compared as dd/MM/yyyy text, so TODAY must have been
                            // written in the same format. A null TODAY throws and goes to the
                            // catch.
                            if (currentdate.contentEquals(TODAY)) { Log.d("GT : ","NNTU... \n"); }
                            else {
                                ContentValues updatesent = new ContentValues();
                                updatesent.put("TODAY", currentdate);
                                updatesent.put("WHATSSENT", "0");
                                // setTransactionSuccessful must run before endTransaction, or the
                                // update is rolled back.
                                writableDatabase.beginTransaction();
                                // Only the row with ID 1 is updated.
                                writableDatabase.update("SETTINGS", updatesent, "ID=1", null);
                                writableDatabase.setTransactionSuccessful();
                                writableDatabase.endTransaction();
                            }
                            // For example, WHATSTYPE "ON" with PHONESMS "YES" gives "BOTH". "OFF"
                            // with "NO", or any other spelling such as "on", gives "WRONG".
                            if (WHATSTYPE.contentEquals("ON") && PHONESMS.contentEquals("NO")) {
                                result = "DATA";
                            } else if (WHATSTYPE.contentEquals("ON") && PHONESMS.contentEquals("YES")) {
                                result = "BOTH";
                            } else if (WHATSTYPE.contentEquals("OFF") && PHONESMS.contentEquals("YES")) {
                                result = "TEXT";
                            } else result = "WRONG";
                        }
                    }
                }
       } catch (Exception e)
       {
           // Replaces any mode already chosen, so callers get this message whenever the read or
           // the daily reset fails.
           result = "EXCEPTION IN GETWAY...";
           ErrorReporter error = new ErrorReporter(context,tag);
           error.reportError("API29_GWW1_CRASH");
       }
       finally {
           // The cursor is declared outside the try so that finally can close it on every path.
           if (cursor != null) cursor.close();
           sqLiteDatabase.close();
           writableDatabase.close();
           databaseHelper.close();
       }

    return result;
   }
}
