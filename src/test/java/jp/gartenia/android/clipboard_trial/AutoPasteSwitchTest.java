/*
 * Opens the settings panel from the board and taps its auto-paste row three times. After each tap
 * it checks the stored "auto_paste" key and the row's image. With accessibility switched off, the
 * last tap must lead to the permission screen instead.
 */
package jp.gartenia.android.clipboard_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import jp.gartenia.android.lib_mypermission.MP_PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The auto-paste switch of the settings panel. */
@RunWith(RobolectricTestRunner.class)
public class AutoPasteSwitchTest {
    /**
     * Compared with the resource id the settei100_img drawable was created from, which tells which
     * image the switch shows.
     */
    static final int ON = 2131165427;
    static final int OFF = 2131165426;
    final Phone phone = new Phone();
    final SharedPreferences prefs = phone.app.getSharedPreferences("swipe", 0);

    /** The window holding the view, or null. */
    View window(int id) {
        for (View window : phone.windows()) {
            if (window.findViewById(id) != null) return window;
        }
        return null;
    }

    int image(View panel) {
        return shadowOf(((ImageView) panel.findViewById(R.id.settei100_img)).getDrawable()).getCreatedFromResId();
    }

    void tap(View view) throws InterruptedException {
        view.performClick();
        // The real sleep gives the app's background threads time to run before pass lets its
        // delayed work run.
        Thread.sleep(100);
        phone.pass(1000);
    }

    @Test
    public void theSwitchTurnsAutoPasteOnAndOffOrAsksForTheAccessibilityService() throws Exception {
        phone.grantOverlayAndAccess();
        phone.explained();
        phone.launch(MainActivity.class, LaunchTest.launcher());
        phone.pass(3000);
        window(R.id.settei_button).findViewById(R.id.settei_button).performClick();
        phone.waitFor(() -> window(R.id.settei100) != null);
        View panel = window(R.id.settei100);
        assertEquals(OFF, image(panel));

        tap(panel.findViewById(R.id.settei100));
        assertTrue(prefs.getBoolean("auto_paste", false));
        assertEquals(ON, image(panel));
        tap(panel.findViewById(R.id.settei100));
        assertFalse(prefs.getBoolean("auto_paste", true));
        assertEquals(OFF, image(panel));

        // Switching off the global accessibility setting makes the access check fail, so the next
        // tap cannot turn auto-paste on.
        Settings.Secure.putInt(phone.app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        tap(panel.findViewById(R.id.settei100));
        assertFalse(prefs.getBoolean("auto_paste", true));
        // The panel is removed and the permission screen comes up. Its ripple1 row is hidden and
        // its ripple4 row can be tapped.
        assertFalse(phone.windows().contains(panel));
        MP_PermissionActivity screen = phone.activity(MP_PermissionActivity.class).get();
        assertEquals(View.GONE, screen.findViewById(R.id.ripple1).getVisibility());
        assertTrue(screen.findViewById(R.id.ripple4).isEnabled());
    }
}
