/*
 * Walks MP_PermissionActivity one step at a time. Each row is tapped, Phone records in outside the
 * settings page or runtime request it opens, the test grants or denies as a user would, and
 * pause/resume plays the return. open must run first, because tap, answer, back and the assertions
 * all read the screen and controller fields it sets. The first test covers the usage, storage,
 * location and access steps and the final start of class_name; the second covers the overlay step.
 */
package jp.gartenia.android.clipboard_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import jp.gartenia.android.lib_mypermission.MP_PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowSettings;

/** The permission screen. */
@RunWith(RobolectricTestRunner.class)
public class PermissionScreenTest {
    final Phone phone = new Phone();
    /**
     * Lets the test flip the usage-stats mode before and after the tap, since that grant is read
     * through AppOpsManager rather than as a runtime permission.
     */
    final ShadowAppOpsManager appOps = shadowOf(phone.app.getSystemService(AppOpsManager.class));
    MP_PermissionActivity screen;
    ActivityController<?> controller;

    /**
     * Launches through Phone so the intents the screen starts are played, then keeps the
     * controller so back can pause and resume the same instance.
     */
    void open(Intent intent) {
        screen = phone.launch(MP_PermissionActivity.class, intent);
        controller = phone.activity(MP_PermissionActivity.class);
    }

    /** Taps the row, then checks the step the service was started with and the page opened. */
    void tap(int row, String step, String page) {
        // The started service is peeked before phone.run, because run drains that queue. The extra
        // named by step must be true on it, and the page is the last intent the screen sent
        // outside the app.
        screen.findViewById(row).performClick();
        assertTrue(shadowOf(phone.app).peekNextStartedService().getBooleanExtra(step, false));
        phone.run();
        assertTrue(phone.service(PermissionAutobackService.class) != null);
        assertEquals(page, phone.outside.get(phone.outside.size() - 1).getAction());
    }

    /** The user answers the runtime request, and the dialog hands the answer back. */
    void answer(String permission, int result) {
        // The request is the last outside intent, the one tap just recorded. The result is handed
        // back in the shape the system dialog uses, and the shadow grant is added only on
        // PERMISSION_GRANTED because the result alone does not change what checkSelfPermission
        // reports.
        Intent request = phone.outside.get(phone.outside.size() - 1);
        assertEquals(permission, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(phone.app).grantPermissions(permission);
        back();
    }

    /** The user comes back from the settings page. */
    void back() {
        controller.pause().resume();
        phone.run();
    }

    void assertActive(int active, int... rows) {
        for (int row : rows) {
            assertEquals(row == active, screen.findViewById(row).isEnabled());
        }
    }

    /**
     * Reads the step number a row shows.
     */
    String number(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void walksTheRequestedStepsInOrderThenStartsTheClass() {
        // Marked IGNORED so the usage step counts as not granted and appears as step 1.
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), phone.app.getPackageName(), AppOpsManager.MODE_IGNORED);
        open(new Intent(phone.app, MP_PermissionActivity.class).putExtra("usage", true).putExtra("storage", true)
                .putExtra("location", true).putExtra("access", true).putExtra("class_name", MainActivity.class.getName()));
        // The numbers follow the request order usage, storage, location, access, even though the
        // ids text2, text6, text7, text4 are not in that order.
        assertEquals("1 2 3 4", number(R.id.text2) + " " + number(R.id.text6) + " " + number(R.id.text7) + " " + number(R.id.text4));
        assertActive(R.id.ripple2, R.id.ripple2, R.id.ripple6, R.id.ripple7, R.id.ripple4);

        tap(R.id.ripple2, "usage", Settings.ACTION_USAGE_ACCESS_SETTINGS);
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), phone.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        back();
        // Once the step is granted and the user is back, PermissionAutobackService has been
        // stopped.
        assertTrue(phone.service(PermissionAutobackService.class) == null);
        assertActive(R.id.ripple6, R.id.ripple2, R.id.ripple6, R.id.ripple7, R.id.ripple4);

        tap(R.id.ripple6, "storage", PackageManager.ACTION_REQUEST_PERMISSIONS);
        answer(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        // The first answer is remembered in the "mp" preferences under storage_syokaizumi, which
        // is what sends the next tap to the settings page.
        assertTrue(phone.app.getSharedPreferences("mp", 0).getBoolean("storage_syokaizumi", false));
        // Refused once: the next tap opens the app's page in the system settings.
        tap(R.id.ripple6, "storage", Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The grant is made straight on the shadow here, because the app details page returns no
        // permission result.
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        back();
        assertActive(R.id.ripple7, R.id.ripple2, R.id.ripple6, R.id.ripple7, R.id.ripple4);

        tap(R.id.ripple7, "location", PackageManager.ACTION_REQUEST_PERMISSIONS);
        answer(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
        // Even a granted first answer sets location_syokaizumi.
        assertTrue(phone.app.getSharedPreferences("mp", 0).getBoolean("location_syokaizumi", false));
        assertActive(R.id.ripple4, R.id.ripple2, R.id.ripple6, R.id.ripple7, R.id.ripple4);

        // The last step is met outside the screen, with the explanation marked confirmed, so the
        // return finishes the screen and starts class_name, which brings up BoardService2.
        phone.grantOverlayAndAccess();
        phone.explained();
        back();
        assertTrue(screen.isFinishing());
        assertTrue(phone.service(BoardService2.class) != null);
    }

    @Test
    public void theOverlayStepIsDrawnActiveFirstAndOpensTheOverlayPage() {
        // No class_name here, since the test stops at the second step.
        open(new Intent(phone.app, MP_PermissionActivity.class).putExtra("overlay", true).putExtra("access", true));
        assertActive(R.id.ripple1, R.id.ripple1, R.id.ripple4);
        // The active row is drawn in mp_textColor and every other row in some other color. After
        // the overlay step, row 4 takes the active color.
        int active = phone.app.getColor(R.color.mp_textColor);
        assertEquals(active, ((TextView) screen.findViewById(R.id.text1)).getCurrentTextColor());
        assertFalse(active == ((TextView) screen.findViewById(R.id.text4)).getCurrentTextColor());

        tap(R.id.ripple1, "overlay", Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        // Set on the static shadow, which is what the screen reads when it resumes.
        ShadowSettings.setCanDrawOverlays(true);
        back();
        assertActive(R.id.ripple4, R.id.ripple1, R.id.ripple4);
        assertEquals(active, ((TextView) screen.findViewById(R.id.text4)).getCurrentTextColor());
    }
}
