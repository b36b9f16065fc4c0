/*
 * Drives the app through the ClipTestSteps helpers. start() opens the board and copy() puts text
 * on the system clipboard, then waits for the app's background tasks. rows() reads the board's
 * list, newest first with bold rows ending in *, and saved() reads the clip table in _id order as
 * "text:data3". Rows seeded into the clip and memo databases before start() are what the app finds
 * at launch. The tests check where new clips land, which texts are skipped, which row gives way at
 * the ten-row limit, and when a clip copied before launch is read.
 */
package jp.gartenia.android.clipboard_trial;

import static jp.gartenia.android.clipboard_trial.ClipTestSteps.*;
import static org.junit.Assert.assertEquals;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import app.clipboard.ClipDatabaseHelper;
import app.clipboard.MemoDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The clip history LayerService2 keeps. */
@RunWith(RobolectricTestRunner.class)
public class ClipHistoryTest {

    @Test
    public void aCopiedTextIsSavedWithItsTimeAndShownOnTopInBold() {
        Phone phone = start();
        copy(phone, "first");
        assertEquals(Arrays.asList("first*"), rows(phone));
        copy(phone, "second");
        // Only the newest row stays bold, and the list runs newest first while saved() below runs
        // oldest first by _id.
        assertEquals(Arrays.asList("second*", "first"), rows(phone));
        assertEquals(Arrays.asList("first:0", "second:0"), saved(phone.app));
        ListView list = clipList(phone);
        // Builds the top row's view straight from the adapter so its text0 can be compared with
        // R.string.te57 formatted with 1.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(phone.app.getString(R.string.te57, 1), ((TextView) row.findViewById(R.id.text0)).getText().toString());
    }

    @Test
    public void emptyRepeatedAndKnownTextsAreNotSavedAgain() {
        Phone phone = start();
        // A memo with the same text as a later copy is seeded first, so that copy counts as known
        // text.
        ContentValues memo = new ContentValues();
        memo.put("data", "a memo");
        memo.put("data2", 1L);
        try (SQLiteDatabase db = new MemoDatabaseHelper(phone.app).getWritableDatabase()) {
            db.insert("mytable", null, memo);
        }
        // Of these seven copies only one, two and three become rows. The empty text, "one"
        // repeated at once, "one" again after "two", and the memo's text are all left out.
        copy(phone, "one");
        copy(phone, "");
        copy(phone, "one");
        copy(phone, "two");
        copy(phone, "one");
        copy(phone, "a memo");
        copy(phone, "three");
        assertEquals(Arrays.asList("one:0", "two:0", "three:0"), saved(phone.app));
    }

    @Test
    public void atTheLimitTheOldestUnlockedClipMakesRoomUnlessTheInstallIsAnUpdate() {
        // Ten clips are seeded before launch: c0 is locked (data3 1) and the rest are unlocked,
        // with data2 rising from 1000.
        try (SQLiteDatabase db = new ClipDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()) {
            for (int i = 0; i < 10; i++) {
                ContentValues clip = new ContentValues();
                clip.put("data", "c" + i);
                clip.put("data2", 1000L + i);
                clip.put("data3", i == 0 ? 1 : 0);
                db.insert("mytable", null, clip);
            }
        }
        Phone phone = start();
        copy(phone, "new");
        // The eleventh copy removes c1, the oldest unlocked row. It keeps c0, which is older but
        // locked and now shows last in the list.
        assertEquals(Arrays.asList("new*", "c9", "c8", "c7", "c6", "c5", "c4", "c3", "c2", "c0"), rows(phone));
        assertEquals(Arrays.asList("c0:1", "c2:0", "c3:0", "c4:0", "c5:0", "c6:0", "c7:0", "c8:0", "c9:0", "new:0"),
                saved(phone.app));

        // commit() writes at once, so the preference is stored before the package-replaced
        // broadcast is handled.
        phone.app.getSharedPreferences("swipe", 0).edit().putBoolean("from_update", true).commit();
        phone.app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(phone.app.getPackageName()));
        phone.run();
        copy(phone, "more");
        // With from_update set, no row gives way and the table grows to 11.
        assertEquals(11, saved(phone.app).size());
    }

    @Test
    public void aFullHistoryOfLockedClipsLosesNoneOfThem() {
        try (SQLiteDatabase db = new ClipDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()) {
            // Ten unlocked clips, c0 to c9, all with the same data2 of 1000.
            for (int i = 0; i < 10; i++) db.execSQL("insert into mytable (data, data2, data3) values (?, 1000, 0)", new Object[]{"c" + i});
        }
        Phone phone = start();
        // Copying x at the limit removes c0, the first row by _id among equal times, which is why
        // c0 can later come back as new text.
        copy(phone, "x");
        try (SQLiteDatabase db = new ClipDatabaseHelper(phone.app).getWritableDatabase()) {
            // Deleting c5 leaves nine rows, so the next copy fits without removing anything.
            db.delete("mytable", "data='c5'", null);
        }
        // c0 is gone from the table, so it is inserted again, at the end.
        copy(phone, "c0");
        try (SQLiteDatabase db = new ClipDatabaseHelper(phone.app).getWritableDatabase()) {
            db.execSQL("update mytable set data3=1");
        }
        // With all ten rows locked, y is not saved and no row is removed.
        copy(phone, "y");
        assertEquals(Arrays.asList("c1:1", "c2:1", "c3:1", "c4:1", "c6:1", "c7:1", "c8:1", "c9:1", "x:1", "c0:1"),
                saved(phone.app));
    }

    @Test
    public void onApi29TheBoardReadsTheClipboardWhenItOpens() {
        // The clip is on the clipboard before the app starts.
        RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("text", "copied before"));
        Phone phone = start();
        // Launching alone does not save the clip.
        assertEquals(Arrays.asList(), saved(phone.app));
        phone.service(BoardService2.class).overlayView.findViewById(R.id.close_button).performClick();
        phone.waitFor(() -> phone.service(ClipService.class) != null);
        // After the board closes, a drag by (0, 0) on ClipService's clipView is a tap; the board
        // comes back and only then shows the earlier clip.
        drag(phone.service(ClipService.class).clipView, 0, 0);
        phone.waitFor(() -> rows(phone).equals(Arrays.asList("copied before*")));
        assertEquals(Arrays.asList("copied before:0"), saved(phone.app));
    }
}
