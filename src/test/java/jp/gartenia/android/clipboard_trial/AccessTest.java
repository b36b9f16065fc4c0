/*
 * Drives the real app through Phone until a board row's paste request is pending. It then hands
 * the Access service a window that reports another app's package and fires focus events at it.
 * focusedField must run after chooseRowOnBoard, since it sets the root window on the access
 * instance that method fetches.
 */
package jp.gartenia.android.clipboard_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;

/** The accessibility service pastes a row chosen on the board. */
@RunWith(RobolectricTestRunner.class)
public class AccessTest {
    final Phone phone = new Phone();
    final SharedPreferences prefs = phone.app.getSharedPreferences("swipe", 0);
    Access access;

    /** Another app's window with a focused text field, as the system shows it to the service. */
    EditText focusedField(String packageName) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Views built from this wrapper report its package name on their accessibility nodes, so
        // Access sees the window as belonging to packageName.
        Context app = new ContextWrapper(activity) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
        LinearLayout root = new LinearLayout(app);
        EditText field = new EditText(app);
        root.addView(field);
        activity.setContentView(root);
        field.requestFocus();
        // The window manager tells the window it is visible; the service reads it from its process.
        root.getViewRootImpl().dispatchAppVisibility(true);
        phone.pass(0);
        AccessibilityNodeInfo node = root.createAccessibilityNodeInfo();
        // Allows findFocus on this node to query the views of this process directly.
        node.setQueryFromAppProcessEnabled(root, true);
        ((ShadowAccessibilityService) Shadow.extract(access)).setRootInActiveWindow(node);
        return field;
    }

    void event() {
        access.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED));
    }

    /** Launches the app, copies the text in another app and taps its row on the board. */
    void chooseRowOnBoard(String text) throws Exception {
        phone.grantOverlayAndAccess();
        phone.explained();
        phone.launch(MainActivity.class, LaunchTest.launcher());
        phone.pass(3000);
        // Fetched only after launch, since MainActivity is what starts the service.
        access = phone.service(Access.class);
        phone.app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("copied", text));
        // The row appears only once the board has picked up the new clip, hence the wait.
        phone.waitFor(() -> firstRow() != null);
        firstRow().findViewById(R.id.hidari).performClick();
        // The tap on the row's left part sets auto_paste_mati. Waiting for it ensures the request
        // is pending before any event is fired.
        phone.waitFor(() -> prefs.getBoolean("auto_paste_mati", false));
    }

    View firstRow() {
        for (View window : phone.windows()) {
            ListView rows = window.findViewById(R.id.clip_listview);
            if (rows != null && rows.getChildCount() > 0) return rows.getChildAt(0);
        }
        return null;
    }

    @Test
    public void pastesTheChosenRowIntoTheFocusedFieldOnce() throws Exception {
        prefs.edit().putBoolean("auto_paste", true).commit();
        chooseRowOnBoard("hello");
        EditText field = focusedField("com.example.notes");
        event();
        assertEquals("hello", field.getText().toString());
        // A second event must not paste again: the text staying "hello" rather than "hellohello"
        // shows the flag was cleared.
        event();
        assertEquals("hello", field.getText().toString());
    }

    @Test
    public void pastesNothingWithAutoPasteOffNorIntoTheAppsOwnWindows() throws Exception {
        chooseRowOnBoard("hello");
        // With true as the default, this passes only if the app has stored auto_paste as false.
        assertFalse(prefs.getBoolean("auto_paste", true));
        EditText other = focusedField("com.example.notes");
        event();
        // With auto_paste false nothing is pasted, even though auto_paste_mati is set.
        assertEquals("", other.getText().toString());

        prefs.edit().putBoolean("auto_paste", true).commit();
        EditText own = focusedField(phone.app.getPackageName());
        event();
        assertEquals("", own.getText().toString());
        // Skipping the app's own window leaves the request pending for the next field in another
        // app.
        assertTrue(prefs.getBoolean("auto_paste_mati", false));
    }
}
