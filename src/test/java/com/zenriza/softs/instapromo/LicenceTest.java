/*
 * Checks how LicenseChecker and LicenseChecker2 turn the single USER row into a status, by
 * rewriting that row with a chosen type and an install date some days back. checkLicense returns a
 * message, and getLicenseStatus returns name, status and days left joined by '#'.
 */
package com.zenriza.softs.instapromo;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Job 15: the licence and demo rules of LicenseChecker and LicenseChecker2. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Earlier users are deleted first so each call leaves exactly one row; the install date is
     * written as dd/MM/yyyy in the default locale.
     */
    private void user(String type, int daysAgo) {
        Calendar install = Calendar.getInstance();
        install.add(Calendar.DATE, -daysAgo);
        SQLiteDatabase db = new DatabaseHelper(app, "IPDB").getWritableDatabase();
        db.execSQL("DELETE FROM USER");
        db.execSQL("INSERT INTO USER(ID, NAME, TYPE, INSTALL) VALUES (1, 'Asha', ?, ?)",
                new Object[]{type, new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(install.getTime())});
        db.close();
    }

    private void expect(String check, String status) {
        assertEquals(check, new LicenseChecker(app, null).checkLicense());
        assertEquals(status, new LicenseChecker2(app, null).getLicenseStatus());
    }

    @Test
    public void demosAndLicencesExpireAfterTheirDays() {
        // A demo installed today is expected to have one day left, and one installed two or 400
        // days back to be expired with zero days.
        user("DEMO", 0);
        expect("READY", "Asha#DEMO#1");
        user("DEMO", 2);
        expect("DEMO EXPIRED CONTACT US BY OPENING THIS APP...", "Asha#EXPIRED DEMO#0");
        user("DEMO", 400);
        expect("DEMO EXPIRED CONTACT US BY OPENING THIS APP...", "Asha#EXPIRED DEMO#0");
        // A licence installed 300 days back is expected to show 64 days left, while one installed
        // 365 days back has expired.
        user("LICENSE", 300);
        expect("READY", "Asha#LICENSE#64");
        user("LICENSE", 365);
        expect("LICENSE EXPIRED CONTACT US BY OPENING THIS APP", "Asha#EXPIRED LICENCE#0");
    }

    @Test
    public void noUserIsUnregisteredAndAnUnreadableOneUnknown() {
        // With no USER row at all, both readers report an unregistered state.
        expect("REGISTER TO START SENDING AUTO SMS", "UNKNOWN#UNREGISTERED#0");
        SQLiteDatabase db = new DatabaseHelper(app, "IPDB").getWritableDatabase();
        // An install value that is not a dd/MM/yyyy date is expected to give an unreadable state
        // from both readers instead of failing.
        db.execSQL("INSERT INTO USER(ID, NAME, TYPE, INSTALL) VALUES (1, 'Asha', 'DEMO', 'soon')");
        db.close();
        expect("NOT ABLE TO READ THE THINGS", "UNKNOWN#UNKNOWN#0");
    }
}
