/*
 * Shows a floating overlay window for editing one memo's text and writes the change back to the
 * "mytable" SQLite table. onStartCommand opens the database helper and the "swipe" preferences,
 * binds to BoardService2 on a background thread, sizes the window by orientation, inflates the
 * hensyuu layout, adds it to the WindowManager and then calls initViews. initViews fills the
 * editor from the "migi_select_str" preference, applies one of eight themes and wires the three
 * tabs. The third tab saves and the other two only close. Every tab ends in dismiss, which
 * animates the window out, unbinds, clears a preference flag and calls stopSelf after 400 ms,
 * after which onDestroy removes the overlay.
 */
package jp.gartenia.android.clipboard_trial;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import app.clipboard.MemoDatabaseHelper;

public class MemoHensyuuService extends Service {
    /**
     * Set only by onServiceConnected and cleared on disconnect, so it stays null until the binding
     * callback arrives; users either check it for null or wrap the call in try.
     */
    private BoardService2 boardService;
    /**
     * Records that bindService was requested, so unbindService is called at most once per binding;
     * it is set right after bindService returns, whatever that call's result.
     */
    private boolean bound = false;

    /**
     * The received IBinder is cast to BoardService2.LocalBinder; a binder of any other type throws
     * ClassCastException, which is caught and leaves boardService null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                BoardService2.LocalBinder binder = (BoardService2.LocalBinder) service;
                boardService = binder.getService();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            boardService = null;
        }
    };

    /**
     * Set by dismiss and never reset, so later taps during the 400 ms close do nothing.
     */
    boolean closing = false;

    /**
     * The closing flag makes this run once, even if several tabs are tapped quickly. The 400 ms
     * zoom-out matches the 400 ms delay before stopSelf, so the animation ends before onDestroy
     * removes the overlay. The board's tabs are animated only once boardService is connected.
     */
    public void dismiss() {
        if (!closing) {
            closing = true;

            YoYo.with(Techniques.ZoomOut)
                    .duration(400)
                    .playOn(rootLayout);
            if (boardService != null) boardService.animateTabsIn();
            // The unbind runs on its own thread; unbindBoardService checks bound, so the later
            // call from onDestroy does nothing once this one has run.
            Thread unbindThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        unbindBoardService();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            unbindThread.start();

            // new Handler() takes the looper of the calling thread; dismiss is reached from click
            // listeners on the main thread, so this callback also runs there. It resets
            // "board_select_closing" to false before stopSelf.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("board_select_closing", false);
                        editor.apply();
                        stopSelf();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }, 400);
        }
    }

    /**
     * With BIND_AUTO_CREATE the system creates BoardService2 if it is not already running; the
     * connection callback comes later on the main thread, so boardService is still null when this
     * returns.
     */
    void bindBoardService() {
        bindService(new Intent(this, BoardService2.class), serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    /**
     * The bound check makes a repeat call a no-op, so both dismiss and onDestroy can call this.
     */
    void unbindBoardService() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    /**
     * Filled by initViews from overlayView; all are null until the overlay has been inflated.
     */
    RelativeLayout rootLayout, tab1Layout, tab2Layout, tab3Layout, editLayout;
    EditText editText;
    LinearLayout dialogLayout;
    RelativeLayout titleLayout;

    /**
     * Needs overlayView and prefs already set by onStartCommand; any exception, such as a null
     * overlayView, is caught by the outer try and skips the rest of the setup, including the tab
     * listeners.
     */
    public void initViews() {
        try {
            rootLayout = overlayView.findViewById(R.id.zentai);
            dialogLayout = overlayView.findViewById(R.id.bg_dialog);
            titleLayout = overlayView.findViewById(R.id.bg_title);
            tab1Layout = overlayView.findViewById(R.id.tab1);
            tab2Layout = overlayView.findViewById(R.id.tab2);
            tab3Layout = overlayView.findViewById(R.id.tab3);
            editText = overlayView.findViewById(R.id.editText1);
            editLayout = overlayView.findViewById(R.id.edit_zentai);

            // originalText is the memo text before editing, and the save path matches rows by it;
            // when the preference is missing it is null and the editor starts empty.
            originalText = prefs.getString("migi_select_str", null);
            editText.setText(originalText);
            // Puts the caret after the last character so typing appends.
            editText.setSelection(editText.getText().length());

            // theme_color defaults to 1 and values 1 to 8 each pick a matching drawable set; any
            // other value leaves the backgrounds from the layout. tab1 gets tab_button1_N, tab2
            // gets tab_button4_N and tab3 gets tab_button2_N.
            if (prefs.getInt("theme_color", 1) == 1) {
                dialogLayout.setBackgroundResource(R.drawable.bg_dialog1);
                titleLayout.setBackgroundResource(R.drawable.bg_title1);
                tab1Layout.setBackgroundResource(R.drawable.tab_button1_1);
                tab2Layout.setBackgroundResource(R.drawable.tab_button4_1);
                tab3Layout.setBackgroundResource(R.drawable.tab_button2_1);
            }
            if (prefs.getInt("theme_color", 1) == 2) {
                dialogLayout.setBackgroundResource(R.drawable.bg_dialog2);
                titleLayout.setBackgroundResource(R.drawable.bg_title2);
                tab1Layout.setBackgroundResource(R.drawable.tab_button1_2);
                tab2Layout.setBackgroundResource(R.drawable.tab_button4_2);
                tab3Layout.setBackgroundResource(R.drawable.tab_button2_2);
            }
            if (prefs.getInt("theme_color", 1) == 3) {
                dialogLayout.setBackgroundResource(R.drawable.bg_dialog3);
                titleLayout.setBackgroundResource(R.drawable.bg_title3);
                tab1Layout.setBackgroundResource(R.drawable.tab_button1_3);
                tab2Layout.setBackgroundResource(R.drawable.tab_button4_3);
                tab3Layout.setBackgroundResource(R.drawable.tab_button2_3);
            }
            if (prefs.getInt("theme_color", 1) == 4) {
                dialogLayout.setBackgroundResource(R.drawable.bg_dialog4);
                titleLayout.setBackgroundResource(R.drawable.bg_title4);
                tab1Layout.setBackgroundResource(R.drawable.tab_button1_4);
                tab2Layout.setBackgroundResource(R.drawable.tab_button4_4);
                tab3Layout.setBackgroundResource(R.drawable.tab_button2_4);
            }
            if (prefs.getInt("theme_color", 1) == 5) {
                dialogLayout.setBackgroundResource(R.drawable.bg_dialog5);
                titleLayout.setBackgroundResource(R.drawable.bg_title5);
                tab1Layout.setBackgroundResource(R.drawable.tab_button1_5);
                tab2Layout.setBackgroundResource(R.drawable.tab_button4_5);
                tab3Layout.setBackgroundResource(R.drawable.tab_button2_5);
            }
            if (prefs.getInt("theme_color", 1) == 6) {
                dialogLayout.setBackgroundResource(R.drawable.bg_dialog6);
                titleLayout.setBackgroundResource(R.drawable.bg_title6);
                tab1Layout.setBackgroundResource(R.drawable.tab_button1_6);
                tab2Layout.setBackgroundResource(R.drawable.tab_button4_6);
                tab3Layout.setBackgroundResource(R.drawable.tab_button2_6);
            }
            if (prefs.getInt("theme_color", 1) == 7) {
                dialogLayout.setBackgroundResource(R.drawable.bg_dialog7);
                titleLayout.setBackgroundResource(R.drawable.bg_title7);
                tab1Layout.setBackgroundResource(R.drawable.tab_button1_7);
                tab2Layout.setBackgroundResource(R.drawable.tab_button4_7);
                tab3Layout.setBackgroundResource(R.drawable.tab_button2_7);
            }
            if (prefs.getInt("theme_color", 1) == 8) {
                dialogLayout.setBackgroundResource(R.drawable.bg_dialog8);
                titleLayout.setBackgroundResource(R.drawable.bg_title8);
                tab1Layout.setBackgroundResource(R.drawable.tab_button1_8);
                tab2Layout.setBackgroundResource(R.drawable.tab_button4_8);
                tab3Layout.setBackgroundResource(R.drawable.tab_button2_8);
            }

            // Posted on the main thread 100 ms after setup, so the keyboard request is made after
            // addView in onStartCommand has returned.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, 0);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }, 100);

            // Tapping anywhere in the edit area asks for the keyboard again, so it can be brought
            // back after the user hides it.
            editLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, 0);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });

            // The first two tabs close without writing anything, so the edit is discarded.
            tab1Layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }

            });
            tab2Layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }

            });
            // Saves the edit. Empty text skips straight to dismiss. Otherwise the first pass
            // rejects text that already exists in any row, and the second pass reads the lock
            // value of the row being edited. The update then rewrites every row whose data equals
            // originalText. An unchanged edit counts as a duplicate when its row still exists:
            // original "abc" and edit "abc" show the toast and write nothing.
            tab3Layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        String edit = editText.getText().toString();
                        if (edit.length() > 0) {
                            duplicateFound = false;
                            database = dbHelper.getReadableDatabase();
                            // All rows are read newest first, but only the data column is compared
                            // in this pass.
                            Cursor cursor = database.query("mytable", new String[]{"_id", TEXT_COLUMN, LOCKED_COLUMN}, null, null, null, null, "_id DESC");
                            if (cursor.moveToFirst()) {
                                // The loop never breaks, so a text stored in two rows shows the
                                // toast twice.
                                for (int i = 0; i < cursor.getCount(); i++) {
                                    String rowText = cursor.getString(cursor.getColumnIndex(TEXT_COLUMN));
                                    if (rowText.equals(edit)) {
                                        duplicateFound = true;
                                        try {
                                            Toast.makeText(getApplicationContext(), getString(R.string.te81), Toast.LENGTH_SHORT).show();
                                        } catch (Exception e) {
                                            e.getStackTrace();
                                        }
                                    }
                                    cursor.moveToNext();
                                }
                            }
                            cursor.close();
                            database.close();

                            // Only reached when no row's data equals the edited text.
                            if (duplicateFound == false) {
                                database = dbHelper.getReadableDatabase();
                                Cursor cursor2 = database.query("mytable", new String[]{"_id", TEXT_COLUMN, LOCKED_COLUMN}, null, null, null, null, "_id DESC");
                                // locked takes data2 of the newest row (ordered _id DESC) whose
                                // data equals originalText. It stays 0 when no row matches or
                                // data2 does not parse as an int.
                                int locked = 0;
                                if (cursor2.moveToFirst()) {
                                    for (int i = 0; i < cursor2.getCount(); i++) {
                                        // A null data value makes equals throw; the inner catch
                                        // swallows it and the loop moves on to the next row.
                                        String rowText = cursor2.getString(cursor2.getColumnIndex(TEXT_COLUMN));
                                        try {
                                            if (rowText.equals(originalText)) {
                                                //配列からデータ抽出
                                                locked = Integer.parseInt(cursor2.getString(cursor2.getColumnIndex(LOCKED_COLUMN)));
                                                break;
                                            }
                                        } catch (Exception e) {
                                            e.getStackTrace();
                                        }
                                        cursor2.moveToNext();
                                    }
                                }
                                cursor2.close();
                                database.close();

                                //データベース作成またはオープン
                                database = dbHelper.getWritableDatabase();

                                // Single quotes are doubled because both strings are placed inside
                                // quoted SQL literals, e.g. it's becomes it''s; without this a
                                // quote would end the literal early.
                                String original2 = originalText.replaceAll("'", "''");
                                String edit2 = edit.replaceAll("'", "''");

                                // The lock value read above is written back to data2, so editing
                                // keeps a row's lock state: a row "abc" with data2 "1" edited to
                                // "abd" gets data='abd', data2='1'. A locked value other than 0 or
                                // 1 skips both updates.
                                if (locked == 0) {
                                    String sql = "update mytable set data='" + edit2 + "',data2='0' where(data='" + original2 + "');";
                                    database.execSQL(sql);
                                    database.close();
                                }
                                if (locked == 1) {
                                    String sql = "update mytable set data='" + edit2 + "',data2='1' where(data='" + original2 + "');";
                                    database.execSQL(sql);
                                    database.close();
                                }

                                // apply updates the in-memory preferences at once, so
                                // "hensyuugo_text" already holds the new text when
                                // editSelectedMemo is called below.
                                try {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("hensyuugo_text", edit);
                                    editor.apply();
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }

                                try {
                                    // If the binding has not connected yet, boardService is null;
                                    // the NullPointerException is caught, so the database update
                                    // stands but the board is not told.
                                    boardService.editSelectedMemo();
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        }

                        // Runs on every path through the save: empty text, duplicate and
                        // successful update.
                        try {
                            dismiss();
                        }catch (Exception e){
                            e.getStackTrace();
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }

            });

        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Services are created by the system through a public no-argument constructor, so all setup
     * happens in onStartCommand instead.
     */
    public MemoHensyuuService() {
    }

    /**
     * Created again on each onStartCommand call.
     */
    MemoDatabaseHelper dbHelper;
    /**
     * data holds the memo text and data2 holds a lock value stored as text ("0" or "1" when
     * written here).
     */
    private final static String TEXT_COLUMN = "data";
    private final static String LOCKED_COLUMN = "data2";
    /**
     * Static, so it is shared by all instances; each step of the save reassigns it and closes it
     * before the next step opens it again.
     */
    static SQLiteDatabase database;
    /**
     * Reset at the start of each save and set by the first query pass.
     */
    boolean duplicateFound;
    String originalText = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a LocalBinder with no methods, so a client that binds gets a connection but no
        // access to this service's members.
        return binder;
    }

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Thread unbindThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // unbindBoardService checks bound itself, so this outer check only repeats
                    // that test.
                    if(bound) {
                        unbindBoardService();
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
        unbindThread.start();
        try {
            windowManager.removeView(overlayView);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    /**
     * Set up once by onStartCommand and used by initViews and onDestroy.
     */
    View overlayView = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;
    LayoutInflater layoutInflater = null;
    Point screenSize = null;
    /**
     * Loaded from the "swipe" file in onStartCommand; it is null until then, so initViews and
     * dismiss depend on that call having run.
     */
    private SharedPreferences prefs = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        dbHelper = new MemoDatabaseHelper(getApplicationContext());

        prefs = getSharedPreferences("swipe", android.content.Context.MODE_MULTI_PROCESS);

        Thread bindThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    bindBoardService();
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
        bindThread.start();

        if (layoutInflater == null) {
            try {
                layoutInflater = LayoutInflater.from(this);
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
                // getSize reports the display size in pixels, which the width and height below are
                // based on.
                Display disp = windowManager.getDefaultDisplay();
                screenSize = new Point();
                disp.getSize(screenSize);
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                // Landscape gives a window two fifths of the screen width and full height, centred
                // vertically. The division truncates before the multiplication: x = 1920 gives
                // 1920 / 5 = 384, times 2 = 768, and x = 1081 gives 216 times 2 = 432.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    try {
                        // From Android O onward, overlays from ordinary apps must use
                        // TYPE_APPLICATION_OVERLAY; earlier versions use TYPE_SYSTEM_ALERT.
                        // FLAG_NOT_TOUCH_MODAL passes touches outside the window to the windows
                        // behind it, and because FLAG_NOT_FOCUSABLE is not set the EditText can
                        // take focus and the keyboard.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            layoutParams = new WindowManager.LayoutParams(
                                    (int) (screenSize.x / 5 * 2),
                                    WindowManager.LayoutParams.MATCH_PARENT,
                                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                    PixelFormat.TRANSLUCENT);
                        } else {
                            layoutParams = new WindowManager.LayoutParams(
                                    (int) (screenSize.x / 5 * 2),
                                    WindowManager.LayoutParams.MATCH_PARENT,
                                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                    PixelFormat.TRANSLUCENT);
                        }
                        // "display_position_right" defaults to true, so the window sits on the
                        // right unless it is set to false.
                        if (prefs.getBoolean("display_position_right", true)) {
                            layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                        } else {
                            layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        overlayView = layoutInflater.inflate(R.layout.hensyuu, null);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                } else {
                    // Portrait gives a window five eighths of the width and three fifths of the
                    // height, anchored to the top: a 1080 by 1920 screen gives 1080 / 8 * 5 = 675
                    // by 1920 / 5 * 3 = 1152.
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            layoutParams = new WindowManager.LayoutParams(
                                    (int) (screenSize.x / 8 * 5),
                                    (int) (screenSize.y / 5 * 3),
                                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                    PixelFormat.TRANSLUCENT);
                        } else {
                            layoutParams = new WindowManager.LayoutParams(
                                    (int) (screenSize.x / 8 * 5),
                                    (int) (screenSize.y / 5 * 3),
                                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                    PixelFormat.TRANSLUCENT);
                        }
                        if (prefs.getBoolean("display_position_right", true)) {
                            layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
                        } else {
                            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                        }

                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        overlayView = layoutInflater.inflate(R.layout.hensyuu, null);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            } catch (Exception e) {
                e.getStackTrace();
            }

            // If either layoutParams or overlayView failed to be built, addView throws; the
            // exception is caught and initViews still runs.
            try {
                windowManager.addView(overlayView, layoutParams);
            } catch (Exception e) {
                e.getStackTrace();
            }

            // Runs after addView so the views it finds are those of the window just shown, and the
            // delayed keyboard request targets an attached EditText.
            initViews();

            // Resets "muki_kirikaetyuu2" to false once the window has been built.
            Thread clearFlagThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("muki_kirikaetyuu2", false);
                        editor.apply();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            clearFlagThread.start();
        }

        // START_NOT_STICKY means the system does not recreate this service after killing it, so
        // the overlay is not restored without a new start command.
        return START_NOT_STICKY;
    }

}
