package com.zenriza.softs.instapromo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 4 and 5: the SMS templates and the advanced settings screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static boolean checked(MainActivity activity, int id) {
        return ((Switch) activity.findViewById(id)).isChecked();
    }

    private String setting(String column) {
        Cursor cursor = new DatabaseHelper(app, "IPDB").getReadableDatabase().rawQuery("SELECT " + column + " FROM SETTINGS", null);
        cursor.moveToFirst();
        return cursor.getString(0);
    }

    @Test
    public void aChosenTemplateIsEditedCountedAndSavedAsTheDefaultSms() {
        MainActivity activity = AppDriver.registered().get();
        AppDriver.open(activity, R.id.Sms_Settings);
        assertTrue(checked(activity, R.id.TemplateOne));
        assertFalse(activity.findViewById(R.id.SMSEditText).isEnabled());
        assertEquals(new DefaultSmsReader(app, null).getDefaultSms(), AppDriver.text(activity, R.id.SMSEditText));
        assertEquals("India", AppDriver.text(activity, R.id.CountryInfo));
        assertEquals("+91", AppDriver.text(activity, R.id.CountryCode));

        AppDriver.check(activity, R.id.TemplateTwo, true);
        assertFalse(checked(activity, R.id.TemplateOne));
        assertTrue(AppDriver.text(activity, R.id.SMSEditText).startsWith("Sorry we missed your call."));
        AppDriver.type(activity, R.id.SMSEditText, "Thanks for calling, we call back soon");
        assertEquals("37/1", AppDriver.text(activity, R.id.SMSLimit));
        AppDriver.type(activity, R.id.SMSEditText, new String(new char[170]).replace('\0', 'a'));
        assertEquals("17/2", AppDriver.text(activity, R.id.SMSLimit));
        AppDriver.type(activity, R.id.SMSEditText, "Thanks for calling, we call back soon");
        AppDriver.tap(activity, R.id.SaveSMS);

        assertEquals("Thanks for calling, we call back soon", new DefaultSmsReader(app, null).getDefaultSms());
        assertFalse(activity.findViewById(R.id.SaveSMS).isEnabled());
        AppDriver.open(activity, R.id.Sms_Settings);
        assertTrue(checked(activity, R.id.TemplateTwo));
    }

    @Test
    public void advancedSettingsSwitchWhatTheServiceReads() {
        MainActivity activity = AppDriver.registered().get();
        AppDriver.open(activity, R.id.Advanced_Settings);
        assertTrue(checked(activity, R.id.ServicePause));
        assertTrue(checked(activity, R.id.NeverAsk));
        assertEquals("REMEMBERING LAST 100 :-", AppDriver.text(activity, R.id.DoNotRemember));

        AppDriver.check(activity, R.id.ServicePause, false);
        assertEquals("ENABLE SMS SENDING FROM ADVANCED SETTINGS...", new SendingStatusChecker(app, null).checkSendingStatus());
        AppDriver.check(activity, R.id.ServicePause, true);
        assertEquals("OKAY", new SendingStatusChecker(app, null).checkSendingStatus());

        ((SeekBar) activity.findViewById(R.id.RememberBar)).setProgress(3);
        assertEquals("3", setting("REPEAT"));
        assertEquals("REMEMBERING LAST 300 :-", AppDriver.text(activity, R.id.DoNotRemember));
        AppDriver.check(activity, R.id.DoNotRemember, false);
        assertEquals("OFF", setting("REPEAT"));

        AppDriver.check(activity, R.id.SendOnWhats, true);
        assertEquals("BOTH", new SendModeResolver(app, null).getSendMode());
        AppDriver.check(activity, R.id.PhoneSMS, false);
        assertEquals("DATA", new SendModeResolver(app, null).getSendMode());
        AppDriver.check(activity, R.id.NeverAsk, false);
        assertEquals("OFF", new AskSettingsReader(app, null).readAsk());
        AppDriver.check(activity, R.id.SMSAutoReplySwitch, true);
        assertEquals("ON", setting("SMSREPLY"));

        shadowOf(app).clearNextStartedActivities();
        AppDriver.check(activity, R.id.GateSMS, true);
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    private void addSenderId(MainActivity activity, String text, int button) {
        AppDriver.check(activity, R.id.AskSenderIdSwitch, true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) ((android.view.ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        input.setText(text);
        dialog.getButton(button).performClick();
        AppDriver.idle();
    }

    @Test
    public void senderIdsAndMobileNumbersAreCheckedBeforeTheyAreAdded() {
        MainActivity activity = AppDriver.registered().get();
        AppDriver.open(activity, R.id.Advanced_Settings);
        addSenderId(activity, "AB-CDEF", DialogInterface.BUTTON_POSITIVE);
        addSenderId(activity, "AB CDEF", DialogInterface.BUTTON_POSITIVE);
        addSenderId(activity, "9876543210", DialogInterface.BUTTON_NEGATIVE);
        addSenderId(activity, "+919876543210", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("AB-CDEF#+919876543210#", setting("SENDERIDS"));
        assertEquals("{ AB-CDEF | +919876543210 }", AppDriver.text(activity, R.id.SenderIdsList));
        assertFalse(checked(activity, R.id.AskSenderIdSwitch));
    }
}
