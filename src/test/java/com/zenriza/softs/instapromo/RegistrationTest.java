/*
 * Registers through the first screen and checks what registration leaves behind: the dashboard
 * texts, a started RunnerService, a row with ID 1 in each settings table, three SMSTABLE rows and
 * the values the reader classes return. A second test shows that an empty name saves nothing and
 * that a save failing partway saves no user, with the failure reported into reports.txt under the
 * stub.dir directory. A third reopens the user details and checks that saving changes only the
 * name.
 */
package com.zenriza.softs.instapromo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Jobs 2 and 3: registration, and the dashboard it opens. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call opens IPDB through a new helper, so reads see whatever the app has written by
     * then.
     */
    private SQLiteDatabase db() {
        return new DatabaseHelper(app, "IPDB").getReadableDatabase();
    }

    @Test
    public void aFreshInstallRegistersAndTheDashboardGreetsTheDemoUser() {
        AppDriver.wifiOnly();
        MainActivity activity = AppDriver.launch().get();
        // The UserName field only appears on the registration form, so this confirms a fresh
        // install opens there.
        assertNotNull(activity.findViewById(R.id.UserName));
        AppDriver.register(activity, "Asha");

        assertEquals("Hello, Asha", AppDriver.text(activity, R.id.HelloUser));
        assertEquals("TYPE : DEMO", AppDriver.text(activity, R.id.ServiceType));
        // A demo registered today starts with one day left, as the licence rules expect.
        assertEquals("DAYS LEFT : 1 DAYS", AppDriver.text(activity, R.id.DaysLeft));
        assertEquals("SMS SENT : 0", AppDriver.text(activity, R.id.SmsSent));
        assertEquals("WHATSAPP : 0", AppDriver.text(activity, R.id.WhatsAppSent));
        assertEquals("SENT TODAY : 0", AppDriver.text(activity, R.id.TodayBirth));
        assertEquals("Get Help : +910000000000", AppDriver.text(activity, R.id.GetHelp));
        // Registration is expected to start RunnerService as its next started service.
        assertEquals(RunnerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        SQLiteDatabase db = db();
        // Each of these tables must hold a row with ID 1 after registration, since the readers
        // below take their settings from these rows.
        for (String table : new String[]{"USER", "SETTINGS", "AUTOSYNC", "SCHEDULED"}) {
            assertEquals(table, 1, DatabaseUtils.queryNumEntries(db, table, "ID=1", null));
        }
        assertEquals(3, DatabaseUtils.queryNumEntries(db, "SMSTABLE"));
        // Right after registration the readers return their defaults: text sending, status OKAY,
        // country code 91 and a ready licence.
        assertEquals("TEXT", new SendModeResolver(app, null).getSendMode());
        assertEquals("OKAY", new SendingStatusChecker(app, null).checkSendingStatus());
        assertEquals("91", new CountryReader(app, null).readCountryCode());
        assertEquals("READY", new LicenseChecker(app, null).checkLicense());
        db.close();
    }

    @Test
    public void anEmptyFieldSavesNothingAndAFailedSaveIsReported() throws Exception {
        MainActivity activity = AppDriver.launch().get();
        // An empty name must leave USER empty and keep the form on screen with its prompt.
        AppDriver.register(activity, "");
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "USER"));
        assertNotNull(activity.findViewById(R.id.UserName));
        assertTrue(AppDriver.shows(activity, "PLEASE FILL IN Name"));

        // Without SETTINGS the save fails partway; USER must still be empty afterwards, so no user
        // is left without settings.
        db().execSQL("DROP TABLE SETTINGS");
        AppDriver.register(activity, "Asha");
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "USER"));
        File reports = new File(System.getProperty("stub.dir"), "reports.txt");
        // The report reaches the file some time after the tap, so the check waits on it rather
        // than reading it once.
        assertTrue(AppDriver.await(() -> AppDriver.read(reports).contains("API29_UI2_CRASH")));
    }

    @Test
    public void openedAgainItShowsTheDetailsAndUpdatesOnlyThem() {
        // The User_Info screen fills the form from the stored row, country code included.
        MainActivity activity = AppDriver.registered().get();
        AppDriver.open(activity, R.id.User_Info);
        assertEquals("Asha", AppDriver.text(activity, R.id.UserName));
        assertEquals("91", AppDriver.text(activity, R.id.UserCountryCode));
        AppDriver.type(activity, R.id.UserName, "Asha Rao");
        AppDriver.tap(activity, R.id.SaveUser);

        assertEquals("Hello, Asha Rao", AppDriver.text(activity, R.id.HelloUser));
        // Exactly one USER row with the same type and install date shows that saving updates the
        // existing row instead of adding another.
        Cursor user = db().rawQuery("SELECT NAME, TYPE, INSTALL FROM USER", null);
        assertEquals(1, user.getCount());
        user.moveToFirst();
        assertEquals("Asha Rao", user.getString(0));
        assertEquals("DEMO", user.getString(1));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date()), user.getString(2));
        // SMSTABLE stays at three rows, so saving details does not seed the default messages
        // again.
        assertEquals(3, DatabaseUtils.queryNumEntries(db(), "SMSTABLE"));
    }
}
