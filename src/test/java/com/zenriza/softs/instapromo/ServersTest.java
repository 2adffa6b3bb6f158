/*
 * Runs the app's features that talk to its servers: error reports, the profile link added to the
 * default SMS, a sync on a connectivity change that rewrites the licence status, and a server
 * broadcast turned into a notification. Requests finish on their own time, so checks poll with
 * AppDriver.await or sleep and then idle the main looper before reading files, settings or the
 * screen. Reports are read from reports.txt in the directory given by the stub.dir system
 * property.
 */
package com.zenriza.softs.instapromo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.URL;

/** Jobs 4, 9, 12 and 14 against the stand-in of the app's servers (stubs/PromoServers.java). */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anErrorReportReachesTheServerWithItsFields() throws Exception {
        File reports = new File(System.getProperty("stub.dir"), "reports.txt");
        // The second argument is sent as the IMEI field of the report, and the check below expects
        // it back as IMEI=IMEI-7.
        new ErrorReporter(app, "IMEI-7").reportError("API29_TEST_CRASH");
        assertTrue(AppDriver.await(() -> reports.exists() && AppDriver.read(reports).contains("API29_TEST_CRASH")));
        String report = AppDriver.read(reports);
        assertTrue(report, report.contains("IMEI=IMEI-7") && report.contains("ERROR_CAT=REPORTED") && report.contains("MODEL="));
    }

    @Test
    public void theProfileLinkIsRefusedUntilCreatedThenLinkedIntoTheDefaultSms() throws Exception {
        MainActivity activity = AppDriver.registered().get();
        AppDriver.open(activity, R.id.Sms_Settings);
        AppDriver.check(activity, R.id.ProfileLinker, true);
        assertTrue(AppDriver.await(() -> AppDriver.shows(activity, "PROFILE NOT CREATED YET")));
        // Before a profile exists the switch is turned back off, along with the message.
        assertFalse(((android.widget.Switch) activity.findViewById(R.id.ProfileLinker)).isChecked());

        AppDriver.open(activity, R.id.Schedule_Backup);
        AppDriver.tap(activity, R.id.CreateProfile);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // CreateProfile opens a browser on a URL; fetching that URL directly does what the browser
        // would and creates the profile.
        assertTrue(new String(new URL(browser.getDataString()).openStream().readAllBytes()).contains("created"));

        // an answer that comes after the screen was left is dropped with it
        AppDriver.open(activity, R.id.Sms_Settings);
        ((android.widget.Switch) activity.findViewById(R.id.ProfileLinker)).setChecked(true);
        // The screen is left right after the switch is turned on, and the two-second sleep gives
        // the answer time to arrive once it is gone.
        AppDriver.open(activity, R.id.Dashboard);
        Thread.sleep(2000);
        AppDriver.idle();
        assertFalse(new DefaultSmsReader(app, null).getDefaultSms().contains("profile.php"));

        AppDriver.open(activity, R.id.Sms_Settings);
        AppDriver.check(activity, R.id.ProfileLinker, true);
        // Once the profile exists, the link is appended to the default SMS on a new line.
        assertTrue(AppDriver.await(() -> new DefaultSmsReader(app, null).getDefaultSms().endsWith("\nvisit https://profiles-host.example/IPprofiles/profile.php?profileid=1")));
        assertTrue(((android.widget.Switch) activity.findViewById(R.id.ProfileLinker)).isChecked());

        // switched off and on again, the linked SMS gets no second link
        AppDriver.check(activity, R.id.ProfileLinker, false);
        AppDriver.check(activity, R.id.ProfileLinker, true);
        Thread.sleep(2000);
        AppDriver.idle();
        // Splitting on "profile.php" gives one more piece than there are matches, so length minus
        // one counts the links, and it must still be 1.
        assertEquals(1, new DefaultSmsReader(app, null).getDefaultSms().split("profile.php").length - 1);
    }

    @Test
    public void aConnectivityChangeSyncsAndNoRecordLeavesTheDemoExpired() throws Exception {
        AppDriver.registered();
        Robolectric.buildService(RunnerService.class).create();
        assertEquals("READY", new LicenseChecker(app, null).checkLicense());
        // EXTRA_NO_CONNECTIVITY false marks the change as a connection coming up, which sets off
        // the sync with the server.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        assertTrue(AppDriver.await(() -> new LicenseChecker2(app, null).getLicenseStatus().equals("Asha#EXPIRED DEMO#0")));
        // The licence was ready before the sync, and after it the demo is expired.
        assertEquals("DEMO EXPIRED CONTACT US BY OPENING THIS APP...", new LicenseChecker(app, null).checkLicense());
    }

    @Test
    public void aServerBroadcastIsNotifiedAndOpensTheEventPage() {
        AppDriver.registered();
        // The reply is handed to the listener directly; its '#'-separated fields are expected to
        // give the dealer phone from the sixth field and the notice text from the last.
        new SyncResponseListener(new ServerSync(app, null)).onResponse("X#DEMO#05/05/2026#Pune#Dealer#+911112223334#Diwali offers are live");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification broadcast = shadowOf(manager).getNotification(8);
        assertEquals("Diwali offers are live", shadowOf(broadcast).getContentText().toString());
        assertEquals("+911112223334", new DealerPhoneReader(app, null).getDealerPhone());

        Intent open = shadowOf(broadcast.contentIntent).getSavedIntent();
        ActivityController<EventActivity> event = Robolectric.buildActivity(EventActivity.class, open).setup();
        WebView page = event.get().findViewById(R.id.FetchEvent);
        // Opening the notice loads the event page in the WebView and removes notification 8.
        assertEquals("https://promo-server.example/IPServer/Notify_Event.php", shadowOf(page).getLastLoadedUrl());
        assertNull(shadowOf(manager).getNotification(8));
    }
}
