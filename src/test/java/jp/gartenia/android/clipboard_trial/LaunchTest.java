/*
 * Drives the launcher start of MainActivity through Phone, which plays every service and activity
 * the launch asks for, and checks the result against the "swipe" preferences and the granted
 * permissions. Each test builds a fresh Phone and reads the same preferences file the app writes,
 * so values can be seeded before a launch and read back after it. The first test walks the
 * permission screen, then the explanation, then the services and a single home action. The second
 * checks the start when the clip notification is off. The third checks the 48 hour window after
 * "reviewtime" on an updated install.
 */
package jp.gartenia.android.clipboard_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import jp.gartenia.android.lib_mypermission.MP_PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;

/** The launch of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    final Phone phone = new Phone();
    /**
     * The same file Phone.explained writes. Seeding it before launch decides which branches
     * MainActivity takes.
     */
    final SharedPreferences prefs = phone.app.getSharedPreferences("swipe", 0);

    /**
     * Carries the action and category a home-screen launcher sends. The activity class comes from
     * the launch call, not from this intent.
     */
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Reads the shadow of the Access instance that Phone created. Every global action that
     * instance performed is listed, so a second home action would show as a second entry.
     */
    static List<Integer> globalActions(Phone phone) {
        ShadowAccessibilityService access = Shadow.extract(phone.service(Access.class));
        return access.getGlobalActionsPerformed();
    }

    @Test
    public void asksThePermissionsThenStartsTheServicesAndGoesHomeOnce() {
        // Seeded to 3 so the test can check that the defaults written on first run leave an
        // existing value alone. text_lines and auto_paste are then read with fallbacks (0, true)
        // that differ from their expected values (2, false), which proves the defaults were
        // written.
        prefs.edit().putInt("theme_color", 3).commit();
        phone.launch(MainActivity.class, launcher());
        ActivityController<?> controller = phone.activity(MP_PermissionActivity.class);
        Activity screen = controller.get();
        assertEquals(MainActivity.class.getName(), screen.getIntent().getStringExtra("class_name"));
        // Only the overlay row and the access row are shown, because only those two were requested
        // as missing. The usage, storage and location rows stay hidden.
        for (int row : new int[] {R.id.ripple1, R.id.ripple4}) assertEquals(View.VISIBLE, screen.findViewById(row).getVisibility());
        for (int row : new int[] {R.id.ripple2, R.id.ripple3, R.id.ripple6, R.id.ripple7}) assertEquals(View.GONE, screen.findViewById(row).getVisibility());
        assertNull(phone.service(BoardService2.class));

        phone.grantOverlayAndAccess();
        // Plays the user returning from the system settings. The screen then finds both grants,
        // finishes, and opens the explanation instead of the services.
        controller.pause().resume();
        phone.run();
        assertTrue(screen.isFinishing());
        Activity explanation = phone.activity(QsetsumeiActivity.class).get();
        assertNull(phone.service(BoardService2.class));
        assertNull(phone.service(Access.class));
        // Confirming the explanation is what starts the services. Before this tap, neither
        // BoardService2 nor Access runs.
        explanation.findViewById(R.id.dialog_button2).performClick();
        phone.run();
        assertNotNull(phone.service(BoardService2.class));
        assertNotNull(phone.service(LayerService2.class));
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_HOME), globalActions(phone));
        assertEquals(3, prefs.getInt("theme_color", 0));
        assertEquals(2, prefs.getInt("text_lines", 0));
        assertFalse(prefs.getBoolean("auto_paste", true));

        // A second launch with the explanation already confirmed opens no dialog, and the home
        // action is not repeated, so the list still holds one entry.
        phone.launch(MainActivity.class, launcher());
        assertNull(phone.activity(QsetsumeiActivity.class));
        assertEquals(1, globalActions(phone).size());
    }

    @Test
    public void hidesTheRunningButtonAndStartsThePhantomWhenTheClipNotificationIsOff() throws Exception {
        phone.grantOverlayAndAccess();
        phone.explained();
        prefs.edit().putBoolean("clip_notifi", false).commit();
        phone.app.startService(new Intent(phone.app, ClipService.class));
        phone.run();
        // Built directly rather than through launch, so the started-service queue stays unread and
        // its first entry can be peeked.
        Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        Intent first = shadowOf(phone.app).peekNextStartedService();
        assertEquals(NotifiPhantomService.class.getName(), first.getComponent().getClassName());
        assertTrue(first.getBooleanExtra("hyouji", false));
        // ClipService goes away only after looper time and the app's threads have run, so the test
        // waits instead of calling run once.
        phone.waitFor(() -> phone.service(ClipService.class) == null);
        assertNull(phone.service(ClipService.class));
        assertNotNull(phone.service(BoardService2.class));
    }

    @Test
    public void anUpdatedInstallGetsTheExpiredScreen48HoursAfterReviewtime() {
        phone.grantOverlayAndAccess();
        phone.explained();
        // 49 h before now is past the 48 h window, so KigengireActivity opens and no service
        // starts. 3600_000L is one hour in milliseconds.
        prefs.edit().putBoolean("from_update", true)
                .putLong("reviewtime", System.currentTimeMillis() - 49 * 3600_000L).commit();
        phone.launch(MainActivity.class, launcher());
        assertNotNull(phone.activity(KigengireActivity.class));
        assertNull(phone.service(BoardService2.class));
        assertNull(phone.service(LayerService2.class));

        // 47 h is inside the window, so the same launch starts the services.
        prefs.edit().putLong("reviewtime", System.currentTimeMillis() - 47 * 3600_000L).commit();
        phone.launch(MainActivity.class, launcher());
        assertNotNull(phone.service(BoardService2.class));
        assertNotNull(phone.service(LayerService2.class));
    }
}
