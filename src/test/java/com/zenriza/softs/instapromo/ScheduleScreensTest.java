package com.zenriza.softs.instapromo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Jobs 7, 8 and 9: schedule, edit, back up and restore birthday and service messages. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void registerAndOpenTheScheduleScreen() {
        PhoneContacts.install();
        activity = AppDriver.registered().get();
        AppDriver.open(activity, R.id.Schedule_Sms);
    }

    private SQLiteDatabase db() {
        return new DatabaseHelper(app, "IPDB").getReadableDatabase();
    }

    private long schedules() {
        return DatabaseUtils.queryNumEntries(db(), "DOBSCHEDULAR");
    }

    private void choose(int id) {
        ((RadioButton) activity.findViewById(id)).setChecked(true);
        AppDriver.idle();
    }

    private void birthday(String name, String number, String date) {
        choose(R.id.BirthType);
        AppDriver.type(activity, R.id.NameField, name);
        AppDriver.type(activity, R.id.NumberField, number);
        AppDriver.type(activity, R.id.BirthField, date);
        AppDriver.type(activity, R.id.MessageField, "Happy birthday from Star Motors");
        choose(R.id.AsSMS);
        AppDriver.tap(activity, R.id.Schedule);
    }

    @Test
    public void aBirthdayIsScheduledWithTheContactPickerAndBadInputIsRefused() {
        activity.findViewById(R.id.NumberField).requestFocus();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        assertEquals("9822011111", AppDriver.text(activity, R.id.NumberField));

        birthday("Meera", "9822011111", "12/05/1990");
        birthday("Meera Shah", "98220", "12/05/1990");
        birthday("Meera Shah", "9822011111", "12/13/1990");
        assertEquals(0, schedules());

        birthday("Meera Shah", "9822011111", "12/05/1990");
        Cursor row = db().rawQuery("SELECT NAME, NUMBER, SCHEDULED_TYPE, SCHEDULED_HOUR, SEND_AS, NEXT_SYSTEM_TIME FROM DOBSCHEDULAR", null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("Meera Shah|9822011111|BIRTHDAY|09|SMS", row.getString(0) + "|" + row.getString(1) + "|" + row.getString(2) + "|" + row.getString(3) + "|" + row.getString(4));
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(Long.parseLong(row.getString(5)));
        assertEquals("12/05 09", new SimpleDateFormat("dd/MM HH", Locale.getDefault()).format(next.getTime()));
        assertTrue(next.getTimeInMillis() > System.currentTimeMillis());
    }

    @Test
    public void aRepeatingServiceIsScheduledWithItsReminders() {
        choose(R.id.ServiceType);
        Calendar service = Calendar.getInstance();
        service.add(Calendar.MONTH, 2);
        AppDriver.type(activity, R.id.NameField, "Ravi Kumar");
        AppDriver.type(activity, R.id.NumberField, "9822012222");
        AppDriver.type(activity, R.id.BirthField, new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(service.getTime()));
        AppDriver.type(activity, R.id.MessageField, "Your car is due for service");
        choose(R.id.ThreeMonths);
        ((CheckBox) activity.findViewById(R.id.CheckboxOne)).performClick();
        ((CheckBox) activity.findViewById(R.id.CheckboxSeven)).performClick();
        choose(R.id.AsWhatsApp);
        AppDriver.tap(activity, R.id.Schedule);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        Cursor row = db().rawQuery("SELECT SCHEDULED_TYPE, REPEAT_AGAIN, NOTIFY_BEFORE, SEND_AS, NEXT_SYSTEM_TIME FROM DOBSCHEDULAR", null);
        row.moveToFirst();
        assertEquals("SERVICE|3|1/7/|WHATSAPP", row.getString(0) + "|" + row.getString(1) + "|" + row.getString(2) + "|" + row.getString(3));
        long dayBefore = Long.parseLong(row.getString(4));
        assertEquals(1, Math.round((service.getTimeInMillis() - dayBefore) / 86400000.0));
    }

    @Test
    public void schedulesAreBrowsedChangedAndRemoved() {
        birthday("Meera Shah", "9822011111", "12/05/1990");
        birthday("Ravi Kumar", "9822012222", "20/06/1991");
        AppDriver.open(activity, R.id.Edit_Schedule);
        assertEquals("Meera Shah", AppDriver.text(activity, R.id.NameField));
        AppDriver.tap(activity, R.id.Next);
        assertEquals("Ravi Kumar", AppDriver.text(activity, R.id.NameField));
        AppDriver.tap(activity, R.id.Next);
        assertEquals("Ravi Kumar", AppDriver.text(activity, R.id.NameField));
        AppDriver.tap(activity, R.id.Previous);
        assertEquals("Meera Shah", AppDriver.text(activity, R.id.NameField));

        AppDriver.type(activity, R.id.MessageField, "Many happy returns, Meera");
        AppDriver.tap(activity, R.id.Schedule);
        Cursor row = db().rawQuery("SELECT SMS_TEXT FROM DOBSCHEDULAR WHERE NAME = ?", new String[]{"Meera Shah"});
        row.moveToFirst();
        assertEquals("Many happy returns, Meera", row.getString(0));

        AppDriver.tap(activity, R.id.Remove);
        assertEquals(1, schedules());
        assertEquals("Ravi Kumar", AppDriver.text(activity, R.id.NameField));
    }

    @Test
    public void schedulesAreBackedUpToAFileAndRestored() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        birthday("Meera Shah", "9822011111", "12/05/1990");
        AppDriver.open(activity, R.id.Schedule_Backup);
        AppDriver.tap(activity, R.id.BackupSchedules);
        File backup = new File(Environment.getExternalStorageDirectory(), "IpSchedules/MySchedules.ip");
        assertTrue(backup.length() > 0);

        db().execSQL("DELETE FROM DOBSCHEDULAR");
        AppDriver.tap(activity, R.id.RestoreSchedules);
        Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        AppDriver.idle();
        Cursor row = db().rawQuery("SELECT NAME, NUMBER, SMS_TEXT FROM DOBSCHEDULAR", null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("Meera Shah|9822011111|Happy birthday from Star Motors", row.getString(0) + "|" + row.getString(1) + "|" + row.getString(2));
        assertTrue(activity.findViewById(R.id.RestoreSchedules).isEnabled());
    }
}
