/*
 * Starts PermissionAutobackService by tapping a row on the permission screen. It then changes the
 * grants and lets time pass, to see whether the service returns the user to the board. Which row
 * was tapped decides the outcome: only ripple4, tapped with overlay granted, leads back with
 * auto-paste on.
 */
package jp.gartenia.android.clipboard_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import jp.gartenia.android.lib_mypermission.MP_PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

/** PermissionAutobackService brings the user back. */
@RunWith(RobolectricTestRunner.class)
public class AutoReturnTest {
    final Phone phone = new Phone();
    final SharedPreferences prefs = phone.app.getSharedPreferences("swipe", 0);

    /** Launches the app and taps the permission screen's active row. */
    MP_PermissionActivity tapActiveRow(boolean overlay, int row) {
        // Whether overlay drawing is granted decides which row the test taps and expects to be
        // active, ripple1 or ripple4.
        ShadowSettings.setCanDrawOverlays(overlay);
        phone.explained();
        phone.launch(MainActivity.class, LaunchTest.launcher());
        MP_PermissionActivity screen = phone.activity(MP_PermissionActivity.class).get();
        screen.findViewById(row).performClick();
        phone.run();
        assertNotNull(phone.service(PermissionAutobackService.class));
        return screen;
    }

    /** Lets the service's timer tick for the given time. */
    void ticks(long millis) throws InterruptedException {
        // Ticks in 50 ms steps with real sleeps, so the service's timer thread and the app's clock
        // both move; 800 ms is 16 steps.
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            phone.pass(50);
        }
    }

    @Test
    public void turningTheAccessibilityServiceOnReturnsToTheAppWithAutoPasteOn() throws Exception {
        tapActiveRow(true, R.id.ripple4);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, phone.outside.get(0).getAction());
        // While accessibility stays off, the service keeps running and no board is shown.
        ticks(800);
        assertNotNull(phone.service(PermissionAutobackService.class));
        assertNull(phone.service(BoardService2.class));

        phone.grantOverlayAndAccess();
        // Once the grant is seen, the board service starts, auto_paste is stored true, and the
        // autoback service is gone.
        phone.waitFor(() -> phone.service(BoardService2.class) != null);
        assertTrue(prefs.getBoolean("auto_paste", false));
        assertNull(phone.service(PermissionAutobackService.class));
        assertNotNull(phone.service(BoardService2.class));
    }

    @Test
    public void startedForAnotherStepItOnlyShowsItsNotificationWhichOpensTheChannelSettings() throws Exception {
        // Started from ripple1, the same grant must neither bring the board back nor change
        // auto_paste.
        tapActiveRow(false, R.id.ripple1);
        phone.grantOverlayAndAccess();
        ticks(800);
        assertFalse(prefs.getBoolean("auto_paste", false));
        assertNull(phone.service(BoardService2.class));

        Notification shown = shadowOf(phone.service(PermissionAutobackService.class)).getLastForegroundNotification();
        // Cleared first, so the only recorded intent is the one that the notification's tap sends.
        phone.outside.clear();
        shown.contentIntent.send();
        phone.run();
        Intent page = phone.outside.get(0);
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, page.getAction());
        assertEquals("my_channel_id_01", page.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals(phone.app.getPackageName(), page.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
