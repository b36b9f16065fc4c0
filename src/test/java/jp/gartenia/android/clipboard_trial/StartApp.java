/*
 * Runs as a walk-through rather than a check: it asserts nothing, and only saves and prints under
 * target/start what a first launch shows. Each screen is answered only when its activity is found,
 * so the run works whether or not the Phone starts with those steps already done. Windows,
 * notifications and outgoing intents are listed only after the app has been given time to settle.
 */
package jp.gartenia.android.clipboard_trial;

import android.app.Notification;
import android.content.Intent;
import android.view.View;

import java.io.File;

import jp.gartenia.android.lib_mypermission.MP_PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (mvn test -Dtest=StartApp): launches the app as the launcher does, answers the
 * permission screen and the first-use explanation as a user would, starts what the app asks for, and saves each window it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        phone.launch(MainActivity.class, launcher);
        ActivityController<MP_PermissionActivity> screen = phone.activity(MP_PermissionActivity.class);
        if (screen != null) {
            Phone.savePng(screen.get().getWindow().getDecorView(), new File("target/start/permission_screen.png"));
            System.out.println("permission screen -> target/start/permission_screen.png");
            phone.grantOverlayAndAccess();
            // Pausing and resuming makes the permission screen run onResume again after the grant,
            // and run then lets whatever that starts go ahead.
            screen.pause().resume();
            phone.run();
        }
        ActivityController<QsetsumeiActivity> explanation = phone.activity(QsetsumeiActivity.class);
        if (explanation != null) {
            Phone.savePng(explanation.get().getWindow().getDecorView(), new File("target/start/explanation.png"));
            System.out.println("first-use explanation -> target/start/explanation.png; OK tapped");
            // dialog_button2 is the button the printout calls OK.
            explanation.get().findViewById(R.id.dialog_button2).performClick();
            phone.run();
        }
        // Lets delayed work run before the windows are saved, so that what the app has started is
        // on screen.
        phone.pass(3000);
        int n = 0;
        for (View window : phone.windows()) {
            // Files are numbered from 1 in the order phone.windows() gives them; the printed class
            // name and size tie each file to its view.
            String file = "target/start/window" + (++n) + ".png";
            Phone.savePng(window, new File(file));
            System.out.println("window: " + window.getClass().getName() + " " + window.getWidth() + "x"
                    + window.getHeight() + " -> " + file);
        }
        for (Notification notification : phone.notifications()) {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (Intent intent : phone.outside) {
            System.out.println("sent outside: " + intent);
        }
    }
}
