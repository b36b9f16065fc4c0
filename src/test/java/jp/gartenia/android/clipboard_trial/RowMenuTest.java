/*
 * Exercises the board's row menus, editors, new memo and delete all. Rows are seeded straight into
 * the app's SQLite tables, the app is opened through Phone, and the test taps views found by
 * resource name across all windows, settling after each tap. Results are checked three ways: the
 * tables as written, the visible list, and the toasts. The helpers depend on settle having run the
 * app's threads and looper after each action, because the board rebuilds its rows from posted
 * work.
 */
package jp.gartenia.android.clipboard_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.clipboard.ClipDatabaseHelper;
import app.clipboard.MemoDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The row menus, the editors, the new memo and delete all. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class RowMenuTest {
    final Context app = RuntimeEnvironment.getApplication();
    Phone phone;

    /** Rows "text", "text:locked" into the clip table (time two hours ago) or the memo table. */
    void rows(SQLiteOpenHelper helper, String... texts) {
        // Writes into "mytable". Clip rows take data, data2 (the time T) and data3 (the lock);
        // memo rows take data and data2 (the lock). For example, "b:locked" is stored as data "b"
        // with lock 1.
        SQLiteDatabase db = helper.getWritableDatabase();
        for (String t : texts) {
            ContentValues v = new ContentValues();
            // The ":locked" marker is stripped wherever it appears, so seeded text must not
            // otherwise contain it.
            v.put("data", t.replace(":locked", ""));
            int lock = t.endsWith(":locked") ? 1 : 0;
            if (helper instanceof ClipDatabaseHelper) {
                v.put("data2", T);
                v.put("data3", lock);
            } else {
                v.put("data2", lock);
            }
            db.insert("mytable", null, v);
        }
        db.close();
    }

    /**
     * Fixed once per class, two hours before the load. The board then shows it as "2 h ago".
     */
    static final long T = System.currentTimeMillis() - 2 * 3600000L;

    /** The table's rows newest first as "text" or "text:locked" (clips also ":time" when not T). */
    List<String> table(SQLiteOpenHelper helper) {
        List<String> out = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        boolean clip = helper instanceof ClipDatabaseHelper;
        // Ordered by _id descending, so the last inserted row comes first.
        try (Cursor c = db.rawQuery("select data, data2" + (clip ? ", data3" : "") + " from mytable order by _id desc", null)) {
            while (c.moveToNext()) {
                String row = c.getString(0);
                if (clip && c.getLong(1) != T) row += ":" + c.getLong(1);
                if (c.getInt(clip ? 2 : 1) == 1) row += ":locked";
                out.add(row);
            }
        }
        db.close();
        return out;
    }

    void open() {
        phone = new Phone();
        phone.grantOverlayAndAccess();
        phone.explained();
        // A plain MAIN intent, without the launcher category.
        phone.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        settle();
    }

    /** Waits for the app's threads, then lets the animations and posted work run. */
    void settle() {
        // Five rounds. Each joins threads with Java's default "Thread-" names for up to 1 s, then
        // moves the looper 200 ms and plays any services.
        for (int i = 0; i < 5; i++) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                try {
                    if (t.getName().startsWith("Thread-")) t.join(1000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            phone.pass(200);
        }
    }

    void find(View v, String id, List<View> out) {
        // Matches only visible views whose id entry name equals id. A hidden group's children are
        // skipped too.
        if (v.getId() > 0 && v.getVisibility() == View.VISIBLE && v.getResources().getResourceEntryName(v.getId()).equals(id)) out.add(v);
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), id, out);
    }

    /** The shown views with this id in all windows. */
    List<View> views(String id) {
        List<View> out = new ArrayList<>();
        for (View w : phone.windows()) find(w, id, out);
        return out;
    }

    void tap(String id) {
        List<View> found = views(id);
        // Exactly one shown view must match, and the failure message names the id.
        assertEquals(id, 1, found.size());
        found.get(0).performClick();
        settle();
    }

    /** The texts of the shown board rows, "text" plus ":bold" / ":locked". */
    List<String> list() {
        List<String> out = new ArrayList<>();
        for (View t : views("text10")) {
            // The row holds clip_img, which marks the current clipboard text as ":bold", and
            // hogo_img, which marks a locked row as ":locked".
            View row = (View) t.getParent();
            String s = ((TextView) t).getText().toString();
            if (row.findViewById(R.id.clip_img).getVisibility() == View.VISIBLE) s += ":bold";
            if (row.findViewById(R.id.hogo_img).getVisibility() == View.VISIBLE) s += ":locked";
            out.add(s);
        }
        return out;
    }

    /** Taps the right of the board row that shows this text. */
    void menu(String text) {
        for (View t : views("text10")) {
            if (((TextView) t).getText().toString().equals(text)) {
                ((View) t.getParent().getParent()).findViewById(R.id.migi).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    String clipboard() {
        ClipData clip = app.getSystemService(ClipboardManager.class).getPrimaryClip();
        return clip == null ? null : clip.getItemAt(0).getText().toString();
    }

    void copy(String text) {
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("t", text));
        // The board marks the current clip from this stored value, so both the clipboard and the
        // preference are set.
        app.getSharedPreferences("swipe", 0).edit().putString("current_clip_text", text).commit();
    }

    @Test
    public void clipMenu() {
        ClipDatabaseHelper clips = new ClipDatabaseHelper(app);
        rows(clips, "alpha", "beta", "gamma");
        copy("beta");
        open();
        // Newest first, with beta bold because it is the current clip.
        assertEquals(List.of("gamma", "beta:bold", "alpha"), list());

        menu("beta");
        tap("button1");
        tap("dialog_button2");
        assertEquals("Clip deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("gamma", "alpha"), table(clips));
        assertEquals(List.of("gamma", "alpha"), list());
        // Deleting the row that holds the current clip leaves the clipboard as an empty string.
        assertEquals("", clipboard());
        // No view named kabu is shown once the delete is done.
        assertTrue(views("kabu").isEmpty());

        menu("alpha");
        tap("button3");
        assertEquals("Clip locked", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("gamma", "alpha:locked"), table(clips));
        assertEquals(List.of("gamma", "alpha:locked"), list());
        menu("alpha");
        tap("button3");
        assertEquals("Clip unlocked", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("gamma", "alpha"), list());

        menu("alpha");
        tap("button5");
        tap("dialog_button2_move");
        assertEquals("Moved to memos", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("gamma"), table(clips));
        assertEquals(List.of("alpha"), table(new MemoDatabaseHelper(app)));
        // The board lists clip rows before memo rows, so alpha now appears after gamma as a memo.
        assertEquals(List.of("gamma", "alpha"), list());

        menu("gamma");
        tap("button4");
        // Share sends an implicit chooser, which Phone records in outside.
        Intent chooser = phone.outside.get(phone.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("gamma", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    void type(String text) {
        EditText edit = (EditText) views("editText1").get(0);
        edit.setText(text);
    }

    @Test
    public void clipEditKeepsTimeAndLock() {
        ClipDatabaseHelper clips = new ClipDatabaseHelper(app);
        rows(clips, "alpha", "beta:locked");
        // A stored value under hensyuugo_text. The editor must still open with the row's own text.
        app.getSharedPreferences("swipe", 0).edit().putString("hensyuugo_text", "last edit").commit();
        open();
        menu("beta");
        tap("button2");
        assertEquals("beta", ((EditText) views("editText1").get(0)).getText().toString());
        assertEquals(List.of("beta:locked", "alpha"), list());
        type("beta 2");
        tap("tab3");
        assertTrue(views("editText1").isEmpty());
        assertEquals(List.of("beta 2:locked", "alpha"), table(clips));
        assertEquals(List.of("beta 2:locked", "alpha"), list());
        // text0 shows the age of the row's unchanged time T.
        assertEquals("2 h ago", ((TextView) views("text0").get(0)).getText().toString());
    }

    @Test
    public void editorsCloseBeforeTheBoardIsConnected() {
        app.getSharedPreferences("swipe", 0).edit().putString("migi_select_str", "beta").commit();
        // Each editor is built without Phone, so no board is bound. Tapping tab1 on its window
        // must make it stop itself within 400 ms of looper time.
        for (Class<? extends Service> editor : List.of(ClipHensyuuService.class, MemoEditService.class, MemoHensyuuService.class)) {
            Service service = Robolectric.buildService(editor).create().startCommand(0, 1).get();
            // The editor's window is the last view added.
            List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
            windows.get(windows.size() - 1).findViewById(R.id.tab1).performClick();
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
            assertTrue(editor.getSimpleName(), shadowOf(service).isStoppedBySelf());
        }
    }

    @Test
    public void editorSavesNoEmptyOrExistingText() {
        ClipDatabaseHelper clips = new ClipDatabaseHelper(app);
        MemoDatabaseHelper memos = new MemoDatabaseHelper(app);
        rows(clips, "alpha", "beta");
        rows(memos, "m", "n");
        open();
        menu("beta");
        tap("button2");
        // Saving empty text closes the editor and writes nothing.
        type("");
        tap("tab3");
        assertTrue(views("editText1").isEmpty());
        menu("beta");
        tap("button2");
        type("alpha");
        tap("tab3");
        assertEquals("This text is already saved", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("beta", "alpha"), table(clips));
        // The list shows clips, then the memos n and m.
        assertEquals(List.of("beta", "alpha", "n", "m"), list());
        tap("tab2");
        menu("n");
        tap("button2");
        type("m");
        // Cleared so the check below cannot pass on the toast from the clip edit.
        ShadowToast.reset();
        tap("tab3");
        assertEquals("This text is already saved", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("n", "m"), table(memos));
    }

    @Test
    public void memoMenu() {
        MemoDatabaseHelper memos = new MemoDatabaseHelper(app);
        rows(memos, "one", "two", "three");
        copy("two");
        open();
        tap("tab2");
        assertEquals(List.of("three", "two:bold", "one"), list());

        menu("two");
        tap("button1");
        tap("dialog_button2");
        assertEquals("Memo deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("three", "one"), table(memos));
        assertEquals(List.of("three", "one"), list());
        assertEquals("", clipboard());

        menu("one");
        tap("button3");
        assertEquals("Memo locked", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("three", "one:locked"), list());
        menu("one");
        tap("button2");
        assertEquals("one", ((EditText) views("editText1").get(0)).getText().toString());
        type("one 1");
        tap("tab3");
        assertEquals(List.of("three", "one 1:locked"), table(memos));
        assertEquals(List.of("three", "one 1:locked"), list());
        menu("one 1");
        tap("button3");
        assertEquals("Memo unlocked", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("three", "one 1"), table(memos));

        menu("three");
        tap("button4");
        Intent chooser = phone.outside.get(phone.outside.size() - 1);
        assertEquals("three", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void newMemo() {
        MemoDatabaseHelper memos = new MemoDatabaseHelper(app);
        rows(memos, "m1", "m2", "m3", "m4");
        open();
        tap("tab2");
        tap("buttonFloat");
        type("m5");
        tap("tab3");
        assertTrue(views("editText1").isEmpty());
        assertEquals("m5", table(memos).get(0));
        assertEquals(List.of("m5", "m4", "m3", "m2", "m1"), list());
    }

    @Test
    public void freshInstallKeepsFiveMemos() {
        // Five memos already exist, so the new memo button shows the limit toast and opens no
        // editor.
        rows(new MemoDatabaseHelper(app), "m1", "m2", "m3", "m4", "m5");
        open();
        tap("tab2");
        tap("buttonFloat");
        assertEquals("The trial version keeps up to 5 memos.", ShadowToast.getTextOfLatestToast());
        assertTrue(views("editText1").isEmpty());
    }

    @Test
    public void deleteAllKeepsLocked() {
        ClipDatabaseHelper clips = new ClipDatabaseHelper(app);
        MemoDatabaseHelper memos = new MemoDatabaseHelper(app);
        // "c" and "c:locked" share a text, but only the locked one survives the delete.
        rows(clips, "a", "b:locked", "c", "c:locked");
        rows(memos, "m1:locked", "m2", "m1");
        open();
        tap("delete_button");
        assertEquals("Delete all clips", ((TextView) views("title_text").get(0)).getText().toString());
        tap("dialog_button2");
        assertEquals("Clip deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("c:locked", "b:locked"), table(clips));
        // Deleting all clips leaves the memo table untouched.
        assertEquals(List.of("m1", "m2", "m1:locked"), table(memos));
        assertEquals("c:locked", list().get(0));

        tap("tab2");
        tap("delete_button");
        tap("dialog_button2");
        assertEquals("Memo deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("m1:locked"), table(memos));
        // Only locked rows remain: clips first, then memos.
        assertEquals(List.of("c:locked", "b:locked", "m1:locked"), list());
    }
}
