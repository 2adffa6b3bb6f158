/*
 * Checks the sending pass that a battery-change broadcast sets off after RunnerService is created.
 * Due rows are inserted straight into DOBSCHEDULAR; an SMS row opens the SMS composer, while a
 * WhatsApp row posts a notification whose intent opens WhatsActivity, which then opens the chat.
 * After a pass, sends are counted in the schedule summary and each row's NEXT_SYSTEM_TIME is moved
 * to its next date, so a later pass sends nothing. Every test registers first so the app has a
 * user and settings to read.
 */
package com.zenriza.softs.instapromo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Job 12: on a battery change, today's scheduled messages go out. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledSendTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Static and increased after every broadcast, so successive battery intents never carry the
     * same level.
     */
    private static int level = 10;

    @Before
    public void registerAndOpenTheScheduleScreen() {
        AppDriver.open(AppDriver.registered().get(), R.id.Schedule_Sms);
        Robolectric.buildService(RunnerService.class).create();
        // Activities started while registering and opening screens are cleared, so
        // getNextStartedActivity later returns only what the sending pass opens.
        shadowOf(app).clearNextStartedActivities();
    }

    /** A birthday whose hour has come, as the schedule screen stores it. */
    private void dueBirthday(String sendAs) {
        // Birthdays have no repeat or reminders, hence "NA"; the row is due because due() sets its
        // stored time in the past, not because of its date.
        due("BIRTHDAY", "12/12/1990", "NA", "NA", sendAs);
    }

    private void due(String type, String date, String repeat, String notifyBefore, String sendAs) {
        DatabaseHelper helper = new DatabaseHelper(app, "IPDB");
        SQLiteDatabase db = helper.getWritableDatabase();
        // NEXT_SYSTEM_TIME is stored as text holding milliseconds one minute before now, which
        // makes the row due on the next pass; SCHEDULED_HOUR 07 is the hour of the next time it is
        // moved to.
        db.execSQL("INSERT INTO DOBSCHEDULAR(NAME, NUMBER, SCHEDULED_TYPE, SCHEDULED_DATE, SMS_TEXT, REPEAT_AGAIN, NOTIFY_BEFORE, SCHEDULED_HOUR, SEND_AS, CREATED_AT, NEXT_SYSTEM_TIME)"
                + " VALUES ('Ravi Kumar', '9822011111', ?, ?, 'Happy birthday Ravi!', ?, ?, '07', ?, '0', ?)",
                new Object[]{type, date, repeat, notifyBefore, sendAs, String.valueOf(System.currentTimeMillis() - 60000)});
        db.close();
    }

    private void batteryChanged() {
        // The extra level changes on every call, and idling lets the pass finish before anything
        // is checked.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level++));
        AppDriver.idle();
    }

    @Test
    public void aDueBirthdaySmsOpensTheComposerAndIsCounted() {
        dueBirthday("SMS");
        batteryChanged();
        Intent composer = shadowOf(app).getNextStartedActivity();
        // The composer is opened on an smsto: URI with the number and the message in sms_body.
        assertEquals("smsto:9822011111", composer.getDataString());
        assertEquals("Happy birthday Ravi!", composer.getStringExtra("sms_body"));
        // After one send the first count in the summary is 1.
        assertEquals("1#0", new ScheduleReader(app, null).getScheduleSummary());

        batteryChanged();
        // A second pass opens nothing, because the row's time was moved a year on after the first
        // send.
        assertNull("sent once, then moved a year on", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aDueBirthdayOnWhatsAppOpensTheChatWithTheCountryCode() {
        AppDriver.installWhatsApp();
        dueBirthday("WHATSAPP");
        dueBirthday("SMS");
        batteryChanged();
        // The first started activity is the SMS composer for the SMS row, and it is discarded
        // here.
        shadowOf(app).getNextStartedActivity();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification sms = shadowOf(manager).getNotification(52);
        assertEquals("TRIED SENDING BIRTHDAY SMS TO :9822011111", shadowOf(sms).getContentText().toString());
        // The SMS notice carries an intent with no component, so opening it starts no chat, and it
        // is not an ongoing event.
        assertNull("the SMS notice opens no chat", shadowOf(sms.contentIntent).getSavedIntent().getComponent());
        assertEquals(0, sms.flags & Notification.FLAG_ONGOING_EVENT);
        Notification touch = shadowOf(manager).getNotification(51);
        assertEquals("{Touch} Ravi Kumar birthday sms", shadowOf(touch).getContentText().toString());
        Intent open = shadowOf(touch.contentIntent).getSavedIntent();
        assertEquals(WhatsActivity.class.getName(), open.getComponent().getClassName());

        Robolectric.buildActivity(WhatsActivity.class, open).setup();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals("com.whatsapp", chat.getPackage());
        // The chat link puts country code 91 before the number and URL-encodes the text, spaces as
        // '+' and '!' as %21.
        assertEquals("https://wa.me/919822011111?text=Happy+birthday+Ravi%21", chat.getDataString());
        // Both sends are counted, one by SMS and one through the chat.
        assertEquals("2#0", new ScheduleReader(app, null).getScheduleSummary());
    }

    @Test
    public void aRepeatingServiceMovesOnWithItsReminderBeforeTheNextDate() {
        AppDriver.installWhatsApp();
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        // Two services due today, one for each channel, each repeating every three months with a
        // seven-day reminder.
        due("SERVICE", day.format(new Date()), "3", "7/", "WHATSAPP");
        due("SERVICE", day.format(new Date()), "3", "7/", "SMS");
        batteryChanged();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent open = shadowOf(shadowOf(manager).getNotification(51).contentIntent).getSavedIntent();
        AppDriver.wifiOnly(); // the notice is opened on a tablet
        Robolectric.buildActivity(WhatsActivity.class, open).setup();

        Calendar reminder = Calendar.getInstance();
        reminder.add(Calendar.MONTH, 3);
        reminder.add(Calendar.DATE, -7);
        Cursor rows = new DatabaseHelper(app, "IPDB").getReadableDatabase().rawQuery("SELECT NEXT_SYSTEM_TIME FROM DOBSCHEDULAR", null);
        assertEquals(2, rows.getCount());
        while (rows.moveToNext()) {
            // Both rows are expected at 07 on the day seven days before the date three months
            // ahead, so the reminder, not the next service date, is the next send.
            assertEquals(day.format(reminder.getTime()) + " 07", new SimpleDateFormat("dd/MM/yyyy HH", Locale.getDefault()).format(new Date(rows.getLong(0))));
        }
    }
}
