/*
 * Exercises the schedule screens of a registered app: adding birthday and service schedules
 * through the form, browsing, editing and removing stored ones, and backing them up to a file on
 * external storage and restoring them. Form helpers type into fields and tap Schedule; a valid
 * birthday is saved at once, while a valid service first shows a confirmation that confirm()
 * accepts. Results are read back from the DOBSCHEDULAR table, so the checks cover the stored
 * columns such as SEND_AS, REPEAT_AGAIN, NOTIFY_BEFORE and NEXT_SYSTEM_TIME as well as the screen.
 */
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
import java.nio.file.Files;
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
        // Contacts are installed before the activity starts so the picker result in the first test
        // can be resolved to a number.
        PhoneContacts.install();
        activity = AppDriver.registered().get();
        AppDriver.open(activity, R.id.Schedule_Sms);
    }

    private SQLiteDatabase db() {
        return new DatabaseHelper(app, "IPDB").getReadableDatabase();
    }

    /**
     * Counts every row in the table, so each test relies on starting with no schedules after
     * registration.
     */
    private long schedules() {
        return DatabaseUtils.queryNumEntries(db(), "DOBSCHEDULAR");
    }

    /**
     * Checking the radio button runs its listener, and idling lets posted work finish before the
     * next field is filled, since a repeat choice changes the reminder boxes.
     */
    private void choose(int id) {
        ((RadioButton) activity.findViewById(id)).setChecked(true);
        AppDriver.idle();
    }

    /**
     * Name, number and date are typed exactly as passed, so callers can hand in bad values; the
     * message and the SMS mode are always the same.
     */
    private void birthday(String name, String number, String date) {
        choose(R.id.BirthType);
        AppDriver.type(activity, R.id.NameField, name);
        AppDriver.type(activity, R.id.NumberField, number);
        AppDriver.type(activity, R.id.BirthField, date);
        AppDriver.type(activity, R.id.MessageField, "Happy birthday from Star Motors");
        choose(R.id.AsSMS);
        AppDriver.tap(activity, R.id.Schedule);
    }

    /**
     * Formats a date as dd/MM/yyyy in the default locale, the form's date format; inDays counts
     * from the current moment, so past and future dates can be built around the day of the run.
     */
    private static String day(Calendar date) {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date.getTime());
    }

    private static Calendar inDays(int days) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, days);
        return date;
    }

    /** Fills in a service to be sent by WhatsApp and taps Schedule; a valid one then asks to confirm. */
    private void service(String name, Calendar date, int repeat, int... reminders) {
        choose(R.id.ServiceType);
        AppDriver.type(activity, R.id.NameField, name);
        AppDriver.type(activity, R.id.NumberField, "9822012222");
        AppDriver.type(activity, R.id.BirthField, day(date));
        AppDriver.type(activity, R.id.MessageField, "Your car is due for service");
        // repeat is the id of a repeat radio button, and each id in reminders is clicked once, so
        // a box already ticked would be unticked again.
        choose(repeat);
        for (int box : reminders) {
            ((CheckBox) activity.findViewById(box)).performClick();
        }
        choose(R.id.AsWhatsApp);
        AppDriver.tap(activity, R.id.Schedule);
    }

    /**
     * The latest dialog must be the confirmation opened by the tap just before; idling afterwards
     * lets the save finish before the table is read.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    /** A refused form shows no confirmation. */
    private boolean asksToConfirm() {
        // Null when no dialog has been opened yet in the test; an earlier dialog that has already
        // been closed counts as not asking.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void aBirthdayIsScheduledWithTheContactPickerAndBadInputIsRefused() {
        // Focusing the number field opens a dialog offering the contact picker, and accepting it
        // starts an ACTION_PICK for a result.
        activity.findViewById(R.id.NumberField).requestFocus();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("a new task answers at once with a cancel", 0, pick.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // The returned data row URI is looked up among the installed contacts, and its number is
        // written into the number field.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        assertEquals("9822011111", AppDriver.text(activity, R.id.NumberField));

        // Each of these three forms differs from the accepted one below in a single field, first
        // the name, then the number, then the date with month 13; no rows afterwards shows all
        // three were refused.
        birthday("Meera", "9822011111", "12/05/1990");
        birthday("Meera Shah", "98220", "12/05/1990");
        birthday("Meera Shah", "9822011111", "12/13/1990");
        assertEquals(0, schedules());

        birthday("Meera Shah", "9822011111", "12/05/1990");
        Cursor row = db().rawQuery("SELECT NAME, NUMBER, SCHEDULED_TYPE, SCHEDULED_HOUR, SEND_AS, NEXT_SYSTEM_TIME FROM DOBSCHEDULAR", null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        // A birthday is stored with type BIRTHDAY, hour 09 and SEND_AS SMS as chosen on the form.
        assertEquals("Meera Shah|9822011111|BIRTHDAY|09|SMS", row.getString(0) + "|" + row.getString(1) + "|" + row.getString(2) + "|" + row.getString(3) + "|" + row.getString(4));
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(Long.parseLong(row.getString(5)));
        // The birth year is dropped: the stored time is the coming occurrence of that day and
        // month at hour 09, so it is always later than now.
        assertEquals("12/05 09", new SimpleDateFormat("dd/MM HH", Locale.getDefault()).format(next.getTime()));
        assertTrue(next.getTimeInMillis() > System.currentTimeMillis());
    }

    @Test
    public void aRepeatingServiceIsScheduledWithItsRemindersAndTheNextFormStartsClear() {
        // The service date is two months ahead, with a three-month repeat and reminders one and
        // seven days before it.
        Calendar service = Calendar.getInstance();
        service.add(Calendar.MONTH, 2);
        service("Ravi Kumar", service, R.id.ThreeMonths, R.id.CheckboxOne, R.id.CheckboxSeven);
        confirm();

        Cursor row = db().rawQuery("SELECT SCHEDULED_TYPE, REPEAT_AGAIN, NOTIFY_BEFORE, SEND_AS, NEXT_SYSTEM_TIME FROM DOBSCHEDULAR", null);
        row.moveToFirst();
        // NOTIFY_BEFORE keeps each ticked day count followed by '/', so boxes one and seven give
        // "1/7/", and REPEAT_AGAIN keeps the month count 3.
        assertEquals("SERVICE|3|1/7/|WHATSAPP", row.getString(0) + "|" + row.getString(1) + "|" + row.getString(2) + "|" + row.getString(3));
        long dayBefore = Long.parseLong(row.getString(4));
        // The stored time is expected about one day before the service date; dividing by 86400000
        // ms and rounding absorbs the difference between the stored hour and the current time of
        // day.
        assertEquals(1, Math.round((service.getTimeInMillis() - dayBefore) / 86400000.0));

        // no reminder ticked, then a past date
        service("Sara Khan", service, R.id.SixMonths);
        assertFalse(asksToConfirm());
        ((CheckBox) activity.findViewById(R.id.CheckboxOne)).performClick();
        // With a reminder now ticked only the date is wrong, so the second refusal comes from the
        // date lying 20 days back.
        AppDriver.type(activity, R.id.BirthField, day(inDays(-20)));
        AppDriver.tap(activity, R.id.Schedule);
        assertFalse(asksToConfirm());

        // a box ticked before the repeat is changed is unticked and not saved
        AppDriver.type(activity, R.id.BirthField, day(inDays(40)));
        choose(R.id.ThreeMonths);
        ((CheckBox) activity.findViewById(R.id.CheckboxSeven)).performClick();
        AppDriver.tap(activity, R.id.Schedule);
        confirm();
        // Only the seven-day box survives the repeat change, giving "7/".
        assertEquals("7/", DatabaseUtils.stringForQuery(db(), "SELECT NOTIFY_BEFORE FROM DOBSCHEDULAR WHERE NAME = ?", new String[]{"Sara Khan"}));

        // backed out of, the confirmation leaves the button working; a service whose reminders
        // have all passed goes out at the next pass, not at the time of the form before it
        service("Anil Joshi", inDays(3), R.id.SingleTime, R.id.CheckboxFifteen);
        ShadowDialog.getLatestDialog().cancel();
        AppDriver.idle();
        assertTrue(activity.findViewById(R.id.Schedule).isEnabled());
        service("Anil Joshi", inDays(3), R.id.SingleTime, R.id.CheckboxFifteen);
        confirm();
        // Three days ahead with only a fifteen-day reminder, every reminder lies in the past, and
        // the stored time is "0" rather than a value left from the form saved before it.
        assertEquals("0", DatabaseUtils.stringForQuery(db(), "SELECT NEXT_SYSTEM_TIME FROM DOBSCHEDULAR WHERE NAME = ?", new String[]{"Anil Joshi"}));
    }

    @Test
    public void schedulesAreBrowsedChangedAndRemoved() {
        birthday("Meera Shah", "9822011111", "12/05/1990");
        service("Ravi Kumar", inDays(60), R.id.TwelveMonths, R.id.CheckboxFifteen, R.id.CheckboxThirty);
        confirm();
        service("Sara Khan", inDays(40), R.id.SingleTime, R.id.CheckboxOne);
        confirm();
        // The edit screen opens on the first saved row and steps through the rows in the order
        // they were saved.
        AppDriver.open(activity, R.id.Edit_Schedule);
        assertEquals("Meera Shah", AppDriver.text(activity, R.id.NameField));
        AppDriver.tap(activity, R.id.Next);
        assertEquals("Ravi Kumar", AppDriver.text(activity, R.id.NameField));
        AppDriver.tap(activity, R.id.Previous);
        assertEquals("Meera Shah", AppDriver.text(activity, R.id.NameField));

        // Editing a birthday and tapping Schedule saves without a confirmation and changes
        // SMS_TEXT of that same row.
        AppDriver.type(activity, R.id.MessageField, "Many happy returns, Meera");
        AppDriver.tap(activity, R.id.Schedule);
        Cursor row = db().rawQuery("SELECT SMS_TEXT FROM DOBSCHEDULAR WHERE NAME = ?", new String[]{"Meera Shah"});
        row.moveToFirst();
        assertEquals("Many happy returns, Meera", row.getString(0));

        // the service shown takes only its own choices, not those of the rows browsed before it
        AppDriver.tap(activity, R.id.Next);
        AppDriver.tap(activity, R.id.Next);
        AppDriver.tap(activity, R.id.Next);
        assertEquals("Sara Khan", AppDriver.text(activity, R.id.NameField));
        AppDriver.tap(activity, R.id.Schedule);
        confirm();
        String saved = "SELECT REPEAT_AGAIN || '|' || NOTIFY_BEFORE FROM DOBSCHEDULAR WHERE NAME = ?";
        // A single-time service is stored with REPEAT_AGAIN 0 and only its one-day reminder, none
        // of the fifteen and thirty days shown for the service passed on the way.
        assertEquals("0|1/", DatabaseUtils.stringForQuery(db(), saved, new String[]{"Sara Khan"}));
        AppDriver.tap(activity, R.id.Schedule);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertTrue("cancelled, the save can be tried again", activity.findViewById(R.id.Schedule).isEnabled());
        // a lower repeat chosen after a higher one replaces it and its reminders
        choose(R.id.TwelveMonths);
        ((CheckBox) activity.findViewById(R.id.CheckboxFifteen)).performClick();
        choose(R.id.SixMonths);
        ((CheckBox) activity.findViewById(R.id.CheckboxSeven)).performClick();
        AppDriver.tap(activity, R.id.Schedule);
        confirm();
        // The fifteen-day box ticked under twelve months is gone and only the seven-day one is
        // kept, so the row now reads "6|7/".
        assertEquals("6|7/", DatabaseUtils.stringForQuery(db(), saved, new String[]{"Sara Khan"}));
        // A stored service moved into the past is refused just as a new one is.
        AppDriver.type(activity, R.id.BirthField, day(inDays(-20)));
        AppDriver.tap(activity, R.id.Schedule);
        assertFalse(asksToConfirm());

        // Removing the last of three rows leaves two and shows the row before it.
        AppDriver.tap(activity, R.id.Remove);
        assertEquals(2, schedules());
        assertEquals("Ravi Kumar", AppDriver.text(activity, R.id.NameField));
        AppDriver.tap(activity, R.id.Previous);
        // Removing the first row shows the row after it, which is now the only one left.
        AppDriver.tap(activity, R.id.Remove);
        assertEquals("Ravi Kumar", AppDriver.text(activity, R.id.NameField));
        AppDriver.tap(activity, R.id.Remove);
        assertEquals(0, schedules());
        // With no rows left, the form is cleared.
        assertEquals("", AppDriver.text(activity, R.id.NameField));
    }

    @Test
    public void schedulesAreBackedUpToAFileAndRestored() throws Exception {
        // Backing up needs mounted external storage; the file is written to
        // IpSchedules/MySchedules.ip under the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        birthday("Meera Shah", "9822011111", "12/05/1990");
        AppDriver.open(activity, R.id.Schedule_Backup);
        AppDriver.tap(activity, R.id.BackupSchedules);
        File backup = new File(Environment.getExternalStorageDirectory(), "IpSchedules/MySchedules.ip");
        assertTrue(backup.length() > 0);

        // A backup taken from an empty table is expected to leave the earlier file at the same
        // size.
        long size = backup.length();
        db().execSQL("DELETE FROM DOBSCHEDULAR");
        AppDriver.tap(activity, R.id.BackupSchedules);
        assertEquals(size, backup.length());
        AppDriver.tap(activity, R.id.RestoreSchedules);
        // Restore asks for a file with ACTION_GET_CONTENT for a result, again not in a new task.
        Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals(0, pick.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // a file cut short restores nothing, and the database is free for the next try
        File torn = new File(backup.getParent(), "Torn.ip");
        // The torn file holds only a name and a number on one line, less than a full schedule row.
        Files.write(torn.toPath(), "Meera Shah@@@9822011111\n".getBytes());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(torn)));
        AppDriver.idle();
        assertEquals(0, schedules());
        // A second restore right after the failed one must work, which shows the failed attempt
        // left the database usable.
        AppDriver.tap(activity, R.id.RestoreSchedules);
        pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        AppDriver.idle();
        Cursor row = db().rawQuery("SELECT NAME, NUMBER, SMS_TEXT FROM DOBSCHEDULAR", null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("Meera Shah|9822011111|Happy birthday from Star Motors", row.getString(0) + "|" + row.getString(1) + "|" + row.getString(2));
        // After a successful restore the button is enabled again, so another restore can be
        // started.
        assertTrue(activity.findViewById(R.id.RestoreSchedules).isEnabled());

        // On read-only storage the backup is refused with a message, and the button stays enabled
        // for a later try.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        AppDriver.tap(activity, R.id.BackupSchedules);
        assertTrue(AppDriver.shows(activity, "SDCARD READ ONLY"));
        assertTrue(activity.findViewById(R.id.BackupSchedules).isEnabled());
    }
}
