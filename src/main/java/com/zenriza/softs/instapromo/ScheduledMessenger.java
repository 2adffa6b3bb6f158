/*
 * Runs one pass over the scheduled birthday and service messages in the IPDB database and acts on
 * the entries that are due. processScheduled first calls initNotifications, which reads the
 * licence type and prepares the shared notification builder and channel; only if that succeeds
 * does it walk the DOBSCHEDULAR rows. Due SMS rows go through sendSms, which opens the messaging
 * app with the text filled in. When that starts, the row is moved to its next time or deleted. Due
 * WhatsApp rows go through notifyWhatsApp, which posts a notice that opens WhatsActivity. The
 * per-day totals in the SCHEDULED row are updated together with each SMS row change.
 */
package com.zenriza.softs.instapromo;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class ScheduledMessenger {

    Context context;
    /**
     * Set by initNotifications. The senders use these without a null check, and processScheduled
     * only calls the senders after initNotifications returns true.
     */
    private NotificationManager notificationManager;
    private androidx.core.app.NotificationCompat.Builder notificationBuilder;
    private PendingIntent dummyIntent;
    /**
     * The channel id of every notice, under which the API 26+ channel is created.
     */
    private String channelId = "51";
    private int notificationBase = 51;
    private String status = "UNKNOWN";
    /**
     * notificationId is notificationBase plus notificationCount, and the count grows after each
     * notice, so one instance posts ids 51, 52, 53 and so on without one notice replacing another.
     * A new instance starts again at 51, so its notices replace same-id notices from an earlier
     * pass that are still shown.
     */
    private int notificationId = 0;
    private int notificationCount = 0;
    private String imei;
    /**
     * The licence type, taken from the second '#'-separated part of LicenseChecker2's status. The
     * values UNKNOWN, UNREGISTERED, EXPIRED DEMO and EXPIRED LICENCE block all sending.
     */
    private String licence = "UNKNOWN";

    ScheduledMessenger(Context context, String imei) {
        this.context = context;
        this.imei = imei;
    }

    /**
     * Opens the default messaging app through ACTION_SENDTO with a smsto: address and the text in
     * sms_body, so the message is prefilled rather than sent by this code. A return of true means
     * only that the activity was started. A blocking licence posts a discard notice and returns
     * false, and any exception also returns false.
     */
    private Boolean sendSms(String number, String msg, String type) {
        boolean sent = false;
        try {
            if (licence.contentEquals("UNKNOWN") || licence.contentEquals("UNREGISTERED") || licence.contentEquals("EXPIRED DEMO") || licence.contentEquals("EXPIRED LICENCE")) {
                status = "LICENCE " + licence + " " + type + " SMS DISCARDED";
                notificationBuilder.setContentText(status);
                notificationBuilder.setTicker(status);
                notificationBuilder.setChannelId(channelId);
                notificationId = notificationBase + notificationCount;
                notificationManager.notify(notificationId, notificationBuilder.build());
                notificationCount++;
            } else {
                Uri uri = Uri.parse("smsto:" + number);
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a non-activity context such
                // as a service; without it Android throws there.
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendIntent.putExtra("sms_body", msg);
                context.startActivity(sendIntent);
                status = "TRIED SENDING " + type + " SMS TO :" + number;
                notificationBuilder.setContentText(status);
                notificationBuilder.setTicker(status);
                notificationBuilder.setChannelId(channelId);
                notificationId = notificationBase + notificationCount;
                notificationManager.notify(notificationId, notificationBuilder.build());
                notificationCount++;
                sent = true;
            }
        } catch (Exception ignored) {
            ErrorReporter errorReporter = new ErrorReporter(context, imei);
            errorReporter.reportError("API29_EVS2_CRASH");

        }
        return sent;
    }

    /**
     * Posts an ongoing notice whose tap opens WhatsActivity, with every field of the row and the
     * device id as extras. Unlike sendSms it also returns true on the licence-discard path, and
     * returns false only when an exception occurs. It changes no database row.
     */
    private Boolean notifyWhatsApp(String id, String name, String sms, String number, String date, String nextTime, String type, String repeatAgain, String notifyBefore, String scheduledHour) {
        boolean success = true;
        try {
            if (licence.contentEquals("UNKNOWN") || licence.contentEquals("UNREGISTERED") || licence.contentEquals("EXPIRED DEMO") || licence.contentEquals("EXPIRED LICENCE")) {
                status = "LICENCE " + licence + " " + type + " SMS DISCARDED";
                notificationId = notificationBase + notificationCount;
                notificationBuilder.setContentText(status);
                notificationBuilder.setTicker(status);
                notificationBuilder.setChannelId(channelId);
                notificationManager.notify(notificationId, notificationBuilder.build());
            } else {
                Intent notificationIntent = new Intent(context, WhatsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.putExtra("ID", id);
                notificationIntent.putExtra("SMS", sms);
                notificationIntent.putExtra("NUMBER", number);
                notificationIntent.putExtra("SCHEDULED_DATE", date);
                notificationIntent.putExtra("NEXT_SYSTEM_TIME", nextTime);
                notificationIntent.putExtra("TYPE", type);
                notificationIntent.putExtra("REPEAT_AGAIN", repeatAgain);
                notificationIntent.putExtra("NOTIFY_BEFORE", notifyBefore);
                notificationIntent.putExtra("SCHEDULED_HOUR", scheduledHour);
                notificationIntent.putExtra("IMEI", imei);
                notificationId = notificationBase + notificationCount;
                // The request code is this notice's id. PendingIntents that differ only in extras
                // are otherwise reused, so every WhatsApp notice would open with the first row's
                // extras.
                PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, 0);
                notificationBuilder.setContentIntent(contentIntent);
                notificationBuilder.setOngoing(true);
                status = "{Touch} " + name + " " + type.toLowerCase() + " sms";
                notificationBuilder.setContentText(status);
                notificationBuilder.setTicker(status);
                notificationBuilder.setChannelId(channelId);
                notificationManager.notify(notificationId, notificationBuilder.build());
                // The builder is shared by all later notices. Without this reset, those notices
                // would also be ongoing and would open this row's WhatsActivity.
                notificationBuilder.setContentIntent(dummyIntent).setOngoing(false);
            }
            // Counted on both paths, so the next notice gets a new id.
            notificationCount++;
        } catch (Exception ignored) {
            success = false;
            ErrorReporter errorReporter = new ErrorReporter(context, imei);
            errorReporter.reportError("API29_EVS4_CRASH");

        }
        return success;
    }

    /**
     * Returns true only when the licence was read and the builder, and from API 26 also the
     * channel, were set up. A licence status without a second '#' part throws, so nothing is
     * processed in that pass.
     */
    private Boolean initNotifications() {
        boolean success = false;
        try {
            licence = new LicenseChecker2(context, imei).getLicenseStatus().split("#")[1];
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.splash);
            notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new androidx.core.app.NotificationCompat.Builder(context);
            // Vibration and lights set on the builder apply below API 26. From API 26 the channel
            // settings below govern them instead.
            notificationBuilder.setContentTitle("Insta Promo").setSmallIcon(R.drawable.ic_notification).setVibrate(new long[]{300, 300, 300, 300, 300}).setLights(Color.RED, 1000, 1000).setAutoCancel(true);
            // An empty intent is the default tap action; notifyWhatsApp swaps in a real one for its
            // own notice and then puts this one back.
            dummyIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, new Intent(), 0);
            notificationBuilder.setContentIntent(dummyIntent);
            // Below API 21, neither visibility nor the large icon is set.
            if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 26) {
                notificationBuilder.setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC); //For API 21-25
                notificationBuilder.setLargeIcon(bitmap);
            } else if (Build.VERSION.SDK_INT >= 26) { //For API 26 +
                notificationBuilder.setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC);
                notificationBuilder.setLargeIcon(bitmap);
                NotificationChannel notificationChannel = new NotificationChannel(channelId, "My Notifications", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription("Channel description");
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.setVibrationPattern(new long[]{100});
                notificationChannel.enableVibration(true);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                // Creating a channel again with an existing id does not change the importance,
                // lights or vibration of the channel already there.
                notificationManager.createNotificationChannel(notificationChannel);
            }
            success = true;
        } catch (Exception ignored) {
            ignored.printStackTrace();
            ErrorReporter errorReporter = new ErrorReporter(context, imei);
            errorReporter.reportError("API29_EVS3_CRASH");

        }
        return success;
    }

    /**
     * Walks every DOBSCHEDULAR row once. A row is acted on only when its type is BIRTHDAY or
     * SERVICE, its NEXT_SYSTEM_TIME lies in the past and SEND_AS is WHATSAPP or SMS. The catch
     * sits outside the loop, so an exception on one row, such as a non-numeric time, ends the pass
     * and later rows wait for the next call.
     */
    final void processScheduled() {
        if (initNotifications()) {
            DatabaseHelper databaseHelper = new DatabaseHelper(context, "IPDB");
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            SQLiteDatabase db2 = databaseHelper.getReadableDatabase();
            Cursor cursor = null, cursor2 = null;
            try {
                // Only the first SCHEDULED row is read for the counters, while the writes below go
                // to the row with ID=1.
                cursor = db.rawQuery("SELECT BIRTHDAYS, SERVICES, TODAY FROM SCHEDULED", null);
                int birthdays = 0;
                int service = 0;
                // Formatted as dd/MM/yyyy in the default locale and compared as text with the
                // stored TODAY value.
                @SuppressLint("SimpleDateFormat") String today = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
                // With no SCHEDULED row, both counters start at 0.
                if (cursor != null && cursor.moveToFirst()) {
                    birthdays = Integer.parseInt(cursor.getString(0));
                    service = Integer.parseInt(cursor.getString(1));
                    String storedDay = cursor.getString(2);
                    // the stored counters only count the current day
                    if (!storedDay.contentEquals(today)) {
                        birthdays = 0;
                        service = 0;
                    } else {
                        today = storedDay;
                    }
                }
                cursor2 = db2.rawQuery("SELECT ID, NAME, SMS_TEXT, NUMBER, SCHEDULED_DATE, NEXT_SYSTEM_TIME, SCHEDULED_TYPE, SEND_AS, REPEAT_AGAIN, NOTIFY_BEFORE, SCHEDULED_HOUR FROM DOBSCHEDULAR", null);
                if (cursor2 != null && cursor2.moveToFirst()) {
                    do {
                        String id = cursor2.getString(0);
                        String name = cursor2.getString(1);
                        String sms = cursor2.getString(2);
                        String number = cursor2.getString(3);
                        String scheduledDate = cursor2.getString(4);
                        String nextTime = cursor2.getString(5);
                        String type = cursor2.getString(6);
                        String sendAs = cursor2.getString(7);
                        String repeatAgain = cursor2.getString(8);
                        String notifyBefore = cursor2.getString(9);
                        String scheduledHour = cursor2.getString(10);
                        if (type.contentEquals("BIRTHDAY")) {
                            // A row that isn't due yet is skipped untouched.
                            if (Long.parseLong(nextTime) < System.currentTimeMillis()) {
                                if (sendAs.contentEquals("WHATSAPP")) {
                                    notifyWhatsApp(id, name, sms, number, scheduledDate, nextTime, type, repeatAgain, notifyBefore, scheduledHour);
                                } else if (sendAs.contentEquals("SMS")) {
                                    boolean status = sendSms(number, sms, "BIRTHDAY");
                                    // A failed or blocked send leaves the row unchanged, so it
                                    // stays due and is tried again on the next pass.
                                    if (status) {
                                        Calendar nextBirthdayCalendar = Calendar.getInstance();
                                        nextBirthdayCalendar.setTimeInMillis(Long.parseLong(nextTime));
                                        // The next birthday falls on the same month, day and clock
                                        // time one year later, and only a started send moves it
                                        // forward.
                                        nextBirthdayCalendar.set(Calendar.YEAR, nextBirthdayCalendar.get(Calendar.YEAR) + 1);
                                        long nextBirthdayInMillis = nextBirthdayCalendar.getTimeInMillis();
                                        ContentValues cv = new ContentValues();
                                        cv.put("NEXT_SYSTEM_TIME", String.valueOf(nextBirthdayInMillis));
                                        birthdays++;
                                        ContentValues ss = new ContentValues();
                                        ss.put("BIRTHDAYS", String.valueOf(birthdays));
                                        ss.put("TODAY", today);
                                        // The row's new time and the day's counter are written in
                                        // one transaction so that they commit together.
                                        db.beginTransaction();
                                        db.update("DOBSCHEDULAR", cv, "ID=" + id, null);
                                        db.update("SCHEDULED", ss, "ID=1", null);
                                        db.setTransactionSuccessful();
                                        db.endTransaction();
                                    }
                                }
                            }
                        } else if (type.contentEquals("SERVICE")) {
                            if (Long.parseLong(nextTime) < System.currentTimeMillis()) {
                                if (sendAs.contentEquals("WHATSAPP")) {
                                    notifyWhatsApp(id, name, sms, number, scheduledDate, nextTime, type, repeatAgain, notifyBefore, scheduledHour);
                                } else if (sendAs.contentEquals("SMS")) {
                                    boolean status = sendSms(number, sms, "SERVICE");
                                    if (status) {
                                        // NOTIFY_BEFORE holds day offsets separated by '/', such
                                        // as "2/7". A non-numeric part throws and ends the pass.
                                        String[] days = notifyBefore.split("/");
                                        boolean match = false;
                                        long serviceDay = 0;
                                        for (String day : days) {
                                            int d = Integer.valueOf(day);
                                            Calendar serviceCalendar = Calendar.getInstance();
                                            serviceCalendar.setTimeInMillis(Long.parseLong(nextTime));
                                            long serviceNextTime = serviceCalendar.getTimeInMillis();
                                            serviceCalendar.add(Calendar.DAY_OF_MONTH, -d);
                                            serviceDay = serviceCalendar.getTimeInMillis();
                                            // Subtracting d days moves the time later only when d
                                            // is negative, so match becomes true only for a
                                            // negative offset, and serviceDay then lies after the
                                            // current due time. With offsets such as 2 and 7, no
                                            // entry matches and REPEAT_AGAIN decides what happens
                                            // below.
                                            if (serviceDay > serviceNextTime) {
                                                match = true;
                                                break;
                                            }
                                        }
                                        if (match) {
                                            service++;
                                            ContentValues cv = new ContentValues();
                                            // serviceDay holds the value from the matching offset,
                                            // because the loop breaks there.
                                            cv.put("NEXT_SYSTEM_TIME", String.valueOf(serviceDay));
                                            ContentValues ss = new ContentValues();
                                            ss.put("SERVICES", String.valueOf(service));
                                            ss.put("TODAY", today);
                                            db.beginTransaction();
                                            db.update("DOBSCHEDULAR", cv, "ID=" + id, null);
                                            db.update("SCHEDULED", ss, "ID=1", null);
                                            db.setTransactionSuccessful();
                                            db.endTransaction();
                                        } else {
                                            // A REPEAT_AGAIN of "0" makes the service a one-off:
                                            // after the send the row is deleted, and it is still
                                            // counted.
                                            if (repeatAgain.contentEquals("0")) {
                                                service++;
                                                ContentValues ss = new ContentValues();
                                                ss.put("SERVICES", String.valueOf(service));
                                                ss.put("TODAY", today);
                                                db.beginTransaction();
                                                db.delete("DOBSCHEDULAR", "ID = ?", new String[]{id});
                                                db.update("SCHEDULED", ss, "ID=1", null);
                                                db.setTransactionSuccessful();
                                                db.endTransaction();
                                            } else {
                                                // SCHEDULED_DATE must split into exactly three '/'
                                                // parts. Otherwise nothing is written, the counter
                                                // isn't raised and the row stays due.
                                                String[] arrayScheduledDate = scheduledDate.split("/");
                                                if (arrayScheduledDate.length == 3) {
                                                    // The calendar starts from now, so the year is the
                                                    // current one and the stored year part is not used,
                                                    // and the milliseconds of now remain. Only day,
                                                    // month, hour, minute and second are replaced, and
                                                    // the minus one turns the stored month into
                                                    // Calendar's zero-based MONTH.
                                                    Calendar serviceCalendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
                                                    serviceCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(arrayScheduledDate[0]));
                                                    serviceCalendar.set(Calendar.MONTH, Integer.parseInt(arrayScheduledDate[1]) - 1);
                                                    serviceCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(scheduledHour));
                                                    serviceCalendar.set(Calendar.MINUTE, 0);
                                                    serviceCalendar.set(Calendar.SECOND, 0);
                                                    // Example: 15/03, hour 10, repeat "6", first offset
                                                    // 2 gives SCHEDULED_DATE 15/09 and NEXT_SYSTEM_TIME
                                                    // 13/09 at 10:00. The offset is applied after the
                                                    // date is formatted, so only the time carries it.
                                                    serviceCalendar.add(Calendar.MONTH, Integer.parseInt(repeatAgain));
                                                    @SuppressLint("SimpleDateFormat") String nextDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(serviceCalendar.getTime());
                                                    // Only the first NOTIFY_BEFORE offset is used for
                                                    // the new due time.
                                                    serviceCalendar.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(days[0]));
                                                    long scheduledSystemTime = serviceCalendar.getTimeInMillis();
                                                    service++;
                                                    ContentValues ss = new ContentValues();
                                                    ss.put("SERVICES", String.valueOf(service));
                                                    ss.put("TODAY", today);
                                                    ContentValues cs = new ContentValues();
                                                    cs.put("SCHEDULED_DATE", nextDate);
                                                    cs.put("NEXT_SYSTEM_TIME", String.valueOf(scheduledSystemTime));
                                                    db.beginTransaction();
                                                    db.update("DOBSCHEDULAR", cs, "ID=" + id, null);
                                                    db.update("SCHEDULED", ss, "ID=1", null);
                                                    db.setTransactionSuccessful();
                                                    db.endTransaction();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    } while (cursor2.moveToNext());
                }
            } catch (Exception ignored) {
                // Errors are only reported, and nothing is retried within this pass.
                ErrorReporter errorReporter = new ErrorReporter(context, imei);
                errorReporter.reportError("API29_EVS1_CRASH");

            } finally {
                // Both handles come from one helper and are closed here, with the cursors, even
                // when the pass fails.
                if (cursor != null) cursor.close();
                if (cursor2 != null) cursor2.close();
                db.close();
                db2.close();
                databaseHelper.close();
            }
        }
    }
}
