/*
 * Handles the action sent to this service for one contact. For ACTION_YES it opens the SMS
 * composer, WhatsApp, or both, then posts a result notification, updates the sent counter and time
 * in the SETTINGS table, and rewrites the saved list of contacted numbers. Any other action only
 * dismisses notification 21121900 and records the time. The yes path is chained so each step runs
 * only when the previous one returned true: showNotification, then recordSent, then
 * saveNumbersAndTrim. Failures are caught and passed to ErrorReporter with a per-method code
 * instead of being thrown.
 */
package com.zenriza.softs.instapromo;

import android.Manifest;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, so the fields are
 * never touched concurrently. One instance may serve several queued intents, so values left in
 * fields carry over between them.
 */
public class UserConsent extends IntentService
{
    /**
     * Dialling prefix from the CNTRYCODE extra. The value XX tells openWhatsApp to leave numbers
     * as given.
     */
    private String countryCode;
    /**
     * Lets sendWhatsApp open WhatsApp only once per service instance. Later calls return false
     * without launching anything.
     */
    private Boolean firstWhatsAppSend = true;
    /**
     * Numbers already contacted, taken from the PreviousSent extra. Each number successfully
     * handed to SMS or WhatsApp is added before the list is written to Numbers.txt.
     */
    private ArrayList<String> previousSent;
    /**
     * Phone identifiers used only to tag error reports. Stays null when READ_PHONE_STATE is not
     * granted.
     */
    private String deviceId;
    /**
     * Amount recordSent adds to WHATSSENT. It starts at 0, only sendWhatsApp sets it to 1, and
     * nothing sets it back, so after one WhatsApp attempt every later record on this instance adds
     * one.
     */
    private int sentAdjustment = 0;

    public UserConsent ()
    {
        // The string names the worker thread that IntentService creates.
        super("UserConsent");
    }

    /**
     * Reads WHATSSENT as text from the first SETTINGS row, adds sentAdjustment, and writes the sum
     * plus the current time in milliseconds as LASTTIME into the row with ID=1. Example: a stored
     * 7 with sentAdjustment 1 writes 8; with 0 it writes 7 and only the time changes. Returns true
     * only when the update touched exactly one row. An empty table or an empty cursor returns
     * false without writing.
     */
    private Boolean recordSent()
    {
        int sent;
        DatabaseHelper dbHelper = new DatabaseHelper(this,"IPDB");
        SQLiteDatabase readDB = dbHelper.getReadableDatabase();
        SQLiteDatabase writeDB = dbHelper.getWritableDatabase();

        Boolean result = false;

        try
        {
            if (DatabaseUtils.queryNumEntries(readDB, "SETTINGS") != 0)
            {
                Cursor settingsCursor = readDB.rawQuery("SELECT WHATSSENT FROM SETTINGS", null);
                if (settingsCursor != null)
                {
                    if (settingsCursor.moveToFirst())
                    {
                        String last = settingsCursor.getString(0);
                        // A non-numeric WHATSSENT throws here and lands in the catch, so nothing
                        // is written and the result stays false.
                        int newSent = Integer.parseInt(last);
                        sent = newSent + sentAdjustment;
                        ContentValues values = new ContentValues();
                        String timeString = String.valueOf(System.currentTimeMillis());
                        String sentString = String.valueOf(sent);
                        values.put("LASTTIME", timeString);
                        values.put("WHATSSENT", sentString);
                        // The transaction is marked successful before it ends, so the single
                        // update is committed.
                        writeDB.beginTransaction();
                        int returnResult = writeDB.update("SETTINGS",values,"ID=1",null);
                        writeDB.setTransactionSuccessful();
                        writeDB.endTransaction();
                        if (returnResult == 1)
                        {
                            result = true;
                        }

                        settingsCursor.close();
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter errRep = new ErrorReporter(this, deviceId);
            errRep.reportError("API29_USC5_CRASH");
        } finally {
            // The handles are closed in finally, so a failed parse or update still releases the
            // database.
            writeDB.close();
            readDB.close();
            dbHelper.close();
        }
        return result;
    }

    /**
     * Posts notificationText under notifyID and returns true if no step threw. onHandleIntent
     * records the send only after this returns true.
     */
    private Boolean showNotification(int notifyID, String notificationText)
    {
        Boolean result = false;

        try
        {
            NotificationManager notificationManager =
                    (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears any notification posted with id 113 before the new one is built.
            notificationManager.cancel(113);
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.splash);
            final String CHANNEL_ID = "113";

            NotificationManager notificationNotify =
                    (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
            NotificationCompat.Builder chainedBuilder = notificationBuilder.setContentTitle("Insta Promo").setSmallIcon(R.drawable.ic_notification).setVibrate(new long[]{100}).setLights(Color.RED, 1000, 1000);
            chainedBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            chainedBuilder.setAutoCancel(true);
            PendingIntent result2 = PendingIntent.getActivity(this.getApplicationContext(), 0, new Intent(), 0);
            notificationBuilder.setContentIntent(result2);

            // The large icon and public lock-screen visibility are applied only from Lollipop on.
            // Oreo and later also need the channel registered before notify, or the notification
            // is not shown.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                notificationBuilder.setLargeIcon(icon);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                notificationBuilder.setLargeIcon(icon);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Insta Promo Service", importance);
                notificationChannel.setDescription("Channel description");
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.setVibrationPattern(new long[]{100});
                notificationChannel.enableVibration(true);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                // Registering the same channel id again on later calls does not create a second
                // channel.
                notificationNotify.createNotificationChannel(notificationChannel);
            }

            notificationBuilder.setContentText(notificationText);
            notificationBuilder.setTicker(notificationText);
            // setChannelId is ignored below Oreo, so the same builder works on every version.
            notificationBuilder.setChannelId(CHANNEL_ID);
            notificationNotify.notify(notifyID, notificationBuilder.build());
            result = true;
        } catch (Exception e) {
            ErrorReporter errRep = new ErrorReporter(this, deviceId);
            errRep.reportError("API29_USC2_CRASH");
        }

        return result;
    }

    /**
     * ACTION_SENDTO only opens the SMS composer prefilled with txt. The user still sends the
     * message. True means the activity launch did not throw. Also used by MessageSender.
     */
    static Boolean sendSms(Context context, String deviceId, String phoneNumber, String txt)
    {
        Boolean result = false;
        try {
            // The smsto: URI plus the sms_body extra makes the messaging app open a draft to
            // phoneNumber. NEW_TASK is required because the context may be a service rather than
            // an activity.
            Uri uri = Uri.parse("smsto:"+phoneNumber);
            Intent i = new Intent(Intent.ACTION_SENDTO, uri);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("sms_body", txt);
            context.startActivity(i);
            result = true;
        } catch (Exception e) {
            ErrorReporter errRep = new ErrorReporter(context, deviceId);
            errRep.reportError("API29_USC3_CRASH");
        }
        return result;
    }

    /**
     * Overwrites Numbers.txt with every number in previousSent, each followed by a space. The file
     * is deleted again once the list reaches the repeat limit. Also used by MessageSender.
     */
    static Boolean saveNumbersAndTrim(Context context, String deviceId, ArrayList<String> previousSent)
    {
        DatabaseHelper dbHelper = new DatabaseHelper(context,"IPDB");
        SQLiteDatabase readDB = dbHelper.getReadableDatabase();
        Boolean result = false;

        try
        {
            // A fresh FileWriter truncates Numbers.txt, so each call replaces the whole file
            // rather than appending to it.
            File file = new File(context.getFilesDir() + "/","Numbers.txt");
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            for (int i = 0; i < previousSent.size(); i++)
            {
                writer.write(previousSent.get(i));
                writer.write(" ");
            }
            writer.flush();
            writer.close();

            if (DatabaseUtils.queryNumEntries(readDB, "SETTINGS") != 0)
            {
                Cursor settingsRepeat = readDB.rawQuery("SELECT REPEAT FROM SETTINGS",null);
                if (settingsRepeat != null)
                {
                    if (settingsRepeat.moveToFirst())
                    {
                        String repeat = settingsRepeat.getString(0);
                        // Drop the saved numbers once their count reaches the repeat limit
                        if (!(repeat.contentEquals("OFF")))
                        {
                            // REPEAT is counted in hundreds. REPEAT 3 gives a limit of 300, so a
                            // list of 300 or more numbers deletes the file that was just written.
                            // A value that is neither OFF nor an integer throws here and is
                            // reported. The method then returns false with the file already
                            // written.
                            int repeatNumber = Integer.parseInt(repeat)*100;
                            if (previousSent.size() >= repeatNumber)
                            {
                                file.delete();
                            }
                        }
                        settingsRepeat.close();
                    }
                }
            }
            // True even when the file was deleted; it only means that no step threw.
            result = true;
        } catch (Exception e) {
            ErrorReporter errRep = new ErrorReporter(context, deviceId);
            errRep.reportError("API29_USC6_CRASH");
        } finally {
            readDB.close();
            dbHelper.close();
        }

        return result;
    }

    private Boolean sendWhatsApp(String number, String txt)
    {
        // Set before the once-only check, so recordSent counts one extra send even when WhatsApp
        // fails to open or is skipped as a repeat call.
        sentAdjustment = 1;
        Boolean result = false;
        if (firstWhatsAppSend)
        {
            firstWhatsAppSend = false;
            result = openWhatsApp(this, deviceId, countryCode, number, txt);
        }
        return result;
    }

    /**
     * Opens WhatsApp, or WhatsApp Business, on a wa.me link with txt for number. Also used by
     * MessageSender.
     */
    static Boolean openWhatsApp(Context context, String deviceId, String countryCode, String number, String txt)
    {
        Boolean result = false;
        try {
            String sendNumber = number;

            // Example with countryCode 44: 7700900123 becomes 447700900123, and +447700900123 has
            // its plus removed to give the same digits. XX keeps the number as given. A null
            // countryCode throws here and is reported.
            if (!countryCode.contentEquals("XX"))
            {
                if (number.contains("+"))
                {
                    sendNumber = number.replace("+","");
                }
                else
                {
                    sendNumber = countryCode + number;
                }
            }

            PackageManager pm=context.getPackageManager();

            Intent sendIntent = new Intent("android.intent.action.VIEW");
            // The text is URL-encoded so that spaces and symbols survive in the query string.
            String url = "https://wa.me/" + sendNumber + "?text=" + URLEncoder.encode(txt, "UTF-8");
            sendIntent.setPackage("com.whatsapp");
            sendIntent.setData(Uri.parse(url));
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent sendIntentb = new Intent("android.intent.action.VIEW");
            sendIntentb.setPackage("com.whatsapp.w4b");
            sendIntentb.setData(Uri.parse(url));
            sendIntentb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The consumer app is preferred. The business app is tried only when the first cannot
            // resolve the link. When neither can, the method returns false without a report.
            if (sendIntent.resolveActivity(pm) == null)
            {
                if (sendIntentb.resolveActivity(pm) != null)
                {
                    context.startActivity(sendIntentb);
                    result = true;
                }
            }
            else
            {
                context.startActivity(sendIntent);
                result = true;
            }
        } catch (Exception e) {
            ErrorReporter errRep = new ErrorReporter(context, deviceId);
            errRep.reportError("API29_USC4_CRASH");
        }
        return result;
    }

    @Override
    public void onHandleIntent(Intent intent)
    {
        try
        {
            // Below Marshmallow the single getDeviceId() is used. From Marshmallow on, the
            // per-slot values for slots 1 and 2 are joined with #, for example A#B, or null#B when
            // a slot returns null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                {
                    TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                    deviceId = telephonyManager.getDeviceId();
                }
            }
            else
            {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                {
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    String deviceIdSim1 = telephonyManager.getDeviceId(1);
                    String deviceIdSim2 = telephonyManager.getDeviceId(2);
                    deviceId = deviceIdSim1 + "#" + deviceIdSim2;
                }
            }

            // Only ACTION_YES sends anything. The other two branches do the same
            // dismiss-and-record work.
            String action = intent.getAction();

            if ("ACTION_YES".equals(action))
            {
                NotificationManager notificationManager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(21121900);

                // If the PreviousSent extra is absent, the list is null and the first add throws.
                // The catch then reports USC1, and no result notification, counter update or file
                // write follows.
                previousSent = intent.getStringArrayListExtra("PreviousSent");
                String uriName = intent.getStringExtra("UriName");
                String uriNumber = intent.getStringExtra("UriNumber");
                String getTheWay = intent.getStringExtra("GetTheWay");
                countryCode = intent.getStringExtra("CNTRYCODE");
                String textSet = intent.getStringExtra("TextSet");
                // When NotifyId is absent, 0 is used as the notification id.
                int notifyID = intent.getIntExtra("NotifyId",0);
                Boolean smsResult;
                Boolean whatsResult;
                // Stays unchanged when GetTheWay matches none of TEXT, DATA or BOTH. The
                // notification and counter update still run in that case. A null GetTheWay throws
                // on the first comparison.
                String message = "UNEXPECTED GETWAY RESPONSE..";

                if (getTheWay.contentEquals("TEXT"))
                {
                    smsResult = sendSms(this, deviceId, uriNumber, textSet);
                    if (!smsResult)
                    {
                        message = "FAILED TO OPEN SMS TO " + uriName;
                    }
                    else
                    {
                        message = "TRIED TO SMS " + uriName;
                        previousSent.add(uriNumber);
                    }
                }
                else if (getTheWay.contentEquals("DATA"))
                {
                    whatsResult = sendWhatsApp(uriNumber, textSet);
                    if (!whatsResult)
                    {
                        message = "UNABLE TO WHATSAPP " + uriName;
                    }
                    else
                    {
                        message = "TRYING TO WHATSAPP " + uriName;
                        previousSent.add(uriNumber);
                    }
                }
                else if (getTheWay.contentEquals("BOTH"))
                {
                    // The message and the added number follow only the SMS result. WhatsApp is
                    // then opened and its result is not checked.
                    smsResult = sendSms(this, deviceId, uriNumber, textSet);
                    if (!smsResult)
                    {
                        message = "FAILED SMS AND WHATSAPP TO " + uriName;
                    }
                    else
                    {
                        message = "TRIED SMS AND WHATSAPP TO " + uriName;
                        previousSent.add(uriNumber);
                    }
                    whatsResult = sendWhatsApp(uriNumber, textSet);
                }

                // Each step runs only if the previous one returned true. A failed notification
                // therefore leaves both the counter and Numbers.txt unchanged.
                Boolean showResult = showNotification(notifyID, message);
                if (showResult)
                {
                    Boolean recordResult = recordSent();
                    if (recordResult)
                    {
                        saveNumbersAndTrim(this, deviceId, previousSent);
                    }
                }
            }
            else if ("ACTION_NO".equals(action))
            {
                NotificationManager notificationManager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(21121900);
                // Updates LASTTIME. WHATSSENT grows only if an earlier WhatsApp attempt on this
                // instance left sentAdjustment at 1.
                recordSent();
            }
            else
            {
                // Any other action, including a null one, is handled like ACTION_NO.
                NotificationManager notificationManager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(21121900);
                recordSent();
            }
        } catch (Exception e) {
            ErrorReporter errRep = new ErrorReporter(this, deviceId);
            errRep.reportError("API29_USC1_CRASH");
        }
    }
}
