/*
 * Exercises the floating clipboard board end to end. Rows are written straight into the clip and
 * memo databases, the app is launched through Phone, and its windows are found by view id. settle
 * follows the actions because the board loads and reacts on other threads and after delays.
 * Preferences in "swipe" choose position, colour, line count, copy behaviour and auto-delete. Each
 * test sets them before launch.
 */
package jp.gartenia.android.clipboard_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.clipboard.ClipDatabaseHelper;
import app.clipboard.MemoDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The board, opened and tapped as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class BoardTest {
    /**
     * Clip ages in milliseconds: 60,000 in a minute, 3,600,000 in an hour, 86,400,000 in a day.
     */
    static final long MIN = 60_000L, HOUR = 60 * MIN, DAY = 24 * HOUR;
    final Phone phone = new Phone();
    final SharedPreferences prefs = phone.app.getSharedPreferences("swipe", 0);

    /**
     * Clip tables hold the text in data, the copy time in data2 and the lock in data3. Memo tables
     * keep no time, so their lock goes in data2. A null age selects the memo layout.
     */
    void row(SQLiteOpenHelper helper, String text, Long age, boolean locked) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("data", text);
        if (age != null) {
            // The age is subtracted from now, so 2 * HOUR gives a row copied two hours ago.
            v.put("data2", System.currentTimeMillis() - age);
            v.put("data3", locked ? 1 : 0);
        } else {
            v.put("data2", locked ? 1 : 0);
        }
        // Each call opens and closes its own connection, so rows are written before the app reads
        // the database.
        db.insert("mytable", null, v);
        db.close();
    }

    void clip(String text, long age, boolean locked) {
        row(new ClipDatabaseHelper(phone.app), text, age, locked);
    }

    void memo(String text, boolean locked) {
        row(new MemoDatabaseHelper(phone.app), text, null, locked);
    }

    long clipsInDb() {
        SQLiteDatabase db = new ClipDatabaseHelper(phone.app).getReadableDatabase();
        long n = DatabaseUtils.queryNumEntries(db, "mytable");
        db.close();
        return n;
    }

    /** Lets the app's threads and delayed work run. */
    void settle() throws InterruptedException {
        // Eight rounds of a 50 ms real sleep plus a 200 ms pass: 400 ms of real time for threads
        // and 1,600 ms for delayed work.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(50);
            phone.pass(200);
        }
    }

    /** The user opens the app from the launcher; it opens the board. */
    View launch() throws InterruptedException {
        phone.grantOverlayAndAccess();
        phone.explained();
        phone.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        settle();
        return board();
    }

    View board() {
        for (View w : phone.windows()) if (w.findViewById(R.id.awesomepager) != null) return w;
        return null;
    }

    View floatingButton() {
        for (View w : phone.windows()) if (w.findViewById(R.id.img1) != null) return w;
        return null;
    }

    /** A tap on the floating button (it listens to touch); it opens the board. */
    View tapFloatingButton() throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart count as a tap rather than a drag.
        floatingButton().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        floatingButton().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        settle();
        assertNull(floatingButton());
        return board();
    }

    void tap(View root, int id) throws InterruptedException {
        assertTrue(root.findViewById(id).performClick());
        settle();
    }

    /** Each row of a list as "text[ bold][ locked] time". */
    static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.text10);
            TextView time = row.findViewById(R.id.text0);
            s.append(i > 0 ? "|" : "").append(text.getText());
            // The bold check compares the typeface object itself with DEFAULT_BOLD. Rows without a
            // text0 view, the memo rows, add no time part.
            if (text.getTypeface() == Typeface.DEFAULT_BOLD) s.append(" bold");
            if (row.findViewById(R.id.hogo_img).getVisibility() == View.VISIBLE) s.append(" locked");
            if (time != null) s.append(" ").append(time.getText());
        }
        return s.toString();
    }

    static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Ten moves split the distance evenly, 10 ms apart, and the up comes at 110 ms, so the
        // pager and list see a drag.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    // The board in its corner and colour, both tabs, switched by tap and swipe.
    @Test
    public void boardShowsClipsAndMemosInTheChosenCornerAndColour() throws Exception {
        // Colour 3 should select bg_dialog3 and position_right false the top-left corner.
        // text_lines 1 limits each row to one line, and current_clip_text marks the "current" row
        // bold.
        prefs.edit().putInt("theme_color", 3).putBoolean("display_position_right", false)
                .putInt("text_lines", 1).putString("current_clip_text", "current").commit();
        // Long enough to wrap, so the later line-count check shows that text_lines 1 takes effect.
        String old = "old" + " long text".repeat(20);
        clip(old, 3 * DAY, true);
        clip("current", 2 * HOUR, false);
        clip("new", 0, false);
        memo("memo old", false);
        memo("memo new", true);
        View board = launch();

        assertEquals(Gravity.LEFT | Gravity.TOP, ((WindowManager.LayoutParams) board.getLayoutParams()).gravity);
        assertEquals(R.drawable.bg_dialog3,
                shadowOf(board.findViewById(R.id.bg_dialog).getBackground()).getCreatedFromResId());
        ListView clips = board.findViewById(R.id.clip_listview);
        // Clips are listed newest first. An age of 0 shows as "1 min ago", and the locked old clip
        // shows the lock image.
        assertEquals("new 1 min ago|current bold 2 h ago|" + old + " locked 3 d ago",
                rows(clips));
        assertEquals(1, ((TextView) clips.getChildAt(2).findViewById(R.id.text10)).getLineCount());
        assertEquals("3/10", ((TextView) board.findViewById(R.id.clip_kensuu_text)).getText().toString());

        tap(board, R.id.tab2);
        ViewPager pager = board.findViewById(R.id.awesomepager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, board.findViewById(R.id.buttonFloat).getVisibility());
        assertEquals("memo new locked|memo old", rows(board.findViewById(R.id.memo_listview)));
        // board_tab counts tabs from 1, so page index 1 is stored as 2, and page 0 as 1 after the
        // swipe below.
        assertEquals(2, prefs.getInt("board_tab", 0));

        // Dragging from the left towards the right edge pages back to the clip tab.
        drag(pager, 20, 150, pager.getWidth() - 20, 150);
        settle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(1, prefs.getInt("board_tab", 0));
    }

    // Close to the floating button; the last tab and scroll place are kept, also across a rotation.
    @Test
    public void closeLeavesTheFloatingButtonThatReopensTheBoardAsItWas() throws Exception {
        for (int i = 0; i < 30; i++) clip("clip " + i, i * MIN, false);
        View board = launch();
        ListView clips = board.findViewById(R.id.clip_listview);
        // Dragging upwards scrolls the 30-row list, so the first visible position moves past 0.
        drag(clips, 100, 300, 100, 20);
        settle();
        int first = clips.getFirstVisiblePosition();
        assertTrue(first > 0);
        tap(board, R.id.close_button);
        assertNull(board());
        // Closing to the floating button also stops BoardService2, and the scroll place must
        // survive that.
        assertNull(phone.service(BoardService2.class));
        board = tapFloatingButton();
        assertEquals(first, ((ListView) board.findViewById(R.id.clip_listview)).getFirstVisiblePosition());

        tap(board, R.id.tab2);
        tap(board, R.id.close_button);
        board = tapFloatingButton();
        assertEquals(1, ((ViewPager) board.findViewById(R.id.awesomepager)).getCurrentItem());
        // No memos were written, so the memo tab shows its empty layout.
        assertEquals(View.VISIBLE, board.findViewById(R.id.memo_zero_layout).getVisibility());

        phone.rotate();
        settle();
        // After rotation only the board window remains, on the right and centred vertically, still
        // on the memo tab and still holding all 30 clips.
        assertEquals(1, phone.windows().size());
        board = board();
        assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, ((WindowManager.LayoutParams) board.getLayoutParams()).gravity);
        assertEquals(1, ((ViewPager) board.findViewById(R.id.awesomepager)).getCurrentItem());
        assertEquals(30, ((ListView) board.findViewById(R.id.clip_listview)).getCount());
    }

    String clipboard() {
        return phone.app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    // A tap on the left of a row copies it, then the board closes to the floating button.
    @Test
    public void tapOnARowCopiesItAndClosesToTheFloatingButton() throws Exception {
        clip("first", 2 * MIN, false);
        clip("second", MIN, false);
        View board = launch();
        ListView clips = board.findViewById(R.id.clip_listview);
        // Newest first, so child 1 is "first" (2 min old) and "second" is child 0.
        assertTrue(clips.getChildAt(1).findViewById(R.id.hidari).performClick());
        settle();
        assertEquals("first", clipboard());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        // quick_search is not set in this test, and the copy starts QuickSearchService.
        assertNotNull(phone.service(QuickSearchService.class));
        assertNull(board());
        // Copying keeps the order, and the copied row comes back bold as the current clip.
        assertEquals("second 1 min ago|first bold 2 min ago", rows(tapFloatingButton().findViewById(R.id.clip_listview)));
    }

    // The other copy settings: a memo copied with when_copied 3 stays on an open board in bold;
    // with 1 the board closes fully; quick search off starts nothing.
    @Test
    public void whenCopiedKeepsTheBoardOpenOrClosesItFully() throws Exception {
        // when_copied 3 keeps the board open after a copy, and quick_search false keeps
        // QuickSearchService from starting.
        prefs.edit().putInt("when_copied", 3).putBoolean("quick_search", false).commit();
        clip("clip", MIN, false);
        memo("memo 1", false);
        memo("memo 2", false);
        View board = launch();
        tap(board, R.id.tab2);
        ListView memos = board.findViewById(R.id.memo_listview);
        // Memos are listed newest first too, so child 1 is "memo 1".
        assertTrue(memos.getChildAt(1).findViewById(R.id.hidari).performClick());
        settle();
        assertEquals("memo 1", clipboard());
        assertEquals(board, board());
        assertEquals("memo 2|memo 1 bold", rows(memos));
        assertNull(phone.service(QuickSearchService.class));

        // With when_copied 1 the copy closes the board without leaving the floating button, and
        // BoardService2 stops.
        prefs.edit().putInt("when_copied", 1).commit();
        tap(board, R.id.tab1);
        assertTrue(((ListView) board.findViewById(R.id.clip_listview)).getChildAt(0).findViewById(R.id.hidari).performClick());
        settle();
        assertEquals("clip", clipboard());
        assertNull(board());
        assertNull(floatingButton());
        assertNull(phone.service(BoardService2.class));
    }

    // With auto-delete at 10 minutes, older unlocked clips are gone when the board opens.
    @Test
    public void autoDeleteRemovesOldUnlockedClipsWhenTheBoardOpens() throws Exception {
        // Setting 1 is a 10 minute window, and current_clip_text names a clip that will be
        // deleted.
        prefs.edit().putInt("clipboard_auto_delete", 1).putString("current_clip_text", "expired").commit();
        clip("expired", 11 * MIN, false);
        clip("locked", 11 * MIN, true);
        clip("expired", 11 * MIN, true);
        // Only the unlocked 11 minute clip is past the window. Locked clips stay at any age, and 9
        // minutes is still inside the window.
        clip("fresh", 9 * MIN, false);
        View board = launch();
        assertEquals("fresh 9 min ago|expired locked 11 min ago|locked locked 11 min ago", rows(board.findViewById(R.id.clip_listview)));
        assertEquals(3, clipsInDb());
        // Deleting the clip named by current_clip_text clears that key and empties the system
        // clipboard too.
        assertEquals("", prefs.getString("current_clip_text", null));
        assertEquals("", clipboard());
    }

    // Auto-delete, the other windows: 1 hour, 24 hours and 7 days.
    @Test
    public void autoDeleteKeepsEachWindow() throws Exception {
        long[] windows = {HOUR, DAY, 7 * DAY};
        // Settings 2 to 4 use windows[0] to windows[2], and rows build up across rounds. For
        // setting 3, "in 2" (an hour less a minute old, inside 24 h) and "in 3" stay while "out 3"
        // goes, so the count is setting - 1.
        for (int setting = 2; setting <= 4; setting++) {
            long window = windows[setting - 2];
            clip("in " + setting, window - MIN, false);
            clip("out " + setting, window + MIN, false);
            prefs.edit().putInt("clipboard_auto_delete", setting).commit();
            View board = launch();
            assertEquals(setting - 1, clipsInDb());
            // A full close ends each round, so no board is left on screen when the next round
            // launches.
            tap(board, R.id.full_close_button);
        }
    }

    // Full close leaves nothing on screen; the review screen comes once, 12 h after reviewtime3.
    @Test
    public void fullCloseAsksForAReviewOnceAfterTwelveHours() throws Exception {
        // 11 hours is under the 12 hour mark, so this first full close must show no review screen.
        prefs.edit().putLong("reviewtime3", System.currentTimeMillis() - 11 * HOUR).commit();
        tap(launch(), R.id.full_close_button);
        assertTrue(phone.windows().isEmpty());
        assertNull(phone.service(BoardService2.class));
        assertFalse(phone.activity(Review.class) != null);

        prefs.edit().putLong("reviewtime3", System.currentTimeMillis() - 13 * HOUR).commit();
        tap(launch(), R.id.full_close_button);
        Review review = phone.activity(Review.class).get();
        // Tapping button1 finishes the review, and the later full close must not show it again.
        assertTrue(review.findViewById(R.id.button1).performClick());
        settle();
        assertTrue(review.isFinishing());
        tap(launch(), R.id.full_close_button);
        assertFalse(phone.activity(Review.class) != null);
    }

    // On a fresh install the pro button shows the pro dialog; closing it brings the board back.
    @Test
    public void proButtonOpensTheProDialogOnAFreshInstall() throws Exception {
        // No preferences are set here, as on a fresh install. The board hides while the pro screen
        // is up and returns once the dialog's button2 is tapped.
        tap(launch(), R.id.pro_button);
        assertNull(board());
        assertTrue(phone.activity(KigengireActivityNew.class) != null);
        tap(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.button2);
        assertNotNull(board());
    }
}
