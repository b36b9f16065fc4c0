/*
 * Shows a full-screen confirmation overlay that, when accepted, deletes every unlocked entry from
 * the clip database (mode 0) or the memo database (mode 1). onStartCommand builds the window once,
 * takes the mode from the start intent's flags, and setupViews wires up the two buttons, the
 * outside tap and the Back key. The cancel button, a close-system-dialogs broadcast, and a tap or
 * Back press while dialogShown is false all end in dismissOverlay. dismissOverlay fades the views,
 * releases BoardService2 and stops the service, whose onDestroy removes the window and the
 * receiver. While deleting, each unlocked entry is compared with the current clipboard text; on a
 * match the clipboard and its cached copy are emptied and LayerService2 is bound so it refreshes
 * the notification.
 */
package jp.gartenia.android.clipboard_trial;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;

import app.clipboard.ClipDatabaseHelper;
import app.clipboard.MemoDatabaseHelper;

public class AllDeleteService extends Service {

    /**
     * Set asynchronously by boardConnection once the bind started in onStartCommand completes;
     * null until then and again after a disconnect.
     */
    private BoardService2 boardService;
    private LayerService2 layerService;
    /**
     * clipboardManager is fetched only on the pre-Q path of the second button. The helpers below
     * are created again on each press, and each database handle is opened and closed around every
     * query or delete.
     */
    ClipboardManager clipboardManager;
    ClipDatabaseHelper clipDbHelper;
    static SQLiteDatabase clipDb;
    MemoDatabaseHelper memoDbHelper;
    static SQLiteDatabase memoDb;
    /**
     * Last known clipboard text, filled in by the second button's handler before the rows are
     * scanned and compared with each unlocked row.
     */
    String currentClipText = "";

    /**
     * True from the moment bindService is called, not from when the connection arrives; it blocks
     * a second bind and makes unbindBoardService do nothing when no bind was requested.
     */
    private boolean boardBound = false;
    /**
     * Only stores the BoardService2 instance; the list reload after deleting goes through it.
     */
    private ServiceConnection boardConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                BoardService2.LocalBinder binder = (BoardService2.LocalBinder) service;
                boardService = binder.getService();
            } catch (Exception e1) {
                e1.getStackTrace();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            boardService = null;
        }
    };


    private boolean layerBound = false;
    /**
     * Used for a one-shot call: as soon as LayerService2 connects it refreshes the clip
     * notification and the connection is released again, so the binding lasts only as long as one
     * refresh.
     */
    private ServiceConnection layerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                LayerService2.ClipBinder binder = (LayerService2.ClipBinder) service;
                layerService = binder.getService();
                layerService.refreshClipNotification();
            } catch (Exception e1) {
                e1.getStackTrace();
            }
            // Unbinding inside the callback ends the binding right after the refresh and resets
            // layerBound, so a later match can bind again.
            try {
                unbindLayerService();
            } catch (Exception e1) {
                e1.getStackTrace();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            layerService = null;
        }
    };

    /**
     * Started-only service: clients that bind get no interface.
     */
    @Override public IBinder onBind(Intent intent) {
        return null;
    }
    /**
     * On rotation or another configuration change the overlay is torn down and the service started
     * again. The current mode travels in the intent flags, which onStartCommand maps back to mode.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        try {
            if (boardBound) unbindBoardService();
        } catch (Exception e1) {
            e1.getStackTrace();
        }
        try {
            stopSelf();
        } catch (Exception e1) {
            e1.getStackTrace();
        }
        try {
            Intent restartIntent = new Intent(getApplicationContext(), AllDeleteService.class);
            restartIntent.setFlags(mode);
            startService(restartIntent);
        } catch (Exception e1) {
            e1.getStackTrace();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override public void onCreate() {
        super.onCreate();
    }
    @Override public void onDestroy() {
        super.onDestroy();
        // Both cleanups undo what onStartCommand set up. The receiver was registered on the
        // application context, so it is unregistered on that same context, and the overlay root
        // that was added to the window manager is removed here, after dismissOverlay's 100 ms
        // fade.
        try {
            getApplicationContext().unregisterReceiver(closeReceiver);
        } catch (Exception e1) {
            e1.getStackTrace();
        }
        try {
            windowManager.removeView(rootView);
        } catch (Exception e1) {
            e1.getStackTrace();
        }
    }

    /**
     * Chooses what a tap or Back press does: false closes the whole overlay, true only hides the
     * dialog; both click handlers reset it to false.
     */
    boolean dialogShown = false;
    CloseReceiver closeReceiver = null;
    private SharedPreferences prefs = null;
    View rootView = null;
    LinearLayout dialogLayout;
    LinearLayout wholeLayout;
    LayoutInflater inflater = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;
    TextView firstButton;
    TextView secondButton;
    TextView titleText;
    TextView messageText;
    KeyHandler keyHandler;

    /**
     * 0 selects the clip database and 1 the memo database; taken from the start intent's flags and
     * passed back through them on a configuration restart.
     */
    int mode=0;

    /**
     * Runs on every start request, but only the first one on a given instance builds the overlay,
     * because inflater is null only then. Later requests just bind BoardService2 if it is not
     * bound and reload the preferences.
     */
    public int onStartCommand(final Intent intent, int flags, int startId) {
        try {
        if(!boardBound){bindBoardService();}
        } catch (Exception e1) {
            e1.getStackTrace();
        }
        try {
            // Same "swipe" preference file that ClipAccessActivity and the board close services
            // use; multi-process mode makes values written by another process get re-read.
            prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);

            if (inflater == null) {
                try {
                    inflater = LayoutInflater.from(this);
                } catch (Exception e1) {
                    e1.getStackTrace();
                }
                try {
                    // TYPE_APPLICATION_OVERLAY is the overlay window type for apps from Android O;
                    // older releases use TYPE_SYSTEM_ALERT. The window fills the screen and is
                    // translucent. It lacks FLAG_NOT_FOCUSABLE, so it can take key focus, which
                    // the Back-key listener relies on.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        layoutParams = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                                PixelFormat.TRANSLUCENT
                        );
                    } else {
                        layoutParams = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                                PixelFormat.TRANSLUCENT
                        );
                    }
                    layoutParams.gravity = Gravity.CENTER;
                } catch (Exception e1) {
                    e1.getStackTrace();
                }
                try {
                    windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
                } catch (Exception e1) {
                    e1.getStackTrace();
                }
                try {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        try {
                            rootView = inflater.inflate(R.layout.all_delete_service, null);
                        } catch (Exception e1) {
                            e1.getStackTrace();
                        }
                    } else {
                        try {
                            rootView = inflater.inflate(R.layout.all_delete_service, null);
                        } catch (Exception e1) {
                            e1.getStackTrace();
                        }
                    }
                } catch (Exception e1) {
                    e1.getStackTrace();
                }
                try {
                    // Adding the view is what puts the overlay on screen; onDestroy removes it
                    // again.
                    windowManager.addView(rootView, layoutParams);
                } catch (Exception e1) {
                    e1.getStackTrace();
                }
                // Only flag values 0 and 1 change mode; any other value keeps the previous one,
                // which on a fresh instance is 0. Mode must be set before setupViews, which picks
                // the dialog text from it.
                if (intent.getFlags() == 0) mode = 0;
                if (intent.getFlags() == 1) mode = 1;
                setupViews();
                {
                    Techniques technique = Techniques.FadeIn;
                    // The fade-in lasts 100 ms, the same length dismissOverlay waits before
                    // stopping.
                    YoYo.with(technique).duration(100).playOn(wholeLayout);
                }
                // Closes the overlay when the system asks dialogs to close, as on a Home press;
                // onDestroy unregisters it.
                closeReceiver = new CloseReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                getApplicationContext().registerReceiver(closeReceiver, filter);
            }
        } catch (Exception e1) {
            e1.getStackTrace();
        }
        // Not sticky: if the process is killed the service is not recreated, so the overlay does
        // not come back without a new start request.
        return START_NOT_STICKY;
    }

    /**
     * Fades both layouts out and releases BoardService2, then stops the service after 100 ms,
     * matching the fade length, so that onDestroy removes the window only after the animation has
     * played.
     */
    public void dismissOverlay() {
        {
            Techniques technique = Techniques.FadeOut;
            YoYo.with(technique).duration(100).playOn(wholeLayout);
        }
        {
            Techniques technique = Techniques.FadeOut;
            YoYo.with(technique).duration(100).playOn(dialogLayout);
        }
        try {
            if (boardBound) unbindBoardService();
        } catch (Exception e1) {
            e1.getStackTrace();
        }
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    stopSelf();
                } catch (Exception e1) {
                    e1.getStackTrace();
                }
            }
        }, 100);
    }

    /**
     * Hides just the dialog panel: it fades out and is marked GONE after the 100 ms fade, while
     * the overlay window and the service keep running.
     */
    public void hideDialog() {
        {
            Techniques technique = Techniques.FadeOut;
            YoYo.with(technique).duration(100).playOn(dialogLayout);
        }
        new Handler().postDelayed(new Runnable() {
            public void run() {
                dialogLayout.setVisibility(View.GONE);
            }
        }, 100);
    }


    /**
     * boardBound is set right away, so the flag means a bind was requested; boardService itself
     * arrives later through boardConnection.
     */
    void bindBoardService() {
        Intent serviceIntent = new Intent(this, BoardService2.class);
        bindService(serviceIntent, boardConnection, Context.BIND_AUTO_CREATE);
        boardBound = true;
    }
    void bindLayerService() {
        Intent serviceIntent = new Intent(this, LayerService2.class);
        bindService(serviceIntent, layerConnection, Context.BIND_AUTO_CREATE);
        layerBound = true;
    }
    /**
     * Guarded by the flag, so calls from both dismissOverlay and onConfigurationChanged unbind
     * only once.
     */
    void unbindBoardService() {
        if (boardBound) {
            unbindService(boardConnection);
            boardBound = false;
        }
    }
    void unbindLayerService() {
        if (layerBound) {
            unbindService(layerConnection);
            layerBound = false;
        }
    }

    /**
     * Any ACTION_CLOSE_SYSTEM_DIALOGS broadcast closes the overlay through dismissOverlay, the
     * same path the cancel button ends in.
     */
    public class CloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                dismissOverlay();
            } catch (Exception e1) {
                e1.getStackTrace();
            }
        }
    }

    /**
     * Must run after rootView is inflated and mode is set. It finds the child views, fills the
     * title and message for the mode, installs the Back-key handler and wires the two buttons and
     * the outside tap.
     */
    public void setupViews() {
        try {
            wholeLayout = (LinearLayout) rootView.findViewById(R.id.zentai);
            dialogLayout = (LinearLayout) rootView.findViewById(R.id.dialog);
            firstButton = (TextView) rootView.findViewById(R.id.dialog_button1);
            secondButton = (TextView) rootView.findViewById(R.id.dialog_button2);
            titleText = (TextView) rootView.findViewById(R.id.title_text);
            messageText = (TextView) rootView.findViewById(R.id.setsumei_text);
            if(mode==0){
                titleText.setText(getString(R.string.te82));
                messageText.setText(getString(R.string.te84));
            }
            if(mode==1){
                titleText.setText(getString(R.string.te83));
                messageText.setText(getString(R.string.te85));
            }
            keyHandler = new KeyHandler();
            keyHandler.setupKeyListener();
            // First button: closes the overlay without touching any data.
            firstButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try {
                        dialogShown = false;
                        hideDialog();
                        dismissOverlay();
                    } catch (Exception e1) {
                        e1.getStackTrace();
                    }
                }
            });
            // Second button: deletes every unlocked row of the table chosen by mode and empties
            // the clipboard if its text was among them. It then has BoardService2 refresh, shows a
            // toast and closes.
            secondButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try {
                        // From Android 10 a background service cannot read the clipboard, so the
                        // text that ClipAccessActivity cached in preferences is used instead;
                        // earlier releases read the first clip item directly.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                            currentClipText =  prefs.getString("current_clip_text","");
                        } else {
                            clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clipData = clipboardManager.getPrimaryClip();
                            // A missing or empty first item leaves currentClipText as it was.
                            if (clipData != null) {
                                ClipData.Item item = clipData.getItemAt(0);
                                // テキストを取得
                                if(item != null && item.getText() != null && !item.getText().toString().equals("")) {
                                    currentClipText = item.getText().toString();
                                }
                            }
                        }
                    if(mode==0) {
                        clipDbHelper = new ClipDatabaseHelper(getApplicationContext());
                            clipDb = clipDbHelper.getReadableDatabase();
                            {
                                ArrayList<String> datalist = new ArrayList<String>();
                                // Newest first by _id; column data holds the text and data3 the
                                // lock flag, where 0 means unlocked.
                                Cursor cursor = clipDb.query("mytable"
                                        , new String[]{"_id", "data", "data2", "data3"}
                                        , null
                                        , null
                                        , null
                                        , null
                                        , "_id DESC"
                                );
                                // moveToFirst lands on the first row and the loop then advances
                                // getCount times; with no rows datalist stays empty.
                                if (cursor.moveToFirst()) {
                                    for (int i = 0; i < cursor.getCount(); i++) {
                                        String text = cursor.getString(cursor.getColumnIndex("data"));
                                        int locked = cursor.getInt(cursor.getColumnIndex("data3"));
                                        if (locked==0) {
                                            datalist.add(text);
                                            // If the text about to be deleted is what the
                                            // clipboard holds, the clipboard is replaced by an
                                            // empty plain-text clip so the deleted entry does not
                                            // remain there.
                                            if(text.equals(currentClipText)) {
                                                try {
                                                    ClipData.Item item = new ClipData.Item("");
                                                    String[] mimeType = new String[1];
                                                    mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
                                                    ClipData emptyClip = new ClipData(new ClipDescription("text_data", mimeType), item);
                                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                                    clipboard.setPrimaryClip(emptyClip);
                                                } catch (Exception e1) {
                                                    e1.getStackTrace();
                                                }
                                                // The cached copy is cleared too, so a later run on
                                                // Android 10+ does not compare against the old text.
                                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                                                    try {
                                                        SharedPreferences.Editor editor = prefs.edit();
                                                        editor.putString("current_clip_text", "");
                                                        editor.apply();
                                                    } catch (Exception e1) {
                                                        e1.getStackTrace();
                                                    }
                                                }
                                                //通知差分更新
                                                if(prefs.getBoolean("clip_notifi",true)){
                                                    // When the clip notification preference is on
                                                    // (default true), binding LayerService2 makes
                                                    // layerConnection refresh the notification and then
                                                    // unbind.
                                                    try{
                                                        bindLayerService();
                                                    }catch (Exception e1) {
                                                        e1.getStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                        cursor.moveToNext();
                                    }
                                }
                                cursor.close();
                                // Reading is finished and the handle closed before any delete;
                                // each delete below opens its own writable handle.
                                clipDb.close();
                                if (datalist.size() > 0) {
                                    for (int i = 0; i < datalist.size(); i++) {
                                        // Example: rows id 3 "a" unlocked, id 2 "b" locked and id
                                        // 1 "a" unlocked give datalist [a, a]. The first delete
                                        // removes both "a" rows, the second removes none, and "b"
                                        // stays.
                                        clipDb = clipDbHelper.getWritableDatabase();
                                        // Rows are matched by text, not _id, so every unlocked row
                                        // holding that text is removed; a locked row with the same
                                        // text stays.
                                        clipDb.delete("mytable", "data=? and data3=0", new String[]{datalist.get(i)});
                                        clipDb.close();
                                    }
                                    // boardService is only non-null once boardConnection has
                                    // connected.
                                    boardService.reloadClipList();
                                } else {
                                    // With no unlocked rows the clipboard and its cached copy are
                                    // still emptied, and the board only refreshes its memo states
                                    // instead of reloading the list.
                                    try {
                                        ClipData.Item item = new ClipData.Item("");
                                        String[] mimeType = new String[1];
                                        mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
                                        ClipData emptyClip = new ClipData(new ClipDescription("text_data", mimeType), item);
                                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                        clipboard.setPrimaryClip(emptyClip);
                                    } catch (Exception e1) {
                                        e1.getStackTrace();
                                    }
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                                        try {
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("current_clip_text", "");
                                            editor.apply();
                                        } catch (Exception e1) {
                                            e1.getStackTrace();
                                        }
                                    }
                                    boardService.refreshMemoStates();
                                }
                                try {
                                    Toast.makeText(getApplicationContext(), getString(R.string.te69), Toast.LENGTH_SHORT).show();
                                } catch (Exception e1) {
                                    e1.getStackTrace();
                                }
                            }
                    }
                    // Memo mode follows the same steps against the memo database, where data2 is
                    // the lock flag. Unlike clip mode, finding no unlocked rows leaves the
                    // clipboard untouched and tells the board nothing.
                    if(mode==1) {
                        memoDbHelper = new MemoDatabaseHelper(getApplicationContext());
                            memoDb = memoDbHelper.getReadableDatabase();
                            {
                                ArrayList<String> datalist = new ArrayList<String>();
                                Cursor cursor = memoDb.query("mytable"
                                        , new String[]{"_id", "data", "data2"}
                                        , null
                                        , null
                                        , null
                                        , null
                                        , "_id DESC"
                                );
                                if (cursor.moveToFirst()) {
                                    for (int i = 0; i < cursor.getCount(); i++) {
                                        String text = cursor.getString(cursor.getColumnIndex("data"));
                                        int locked = cursor.getInt(cursor.getColumnIndex("data2"));
                                        if (locked==0) {
                                            datalist.add(text);
                                            if(text.equals(currentClipText)) {
                                                try {
                                                    ClipData.Item item = new ClipData.Item("");
                                                    String[] mimeType = new String[1];
                                                    mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
                                                    ClipData emptyClip = new ClipData(new ClipDescription("text_data", mimeType), item);
                                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                                    clipboard.setPrimaryClip(emptyClip);
                                                } catch (Exception e1) {
                                                    e1.getStackTrace();
                                                }
                                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                                                    try {
                                                        SharedPreferences.Editor editor = prefs.edit();
                                                        editor.putString("current_clip_text", "");
                                                        editor.apply();
                                                    } catch (Exception e1) {
                                                        e1.getStackTrace();
                                                    }
                                                }
                                                //通知差分更新
                                                if(prefs.getBoolean("clip_notifi",true)){
                                                    try{
                                                        bindLayerService();
                                                    }catch (Exception e1) {
                                                        e1.getStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                        cursor.moveToNext();
                                    }
                                }
                                cursor.close();
                                memoDb.close();
                                // Deletes happen, and the memo list is reloaded, only when at
                                // least one unlocked row was found.
                                if (datalist.size() > 0) {
                                    for (int i = 0; i < datalist.size(); i++) {
                                        memoDb = memoDbHelper.getWritableDatabase();
                                        // Same text-based match as in clip mode, with data2 as the
                                        // lock column.
                                        memoDb.delete("mytable", "data=? and data2=0", new String[]{datalist.get(i)});
                                        memoDb.close();
                                    }
                                    boardService.reloadMemoList();
                                }
                                try {
                                    Toast.makeText(getApplicationContext(), getString(R.string.te77), Toast.LENGTH_SHORT).show();
                                } catch (Exception e1) {
                                    e1.getStackTrace();
                                }
                            }
                    }
                    // Reached after either mode, so the overlay closes whether or not anything was
                    // deleted.
                    dialogShown = false;
                    dismissOverlay();
                } catch (Exception e1) {
                    e1.getStackTrace();
                }
                }
            });

            // A finished touch on the overlay closes it, or only hides the dialog while
            // dialogShown is true; returning false leaves the event unconsumed.
            rootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            if (!dialogShown) {
                                //終了
                                dismissOverlay();
                            } else {
                                //ダイアログ引っ込める
                                dialogShown = false;
                                hideDialog();
                            }
                            break;
                    }
                    return false;
                }
            });
        } catch (Exception e1) {
            e1.getStackTrace();
        }
    }

    /**
     * Holds the Back-key wiring; only setupKeyListener is used, called from setupViews.
     */
    private final class KeyHandler extends Activity {
        public void setupKeyListener() {
            rootView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Checking only ACTION_DOWN makes one press act
                    // once rather than twice.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (!dialogShown) {
                            //終了
                            dismissOverlay();
                        } else {
                            //ダイアログ引っ込める
                            dialogShown = false;
                            hideDialog();
                        }
                    }
                    return false;
                }
            });
            // Key events go only to a focused view, so the root must be focusable and focused for
            // the Back key to reach the listener.
            rootView.setFocusableInTouchMode(true);
            rootView.requestFocus();
        }
    }

}
