/*
 * Opens a scheduled birthday or service message as a WhatsApp chat and moves that schedule's
 * stored row forward, all within onCreate. The launch intent carries the schedule as string
 * extras, which onCreate copies into fields. It then checks SETTINGS and the daily counters
 * through loadScheduleState, reads the country code, builds a wa.me link and targets whichever of
 * the two WhatsApp packages resolves. Before launching, updateBirthdayEvent or updateServiceEvent
 * rewrites the DOBSCHEDULAR row and SCHEDULED row 1 in one transaction, and WhatsApp is opened
 * only when that write succeeds. Failures surface as a notification carrying a status message, and
 * the activity then calls finish().
 */
package com.zenriza.softs.instapromo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WhatsActivity extends AppCompatActivity {

    /**
     * Notification objects built in onCreate and reused both by the failed-update notices and by
     * the finally block that posts the final status.
     */
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    NotificationChannel notificationChannel;
    /**
     * channelId names the Android O channel and is also set on each posted notification.
     * statusMessage stays "UNKNOWN" unless a branch of onCreate records a problem, and the finally
     * block posts only when it has changed.
     */
    String channelId = "20", statusMessage = "UNKNOWN";
    /**
     * Except countryCode, these are overwritten from the launch intent in onCreate, and a missing
     * extra leaves null rather than "UNKNOWN". countryCode is replaced by loadCountryCode, and
     * "XX" there means no country has been chosen.
     */
    public String phoneNumber = "UNKNOWN", smsText= "UNKNOWN", eventType= "UNKNOWN", nextSystemTime= "UNKNOWN", imei= "UNKNOWN",
            countryCode= "XX";
    /**
     * Schedule fields from the intent: repeatAgain is a month count with "0" for a one-off event,
     * notifyBefore is a "/"-separated list of day counts, scheduledDate is dd/MM/yyyy and
     * scheduledHour is an hour of day.
     */
    private String repeatAgain, notifyBefore, scheduledDate, scheduledHour, scheduleId;
    /**
     * Per-day counters of handled events. loadScheduleState fills them, together with today, from
     * SCHEDULED, and the update methods increment them and write them back. It must therefore run
     * first, or the counts restart at zero and an empty TODAY is stored.
     */
    public int birthdayCount=0, serviceCount=0;
    public String today = "";

    /**
     * Advances or removes a SERVICE schedule and bumps the services counter, returning true only
     * when a branch committed its writes. The branches are tried in order: a notify-before entry
     * landing later than the stored time, then a non-zero repeat, then deletion of the one-off
     * row.
     */
    private Boolean updateServiceEvent(){
        DatabaseHelper dbhelper = new DatabaseHelper(WhatsActivity.this, "IPDB");
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        boolean result = false;
        try
        {
            // "7/1" gives the entries 7 and 1. A non-numeric entry makes valueOf throw, the catch
            // reports it and the method returns false.
            String[] typeArray = notifyBefore.split("/");

            boolean notify = false;
            long systemTime = 0;
            for(int i=0;i<typeArray.length;i++)
            {
                int dayCount= Integer.valueOf(typeArray[i]);

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(Long.parseLong(nextSystemTime));
                long calendarNextTimeCopy = calendar.getTimeInMillis();

                // Subtracting dayCount days lands after the stored time only for a negative entry.
                // With "-2" the time moves two days later, notify is set and the loop stops, while
                // 7 or 0 never trigger it.
                calendar.add(Calendar.DATE,-dayCount);
                systemTime = calendar.getTimeInMillis();

                if(systemTime > calendarNextTimeCopy )
                {
                    notify=true;
                    break;
                }
            }

            if(notify)
            {
                ++serviceCount;

                ContentValues cv = new ContentValues();
                cv.put("NEXT_SYSTEM_TIME", String.valueOf(systemTime));

                ContentValues cv2 = new ContentValues();
                cv2.put("SERVICES", String.valueOf(serviceCount));
                cv2.put("TODAY", today);

                // Both updates commit together. SCHEDULED is addressed as row 1, so an empty
                // SCHEDULED table leaves the counters unsaved while result still becomes true.
                db.beginTransaction();
                db.update("DOBSCHEDULAR", cv, "ID = ?", new String[] {String.valueOf(scheduleId)});
                db.update("SCHEDULED", cv2, "ID=1", null);
                db.setTransactionSuccessful();
                db.endTransaction();
                result = true;
            }
            else if(!repeatAgain.contentEquals("0"))
            {
                //REPEATING EVENT: MOVE THE SCHEDULE FORWARD BY THE REPEAT INTERVAL IN MONTHS
                String[] extractDate = scheduledDate.split("/");
                // A date without exactly three parts skips this branch and leaves result false, so
                // onCreate posts the failed-update notice.
                if(extractDate.length==3)
                {
                    // Only the day and month come from the stored date, so the year is the current
                    // one. With 15/02, hour 9 and repeatAgain "3", the calendar ends on 15 May of
                    // this year at 09:00:00.
                    Calendar calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
                    calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(extractDate[0]));
                    calendar.set(Calendar.MONTH, Integer.parseInt(extractDate[1])-1);
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(scheduledHour));
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND,0);
                    calendar.add(Calendar.MONTH, Integer.parseInt(repeatAgain));

                    String newScheduledDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(calendar.getTime());

                    // The first notifyBefore entry is taken as days before the new scheduled date
                    // once it is formatted. With "3", the next time is 12/05 while SCHEDULED_DATE
                    // stays 15/05.
                    calendar.add(Calendar.DATE,-Integer.parseInt(typeArray[0]));
                    long newSystemTime = calendar.getTimeInMillis();
                    ++serviceCount;

                    ContentValues cv = new ContentValues();
                    cv.put("SCHEDULED_DATE", newScheduledDate);
                    cv.put("NEXT_SYSTEM_TIME", String.valueOf(newSystemTime));

                    ContentValues cv2 = new ContentValues();
                    cv2.put("SERVICES", String.valueOf(serviceCount));
                    cv2.put("TODAY", today);

                    db.beginTransaction();
                    db.update("DOBSCHEDULAR", cv, "ID = ?", new String[] {String.valueOf(scheduleId)});
                    db.update("SCHEDULED", cv2, "ID=1", null);
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    result = true;
                }
            }
            else
            {
                // Neither a notify hit nor a repeat: the one-off row is deleted in the same
                // transaction that saves the counter, so it is never launched again.
                ++serviceCount;
                ContentValues cv = new ContentValues();
                cv.put("SERVICES", String.valueOf(serviceCount));
                cv.put("TODAY", today);

                db.beginTransaction();
                db.delete("DOBSCHEDULAR","ID = ?",new String[] {scheduleId});
                db.update("SCHEDULED", cv, "ID=1", null);
                db.setTransactionSuccessful();
                db.endTransaction();
                result = true;
            }
        }
        catch (Exception e) {
            // Any exception, including a parse failure in the branches above, is reported with
            // this tag, and the method returns false. The finally block then closes the connection
            // and the helper.
            new ErrorReporter(getApplicationContext(),imei).reportError("API29_WHA2_CRASH");
        }
        finally {
            db.close();
            dbhelper.close();
        }

        return result;
    }

    /**
     * Moves a BIRTHDAY schedule on by one calendar year and saves it, with the incremented
     * birthday counter, in one transaction. True means the transaction committed.
     */
    private Boolean updateBirthdayEvent(){
        DatabaseHelper dbhelper = new DatabaseHelper(WhatsActivity.this, "IPDB");
        SQLiteDatabase db = dbhelper.getWritableDatabase();

        boolean result = false;
        try
        {
            Calendar calendar = Calendar.getInstance();
            // nextSystemTime holds epoch milliseconds as a string. A null or non-numeric value
            // throws in parseLong, which is reported, and the method returns false.
            calendar.setTimeInMillis(Long.parseLong(nextSystemTime));

            ++birthdayCount;
            // Only the year changes, so a time on 15 May at 09:00 becomes 15 May of the following
            // year at 09:00.
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR)+1);
            long newSystemTime = calendar.getTimeInMillis();

            ContentValues cv = new ContentValues();
            cv.put("NEXT_SYSTEM_TIME", String.valueOf(newSystemTime));

            ContentValues cv2 = new ContentValues();
            cv2.put("BIRTHDAYS", String.valueOf(birthdayCount));
            cv2.put("TODAY", today);

            db.beginTransaction();
            db.update("DOBSCHEDULAR", cv, "ID = ?", new String[] {String.valueOf(scheduleId)});
            db.update("SCHEDULED", cv2, "ID=1", null);
            db.setTransactionSuccessful();
            db.endTransaction();
            result = true;
        }
        catch (Exception e) {
            new ErrorReporter(getApplicationContext(),imei).reportError("API29_WHA3_CRASH");
        }
        finally {
            db.close();
            dbhelper.close();
        }

        return result;
    }

    /**
     * Loads the daily counters and today from SCHEDULED and returns true only when SETTINGS holds
     * at least one row. When it returns false, onCreate stops with "CAN NOT READ SETTINGS".
     */
    private Boolean loadScheduleState(){

        DatabaseHelper dbhelper = new DatabaseHelper(WhatsActivity.this, "IPDB");
        SQLiteDatabase rdb = dbhelper.getReadableDatabase();
        SQLiteDatabase wdb = dbhelper.getWritableDatabase();

        boolean result = false;
        Cursor cursor = null;
        try
        {
            // Only the first row is read. A null count column makes parseInt throw, which is
            // reported and returns false.
            cursor = wdb.rawQuery("SELECT BIRTHDAYS, SERVICES, TODAY FROM SCHEDULED", null);

            // Formatted in the same dd/MM/yyyy pattern as the stored TODAY, so a plain string
            // comparison decides whether the day has changed.
            String todayDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());

            if(cursor != null && cursor.moveToFirst())
            {
                //When a control condition is met, take the row and set the controls
                birthdayCount = Integer.parseInt(cursor.getString(0));
                serviceCount = Integer.parseInt(cursor.getString(1));

                // The stored counts are today's only while the row's TODAY is today.
                today = cursor.getString(2);
                // When the row was last written on an earlier day, both counters restart at zero
                // and today becomes the current date, which the next update writes back.
                if(!today.contentEquals(todayDate))
                {
                    //We reset the daily count
                    today = todayDate;
                    birthdayCount=0;
                    serviceCount=0;
                }
            }
            else
            {
                //Empty table just initialize the controls
                birthdayCount = 0;
                serviceCount = 0;
                today = todayDate;
            }

            long count = DatabaseUtils.queryNumEntries(rdb, "SETTINGS");
            if (count != 0)
            {
                result = true;
            }
        }
        catch (Exception e) {
            new ErrorReporter(getApplicationContext(),imei).reportError("API29_WHA4_CRASH");
        }
        finally {
            if (cursor != null) cursor.close();
            wdb.close();
            rdb.close();
            dbhelper.close();
        }

        return result;
    }

    /**
     * Reads the country code of the first USER row. True means a row exists, even when its code
     * is still the default "XX".
     */
    private Boolean loadCountryCode(){
        DatabaseHelper dbhelper = new DatabaseHelper(WhatsActivity.this, "IPDB");
        SQLiteDatabase rdb = dbhelper.getReadableDatabase();

        boolean result = false;
        try
        {
            Cursor c = rdb.rawQuery("SELECT CNTRYCODE FROM USER", null);
            // With no USER row, the result stays false and countryCode keeps "XX", so onCreate
            // reports "CAN NOT TRAVERSE SETTINGS".
            if(c != null && c.moveToFirst())
            {
                countryCode = c.getString(0);
                c.close();
                result = true;
            }
        }
        catch (Exception e) {
            new ErrorReporter(getApplicationContext(),imei).reportError("API29_WHA5_CRASH");
        }
        finally {
            rdb.close();
            dbhelper.close();
        }

        return result;
    }

    /**
     * Runs the whole send attempt in one pass: a connectivity check, reading the intent extras,
     * setting up the notification, and then the database checks and WhatsApp launch inside a try
     * whose finally block posts any status and finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whats);

        //CONNECTIVITY CONTROL
        boolean connected=false;
        ConnectivityManager connec = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // The message is opened only when mobile data or Wi-Fi is connected; a device without one
        // of them has no info for it.
        NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // && binds tighter than ||, so each network is null-checked before its state is read.
        if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED || wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)
        {
            connected=true;
        }
        if(connected)
        {
            //ACQUIRE DATA
            scheduleId = getIntent().getStringExtra("ID");
            smsText = getIntent().getStringExtra("SMS");
            phoneNumber = getIntent().getStringExtra("NUMBER");
            scheduledDate = getIntent().getStringExtra("SCHEDULED_DATE");
            nextSystemTime = getIntent().getStringExtra("NEXT_SYSTEM_TIME");
            eventType = getIntent().getStringExtra("TYPE");
            repeatAgain = getIntent().getStringExtra("REPEAT_AGAIN");
            notifyBefore = getIntent().getStringExtra("NOTIFY_BEFORE");
            scheduledHour = getIntent().getStringExtra("SCHEDULED_HOUR");
            imei = getIntent().getStringExtra("IMEI");

            //NOTIFY USER ON SCHEDULED EXECUTION
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.splash);
            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setContentTitle("Insta Promo")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setVibrate(new long[] { 100 })
                    .setLights(Color.RED, 1000, 1000)
                    .setAutoCancel(true);

            // Public visibility and the large icon are applied on every version from Lollipop up. On
            // Android O and later, importance comes from the channel created below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                notificationBuilder.setLargeIcon(bitmap);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                notificationBuilder.setLargeIcon(bitmap);

                notificationChannel = new NotificationChannel(channelId, "My Notifications", NotificationManager.IMPORTANCE_HIGH);

                // Configure the notification channel.
                notificationChannel.setDescription("Channel description");
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.setVibrationPattern(new long[]{100});
                notificationChannel.enableVibration(true);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                notificationManager.createNotificationChannel(notificationChannel);
            }

            //OPEN THE MESSAGE IN WHATSAPP
            try {

                // SETTINGS must have a row, and USER must hold a country other than "XX", before
                // any link is built. Each failed check stops with its own status message.
                boolean scheduleState = loadScheduleState();
                if(scheduleState){

                    boolean countryLoaded = loadCountryCode();
                    if(countryLoaded){
                        if(!countryCode.contentEquals("XX")){
                            //ADD COUNTRY CODE TO PHONE NUMBER
                            if(phoneNumber.contains("+"))
                                phoneNumber = phoneNumber.replace("+","");
                            else
                                phoneNumber = countryCode+phoneNumber;

                            //BUILD THE WHATSAPP VIEW INTENT WITH THE MESSAGE TEXT
                            PackageManager packageManager = getApplicationContext().getPackageManager();
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            // URLEncoder encodes the text as UTF-8 form data, turning spaces into
                            // "+", so "Hi there" is sent as "Hi+there".
                            String url = "https://wa.me/"+phoneNumber+"?text="+ URLEncoder.encode(smsText, "UTF-8");
                            i.setPackage("com.whatsapp");
                            i.setData(Uri.parse(url));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            // The consumer WhatsApp package is tried first. When no activity
                            // resolves, the same intent is retargeted to the business package in
                            // the else branch.
                            if (i.resolveActivity(packageManager) != null)
                            {

                                // The schedule is rewritten before the chat opens, and WhatsApp
                                // starts only if that write returned true. A failed write posts a
                                // notice and sets statusMessage, so the finally block posts it
                                // again under the same id 20, replacing the first notice.
                                if(eventType.contentEquals("BIRTHDAY"))
                                {
                                    boolean updated = updateBirthdayEvent();
                                    if(!updated){
                                        statusMessage="FAILED TO UPDATE BIRTHDAY EVENT..";

                                        notificationBuilder.setContentText(statusMessage);
                                        notificationBuilder.setTicker(statusMessage);
                                        notificationBuilder.setChannelId(channelId);
                                        notificationManager.notify(20, notificationBuilder.build());
                                    }
                                    else
                                    {
                                        getApplicationContext().startActivity(i);
                                    }

                                }
                                else if(eventType.contentEquals("SERVICE"))
                                {
                                    boolean updated = updateServiceEvent();
                                    if(!updated){
                                        statusMessage="FAILED TO UPDATE SERVICE EVENT..";

                                        notificationBuilder.setContentText(statusMessage);
                                        notificationBuilder.setTicker(statusMessage);
                                        notificationBuilder.setChannelId(channelId);
                                        notificationManager.notify(20, notificationBuilder.build());
                                    }
                                    else
                                    {
                                        getApplicationContext().startActivity(i);
                                    }
                                }
                                else
                                    finish();


                            }
                            else {
                                // The same intent is now aimed at the business app, with identical
                                // data and flags, and the same event handling follows.
                                i.setPackage("com.whatsapp.w4b");
                                i.setData(Uri.parse(url));
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (i.resolveActivity(packageManager) != null)
                                {
                                    if(eventType.contentEquals("BIRTHDAY"))
                                    {
                                        boolean updated = updateBirthdayEvent();
                                        if(!updated){
                                            statusMessage="FAILED TO UPDATE BIRTHDAY EVENT..";


                                            notificationBuilder.setContentText(statusMessage);
                                            notificationBuilder.setTicker(statusMessage);
                                            notificationBuilder.setChannelId(channelId);
                                            notificationManager.notify(20, notificationBuilder.build());
                                        }
                                        else{
                                            getApplicationContext().startActivity(i);
                                        }
                                    }
                                    else if(eventType.contentEquals("SERVICE"))
                                    {
                                        boolean updated = updateServiceEvent();
                                        if(!updated){
                                            statusMessage="FAILED TO UPDATE SERVICE EVENT..";


                                            notificationBuilder.setContentText(statusMessage);
                                            notificationBuilder.setTicker(statusMessage);
                                            notificationBuilder.setChannelId(channelId);
                                            notificationManager.notify(20, notificationBuilder.build());
                                        }
                                        else
                                        {
                                            getApplicationContext().startActivity(i);
                                        }
                                    }
                                    else
                                        finish();
                                }
                                else
                                    statusMessage="COULD NOT START WHATSAPP";
                            }
                        }
                        else
                            statusMessage="TAP COUNTRY IN ADVANCED SETTINGS";
                    }
                    else
                        statusMessage="CAN NOT TRAVERSE SETTINGS";
                }
                else
                    statusMessage="CAN NOT READ SETTINGS";

            }
            catch (Exception e)
            {
                // Any exception in the block is reported here, and statusMessage keeps its value.
                // A crash before any status was set therefore posts nothing.
                new ErrorReporter(getApplicationContext(),imei).reportError("API29_WHA1_CRASH");
            }
            finally {
                // The path that successfully launched WhatsApp leaves "UNKNOWN", so no
                // notification is posted for it.
                if(!statusMessage.contentEquals("UNKNOWN")) {
                    notificationBuilder.setContentText(statusMessage);
                    notificationBuilder.setTicker(statusMessage);
                    notificationBuilder.setChannelId(channelId);
                    notificationManager.notify(20, notificationBuilder.build());
                }

                NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification 51 is cleared after every online attempt, whether or not the chat
                // was opened.
                nMgr.cancel(51);
                finish();
            }

        }
        else
        {
            // Offline, nothing is read or written, so the schedule row stays unchanged.
            Toast.makeText(WhatsActivity.this," INTERNET IS NECESSARY ",Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
