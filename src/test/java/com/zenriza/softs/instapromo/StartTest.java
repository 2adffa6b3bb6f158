package com.zenriza.softs.instapromo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


/** Jobs 1, 10 and 13: the start, the contact screen, and the start on boot. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aCutShortRequestWaitsAndADeniedPermissionClosesTheApp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // asked again while its dialog is up, as after a rotation, the platform answers with nothing
        controller.get().onRequestPermissionsResult(0, new String[0], new int[0]);
        assertFalse(controller.get().isFinishing());
        AppDriver.answerPermissions(controller, shadowOf(controller.get()).getLastRequestedPermission(), false);
        assertTrue(controller.get().isFinishing());
        assertNull(controller.get().findViewById(R.id.UserName));
    }

    @Test
    public void aRegisteredAppStartedAgainOpensTheDashboard() {
        AppDriver.registered().pause().stop().destroy();
        MainActivity activity = AppDriver.launch().get();
        assertEquals("Hello, Asha", AppDriver.text(activity, R.id.HelloUser));
        assertNull(activity.findViewById(R.id.UserName));
    }

    @Test
    public void backClosesTheOpenDrawerElseAsksBeforeExit() {
        MainActivity activity = AppDriver.launch().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        for (int frame = 0; frame < 60; frame++) {
            // the frames that draw the drawer closing
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertNull(ShadowDialog.getLatestDialog());

        activity.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to exit from the Insta-Promo App..?", ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theOptionsMenuOpensTheContactScreenWhoseImagesMailUs() {
        MainActivity activity = AppDriver.registered().get();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        AppDriver.idle();
        shadowOf(app).clearNextStartedActivities();
        int[] images = {R.id.Developer, R.id.DevForImg, R.id.TesterImg};
        String[] mails = {"mailto:developer@contact.example", "mailto:marketing@contact.example", "mailto:tester@contact.example"};
        for (int i = 0; i < images.length; i++) {
            AppDriver.tap(activity, images[i]);
            Intent mail = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, mail.getAction());
            assertEquals(mails[i], mail.getDataString());
        }
    }

    @Test
    public void bootStartsTheService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppDriver.idle();
        assertEquals(RunnerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
