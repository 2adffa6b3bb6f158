/*
 * Robolectric tests of what follows a phone call. The setup registers through the UI and starts
 * RunnerService. The tests then broadcast phone-state changes and check the SMS composer or
 * WhatsApp chat that gets started, Numbers.txt, the status notification, and consent prompts with
 * their Yes and No actions. Other cases check that nothing is sent: a repeated or blocked caller,
 * a paused app or an expired demo. The helpers send the broadcasts, edit the SETTINGS row and read
 * the latest status.
 */
package com.zenriza.softs.instapromo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Job 11: after a call ends, RunnerService's receiver texts the caller. */
@RunWith(RobolectricTestRunner.class)
public class AfterCallTest {
    private Application app;

    /**
     * Registering is what starts RunnerService, so its intent is taken from the started services
     * and run through create and a start command to have the service running before any broadcast.
     * Activities started during registration are then cleared, so getNextStartedActivity sees only
     * what a call starts.
     */
    @Before
    public void registerAndStartService() {
        app = RuntimeEnvironment.getApplication();
        AppDriver.registered();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RunnerService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(RunnerService.class, started).create().startCommand(0, 1);
        shadowOf(app).clearNextStartedActivities();
    }

    private void call(String number) {
        // Ringing with the number, then idle with none: the shortest sequence that ends a call.
        phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, number);
        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    private void phoneState(int state, String extraState, String number) {
        // The shadow's call state is set to match the broadcast, so code that asks
        // TelephonyManager sees the same state as the intent's extra.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, extraState);
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        app.sendBroadcast(intent);
        // Running the main looper delivers the broadcast and whatever it posts before the test
        // asserts.
        AppDriver.idle();
    }

    /**
     * Changes one column of the ID=1 SETTINGS row that registration inserted.
     */
    private static void settings(String column, String value) {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication(), "IPDB");
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(column, value);
        db.update("SETTINGS", values, "ID=1", null);
        db.close();
    }

    /**
     * Returns the content text of the last notification on channel "1.0", or null when there is
     * none.
     */
    private String lastStatus() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification last = null;
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (n.getChannelId().equals("1.0")) last = n;
        }
        return last == null ? null : shadowOf(last).getContentText().toString();
    }

    @Test
    public void aCallerGetsTheDefaultSmsOnceAndIsRemembered() throws Exception {
        // The composer's body must equal DefaultSmsReader's default SMS, which registration built
        // from the business "Star Motors". Numbers.txt then holds the number followed by a space.
        call("9822012345");
        Intent composer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, composer.getAction());
        assertEquals("smsto:9822012345", composer.getDataString());
        assertEquals(new DefaultSmsReader(app, null).getDefaultSms(), composer.getStringExtra("sms_body"));
        assertTrue(composer.getStringExtra("sms_body").contains("Star Motors"));
        assertEquals("9822012345 ", new String(Files.readAllBytes(new File(app.getFilesDir(), "Numbers.txt").toPath())));
        assertEquals("TRIED TO SMS 9822012345", lastStatus());

        // The same number with its country code counts as already sent, so nothing is started and
        // the status says SENT.
        call("+919822012345");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("NOT TRIED SMS TO +919822012345 AS { SENT }", lastStatus());
    }

    @Test
    public void aBlockedCallerGetsNothing() {
        DatabaseHelper helper = new DatabaseHelper(app, "IPDB");
        SQLiteDatabase db = helper.getWritableDatabase();
        // A WHITELIST row blocks that number, and the status says BLOCKED.
        db.execSQL("INSERT INTO WHITELIST(NAME, NUMBER) VALUES ('Ravi', '9822099999')");
        db.close();
        call("9822099999");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("NOT TRIED SMS TO 9822099999 AS { BLOCKED }", lastStatus());
    }

    @Test
    public void askingFirstPostsAConsentNotificationWhoseYesOpensTheComposer() throws Exception {
        // ASK "OFF" makes the app ask first; registration's default of "ON" sends at once, as in
        // the first test.
        settings("ASK", "OFF");
        call("9822012345");
        assertNull(shadowOf(app).getNextStartedActivity());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // In these tests a prompt's id is 21121900 plus the caller's position in the call,
        // counting from 0.
        Notification consent = shadowOf(manager).getNotification(21121900);
        assertEquals("Should we send a message to 9822012345 ?", shadowOf(consent).getContentText().toString());
        assertEquals("Cancel it", consent.actions[0].title.toString());
        assertEquals("Send it", consent.actions[1].title.toString());

        // onHandleIntent is run directly with the action's saved intent; No must start nothing.
        Intent no = shadowOf(consent.actions[0].actionIntent).getSavedIntent();
        assertEquals("ACTION_NO", no.getAction());
        Robolectric.buildIntentService(UserConsent.class, no).create().get().onHandleIntent(no);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Yes must open the composer for the same number, write Numbers.txt and remove the prompt.
        Intent yes = shadowOf(consent.actions[1].actionIntent).getSavedIntent();
        assertEquals("ACTION_YES", yes.getAction());
        Robolectric.buildIntentService(UserConsent.class, yes).create().get().onHandleIntent(yes);
        Intent composer = shadowOf(app).getNextStartedActivity();
        assertEquals("smsto:9822012345", composer.getDataString());
        assertTrue(new File(app.getFilesDir(), "Numbers.txt").length() > 0);
        assertNull(shadowOf(manager).getNotification(21121900));
    }

    @Test
    public void askingFirstWithTwoCallersInOneCallPromptsTheLastOneAlone() {
        settings("ASK", "OFF");
        DatabaseHelper helper = new DatabaseHelper(app, "IPDB");
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("INSERT INTO WHITELIST(NAME, NUMBER) VALUES ('Ravi', '9300012121')");
        db.close();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two calls with two callers each; in the second, the first caller is blocked.
        String[][] calls = {{"7049988776", "7869012345"}, {"9300012121", "9424567890"}};
        for (String[] callers : calls) {
            phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, callers[0]);
            phoneState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, callers[0]);
            // The call state stays OFFHOOK while the extra says RINGING: a second call arriving
            // during the first.
            phoneState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_RINGING, callers[1]);
            phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
            // Both rounds check the prompt at the same id, so the second round's prompt replaces
            // the first round's.
            Notification prompt = shadowOf(manager).getNotification(21121901);
            assertEquals("Should we send a message to " + callers[1] + " ?", shadowOf(prompt).getContentText().toString());
            assertEquals(2, prompt.actions.length);
        }
    }

    @Test
    public void askingFirstEachStandingPromptSendsToItsOwnCaller() {
        // Three callers in one call; the prompts for the second and third must each carry their
        // own number in the Yes intent's UriNumber extra.
        settings("ASK", "OFF");
        phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, "7049988776");
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_RINGING, "7869012345");
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_RINGING, "9424567890");
        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String[] callers = {"7869012345", "9424567890"};
        for (int i = 0; i < callers.length; i++) {
            Notification prompt = shadowOf(manager).getNotification(21121901 + i);
            assertEquals(callers[i], shadowOf(prompt.actions[1].actionIntent).getSavedIntent().getStringExtra("UriNumber"));
        }
    }

    @Test
    public void onWhatsAppTheCallerGetsAChatWithTheCountryCodeAndItIsCounted() {
        // A fake WhatsApp is installed. WHATSTYPE ON with PHONESMS NO sends by WhatsApp alone: the
        // chat link prefixes registration's country code "91" and form-encodes the message, and
        // SentCountReader must then report one.
        AppDriver.installWhatsApp();
        settings("WHATSTYPE", "ON");
        settings("PHONESMS", "NO");
        call("9822012345");
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals("com.whatsapp", chat.getPackage());
        assertTrue(chat.getDataString().startsWith("https://wa.me/919822012345?text=Thank+you+for+calling+Star+Motors"));
        assertEquals("TRYING TO WHATSAPP 9822012345", lastStatus());
        assertEquals("1", new SentCountReader(app, null).getSentCount());
    }

    @Test
    public void aPausedAppSendsNothing() {
        // SSTOP "YES" pauses sending.
        settings("SSTOP", "YES");
        call("9822012345");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anExpiredDemoSendsNothing() {
        DatabaseHelper helper = new DatabaseHelper(app, "IPDB");
        SQLiteDatabase db = helper.getWritableDatabase();
        // An install date far in the past puts the demo beyond its days.
        db.execSQL("UPDATE USER SET INSTALL = '01/01/2000' WHERE ID = 1");
        db.close();
        call("9822012345");
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
