/*
 * Shared steps that script a user's actions on a Robolectric Phone and read back what the app
 * shows or stores. start() leads into every test. copy() and finishTasks() push a clip and wait
 * until AsyncTask's serial executor has drained and its posted work has run. rows(), saved(),
 * notes(), note() and button() inspect the list adapter, the clip table, active notifications and
 * overlay windows. reboot() tears down the running state and returns a new Phone over the same
 * files.
 */
package jp.gartenia.android.clipboard_trial;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.clipboard.ClipDatabaseHelper;
import app.clipboard.ClipItem;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps a user takes, shared by the tests of clip history, notifications and buttons. */
final class ClipTestSteps {
    private ClipTestSteps() {
    }

    /** Grants the permissions, opens the app from the launcher and waits for the board. */
    static Phone start() {
        Phone phone = new Phone();
        phone.grantOverlayAndAccess();
        phone.explained();
        phone.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // A non-null clipList means some overlay window already holds the board's list view.
        phone.waitFor(() -> clipList(phone) != null);
        settle(phone);
        return phone;
    }

    /** Lets about a second pass, with time for background threads. */
    static void settle(Phone phone) {
        // Ten rounds of a 20 ms real sleep plus 100 ms of phone time. That makes 1000 ms on the
        // phone's clock and about 200 ms on the wall clock, during which background threads can
        // run.
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            phone.pass(100);
        }
    }

    /** Another app copies a text (the app drops events within 200 ms, on the wall clock); its tasks finish. */
    static void copy(Phone phone, String text) {
        try {
            // The 250 ms real sleep is longer than the 200 ms window in which the app drops
            // events, so back-to-back copies are not merged. pass(300) does the same on the
            // phone's clock.
            Thread.sleep(250);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        phone.pass(300);
        phone.app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("text", text));
        finishTasks(phone);
    }

    /** Waits for the tasks queued on AsyncTask's serial executor, then runs what they posted. */
    static void finishTasks(Phone phone) {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in order, so the countdown runs only after every task
        // queued before it. The 10 s limit fails the test instead of letting it hang.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        phone.run();
    }

    /** The board's clip list in the windows, or null. */
    static ListView clipList(Phone phone) {
        for (View window : phone.windows()) {
            View list = window.findViewById(R.id.clip_listview);
            // instanceof also skips windows that have no such id, where findViewById gives null.
            if (list instanceof ListView) return (ListView) list;
        }
        return null;
    }

    /** The rows the board shows, a bold one marked with a *. */
    static List<String> rows(Phone phone) {
        List<String> rows = new ArrayList<>();
        ListView list = clipList(phone);
        // A missing list or adapter stops the loop at once, giving an empty list.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            ClipItem item = (ClipItem) list.getAdapter().getItem(i);
            rows.add(item.text + (item.bold ? "*" : ""));
        }
        return rows;
    }

    /** The saved clips, oldest first, each "text:locked". */
    static List<String> saved(Context context) {
        List<String> texts = new ArrayList<>();
        // Ordering by _id gives insertion order, and data3 is read as an int, so each entry ends
        // in :0 or :1.
        try (Cursor cursor = new ClipDatabaseHelper(context).getReadableDatabase()
                .query("mytable", new String[]{"data", "data3"}, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) texts.add(cursor.getString(0) + ":" + cursor.getInt(1));
        }
        return texts;
    }

    /** The notifications shown, each "id:text". */
    static List<String> notes(Phone phone) {
        List<String> notes = new ArrayList<>();
        for (StatusBarNotification note : phone.app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            // A notification without EXTRA_TEXT shows as "id:null".
            notes.add(note.getId() + ":" + note.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return notes;
    }

    /** The notification shown with the given id, or null. */
    static Notification note(Phone phone, int id) {
        for (StatusBarNotification note : phone.app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (note.getId() == id) return note.getNotification();
        }
        return null;
    }

    /** Taps the notification with the given id. */
    static void tapNote(Phone phone, int id) throws PendingIntent.CanceledException {
        // An id that is not showing makes note() return null, and this line then throws
        // NullPointerException.
        note(phone, id).contentIntent.send();
        phone.run();
    }

    /** The phone restarts: services and windows end without a word and notifications go; files stay. */
    static Phone reboot(Phone phone) {
        settle(phone);
        WindowManager manager = phone.app.getSystemService(WindowManager.class);
        // Loops over a copy so that removing views cannot disturb the iteration.
        for (View window : new ArrayList<>(phone.windows())) manager.removeView(window);
        phone.app.getSystemService(NotificationManager.class).cancelAll();
        // Empties the services the shadow ActivityManager reports, so a check for running services
        // finds none.
        shadowOf(phone.app.getSystemService(ActivityManager.class)).setServices(new ArrayList<>());
        return new Phone();
    }

    /** The floating button's window, or null. */
    static View button(Phone phone) {
        for (View window : phone.windows()) {
            if (window.findViewById(R.id.img1) != null) return window;
        }
        return null;
    }

    /** A finger down, a move by (dx, dy) and up on the view. */
    static void drag(View view, float dx, float dy) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // With zero offsets no move is sent, so the gesture is a tap: down, then up 100 ms later
        // at the same point.
        if (dx != 0 || dy != 0) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
    }
}
