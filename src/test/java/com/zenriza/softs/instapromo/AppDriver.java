package com.zenriza.softs.instapromo;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Drives the app as a user does: starts it from the launcher, taps, types, waits for the network. */
final class AppDriver {
    /** Starts MainActivity to resumed; the runtime permissions it asks for are allowed. */
    static ActivityController<MainActivity> launch() {
        // setup() takes the activity through create, start and resume, so any permission request
        // MainActivity makes at start is already recorded here.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        // No request means nothing was asked for, so there is no dialog to answer.
        if (request != null) {
            answerPermissions(controller, request, true);
        }
        idle();
        return controller;
    }

    /** The permission dialog pauses the activity; the answer arrives before it resumes. */
    static void answerPermissions(ActivityController<MainActivity> controller, ShadowActivity.PermissionsRequest request, boolean allow) {
        // New int arrays hold 0, which is PERMISSION_GRANTED, so an allowed request leaves every
        // result granted.
        int[] results = new int[request.requestedPermissions.length];
        if (allow) {
            // The grant is also made on the application, so later permission checks agree with the
            // results passed in.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            // A refusal marks only the last permission as denied (-1). Any earlier permissions in
            // the request stay granted.
            results[results.length - 1] = -1;
        }
        // Order matters: pause, then the result, then resume, as a real permission dialog would
        // do.
        controller.pause();
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        controller.resume();
    }

    /** Fills in the registration screen and saves it. */
    static void register(MainActivity activity, String name) {
        type(activity, R.id.UserName, name);
        type(activity, R.id.UserEmail, "shop@example.com");
        type(activity, R.id.UserMobile, "9876543210");
        type(activity, R.id.UserBiz, "Star Motors");
        type(activity, R.id.UserArea, "Pune");
        type(activity, R.id.UserCountryName, "India");
        type(activity, R.id.UserCountryCode, "91");
        tap(activity, R.id.SaveUser);
    }

    /** A fresh install registered as "Asha", on its dashboard. */
    static ActivityController<MainActivity> registered() {
        ActivityController<MainActivity> controller = launch();
        register(controller.get(), "Asha");
        return controller;
    }

    /** Installs WhatsApp on the phone: an activity of com.whatsapp that views https links. */
    static void installWhatsApp() {
        ComponentName whatsApp = new ComponentName("com.whatsapp", "com.whatsapp.Conversation");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).addActivityIfNotPresent(whatsApp);
        shadowOf(packageManager).addIntentFilterForActivity(whatsApp, filter);
    }

    /** A tablet with Wi-Fi alone: it has no mobile network, and its Wi-Fi is connected. */
    static void wifiOnly() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Opens a screen from the navigation drawer. */
    static void open(MainActivity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        // Runs what the menu action posted, so the opened screen is in place before its views are
        // looked up.
        idle();
    }

    /**
     * No idle here: text watchers run inside setText, and anything they post waits for the next
     * tap or idle.
     */
    static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void tap(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs what the click posted, such as dialogs and screen changes, before the caller checks
        // the result.
        idle();
    }

    static void check(android.app.Activity activity, int id, boolean checked) {
        ((CompoundButton) activity.findViewById(id)).setChecked(checked);
        idle();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void idle() {
        // Runs only tasks due now. Delayed ones stay queued until the clock is moved, as in
        // shows().
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets Volley's answer reach the main looper, for at most ten seconds. */
    static boolean await(BooleanSupplier done) throws InterruptedException {
        // At most 200 passes of 50 ms each, which makes 10 s. The check comes before the first
        // sleep, so an answer already there costs nothing.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // The test's main looper runs nothing by itself, so each pass drains it to let the
            // delivery happen.
            idle();
        }
        // Asked once more so that an answer delivered in the last pass still counts.
        return done.getAsBoolean();
    }

    /** A file's text, empty while it does not exist. */
    static String read(File file) {
        try {
            // The bytes are decoded with the platform's default charset.
            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            // Any failure, not only a missing file, reads as empty text.
            return "";
        }
    }

    /**
     * True when the window shows text. Half a second passes first: a snackbar comes up only once
     * the one before it, maybe left by an earlier test, has slid away.
     */
    static boolean shows(android.app.Activity activity, String text) {
        // This moves the clock forward 500 ms and runs everything that came due in that time.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return texts(activity.getWindow().getDecorView()).contains(text);
    }

    /** The texts shown in a view tree, one a line. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // An invisible or gone view hides its whole subtree, and its children are not visited.
        if (view.getVisibility() == View.VISIBLE) {
            // An EditText is a TextView, so one with text is listed here. The hint branch below
            // only catches empty EditTexts.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(((TextView) view).getText()).append('\n');
            } else if (view instanceof EditText && ((EditText) view).getHint() != null) {
                out.append('[').append(((EditText) view).getHint()).append("]\n");
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }

    /** Saves what the window shows as a PNG. */
    static void screenshot(android.app.Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the window must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
