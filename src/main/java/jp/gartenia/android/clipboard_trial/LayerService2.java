/*
 * Keeps a foreground service that watches the clipboard, records each new text in a capped history
 * table, and forwards the changes to a bound BoardService2. onStartCommand sets the history cap,
 * picks which notification to show, creates both database helpers and registers the clipboard
 * listener. Each clipboard change runs a ClipChangeTask, and handleClipText runs a ManualClipTask
 * for text handed in by a caller. Both tasks check the text against the history and memo tables,
 * evict and insert rows on a background thread, and record what changed in the shared pending
 * flags. onPostExecute then applies those flags to boardService on the main thread.
 */
package jp.gartenia.android.clipboard_trial;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.List;

import app.clipboard.MemoDatabaseHelper;
import app.clipboard.ClipDatabaseHelper;

public class LayerService2 extends Service {

    /**
     * onStartCommand creates both helpers on every start, before it registers the clipboard
     * listener that launches the tasks using them.
     */
    ClipDatabaseHelper historyDbHelper;
    MemoDatabaseHelper memoDbHelper;

    /**
     * Reassigned by registerClipListener, refreshClipNotification and ClipChangeTask; each fetches
     * the system clipboard service again before use.
     */
    ClipboardManager clipboardManager;

    NotificationManager clipNotificationManager;
    /**
     * Rebuilt from a new builder on every notification update, so no action or text carries over
     * from the previous notification.
     */
    NotificationCompat.Builder clipBuilder;
    Intent tapIntent;
    PendingIntent tapPendingIntent;

    NotificationManager foregroundNotificationManager;
    NotificationCompat.Builder foregroundBuilder;
    Intent settingIntent;

    /**
     * Static and shared by both task types: every step opens it from a helper, queries or writes,
     * and closes it before the next step reopens it.
     */
    static SQLiteDatabase database;
    // Maximum number of history entries before the oldest unpinned one is removed
    long countLimit = 0;

    /**
     * Two separate channels: the first carries the clipboard notification (ID 333), the second the
     * settings notification (ID 999).
     */
    String clipChannelId = "my_channel_id_1";
    String foregroundChannelId = "my_channel_id_01";

    /**
     * Text for the clip notification and the value ManualClipTask stores; null makes the
     * notification show the te113 string instead.
     */
    String clipText = null;

    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected, so it is null until
     * BoardService2 has connected.
     */
    private BoardService2 boardService;

    /**
     * Turns true as soon as bindService is requested, not when onServiceConnected runs, so it can
     * be true while boardService is still null.
     */
    private boolean bound = false;

    private ServiceConnection boardConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            try {
                boardService = ((BoardService2.LocalBinder) service).getService();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            boardService = null;
        }
    };

    /**
     * Row count of the history table, read at the start of each task before any insert and
     * compared with countLimit to decide on eviction.
     */
    long entryCount = 0;
    boolean foundInMemos = false;
    boolean foundInHistory = false;

    /**
     * Last text a task handled; null until the first one, which selects the first-text branch and
     * the "History" flags instead of the "Secondary" ones.
     */
    String lastText = null;
    private SharedPreferences prefs = null;
    /**
     * Text of the row chosen for eviction, kept so onPostExecute can pass it to removeClipByText;
     * reset to null before each eviction walk.
     */
    String lastDeletableText = null;
    /**
     * Read from the start intent; true sends the service to the phantom path instead of posting
     * the settings notification.
     */
    boolean kirikaeOff = false;

    /**
     * Time of the last onPostExecute of either task; ClipChangeTask skips its board updates when
     * the previous one ran less than 200 ms earlier.
     */
    long lastUpdateTime = 0;
    /**
     * Text and time handed to addClipItem; they are set only while bound is true.
     */
    String pendingText = null;
    long pendingTime = 0;
    /**
     * Board update flags, set in doInBackground and read in onPostExecute. The "History" trio is
     * used for the first text and the "Secondary" trio for later texts; both trios trigger the
     * same board calls.
     */
    boolean pendingRemoveHistory = false;
    boolean pendingAddHistory = false;
    boolean pendingClearAll = false;
    boolean pendingRemoveSecondary = false;
    boolean pendingAddSecondary = false;
    boolean pendingClearSecondary = false;
    /**
     * Time of the last clipboard event that ClipChangeTask accepted.
     */
    long lastClipTime = 0;

    /**
     * Looks for BoardService2 by full class name among the running services; any exception counts
     * as not running.
     */
    private boolean isBoardServiceRunning() {
        try {
            final ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo runningInfo : services) {
                if (runningInfo.service.getClassName().equals("jp.gartenia.android.clipboard_trial.BoardService2")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
    }

    /**
     * Same class-name scan as isBoardServiceRunning, for ClipService.
     */
    private boolean isClipServiceRunning() {
        try {
            final ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo runningInfo : services) {
                if (runningInfo.service.getClassName().equals("jp.gartenia.android.clipboard_trial.ClipService")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
    }

    /**
     * Same scan for QuickSearchService; used so that a second start of it is not requested while
     * it already runs.
     */
    private boolean isQuickSearchRunning() {
        try {
            final ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo runningInfo : services) {
                if (runningInfo.service.getClassName().equals("jp.gartenia.android.clipboard_trial.QuickSearchService")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
    }

    /**
     * Used when the clip notification is turned off: posts a minimal settings notification under
     * ID 999 that opens NotifiSettingActivity100, then stops NotifiPhantomService now that this
     * service is in the foreground.
     */
    public void startSettingForeground() {
        foregroundNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0; creating one with an existing ID leaves its
        // user-set importance unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    foregroundChannelId, getString(R.string.ff2), NotificationManager.IMPORTANCE_MIN);

            channel.setDescription(getString(R.string.ff3));
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(false);
            channel.setShowBadge(false);
            foregroundNotificationManager.createNotificationChannel(channel);
        }
        try {
            foregroundBuilder = null;
            settingIntent = null;
        } catch (Exception e) {
            e.getStackTrace();
        }
        // setWhen(0) and PRIORITY_MIN keep the notification at the bottom of older shades, where
        // channel importance does not apply.
        foregroundBuilder = new NotificationCompat.Builder(this, foregroundChannelId);
        foregroundBuilder.setWhen(0);
        foregroundBuilder.setSmallIcon(R.drawable.small_button_icon);
        foregroundBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        foregroundBuilder.setContentTitle(getString(R.string.ff4));
        foregroundBuilder.setContentText(getString(R.string.ff5));

        settingIntent = new Intent(getApplicationContext(), NotifiSettingActivity100.class);

        PendingIntent settingPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, settingIntent, 0);
        foregroundBuilder.setContentIntent(settingPendingIntent);

        // ID 999 differs from the clip notification's 333, so the two modes post separate
        // notifications.
        startForeground(999, foregroundBuilder.build());
        try {
            // Stopped only after startForeground, so the app always has one service holding a
            // notification during the switch.
            stopService(new Intent(getApplicationContext(), NotifiPhantomService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Public entry for other components; it binds with BIND_AUTO_CREATE through bindBoardService.
     */
    public void bindBoard() {
        bindBoardService();
    }


    /**
     * The one listener this instance registers; onDestroy removes it.
     */
    ClipboardManager.OnPrimaryClipChangedListener clipListener = null;

    /**
     * Each clipboard change launches a ClipChangeTask; the listener itself does no database work.
     * It is added on the first start only.
     */
    public void registerClipListener() {
        // Fetched before the null check so the field is set again on repeat starts even though the
        // listener is not added twice.
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipListener != null) return;
        clipboardManager.addPrimaryClipChangedListener(clipListener =
                new ClipboardManager.OnPrimaryClipChangedListener() {
                    @Override
                    public void onPrimaryClipChanged() {
                        try {
                            // Flags are cleared before each task so the next onPostExecute does
                            // not replay board updates from an earlier clipboard change.
                            pendingRemoveHistory = false;
                            pendingAddHistory = false;
                            pendingClearAll = false;
                            pendingRemoveSecondary = false;
                            pendingAddSecondary = false;
                            pendingClearSecondary = false;

                            // The task reads the clipboard itself in doInBackground; nothing from
                            // the listener is passed in.
                            ClipChangeTask task = new LayerService2.ClipChangeTask(LayerService2.this);
                            task.execute("Test");
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                });
    }

    /**
     * Shows clipText, or the te113 text when it is null, under ID 333. Tapping it starts
     * NotifiTapService; its search action opens NotifiSearchActivity.
     */
    public void showClipNotification() {
        clipNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    clipChannelId, "Clipboard", NotificationManager.IMPORTANCE_MIN);

            channel.setDescription("Clipboard");
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(false);
            channel.setShowBadge(false);
            clipNotificationManager.createNotificationChannel(channel);
        }
        try {
            clipBuilder = null;
            tapIntent = null;
            tapPendingIntent = null;
        } catch (Exception e) {
            e.getStackTrace();
        }
        // Same channel, icon and actions as refreshClipNotification; only the source of clipText
        // differs.
        clipBuilder = new NotificationCompat.Builder(this, clipChannelId);
        clipBuilder.setContentTitle(getString(R.string.app_name));
        clipBuilder.setSmallIcon(R.drawable.clipnotifi);
        clipBuilder.setWhen(0);
        clipBuilder.setOngoing(true);//タップしても消えない
        clipBuilder.setAutoCancel(false);
        clipBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        if (clipText != null) {
            clipBuilder.setContentText(clipText);
        }
        if (clipText == null) {
            clipBuilder.setContentText(getString(R.string.te113));
        }
        tapIntent = new Intent(getApplicationContext(), NotifiTapService.class);
        tapPendingIntent = PendingIntent.getService(
                getApplicationContext(),
                0,
                tapIntent,
                0
        );
        clipBuilder.setContentIntent(tapPendingIntent);
        // The search action opens NotifiSearchActivity as an activity, while tapping the body
        // starts NotifiTapService as a service.
        clipBuilder.addAction(R.drawable.icon_search, getString(R.string.notifi_search), PendingIntent.getActivity(
                getApplicationContext(), 0, new Intent(getApplicationContext(), NotifiSearchActivity.class), 0));
        // Calling startForeground again with ID 333 replaces the posted notification in place
        // rather than adding a second one.
        startForeground(333, clipBuilder.build());
    }


    /**
     * Drops this service's foreground notification (true removes it) and hands the notification
     * role to NotifiPhantomService; the service keeps running in the background.
     */
    public void switchToPhantom() {
        stopForeground(true);
        try {
            startService(new Intent(getApplicationContext(), NotifiPhantomService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Stores text handed in by a caller instead of reading the clipboard. Unlike ClipChangeTask,
     * there is no 200 ms filter and current_clip_text is not written.
     */
    public void handleClipText(String text) {
        clipText = text;
        // When clip_notifi is off, clipText still changes, but no notification is posted.
        if (prefs.getBoolean("clip_notifi", true)) {
            showClipNotification();
        }
        pendingRemoveHistory = false;
        pendingAddHistory = false;
        pendingClearAll = false;
        pendingRemoveSecondary = false;
        pendingAddSecondary = false;
        pendingClearSecondary = false;
        ManualClipTask task = new ManualClipTask(this);
        task.execute("Test");
    }


    /**
     * Rebuilds the clip notification with text it finds itself, either saved text or the live
     * clipboard, and puts the service in the foreground under ID 333.
     */
    public void refreshClipNotification() {
        clipNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    clipChannelId, "Clipboard", NotificationManager.IMPORTANCE_MIN);

            channel.setDescription("Clipboard");
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(false);
            channel.setShowBadge(false);
            clipNotificationManager.createNotificationChannel(channel);
        }
        clipText = null;
        // From Android 10 the clipboard cannot be read in the background, so the saved text is used
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            clipText = prefs.getString("current_clip_text", "");
            // An empty saved string is turned into null so the notification falls back to te113.
            if (clipText.equals("")) {
                clipText = null;
            }
        } else {
            try {
                clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                final ClipData clipData = clipboardManager.getPrimaryClip();
                if (clipData != null) {
                    // Only the first item is read. When it has no text, getText() returns null,
                    // toString throws, and the catch leaves clipText null.
                    final ClipData.Item item = clipData.getItemAt(0);
                    if (item != null && item.getText().toString() != null) {
                        if (!item.getText().toString().equals("")) {
                            clipText = item.getText().toString();
                        }
                    }
                }
            } catch (Exception e1) {
                e1.getStackTrace();
            }
        }
        try {
            clipBuilder = null;
            tapIntent = null;
            tapPendingIntent = null;
        } catch (Exception e) {
            e.getStackTrace();
        }
        clipBuilder = new NotificationCompat.Builder(this, clipChannelId);
        clipBuilder.setContentTitle(getString(R.string.app_name));
        clipBuilder.setSmallIcon(R.drawable.clipnotifi);
        clipBuilder.setWhen(0);
        clipBuilder.setOngoing(true);//タップしても消えない
        clipBuilder.setAutoCancel(false);
        clipBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        clipBuilder.setContentText(clipText);
        if (clipText != null) {
            clipBuilder.setContentText(clipText);
        }
        if (clipText == null) {
            clipBuilder.setContentText(getString(R.string.te113));
        }
        tapIntent = new Intent(getApplicationContext(), NotifiTapService.class);
        tapPendingIntent = PendingIntent.getService(
                getApplicationContext(),
                0,
                tapIntent,
                0
        );
        clipBuilder.setContentIntent(tapPendingIntent);
        clipBuilder.addAction(R.drawable.icon_search, getString(R.string.notifi_search), PendingIntent.getActivity(
                getApplicationContext(), 0, new Intent(getApplicationContext(), NotifiSearchActivity.class), 0));
        // Same ID as showClipNotification, so whichever of the two runs last decides the text
        // shown.
        startForeground(333, clipBuilder.build());
    }


    /**
     * BIND_AUTO_CREATE creates BoardService2 if it is not running. Calling this twice binds twice,
     * while unbindBoard unbinds once.
     */
    void bindBoardService() {
        Intent intent = new Intent(this, BoardService2.class);
        bindService(intent, boardConnection, BIND_AUTO_CREATE);
        bound = true;
    }

    /**
     * Stores clipText, set by handleClipText, using the same history and memo rules as
     * ClipChangeTask. It differs in when it starts QuickSearchService and in applying board
     * updates without the 200 ms gate.
     */
    public class ManualClipTask extends AsyncTask<String, Integer, String> {
        public ManualClipTask(LayerService2 service) {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                foundInHistory = false;
                database = historyDbHelper.getReadableDatabase();
                // Counted before the scan and any insert. With countLimit 10 and 10 rows, eviction
                // runs; with 9 rows the new text is simply added.
                entryCount = DatabaseUtils.queryNumEntries(database, "mytable");
                // The whole table is read and compared in Java; the flag only records whether any
                // row's data equals the text exactly.
                Cursor cursor = database.query("mytable", new String[]{"_id", "data", "data2", "data3"}, null
                        , null, null, null, "_id DESC");
                if (cursor.moveToFirst()) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        if (cursor.getString(cursor.getColumnIndex("data")).equals(clipText)) {
                            foundInHistory = true;
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                database.close();
                // Here QuickSearchService starts only for text not already in history.
                // ClipChangeTask starts it for every accepted change.
                if (!foundInHistory) {
                    if (prefs.getBoolean("quick_search", false)) {
                        // Any of the three conditions is enough: BoardService2 or ClipService
                        // running, or the hyoujityuu preference equal to 7.
                        if (isBoardServiceRunning() || isClipServiceRunning() || (prefs.getInt("hyoujityuu", 0) == 7)) {
                            try {
                                if (!isQuickSearchRunning()) {
                                    startService(new Intent(getApplicationContext(), QuickSearchService.class));
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }
                }
                foundInMemos = false;
                // Memos are checked too: text already saved as a memo is not added to history.
                database = memoDbHelper.getReadableDatabase();
                cursor = database.query("mytable", new String[]{"_id", "data", "data2"}, null
                        , null, null, null, "_id DESC");
                if (cursor.moveToFirst()) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        if (cursor.getString(cursor.getColumnIndex("data")).equals(clipText)) {
                            foundInMemos = true;
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                database.close();
                if (lastText == null) {
                    // lastText is updated before anything is stored. So if the insert is skipped
                    // because every row is locked, the same text arriving next is not retried.
                    lastText = clipText;
                    if (!foundInHistory && !foundInMemos) {
                        // Eviction runs only when the count equals countLimit exactly. With 10
                        // rows and a limit of 10, one row goes and the insert brings the count
                        // back to 10.
                        if (entryCount == countLimit) {
                            database = historyDbHelper.getWritableDatabase();
                            // Sorted _id DESC, so moveToLast lands on the lowest _id, the oldest
                            // row, and moveToPrevious moves toward newer rows.
                            cursor = database.query("mytable", new String[]{"_id", "data", "data2", "data3"}, null
                                    , null, null, null, "_id DESC");
                            // Walk from the oldest entry to find the first one with data3 == 0.
                            // When every row is locked none is found: the history is full and the
                            // new clip is not stored.
                            lastDeletableText = null;
                            if (cursor.moveToLast()) {
                                for (int i = 0; i < cursor.getCount(); i++) {
                                    final String oldestEntry = cursor.getString(cursor.getColumnIndex("data"));
                                    int data3 = cursor.getInt(cursor.getColumnIndex("data3"));
                                    if (data3 == 0) {
                                        lastDeletableText = oldestEntry;
                                        // The board is told to drop the row only when a binding
                                        // was requested; the database delete happens either way.
                                        if (bound) {
                                            pendingRemoveHistory = true;
                                        }
                                        break;
                                    }
                                    cursor.moveToPrevious();
                                }
                            }
                            cursor.close();
                            if (lastDeletableText == null) {
                                database.close();
                                return "";
                            }
                            // Every unlocked row holding that exact text is deleted, not only the
                            // row found by the walk; a locked row with the same text stays.
                            database.delete("mytable", "data=? and data3=0", new String[]{lastDeletableText});
                            database.close();
                        }
                        // New rows store the time in milliseconds as data2 and 0 as data3, so they
                        // start unlocked and can be evicted later.
                        database = historyDbHelper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("data", clipText);
                        values.put("data2", System.currentTimeMillis());
                        values.put("data3", 0);
                        database.insert("mytable", null, values);
                        database.close();
                        if (bound) {
                            pendingText = clipText;
                            // The time is read again here, so pendingTime can differ by a few
                            // milliseconds from the data2 just stored.
                            pendingTime = System.currentTimeMillis();
                            pendingAddHistory = true;
                        }
                    } else {
                        // Text already in history or memos is not inserted; the board is only
                        // asked to refresh its clip and memo states.
                        if (bound) {
                            pendingClearAll = true;
                        }
                    }
                } else if (!lastText.equals(clipText)) {
                    lastText = clipText;
                    if (!foundInHistory && !foundInMemos) {
                        if (entryCount == countLimit) {
                            database = historyDbHelper.getWritableDatabase();
                            cursor = database.query("mytable", new String[]{"_id", "data", "data2", "data3"}, null
                                    , null, null, null, "_id DESC");
                            lastDeletableText = null;
                            if (cursor.moveToLast()) {
                                for (int i = 0; i < cursor.getCount(); i++) {
                                    final String oldestEntry = cursor.getString(cursor.getColumnIndex("data"));
                                    int data3 = cursor.getInt(cursor.getColumnIndex("data3"));
                                    if (data3 == 0) {
                                        lastDeletableText = oldestEntry;
                                        if (bound) {
                                            // Same walk as the first-text branch, but it sets the
                                            // "Secondary" flag; onPostExecute makes the same
                                            // removeClipByText call for both.
                                            pendingRemoveSecondary = true;
                                        }
                                        break;
                                    }
                                    cursor.moveToPrevious();
                                }
                            }
                            cursor.close();
                            if (lastDeletableText == null) {
                                database.close();
                                return "";
                            }
                            database.delete("mytable", "data=? and data3=0", new String[]{lastDeletableText});
                            database.close();
                        }
                        database = historyDbHelper.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("data", clipText);
                        values.put("data2", System.currentTimeMillis());
                        values.put("data3", 0);
                        database.insert("mytable", null, values);
                        database.close();
                        if (bound) {
                            pendingText = clipText;
                            pendingTime = System.currentTimeMillis();
                            pendingAddSecondary = true;
                        }
                    } else {
                        if (bound) {
                            pendingClearSecondary = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
            return "";
        }

        /**
         * Runs on the main thread after doInBackground. It applies removal before addition, so a
         * full board drops its oldest entry before gaining the new one.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                // Stamped even though this path has no gate of its own; a ClipChangeTask finishing
                // within 200 ms afterwards will skip its board updates.
                lastUpdateTime = System.currentTimeMillis();
                if (pendingRemoveHistory) {
                    boardService.removeClipByText(lastDeletableText);
                }
                if (pendingAddHistory) {
                    boardService.addClipItem(pendingText, pendingTime, 0);
                }
                if (pendingClearAll) {
                    boardService.refreshClipStates();
                    boardService.refreshMemoStates();
                }
                if (pendingRemoveSecondary) {
                    boardService.removeClipByText(lastDeletableText);
                }
                if (pendingAddSecondary) {
                    boardService.addClipItem(pendingText, pendingTime, 0);
                }
                if (pendingClearSecondary) {
                    boardService.refreshClipStates();
                    boardService.refreshMemoStates();
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * Reads the clipboard on a background thread and applies the same history and memo rules as
     * ManualClipTask, with a 200 ms filter on input and on board updates.
     */
    public class ClipChangeTask extends AsyncTask<String, Integer, String> {
        public ClipChangeTask(LayerService2 service) {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Only the first clip item counts, and empty text is ignored entirely, with no
                // notification or history change.
                clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                final ClipData clipData = clipboardManager.getPrimaryClip();
                if (clipData != null) {
                    final ClipData.Item item = clipData.getItemAt(0);
                    if (item != null && item.getText().toString() != null) {
                        if (!item.getText().toString().equals("")) {
                            // Ignore clipboard events that arrive within 200 ms of the previous one
                            if (System.currentTimeMillis() - lastClipTime > 200) {
                                lastClipTime = System.currentTimeMillis();
                                // Saved on every accepted change so refreshClipNotification can
                                // show it on Android 10 and later, where this service cannot read
                                // the clipboard itself.
                                prefs.edit().putString("current_clip_text", item.getText().toString()).apply();
                                if (prefs.getBoolean("clip_notifi", true)) {
                                    // clipText changes only when the notification is on, so with
                                    // clip_notifi off it keeps its previous value.
                                    clipText = item.getText().toString();
                                    showClipNotification();
                                }
                                // Started for every accepted change, whether or not the text is
                                // already in history, under the same three conditions as in
                                // ManualClipTask.
                                if (prefs.getBoolean("quick_search", false)) {
                                    if (isBoardServiceRunning() || isClipServiceRunning() || (prefs.getInt("hyoujityuu", 0) == 7)) {
                                        try {
                                            if (!isQuickSearchRunning()) {
                                                startService(new Intent(getApplicationContext(), QuickSearchService.class));
                                            }
                                        } catch (Exception e) {
                                            e.getStackTrace();
                                        }
                                    }
                                }
                                // From here to the end of doInBackground, the steps match
                                // ManualClipTask, with the clipboard text in place of clipText.
                                foundInHistory = false;
                                database = historyDbHelper.getReadableDatabase();
                                entryCount = DatabaseUtils.queryNumEntries(database, "mytable");
                                Cursor cursor = database.query("mytable", new String[]{"_id", "data", "data2", "data3"}, null
                                        , null, null, null, "_id DESC");
                                if (cursor.moveToFirst()) {
                                    for (int i = 0; i < cursor.getCount(); i++) {
                                        if (cursor.getString(cursor.getColumnIndex("data")).equals(item.getText().toString())) {
                                            foundInHistory = true;
                                        }
                                        cursor.moveToNext();
                                    }
                                }
                                cursor.close();
                                database.close();
                                foundInMemos = false;
                                database = memoDbHelper.getReadableDatabase();
                                cursor = database.query("mytable", new String[]{"_id", "data", "data2"}, null
                                        , null, null, null, "_id DESC");
                                if (cursor.moveToFirst()) {
                                    for (int i = 0; i < cursor.getCount(); i++) {
                                        if (cursor.getString(cursor.getColumnIndex("data")).equals(item.getText().toString())) {
                                            foundInMemos = true;
                                        }
                                        cursor.moveToNext();
                                    }
                                }
                                cursor.close();
                                database.close();
                                // lastText is shared with ManualClipTask, so a text handed in
                                // through handleClipText and then copied to the clipboard counts
                                // as a repeat.
                                if (lastText == null) {
                                    lastText = item.getText().toString();
                                    if (!foundInHistory && !foundInMemos) {
                                        if (entryCount == countLimit) {
                                            database = historyDbHelper.getWritableDatabase();
                                            cursor = database.query("mytable", new String[]{"_id", "data", "data2", "data3"}, null
                                                    , null, null, null, "_id DESC");
                                            lastDeletableText = null;
                                            if (cursor.moveToLast()) {
                                                for (int i = 0; i < cursor.getCount(); i++) {
                                                    final String oldestEntry = cursor.getString(cursor.getColumnIndex("data"));
                                                    int data3 = cursor.getInt(cursor.getColumnIndex("data3"));
                                                    if (data3 == 0) {
                                                        lastDeletableText = oldestEntry;
                                                        if (bound) {
                                                            pendingRemoveHistory = true;
                                                        }
                                                        break;
                                                    }
                                                    cursor.moveToPrevious();
                                                }
                                            }
                                            cursor.close();
                                            if (lastDeletableText == null) {
                                                database.close();
                                                return "";
                                            }
                                            database.delete("mytable", "data=? and data3=0", new String[]{lastDeletableText});
                                            database.close();
                                        }
                                        database = historyDbHelper.getWritableDatabase();
                                        ContentValues values = new ContentValues();
                                        values.put("data", item.getText().toString());
                                        values.put("data2", System.currentTimeMillis());
                                        values.put("data3", 0);
                                        database.insert("mytable", null, values);
                                        database.close();
                                        if (bound) {
                                            pendingText = item.getText().toString();
                                            pendingTime = System.currentTimeMillis();
                                            pendingAddHistory = true;
                                        }
                                    } else {
                                        if (bound) {
                                            pendingClearAll = true;
                                        }
                                    }
                                } else if (!lastText.equals(item.getText().toString())) {
                                    lastText = item.getText().toString();
                                    if (!foundInHistory && !foundInMemos) {
                                        // Eviction follows the same rules as the first-text
                                        // branch, with an exact match of count and limit and
                                        // removal of the oldest unlocked row.
                                        if (entryCount == countLimit) {
                                            database = historyDbHelper.getWritableDatabase();
                                            cursor = database.query("mytable", new String[]{"_id", "data", "data2", "data3"}, null
                                                    , null, null, null, "_id DESC");
                                            lastDeletableText = null;
                                            if (cursor.moveToLast()) {
                                                for (int i = 0; i < cursor.getCount(); i++) {
                                                    final String oldestEntry = cursor.getString(cursor.getColumnIndex("data"));
                                                    int data3 = cursor.getInt(cursor.getColumnIndex("data3"));
                                                    if (data3 == 0) {
                                                        lastDeletableText = oldestEntry;
                                                        if (bound) {
                                                            pendingRemoveSecondary = true;
                                                        }
                                                        break;
                                                    }
                                                    cursor.moveToPrevious();
                                                }
                                            }
                                            cursor.close();
                                            if (lastDeletableText == null) {
                                                database.close();
                                                return "";
                                            }
                                            database.delete("mytable", "data=? and data3=0", new String[]{lastDeletableText});
                                            database.close();
                                        }
                                        database = historyDbHelper.getWritableDatabase();
                                        ContentValues values = new ContentValues();
                                        values.put("data", item.getText().toString());
                                        values.put("data2", System.currentTimeMillis());
                                        values.put("data3", 0);
                                        database.insert("mytable", null, values);
                                        database.close();
                                        if (bound) {
                                            pendingText = item.getText().toString();
                                            pendingTime = System.currentTimeMillis();
                                            pendingAddSecondary = true;
                                        }
                                    } else {
                                        if (bound) {
                                            pendingClearSecondary = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Board updates are dropped when the previous onPostExecute ran under 200 ms ago.
                // For posts at t=0 and t=150 ms, the second's updates are lost, and its flags are
                // cleared before the next task.
                if (System.currentTimeMillis() - lastUpdateTime > 200) {
                    lastUpdateTime = System.currentTimeMillis();
                    if (pendingRemoveHistory) {
                        boardService.removeClipByText(lastDeletableText);
                    }
                    if (pendingAddHistory) {
                        boardService.addClipItem(pendingText, pendingTime, 0);
                    }
                    if (pendingClearAll) {
                        boardService.refreshClipStates();
                        boardService.refreshMemoStates();
                    }
                    if (pendingRemoveSecondary) {
                        boardService.removeClipByText(lastDeletableText);
                    }
                    if (pendingAddSecondary) {
                        boardService.addClipItem(pendingText, pendingTime, 0);
                    }
                    if (pendingClearSecondary) {
                        boardService.refreshClipStates();
                        boardService.refreshMemoStates();
                    }
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * Guarded by bound so a second call, or one before any bind, does not call unbindService.
     */
    void unbindBoard() {
        if (bound) {
            unbindService(boardConnection);
            bound = false;
        }
    }

    /**
     * Public entry for other components; safe to call repeatedly because of the guard in
     * unbindBoard.
     */
    public void disconnectBoard() {
        unbindBoard();
    }

    /**
     * The same binder is returned to every client; ClipBinder.getService gives them this service
     * instance.
     */
    private final IBinder binder = new ClipBinder();

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onStartCommand reads the same preferences again, so prefs is set even if a client only
        // binds.
        prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The clipboard listener and the board connection end with the service.
        try {
            ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipListener);
            unbindBoard();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Called on later binds because onUnbind returns true; it does nothing.
     */
    @Override
    public void onRebind(final Intent intent) {
    }


    /**
     * Order matters: the cap and the notification mode are set first, the helpers are created
     * next, and the listener is registered last so its tasks find the helpers in place.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
        if (prefs.getBoolean("from_update", false)) {
            // Recomputed on every start, so the cap can move between 100 and 10. With a count
            // above the new cap, the exact-equality check does not evict.
            countLimit = 100;
        } else {
            countLimit = 10;
        }
        try {
            // If reading the extra throws, kirikaeOff keeps its value from the previous start.
            kirikaeOff = intent.getBooleanExtra("clip_notifi_off_kirikae", false);
        } catch (Exception e) {
            e.getStackTrace();
        }
        // The four cases are these. With kirikaeOff false, clip_notifi false gives notification
        // 999 and clip_notifi true gives 333. With kirikaeOff true, clip_notifi false gives
        // phantom only, and clip_notifi true gives phantom and then 333 posted again.
        if (kirikaeOff) {
            switchToPhantom();
        }
        if (!kirikaeOff) {
            if (!prefs.getBoolean("clip_notifi", true)) {
                startSettingForeground();
            }
        }
        if (prefs.getBoolean("clip_notifi", true)) {
            refreshClipNotification();
        }
        // New helpers replace the previous ones on every start.
        historyDbHelper = new ClipDatabaseHelper(getApplicationContext());
        memoDbHelper = new MemoDatabaseHelper(getApplicationContext());
        try {
            SharedPreferences.Editor editor = prefs.edit();
            // Both flags are reset to false on every start, before the listener is registered.
            editor.putBoolean("muki_kirikaetyuu", false);
            editor.putBoolean("muki_kirikaetyuu2", false);
            editor.apply();
        } catch (Exception e) {
            e.getStackTrace();
        }
        registerClipListener();
        // The system does not restart the service by itself after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * getService is package-private, so only classes in this package can reach the service through
     * the binder.
     */
    public class ClipBinder extends Binder {
        LayerService2 getService() {
            return LayerService2.this;
        }
    }
}
