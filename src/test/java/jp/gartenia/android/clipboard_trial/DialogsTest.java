/*
 * Tests the trial-expired, pro, hours-left and review screens. It uses helpers from
 * SettingsPanelTest and reads the newest dialog's decor view through ShadowDialog. Trial age is
 * set by writing reviewtime or reviewtime3 into the "swipe" preferences before launch, as the
 * current time minus some hours, and from_update marks an updated install. Each test taps button1
 * or button2, or cancels or presses back. It then checks whether the activity is destroyed and
 * whether the board window is back. It also checks phone.outside, whose size proves that a refusal
 * opened nothing outside the app.
 */
package jp.gartenia.android.clipboard_trial;

import static jp.gartenia.android.clipboard_trial.SettingsPanelTest.board;
import static jp.gartenia.android.clipboard_trial.SettingsPanelTest.launchApp;
import static jp.gartenia.android.clipboard_trial.SettingsPanelTest.settle;
import static jp.gartenia.android.clipboard_trial.SettingsPanelTest.tap;
import static jp.gartenia.android.clipboard_trial.SettingsPanelTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The expired, pro and hours-left dialogs, the first-use explanation and the review screen. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * Milliseconds in one hour, for shifting stored times back.
     */
    static final long HOUR = 3600000L;
    static final String STORE = "market://details?id=jp.gartenia.android.clipboard";
    /**
     * The same preferences the app reads, so edits made before launchApp() take effect at launch.
     */
    final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("swipe", 0);

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static Intent lastOutside(Phone phone) {
        // Null when nothing has left the app yet.
        return phone.outside.isEmpty() ? null : phone.outside.get(phone.outside.size() - 1);
    }

    /** Whether a text view under the view shows exactly this text. */
    static boolean shows(View view, String text) {
        // Depth-first search: the view itself is checked first, then each child in order.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    static View dialog() {
        // The newest dialog in the process, whichever activity opened it.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void expiredDialogAtLaunchOpensTheStoreOrCloses() {
        // An updated install whose reviewtime is 49 hours back is expired, so launch shows
        // KigengireActivity and no board.
        prefs.edit().putBoolean("from_update", true).putLong("reviewtime", System.currentTimeMillis() - 49 * HOUR).commit();
        Phone phone = launchApp();
        assertNull(board(phone));
        Activity expired = phone.activity(KigengireActivity.class).get();
        assertTrue(shows(dialog(), string(R.string.trial_end_text)));
        // button1 sends the store intent and finishes the activity.
        tap(dialog(), R.id.button1);
        phone.run();
        assertEquals(STORE, lastOutside(phone).getDataString());
        assertTrue(expired.isDestroyed());
        // A second, direct launch checks button2, which only finishes; outside still holds the one
        // store intent.
        Activity again = phone.launch(KigengireActivity.class, new Intent());
        tap(dialog(), R.id.button2);
        phone.run();
        assertTrue(again.isDestroyed());
        assertEquals(1, phone.outside.size());
    }

    @Test
    public void proButtonShowsTheLimitsAndEachWayOutDoesWhatItSays() {
        Phone phone = launchApp();
        tap(board(phone), R.id.pro_button);
        settle(phone);
        assertNull(board(phone));
        Activity pro = phone.activity(KigengireActivityNew.class).get();
        // The two limit lines are compared word for word, so changing these strings breaks the
        // test.
        assertEquals("Clips: up to 10 in the trial, 100 in the full version", text(dialog(), R.id.pro_text1));
        assertEquals("Memos: up to 5 in the trial, no limit in the full version", text(dialog(), R.id.pro_text2));
        tap(dialog(), R.id.button2);
        settle(phone);
        assertTrue(pro.isDestroyed());
        assertTrue(phone.windows().contains(board(phone)));
        tap(board(phone), R.id.pro_button);
        settle(phone);
        pro = phone.activity(KigengireActivityNew.class).get();
        ShadowDialog.getLatestDialog().cancel();
        settle(phone);
        assertTrue(pro.isDestroyed());
        assertTrue(phone.windows().contains(board(phone)));
        tap(board(phone), R.id.pro_button);
        settle(phone);
        pro = phone.activity(KigengireActivityNew.class).get();
        tap(dialog(), R.id.button1);
        settle(phone);
        assertTrue(pro.isDestroyed());
        assertEquals(STORE, lastOutside(phone).getDataString());
        assertNull(board(phone));
    }

    @Test
    public void proButtonOfAnUpdatedInstallShowsTheHoursLeftWhichStopAtZero() {
        // An updated install 10 hours and one minute into its trial. The board's counter reads
        // 0/100, and pro_button opens ProClickActivity instead of the pro dialog.
        prefs.edit().putBoolean("from_update", true).putLong("reviewtime", System.currentTimeMillis() - 10 * HOUR - 60000).commit();
        Phone phone = launchApp();
        assertEquals("0/100", text(board(phone), R.id.clip_kensuu_text));
        tap(board(phone), R.id.pro_button);
        settle(phone);
        assertNull(board(phone));
        Activity hours = phone.activity(ProClickActivity.class).get();
        assertEquals("Trial: 37 hours left.", text(hours.getWindow().getDecorView(), R.id.text1));
        tap(hours.getWindow().getDecorView(), R.id.button1);
        phone.run();
        assertEquals(STORE, lastOutside(phone).getDataString());
        assertTrue(hours.isDestroyed());
        // At 49 hours the count stops at 0 instead of going below it.
        prefs.edit().putLong("reviewtime", System.currentTimeMillis() - 49 * HOUR).commit();
        hours = phone.launch(ProClickActivity.class, new Intent());
        assertEquals("Trial: 0 hours left.", text(hours.getWindow().getDecorView(), R.id.text1));
        tap(hours.getWindow().getDecorView(), R.id.button2);
        phone.run();
        assertTrue(hours.isDestroyed());
        assertEquals(1, phone.outside.size());
    }

    @Test
    public void reviewAfterTwelveHoursOnFullCloseRecordsTheAnswer() {
        // reviewtime3 13 hours back is past twelve hours, so full_close_button opens Review.
        prefs.edit().putLong("reviewtime3", System.currentTimeMillis() - 13 * HOUR).commit();
        Phone phone = launchApp();
        tap(board(phone), R.id.full_close_button);
        settle(phone);
        Review review = phone.activity(Review.class).get();
        View screen = review.getWindow().getDecorView();
        assertEquals("Do you like Clipboard? Please rate it in the store.", text(screen, R.id.setsumei));
        // Back does not finish Review; only its buttons do.
        review.onBackPressed();
        phone.run();
        assertFalse(review.isFinishing());
        // button2 stores reviewzumi3 and opens the app's own store page. button1 stores it too but
        // opens nothing, so outside stays at 1.
        tap(screen, R.id.button2);
        phone.run();
        assertTrue(prefs.getBoolean("reviewzumi3", false));
        assertEquals("market://details?id=" + phone.app.getPackageName(), lastOutside(phone).getDataString());
        assertTrue(review.isDestroyed());
        // The flag is cleared so the second answer's write can be seen.
        prefs.edit().putBoolean("reviewzumi3", false).commit();
        review = phone.launch(Review.class, new Intent());
        tap(review.getWindow().getDecorView(), R.id.button1);
        phone.run();
        assertTrue(prefs.getBoolean("reviewzumi3", false));
        assertTrue(review.isDestroyed());
        assertEquals(1, phone.outside.size());
    }
}
