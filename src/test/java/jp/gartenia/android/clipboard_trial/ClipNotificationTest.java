/*
 * Checks the app's notifications through notes(), which gives each active one as "id:text". The
 * clip notification has id 333: it shows R.string.te113 until the first copy, then the last copied
 * text. Tapping it while the board is closed brings BoardService2 back and ends the floating
 * button and ClipService. Turning settei3 off in the settings panel puts a quiet notification with
 * id 999 in its place. The quiet one does not follow copies, and tapping it opens its channel's
 * settings. After a simulated reboot or package update, the right notification and the floating
 * button return.
 */
package jp.gartenia.android.clipboard_trial;

import static jp.gartenia.android.clipboard_trial.ClipTestSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.provider.Settings;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The clip notification, the quiet one, and both after boot and update. */
@RunWith(RobolectricTestRunner.class)
public class ClipNotificationTest {

    @Test
    public void theClipNotificationShowsTheClipAndItsTapOpensTheBoardInPlaceOfTheButton() throws Exception {
        Phone phone = start();
        assertEquals(Arrays.asList("333:" + phone.app.getString(R.string.te113)), notes(phone));
        copy(phone, "note me");
        assertEquals(Arrays.asList("333:note me"), notes(phone));
        phone.service(BoardService2.class).overlayView.findViewById(R.id.close_button).performClick();
        // Closing the board ends BoardService2 and shows the floating button's window.
        phone.waitFor(() -> button(phone) != null && phone.service(BoardService2.class) == null);
        tapNote(phone, 333);
        phone.waitFor(() -> phone.service(BoardService2.class) != null);
        // The board service comes up first; the button window and ClipService go away after it,
        // hence two waits.
        phone.waitFor(() -> button(phone) == null && phone.service(ClipService.class) == null);
    }

    @Test
    public void withTheNotificationOffTheQuietOneTakesItsPlaceAndOpensItsChannelSettings() throws Exception {
        Phone phone = start();
        phone.service(BoardService2.class).overlayView.findViewById(R.id.settei_button).performClick();
        phone.waitFor(() -> phone.service(ClipSettingService.class) != null);
        // settei3 turns the clip notification off, and phone.run() lets the notification change go
        // through.
        phone.service(ClipSettingService.class).overlayView.findViewById(R.id.settei3).performClick();
        phone.run();
        String quiet = "999:" + phone.app.getString(R.string.ff5);
        assertEquals(Arrays.asList(quiet), notes(phone));
        // The quiet notification's text stays the same after a copy.
        copy(phone, "not shown");
        assertEquals(Arrays.asList(quiet), notes(phone));
        tapNote(phone, 999);
        // The tap's intent leaves the app and is the last one recorded in phone.outside. Its
        // channel extra must equal the channel of the only active notification.
        Intent settings = phone.outside.get(phone.outside.size() - 1);
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(phone.app.getSystemService(android.app.NotificationManager.class).getActiveNotifications()[0]
                .getNotification().getChannelId(), settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void afterBootOrUpdateTheNotificationAndAShownButtonComeBack() {
        Phone phone = start();
        copy(phone, "kept");
        phone.service(BoardService2.class).overlayView.findViewById(R.id.close_button).performClick();
        phone.waitFor(() -> button(phone) != null);

        // reboot() clears windows, notifications and the list of running services but keeps
        // preferences and databases, so the new Phone sees the old state.
        Phone booted = reboot(phone);
        booted.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        booted.pass(100);
        assertEquals(1, notes(booted).size());
        // Only the id is compared here, not the text after the colon.
        assertEquals("333", notes(booted).get(0).split(":")[0]);
        assertNotNull(button(booted));

        // With clip_notifi set to false before the update, the quiet 999 notification comes back
        // instead of 333.
        booted.app.getSharedPreferences("swipe", 0).edit().putBoolean("clip_notifi", false).commit();
        Phone updated = reboot(booted);
        updated.app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(updated.app.getPackageName()));
        updated.pass(100);
        assertEquals(Arrays.asList("999:" + updated.app.getString(R.string.ff5)), notes(updated));
        assertNotNull(button(updated));
    }
}
