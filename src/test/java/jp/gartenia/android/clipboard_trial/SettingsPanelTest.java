/*
 * Robolectric tests that drive the board's settings panel as a user would: each test starts from a
 * freshly launched app, taps the panel's rows and buttons, then checks the "swipe" preferences,
 * the row labels and switch images, the notifications and the windows on screen. Preferences and
 * labels are checked straight after a tap, so the row handlers must write them synchronously.
 * Anything that starts or stops a service or activity is checked only after settle has let that
 * work run. launchApp, settle, board and tap are static so other tests in the package reuse them.
 */
package jp.gartenia.android.clipboard_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

/** The settings panel, opened from the board's settings button, and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPanelTest {
    /**
     * A fresh one for each test, set in launch; it holds the app, its running services and
     * activities, and the windows the app has added.
     */
    Phone phone;
    /**
     * The app's "swipe" preferences, where the panel's rows store their settings.
     */
    SharedPreferences prefs;

    @Before
    public void launch() {
        phone = launchApp();
        prefs = phone.app.getSharedPreferences("swipe", 0);
    }

    /** The user has granted the overlay and opens the app from the launcher: the board comes up. */
    static Phone launchApp() {
        Phone phone = new Phone();
        // Done before the launch so that, unlike in StartApp, no permission or explanation screen
        // needs answering and one settle is enough for the board to come up.
        phone.grantOverlayAndAccess();
        phone.explained();
        phone.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        settle(phone);
        return phone;
    }

    /** Lets the app's threads and delayed work run, in small steps so that stops and starts keep their order. */
    static void settle(Phone phone) {
        // Each of the 100 rounds sleeps 5 ms of real time for background threads, then passes 10
        // on the phone, 1000 in all; one long pass could run delayed work ahead of what those
        // threads post.
        for (int i = 0; i < 100; i++) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Turned into an unchecked exception so that settle needs no throws clause and the
                // test fails at once.
                throw new IllegalStateException(e);
            }
            phone.pass(10);
        }
    }

    /**
     * Null once BoardService2 has stopped, which the tests use to check that the board is gone.
     */
    static View board(Phone phone) {
        BoardService2 board = phone.service(BoardService2.class);
        return board == null ? null : board.overlayView;
    }

    /** Taps the board's settings button. */
    static View openPanel(Phone phone) {
        board(phone).findViewById(R.id.settei_button).performClick();
        settle(phone);
        // Read only after settle, because the tap is what starts ClipSettingService; its overlay
        // view is the panel the tests tap into.
        return phone.service(ClipSettingService.class).overlayView;
    }

    static void tap(View view, int id) {
        view.findViewById(id).performClick();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static int image(View view, int id) {
        // Gives the resource the drawable was created from, so a switch's state compares as
        // R.drawable.switch_on or switch_off.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    String string(int id) {
        return phone.app.getString(id);
    }

    void settle() {
        settle(phone);
    }

    @Test
    public void rowsChangeTheirSettingsAtOnceAndTheBoardMovesOnClose() {
        View panel = openPanel(phone);
        assertTrue(phone.windows().contains(panel));
        assertEquals(string(R.string.te94_2), text(panel, R.id.settei30_text));
        // when_copied becomes 3 after one tap and the row's label changes at the same moment, with
        // no settle in between.
        tap(panel, R.id.settei30);
        assertEquals(3, prefs.getInt("when_copied", 0));
        assertEquals(string(R.string.te94_3), text(panel, R.id.settei30_text));
        tap(panel, R.id.settei20);
        assertEquals(1, prefs.getInt("clipboard_auto_delete", 0));
        assertEquals(string(R.string.te600001), text(panel, R.id.settei20_text));
        assertEquals(R.drawable.switch_on, image(panel, R.id.settei2_img));
        tap(panel, R.id.settei2);
        assertFalse(prefs.getBoolean("quick_search", true));
        assertEquals(R.drawable.switch_off, image(panel, R.id.settei2_img));
        tap(panel, R.id.settei5);
        assertFalse(prefs.getBoolean("copy_message", true));
        assertEquals(R.drawable.switch_off, image(panel, R.id.settei5_img));
        // Tapped twice; the end state checked is text_lines 4 with syouryaku off and the te44
        // label.
        tap(panel, R.id.settei7);
        tap(panel, R.id.settei7);
        assertEquals(4, prefs.getInt("text_lines", 0));
        assertFalse(prefs.getBoolean("syouryaku", true));
        assertEquals(string(R.string.te44), text(panel, R.id.settei7_text));
        tap(panel, R.id.settei8);
        assertFalse(prefs.getBoolean("display_position_right", true));
        assertEquals(string(R.string.te51), text(panel, R.id.settei8_text));
        // Kept to prove that closing rebuilds the board: the new one must be another view, not the
        // old one moved.
        View oldBoard = board(phone);
        tap(panel, R.id.tab1);
        settle();
        assertNull(phone.service(ClipSettingService.class));
        assertFalse(phone.windows().contains(panel));
        assertNotSame(oldBoard, board(phone));
        assertTrue(phone.windows().contains(board(phone)));
        // display_position_right was turned off above, so the rebuilt board sits at the left and
        // top.
        assertEquals(Gravity.LEFT | Gravity.TOP, ((WindowManager.LayoutParams) board(phone).getLayoutParams()).gravity);
    }

    @Test
    public void clipNotificationSwitchTradesTheClipNotificationForTheQuietOne() {
        View panel = openPanel(phone);
        NotificationManager notifications = phone.app.getSystemService(NotificationManager.class);
        assertEquals(R.drawable.switch_on, image(panel, R.id.settei3_img));
        tap(panel, R.id.settei3);
        settle();
        assertFalse(prefs.getBoolean("clip_notifi", true));
        assertEquals(R.drawable.switch_off, image(panel, R.id.settei3_img));
        // LayerService2's foreground notification id follows clip_notifi: 999 with the ff4 title
        // while it is off, with 333 gone from the NotificationManager, and 333 again once it is
        // back on.
        ShadowService layer = shadowOf(phone.service(LayerService2.class));
        assertEquals(999, layer.getLastForegroundNotificationId());
        assertEquals(string(R.string.ff4),
                layer.getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
        assertNull(shadowOf(notifications).getNotification(333));
        tap(panel, R.id.settei3);
        settle();
        assertTrue(prefs.getBoolean("clip_notifi", false));
        assertEquals(R.drawable.switch_on, image(panel, R.id.settei3_img));
        assertEquals(333, layer.getLastForegroundNotificationId());
        assertNotNull(shadowOf(notifications).getNotification(333));
    }

    @Test
    public void clearButtonEmptiesTheClipboardAndTheCurrentClip() {
        ClipboardManager clipboard = phone.app.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "abc"));
        // Set by hand with commit, to match the clipboard before the panel opens.
        prefs.edit().putString("current_clip_text", "abc").commit();
        settle();
        View panel = openPanel(phone);
        tap(panel, R.id.button2);
        settle();
        // Clearing leaves a clip with empty text rather than no clip at all, so getPrimaryClip is
        // not null here.
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("", prefs.getString("current_clip_text", null));
        assertEquals(string(R.string.te113), shadowOf(phone.app.getSystemService(NotificationManager.class))
                .getNotification(333).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void themeRowOpensTheColoursAndTheBoardComesBackInTheChosenOne() {
        tap(openPanel(phone), R.id.settei9);
        settle();
        // Opening the colour screen stops both the panel and the board.
        assertNull(phone.service(ClipSettingService.class));
        assertNull(phone.service(BoardService2.class));
        ThemeColorActivity theme = phone.activity(ThemeColorActivity.class).get();
        View screen = theme.getWindow().getDecorView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.color_check1).getVisibility());
        // The choice is saved as theme_color 5 at once, and the check mark moves from colour 1 to
        // colour 5.
        tap(screen, R.id.color_layout5);
        assertEquals(5, prefs.getInt("theme_color", 0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.color_check5).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.color_check1).getVisibility());
        tap(screen, R.id.button_bottom);
        settle();
        assertTrue(theme.isDestroyed());
        // The board that returns after button_bottom closes the screen uses bg_dialog5, the
        // background that goes with theme 5.
        assertEquals(R.drawable.bg_dialog5,
                shadowOf(board(phone).findViewById(R.id.bg_dialog).getBackground()).getCreatedFromResId());
    }

    @Test
    public void quickPanelRowOpensTheQuickPanelAndBackBringsTheBoard() {
        tap(openPanel(phone), R.id.settei40);
        settle();
        assertNull(board(phone));
        QuickPanelActivity panel = phone.activity(QuickPanelActivity.class).get();
        // Back must finish QuickPanelActivity and put a board on screen in its place.
        panel.onBackPressed();
        settle();
        assertTrue(panel.isDestroyed());
        assertTrue(phone.windows().contains(board(phone)));
    }
}
