/*
 * Shows a floating memo editor as an overlay window and saves the typed text as a row in mytable
 * for a separately bound BoardService2 to display. onStartCommand binds to BoardService2 on a
 * worker thread and, on its first run only, inflates memo_edit, sizes and places it by orientation
 * and stored preferences, adds it to the WindowManager and calls setupViews to theme the panel and
 * attach tab listeners. The first two tabs hide the keyboard and call dismiss; the third first
 * inserts the text unless an identical entry exists, then asks the board service to refresh.
 * dismiss animates the panel out, unbinds and stops the service, and onDestroy removes the
 * overlay. The SharedPreferences file "swipe" is read for layout and theme and written as flags.
 */
package jp.gartenia.android.clipboard_trial;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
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

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import app.clipboard.MemoDatabaseHelper;

public class MemoEditService extends Service {

    /**
     * View references looked up by id in setupViews; they stay null until the overlay has been
     * inflated, and rootLayout is the view animated out by dismiss.
     */
    RelativeLayout rootLayout, tab1Layout, tab2Layout, tab3Layout, editLayout, titleLayout;
    LinearLayout dialogLayout;
    EditText editText;
    MemoDatabaseHelper dbHelper;
    /**
     * Static, so it is shared by every instance of the class; the tab3 handler reassigns it to a
     * readable handle for the duplicate scan and then to a writable one for the insert, closing
     * each after use.
     */
    static SQLiteDatabase database;
    /**
     * Binder returned from onBind; it declares no members, so a client binding to this service
     * gets no reference to it through this object.
     */
    public class LocalBinder extends Binder {
    }
    /**
     * Set from the binder in onServiceConnected and cleared in onServiceDisconnected; the save
     * path calls reloadMemoList and refreshClipStates on it.
     */
    private BoardService2 boardService;

    /**
     * Set true as soon as bindService has been called, not when the connection arrives; it keeps
     * unbindService from being called on a connection that is not bound.
     */
    private boolean bound = false;

    /**
     * Callbacks for the BoardService2 binding; bindService is called from a worker thread, and
     * these callbacks are what give boardService its value.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // The cast only holds when BoardService2 is in the same process and returns its
                // own LocalBinder; any other binder type throws here and boardService stays null.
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
     * Guards dismiss so that a second tab click during the 400 ms close does not replay the
     * animation or post a second stopSelf.
     */
    boolean closing=false;
    /**
     * Closes the editor in a fixed order: zoom-out animation, board tabs animated back in, unbind
     * on a worker thread, then after 400 ms the closing flag is reset and the service stops
     * itself, which leads to onDestroy removing the overlay.
     */
    public void dismiss() {
        if(!closing){
            closing=true;
            // The 400 ms duration matches the delay before stopSelf below, so the overlay is not
            // removed until the zoom-out has played.
            YoYo.with(Techniques.ZoomOut)
                    .duration(400)
                    .playOn(rootLayout);
            // boardService stays null until onServiceConnected has run, because binding finishes
            // asynchronously after bindBoardService() returns; the tabs are then left alone.
            if (boardService != null) boardService.animateTabsIn();
            // Unbinding runs on its own thread; once it has run, bound is false, so the unbind
            // attempt in onDestroy does nothing.
            final Thread unbindThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        unbindBoardService();
                    } catch(Exception e){
                        e.getStackTrace();
                    }
                }
            });
            unbindThread.start();
            // A Handler created here posts to the looper of the calling thread; dismiss is called
            // from click listeners, which run on the main thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        SharedPreferences.Editor editor = prefs.edit();
                        // Resets the shared "board_select_closing" flag to false before the
                        // service stops.
                        editor.putBoolean("board_select_closing", false);
                        editor.apply();
                        stopSelf();
                    } catch(Exception e){
                        e.getStackTrace();
                    }
                }
            }, 400);
}}

    @Override
    public void onCreate() {
        super.onCreate();
    }



    /**
     * Returning true makes the system call onRebind instead of onBind when a client binds again
     * after every client has unbound; onRebind does nothing.
     */
    @Override
    public boolean onUnbind(Intent intent){
        return true;
    }
    @Override
    public void onRebind(Intent intent){
    }

    /**
     * Unbinds if still bound and removes the overlay; when dismiss started the shutdown, the
     * binding is already gone and only the view removal takes effect.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        final Thread unbindThread = new Thread(new Runnable() {
            public void run() {
                try {
                    if(bound){
                        unbindBoardService();
                    }
                } catch(Exception e){
                    e.getStackTrace();
                }
            }
        });
        unbindThread.start();
        try{
            // overlayView was added to this windowManager in onStartCommand; if it was never
            // added, the exception is caught here.
            windowManager.removeView(overlayView);
        }catch(Exception e){
            e.getStackTrace();
        }
    }
    /**
     * Reset to false before each scan in the tab3 handler and set true when any stored row matches
     * the new text.
     */
    boolean duplicateFound;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new helper is created on every start command, including later starts that skip the
        // overlay setup below.
        dbHelper= new MemoDatabaseHelper(getApplicationContext());
        // Multi-process mode makes the preferences file be reloaded from disk when opened, so
        // values written by another process are seen.
        prefs = this.getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
        // bindBoardService runs on each start command, not only the first; bound just reflects the
        // most recent call.
        final Thread bindThread = new Thread(new Runnable() {
            public void run() {
                try {
                    bindBoardService();
                } catch(Exception e){
                    e.getStackTrace();
                }
            }
        });
        bindThread.start();

        // inflaterがnullの時だけ新しく作る
        if (inflater == null) {
            try {
                inflater = LayoutInflater.from(this);
            } catch(Exception e){
                e.getStackTrace();
            }
            // WindowManagerのインスタンス
            try {
                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display disp = windowManager.getDefaultDisplay();
                screenSize = new Point();
                disp.getSize(screenSize);
            } catch(Exception e){
                e.getStackTrace();
            }

            // レイアウトパラメータの設定
            try {
                // Landscape: a full-height side panel two fifths of the screen wide; integer
                // division runs before the multiply, so a width of 1920 gives 1920 / 5 = 384,
                // times 2 = 768 px.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // From Android O on, overlay windows must use TYPE_APPLICATION_OVERLAY;
                    // earlier releases use TYPE_SYSTEM_ALERT.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // FLAG_NOT_TOUCH_MODAL lets touches outside the panel go to the windows
                        // behind, and without FLAG_NOT_FOCUSABLE the panel can take focus so
                        // editText can receive keyboard input.
                        layoutParams = new WindowManager.LayoutParams(
                                screenSize.x / 5 * 2,
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                PixelFormat.TRANSLUCENT);
                    } else {
                        layoutParams = new WindowManager.LayoutParams(
                                screenSize.x / 5 * 2,
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                PixelFormat.TRANSLUCENT);
                    }
                    // With no stored value the panel sits on the right; false puts it on the left.
                    if (prefs.getBoolean("display_position_right", true)) {
                        layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                    } else {
                        layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Portrait: five eighths of the width and three fifths of the height,
                        // anchored at the top; for a 1080 x 2340 screen that is 1080 / 8 = 135,
                        // times 5 = 675 px wide, and 2340 / 5 = 468, times 3 = 1404 px high.
                        layoutParams = new WindowManager.LayoutParams(
                                screenSize.x / 8 * 5,
                                screenSize.y / 5 * 3,
                                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                PixelFormat.TRANSLUCENT);
                    } else {
                        layoutParams = new WindowManager.LayoutParams(
                            screenSize.x / 8 * 5,
                            screenSize.y / 5 * 3,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT);
                    }


                    if (prefs.getBoolean("display_position_right", true)) {
                        layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
                    } else {
                        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                    }
                }
            } catch(Exception e){
                e.getStackTrace();
            }
            try {
                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            } catch(Exception e){
                e.getStackTrace();
            }
            try {
                // Inflated with a null parent, so the root's layout params come from layoutParams
                // when the view is added to the window.
                overlayView = inflater.inflate(R.layout.memo_edit, null);
            } catch(Exception e){
                e.getStackTrace();
            }
            try {
                // Adding the view makes the overlay visible; setupViews below looks views up
                // inside overlayView, so it has to run after the inflate.
                windowManager.addView(overlayView, layoutParams);
            } catch (Exception e) {
                e.getStackTrace();
            }
            setupViews();
            // Clears the "muki_kirikaetyuu2" flag on a worker thread once the overlay has been
            // built.
            final Thread clearFlagThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("muki_kirikaetyuu2", false);
                        editor.apply();
                    } catch(Exception e){
                        e.getStackTrace();
                    }
                }
            });
            clearFlagThread.start();
        }
        // START_NOT_STICKY means the system does not restart the service after killing it, so the
        // overlay is not rebuilt on its own.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * These stay null until the first onStartCommand; inflater being non-null is what marks the
     * overlay as already built and makes later start commands skip that setup.
     */
    View overlayView = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;
    LayoutInflater inflater = null;
    Point screenSize = null;
    private SharedPreferences prefs = null;
    private final IBinder binder = new LocalBinder();
    /**
     * bindService returns at once and the connection arrives later through onServiceConnected;
     * bound is set true whatever bindService returns.
     */
    void bindBoardService() {
        Intent intent = new Intent(this, BoardService2.class);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
        bound = true;
    }
    void unbindBoardService() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
    }
    /**
     * Binds the view fields, applies the colour theme, asks for the keyboard and attaches one
     * click handler to the edit area and one to each of the three tabs.
     */
    public void setupViews() {
        try {
            rootLayout=overlayView.findViewById(R.id.zentai);
            dialogLayout=overlayView.findViewById(R.id.bg_dialog);
            titleLayout=overlayView.findViewById(R.id.bg_title);
            tab1Layout=overlayView.findViewById(R.id.tab1);
            tab2Layout=overlayView.findViewById(R.id.tab2);
            tab3Layout=overlayView.findViewById(R.id.tab3);
            editText = overlayView.findViewById(R.id.editText1);
            editLayout = overlayView.findViewById(R.id.edit_zentai);
            // theme_color picks a set of backgrounds numbered 1 to 8, with 1 as the default; any
            // other stored value matches no branch, and the layout keeps the backgrounds from
            // memo_edit.
            if (prefs.getInt("theme_color", 1) == 1){
                dialogLayout.setBackgroundResource(R.drawable.bg_dialog1);
                titleLayout.setBackgroundResource(R.drawable.bg_title1);
                tab1Layout.setBackgroundResource(R.drawable.tab_button1_1);
                tab2Layout.setBackgroundResource(R.drawable.tab_button4_1);
                tab3Layout.setBackgroundResource(R.drawable.tab_button2_1);
            }
            if (prefs.getInt("theme_color", 1) == 2){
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

            // Asks for the soft keyboard on editText 100 ms after setup, on the thread that runs
            // setupViews, instead of during the call.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, 0);
                    } catch(Exception e) {
                        e.getStackTrace();
                    }
                }
            }, 100);
            // Tapping anywhere in the edit area asks for the keyboard again, which brings it back
            // after it has been hidden.
            editLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, 0);
                    } catch(Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            // The first and second tabs close the editor without saving; the keyboard is hidden
            // first, using the tapped view's window token.
            tab1Layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                    }catch(Exception e) { e.getStackTrace(); }
                    try {
                        dismiss();
                    }catch(Exception e) { e.getStackTrace(); }

                }
            });
            tab2Layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                    }catch(Exception e) { e.getStackTrace(); }
                    try {
                        dismiss();
                    }catch(Exception e) { e.getStackTrace(); }

                }
            });
            // Saves the text and closes; empty text is not saved, and neither is text equal to a
            // stored entry, but both cases still hide the keyboard and dismiss.
            tab3Layout.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    try {
                        String newText = editText.getText().toString();
                        if(newText.length()>0) {
                            duplicateFound=false;
                            database = dbHelper.getReadableDatabase();
                            // Reads every row, newest first by _id, and compares in Java; the loop
                            // keeps going after a match, so the cost grows with the number of
                            // stored rows.
                            Cursor cursor = database.query("mytable", new String[]{"_id", "data", "data2"}, null, null, null, null, "_id DESC");
                            if (cursor.moveToFirst()) {
                                for (int i = 0; i < cursor.getCount(); i++) {
                                    // The match is an exact, case-sensitive String.equals against
                                    // the data column, so "Memo" and "memo " are stored as two
                                    // different entries.
                                    if ((cursor.getString(cursor.getColumnIndex("data"))).equals(newText)) {
                                        duplicateFound = true;
                                    }
                                    cursor.moveToNext();
                                }
                            }
                            cursor.close();
                            database.close();
                            if(!duplicateFound) {
                                database = dbHelper.getWritableDatabase();
                                ContentValues values = new ContentValues();
                                values.put("data", newText);
                                // New entries are stored with data2 set to 0.
                                values.put("data2", 0);
                                database.insert("mytable", null, values);
                                database.close();
                                try {
                                    // Each refresh call has its own try, so if boardService is
                                    // still null or the first call fails, the second is still
                                    // attempted and the dismiss below still runs.
                                    boardService.reloadMemoList();
                                } catch(Exception e) { e.getStackTrace(); }
                                try {
                                    boardService.refreshClipStates();
                                } catch(Exception e) { e.getStackTrace(); }
                            }
                        }
                        try {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                        }catch(Exception e) { e.getStackTrace(); }
                        try {
                            dismiss();
                        }catch(Exception e) { e.getStackTrace(); }
                    } catch(Exception e) { e.getStackTrace(); }
                }
            });
        } catch (Exception e) { e.getStackTrace(); }
    }
}
