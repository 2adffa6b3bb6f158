/*
 * Handles the server's reply to a sync request: it parses a "#"-separated string, updates the
 * local account rows and may raise a notification. The raw reply is first stored on the shared
 * ServerSync. A DEMO or LICENSE reply then has its fields written to row 1 of USER, AUTOSYNC and
 * SETTINGS in one transaction, and its message is shown as an ongoing notification that opens
 * EventActivity. A reply of exactly "NO_RECORD" resets the user to a demo install. The database
 * opened here is closed in the finally block on every path.
 */
package com.zenriza.softs.instapromo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

final class SyncResponseListener implements com.android.volley.Response.Listener<String>
{
    final ServerSync serverSync;

    SyncResponseListener(ServerSync serversync) { serverSync = serversync; }

    @Override
    public final void onResponse(String obj)
    {
        String response =  obj;
        // Stored before parsing, so callers see the raw reply even when parsing fails.
        serverSync.serverMessage = response;
        DatabaseHelper mydb = new DatabaseHelper(serverSync.context, "IPDB");
        SQLiteDatabase localdb = mydb.getWritableDatabase();

        try
        {
            // Any reply containing "#" is treated as structured, and index 1 chooses the layout. A
            // reply like "x#OTHER#y" matches neither branch, so message stays "UNKNOWN" and
            // nothing is written or shown.
            if(serverSync.serverMessage.contains("#"))
            {
                String message = "UNKNOWN";

                String []splitArray = serverSync.serverMessage.split("#");

                // DEMO layout, e.g. "x#DEMO#inst#area#dealer#phone#msg": index 2 is stored as
                // INSTALL, 3 as AREA, 4 as DEALER, 5 as DEALERPHONE, and 6 is the message. A reply
                // with fewer than seven fields throws before any write, and the outer catch
                // reports it.
                if(splitArray[1].contentEquals("DEMO"))
                {
                    message = splitArray[6];
                    ContentValues cvUSER = new ContentValues();
                    cvUSER.put("AREA", splitArray[3]);
                    cvUSER.put("DEALER", splitArray[4]);
                    cvUSER.put("TYPE", "DEMO");
                    cvUSER.put("INSTALL", splitArray[2]);

                    ContentValues cvAUTOSYNC = new ContentValues();
                    cvAUTOSYNC.put("DEALERPHONE", splitArray[5]);
                    cvAUTOSYNC.put("NOTIFDATE", serverSync.notifDate);

                    ContentValues cvSET = new ContentValues();
                    // LASTTIME records when this reply was handled, as epoch milliseconds in text.
                    cvSET.put("LASTTIME", String.valueOf(System.currentTimeMillis()));

                    // The three updates commit together. An update on "ID=1" changes nothing if
                    // that row is missing; it does not insert one.
                    localdb.beginTransaction();

                    localdb.update("USER", cvUSER, "ID=1" , null);
                    localdb.update("AUTOSYNC", cvAUTOSYNC, "ID=1" , null);
                    localdb.update("SETTINGS", cvSET, "ID=1" , null);

                    localdb.setTransactionSuccessful();
                    localdb.endTransaction();
                }
                else if(splitArray[1].contentEquals("LICENSE"))
                {
                    // The LICENSE layout is shifted by one field: index 2 is stored as KEYGEN,
                    // then 3 INSTALL, 4 AREA, 5 DEALER, 6 DEALERPHONE and 7 the message, so at
                    // least eight fields are needed.
                    message = splitArray[7];
                    ContentValues cvUSER = new ContentValues();
                    cvUSER.put("AREA", splitArray[4]);
                    cvUSER.put("DEALER", splitArray[5]);
                    cvUSER.put("TYPE", "LICENSE");
                    cvUSER.put("INSTALL", splitArray[3]);
                    cvUSER.put("KEYGEN", splitArray[2]);

                    ContentValues cvAUTOSYNC = new ContentValues();
                    cvAUTOSYNC.put("DEALERPHONE", splitArray[6]);
                    cvAUTOSYNC.put("NOTIFDATE", serverSync.notifDate);

                    ContentValues cvSET = new ContentValues();
                    cvSET.put("LASTTIME", String.valueOf(System.currentTimeMillis()));

                    localdb.beginTransaction();

                    localdb.update("USER", cvUSER, "ID=1" , null);
                    localdb.update("AUTOSYNC", cvAUTOSYNC, "ID=1" , null);
                    localdb.update("SETTINGS", cvSET, "ID=1" , null);

                    localdb.setTransactionSuccessful();
                    localdb.endTransaction();
                }

                // "UNAVAILABLE" from the server, or no matching layout, means there is nothing to
                // show; any other message text becomes a notification.
                if(!message.contentEquals("UNKNOWN") && !message.contentEquals("UNAVAILABLE"))
                {
                    try
                    {
                        // NEW_TASK is needed because the context that starts the activity may not
                        // be an activity.
                        Intent intent = new Intent(serverSync.context, EventActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        PendingIntent pIntent = PendingIntent.getActivity(serverSync.context, 1000, intent, 0);

                        Bitmap bm = BitmapFactory.decodeResource(serverSync.context.getResources(), R.drawable.splash);

                        NotificationManager notificationManager = (NotificationManager) serverSync.context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(serverSync.context)
                                .setContentTitle("Insta Promo")
                                .setContentText(message)
                                .setTicker(message)
                                .setSmallIcon(R.drawable.ic_notification);

                        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

                        long[] pattern = {100};

                        mBuilder = mBuilder.setVibrate(pattern)
                                .setLights(Color.RED, 1000, 1000);

                        // An ongoing notification cannot be swiped away, and with no auto-cancel
                        // it stays until a newer one with the same ID replaces it.
                        mBuilder.setOngoing(true);

                        // The large icon and public visibility are applied only from API 21 on;
                        // older versions post the notification without them.
                        if (Build.VERSION.SDK_INT >= 21  && Build.VERSION.SDK_INT < 26)
                        {
                            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

                            mBuilder.setLargeIcon(bm);
                        }
                        else if(Build.VERSION.SDK_INT >= 26)
                        {
                            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

                            mBuilder.setLargeIcon(bm);

                            // This uses the same channel ID as ServiceNotifier; see the note there
                            // on whose name and settings take effect.
                            String channelId = "21121900";

                            NotificationChannel mChannel = new NotificationChannel(channelId, "Insta Promo Notifications", NotificationManager.IMPORTANCE_HIGH);
                            mChannel.setDescription("Channel description");
                            mChannel.enableLights(true);
                            mChannel.setLightColor(Color.RED);
                            mChannel.setVibrationPattern(pattern);
                            mChannel.enableVibration(true);
                            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                            notificationManager.createNotificationChannel(mChannel);
                        }


                        mBuilder.setChannelId("21121900");

                        mBuilder.setContentIntent(pIntent);

                        // The fixed ID 8 makes each new broadcast replace the previous one,
                        // separate from ServiceNotifier's notification.
                        notificationManager.notify(8, mBuilder.build());


                    } catch (Exception e) { e.printStackTrace(); new ErrorReporter(serverSync.context, serverSync.imei).reportError("API29_MG3_CRASH"); }
                }
                else { Log.d("Mongoose : ", "No new broadcast notification from server .. \n"); }
            }
            else if(serverSync.serverMessage.contentEquals("NO_RECORD"))
            {
                // Only an exact "NO_RECORD" reply reaches here. It sets TYPE to DEMO and INSTALL
                // to "01/01/2000" and leaves the other USER columns as they were. Any other reply
                // without "#" is only stored in serverMessage.
                ContentValues cvUSER = new ContentValues();
                cvUSER.put("TYPE", "DEMO");
                cvUSER.put("INSTALL", "01/01/2000");

                localdb.beginTransaction();

                localdb.update("USER", cvUSER, "ID=1" , null);

                localdb.setTransactionSuccessful();
                localdb.endTransaction();
            }

        } catch (Exception e) { e.printStackTrace(); new ErrorReporter(serverSync.context, serverSync.imei).reportError("API29_MG5_CRASH"); }
        finally
        {
            // Closing in finally releases the database on every path, including after a caught
            // parse error.
            localdb.close();
            mydb.close();
        }
    }
}
