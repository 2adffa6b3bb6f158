package com.zenriza.softs.instapromo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone's launcher does, prints the screen's texts and saves it as
 * target/screen.png. With -Dregister=NAME it then registers, starts the app again and saves the
 * dashboard as target/screen-registered.png. README: the start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = AppDriver.launch();
        show(controller.get(), "target/screen.png");
        // An unset or empty -Dregister stops after the first screen.
        String name = System.getProperty("register");
        if (name != null && !name.isEmpty()) {
            AppDriver.register(controller.get(), name);
            // The first activity is fully torn down, so the second launch has to read back what
            // registration saved.
            controller.pause().stop().destroy();
            show(AppDriver.launch().get(), "target/screen-registered.png");
        }
    }

    private static void show(MainActivity activity, String png) throws Exception {
        // texts() ends each line with a newline, so the footer starts on its own line.
        System.out.println("---- screen ----\n" + AppDriver.texts(activity.getWindow().getDecorView()) + "---- saved " + png);
        AppDriver.screenshot(activity, png);
    }
}
