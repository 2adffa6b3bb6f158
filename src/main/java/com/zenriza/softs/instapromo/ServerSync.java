/*
 * Holds the state shared by one server sync: the context, the device IMEI, the locally stored
 * notification date and the latest reply text. SyncRequest reads imei, SyncResponseListener and
 * SyncErrorListener write serverMessage, and hasAutoSyncRecord fills storedNotifDate from the
 * AUTOSYNC table. isNetworkConnected lets callers check the active network.
 */
package com.zenriza.softs.instapromo;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ServerSync
{
    Context context;

    String storedNotifDate;
    /**
     * Stays "UNKNOWN" until a listener replaces it with the reply body or the error text.
     */
    String serverMessage = "UNKNOWN";

    /**
     * Written to AUTOSYNC.NOTIFDATE by SyncResponseListener on a DEMO or LICENSE reply, so it must
     * be set before the response arrives.
     */
    String notifDate = "";

    String imei;

    private ConnectivityManager connectivityManager;

    ServerSync (Context ccontext, String iimei)
    {
        context = ccontext;
        imei = iimei;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    final Boolean hasAutoSyncRecord()
    {
        Boolean result = false;
        DatabaseHelper mydb = new DatabaseHelper(context, "IPDB");
        SQLiteDatabase db = mydb.getReadableDatabase();
        try
        {
            // Only the first AUTOSYNC row is read. storedNotifDate changes only when true is
            // returned; otherwise it keeps its earlier value, which starts as null.
            if(DatabaseUtils.queryNumEntries(db, "AUTOSYNC") != 0)
            {
                Cursor c = db.rawQuery("SELECT NOTIFDATE FROM AUTOSYNC", null);
                if (c != null && c.moveToFirst())
                {
                    storedNotifDate = c.getString(0);
                    c.close();
                    result = true;
                }
            }
        } catch (Exception e) { e.printStackTrace(); new ErrorReporter(context, imei).reportError("API29_MG2_CRASH"); }
        finally
        {
            db.close(); mydb.close();
        }

        return result;
    }

    final Boolean isNetworkConnected()
    {
        Boolean isConnected = false;
        try
        {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A null active network counts as disconnected, and any exception also leaves the
            // result false.
            isConnected = ( (networkInfo != null) && networkInfo.isConnected() );
        }
        catch (Exception e) { e.printStackTrace(); new ErrorReporter(context, imei).reportError("API29_MG4_CRASH"); }

        return isConnected;
    }
}
