package jp.gartenia.android.clipboard_trial;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.gc.materialdesign.views.ButtonFloat;

import java.util.ArrayList;
import java.util.List;

import app.clipboard.ClipDatabaseHelper;
import app.clipboard.ClipItem;
import app.clipboard.ClipListAdapter;
import app.clipboard.MemoDatabaseHelper;
import app.clipboard.MemoItem;
import app.clipboard.MemoListAdapter;

public class BoardService2 extends Service {
    /**
     * Shared handle that the query methods overwrite with a fresh database from ClipDatabaseHelper
     * or MemoDatabaseHelper and close after reading, so it points at whichever table was opened
     * last. On the normal path it is not left open between their calls. Being static, it is shared
     * by every instance of this class in the process.
     */
    static SQLiteDatabase database;
    ImageView shadow2;
    ImageView shadow3;
    ImageView shadow4;
    /**
     * Set to this service in onStartCommand; setupPager passes it to the pager adapter, which
     * inflates the tab pages with it.
     */
    Context context;
    ButtonFloat floatButton;
    /**
     * Found by setupPager inside overlayView. initViews and the tab click handlers switch pages
     * through it, so it is null until setupPager has run.
     */
    private ViewPager pager;
    /**
     * Index of the selected page, written only by onPageSelected: 0 for clips, 1 for memos. It
     * starts at 0, and the delete button hands it on to AllDeleteService.
     */
    int currentTab;
    LinearLayout clipCountBar;
    TextView clipCountText;
    /**
     * Created in onStartCommand on the thread that runs it, and used to post showBarTask.
     * hideHandler below posts hideBarTask, and callers cancel pending runs on both before they
     * schedule a new one, so only one show or hide is waiting at a time.
     */
    private android.os.Handler showHandler;

    private android.os.Handler hideHandler;
    ListView clipListView;
    LinearLayout clipEmptyLayout;
    ListView memoListView;
    /**
     * Y position of the previous ACTION_MOVE on the memo list; the next move compares against it
     * to tell an upward drag from a downward one.
     */
    private float lastTouchY;
    LinearLayout memoEmptyLayout;
    ClipboardManager clipboardManager;
    /**
     * Last clip read from ClipboardManager, cached by several methods before they compare row
     * texts with primaryItem. When getPrimaryClip returns null, getItemAt is not reached or throws
     * into a catch, so primaryItem keeps the item read on an earlier call.
     */
    ClipData primaryClip;
    ClipData.Item primaryItem;
    /**
     * Set when the LayerService2 connection arrives and cleared on disconnect. The close methods
     * call disconnectBoard on it inside a try, so a null reference there only skips that call.
     */
    private LayerService2 layerService;
    LinearLayout dialogBg;
    LinearLayout titleBg;
    RelativeLayout proButton;
    /**
     * True from the moment bindService is requested until unbindLayerService runs, so
     * unbindService is called at most once per bind.
     */
    private boolean serviceBound = false;
    /**
     * Computed by editSelectedClip and editSelectedMemo: true when the clipboard text is null or
     * empty. It decides whether an edited row's bold flag is recomputed from the clipboard or kept
     * as it was.
     */
    boolean clipboardEmpty = true;
    /**
     * Set once by closeBoard, restartBoard or dismissBoard. While true, those three skip their
     * close work, so a second tap during the 300 ms closing animation does not queue another stop
     * or restart.
     */
    boolean closing = false;
    /**
     * Root of the floating window, inflated in onStartCommand and again in onConfigurationChanged.
     * initViews and setupPager look up every widget inside it, so it must be inflated before
     * either runs.
     */
    View overlayView = null;
    WindowManager windowManager = null;
    /**
     * Size, window type and gravity for overlayView, built from screenSize and
     * display_position_right in onStartCommand and rebuilt on each orientation change.
     */
    WindowManager.LayoutParams layoutParams = null;
    LayoutInflater inflater = null;
    /**
     * Display size in pixels from getDefaultDisplay().getSize; the window size and the landscape
     * toast offset are both derived from it.
     */
    Point screenSize = null;
    /**
     * The "swipe" preferences, opened in onStartCommand with MODE_MULTI_PROCESS and reopened by
     * the close methods before they write. Most methods read it with no null check, so
     * onStartCommand must have run before any of them.
     */
    private SharedPreferences prefs = null;
    /**
     * False in landscape; the memo limit toast uses it to pick its horizontal offset.
     */
    boolean portrait = true;
    LinearLayout tab1;
    LinearLayout tab2;
    LinearLayout underBar1;
    LinearLayout underBar2;
    RelativeLayout fullCloseButton;
    RelativeLayout closeButton;
    RelativeLayout settingsButton;
    RelativeLayout deleteButton;
    ImageView shadow1;
    /**
     * Page most recently inflated by the pager adapter. setupClipList and setupMemoList search it
     * for their list views, which is why instantiateItem assigns it before calling them.
     */
    LinearLayout tabView = null;
    ClipDatabaseHelper clipDbHelper;
    /**
     * Whether clipCountBar is on screen. It starts true, showBarTask and hideBarTask keep it in
     * step with their animations, and onPageSelected reads it to choose between rescheduling a
     * hide and posting a show.
     */
    boolean barShown = true;
    /**
     * Row count of the clip table from the latest query. setupClipList relies on updateCountText
     * having refreshed it just before its empty check.
     */
    long clipCount = 0;
    long memoCount = 0;
    List<ClipItem> clipItems = null;
    private ClipListAdapter clipAdapter = null;
    /**
     * Scroll position kept by the clip list's scroll listener. The close methods save it as
     * listview_iti, and setupClipList scrolls back to that value when it fills the list.
     */
    int clipScrollPos = 0;
    List<MemoItem> memoItems = null;
    private MemoListAdapter memoAdapter = null;
    /**
     * Whether floatButton is on screen. The tab switch and the memo list drag check and flip it
     * together with the slide animations, so a slide-out is not played on a button that is already
     * out, nor a slide-in on one already shown.
     */
    boolean floatButtonShown = true;
    /**
     * False until the first ACTION_MOVE of a gesture has recorded lastTouchY. DOWN and UP reset
     * it, so a new drag never compares against the position left by the previous one.
     */
    boolean touchMoved = false;
    int memoScrollPos = 0;
    /**
     * Slides the count bar in over 200 ms and schedules hideBarTask 2000 ms later, so every show
     * ends in an automatic hide unless that pending hide is cancelled first. Exceptions from the
     * animation are caught, leaving barShown unchanged.
     */
    private final Runnable showBarTask = new Runnable() {

        public void run() {
            try {
                YoYo.with(Techniques.SlideInUp)
                        .duration(200)
                        .playOn(clipCountBar);
                barShown = true;
                hideHandler.postDelayed(hideBarTask, 2000L);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    };
    /**
     * Slides the count bar out over 200 ms and marks it hidden. showBarTask, onPageSelected and
     * initViews post it.
     */
    private final Runnable hideBarTask = new Runnable() {
        public void run() {
            try {
                YoYo.with(Techniques.SlideOutDown)
                        .duration(200)
                        .playOn(clipCountBar);
                barShown = false;
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    };
    RelativeLayout fullLayout;
    /**
     * Clipboard text seen at the last check. The edit methods compare it with hensyuugo_text, and
     * deleteExpiredClips compares each expired row with it.
     */
    String currentClipText = "";
    /**
     * Set from the list_refresh extra of each start intent; true makes onStartCommand run
     * refreshClipStates. refreshMemoList does the same with memo_refresh and refreshMemoStates.
     */
    boolean refreshClipList = false;
    boolean refreshMemoList = false;

    /**
     * Returned from onBind; its getService hands this instance to clients in the same process.
     */
    private final IBinder binder = new BoardService2.LocalBinder();

    /**
     * Connection used by bindLayerService and unbindLayerService. It keeps the bound LayerService2
     * so that the close methods can call disconnectBoard on it.
     */
    private ServiceConnection layerConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            try {
                // The cast needs LayerService2 to run in this process and return a ClipBinder.
                // bindBoard is called on the layer service as soon as the connection exists.
                layerService = ((LayerService2.ClipBinder) service)
                        .getService();
                layerService.bindBoard();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        // Called when the connection to the layer service is lost. Dropping the reference makes
        // the later disconnectBoard calls throw inside their try blocks instead of reaching a lost
        // service.
        public void onServiceDisconnected(ComponentName name) {
            layerService = null;
        }

    };

    /**
     * Returns true when a running service has the ClipSettingService class name from this package.
     * Integer.MAX_VALUE asks for the whole running list. Any exception is caught and reported as
     * false, so a failed lookup reads the same as a service that is not running.
     * onConfigurationChanged uses the result to decide whether to restart that service.
     */
    private boolean isClipSettingRunning() {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager
                    .getRunningServices(Integer.MAX_VALUE)) {
                if ("jp.gartenia.android.clipboard_trial.ClipSettingService"
                        .equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Same scan for MemoEditService, used by onConfigurationChanged. The match is on the full
     * class name string, so moving or renaming that class also requires changing this literal.
     */
    private boolean isMemoEditRunning() {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager
                    .getRunningServices(Integer.MAX_VALUE)) {
                if ("jp.gartenia.android.clipboard_trial.MemoEditService"
                        .equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Same scan for MemoHensyuuService; only onConfigurationChanged calls it, to decide whether
     * that service is stopped and started again.
     */
    private boolean isMemoHensyuuRunning() {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager
                    .getRunningServices(Integer.MAX_VALUE)) {
                if ("jp.gartenia.android.clipboard_trial.MemoHensyuuService"
                        .equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Same scan for ClipHensyuuService; onConfigurationChanged restarts that service when this
     * returns true.
     */
    private boolean isClipHensyuuRunning() {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager
                    .getRunningServices(Integer.MAX_VALUE)) {
                if ("jp.gartenia.android.clipboard_trial.ClipHensyuuService"
                        .equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Same scan for AllDeleteService. The delete button calls it from a worker thread and starts
     * the service only when this returns false, so a second tap while the service runs starts
     * nothing new.
     */
    private boolean isAllDeleteRunning() {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager
                    .getRunningServices(Integer.MAX_VALUE)) {
                if ("jp.gartenia.android.clipboard_trial.AllDeleteService"
                        .equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Holds only the pager setup. initViews creates it with new and calls setupPager, so no other
     * part of it is used. tabCount fixes the pager at two pages.
     */
    private final class TabPagerFragment extends androidx.fragment.app.FragmentActivity {

        private TabPagerAdapter pagerAdapter;
        private int tabCount = 2;

        /**
         * Must run after overlayView is inflated, because the pager is looked up inside it. The
         * offscreen limit of 2 keeps both pages attached, so the two list views and their adapters
         * stay alive while the user switches tabs.
         */
        public void setupPager() {
            pagerAdapter = new TabPagerAdapter(context);
            pager = (ViewPager) overlayView.findViewById(R.id.awesomepager);
            pager.setAdapter(pagerAdapter);
            pager.setOffscreenPageLimit(2);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // position is the page index: 0 for clips, 1 for memos. board_tab stores it
                    // 1-based, so page 0 is saved as 1 and page 1 as 2.
                    currentTab = position;
                    if (position == 0) {
                        try {
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    SharedPreferences.Editor e = prefs.edit();
                                    e.putInt("board_tab", 1);
                                    e.apply();
                                }
                            });
                            // The preference write runs on a short-lived thread; the underline
                            // change below does not wait for it.
                            thread.start();
                            underBar1.setVisibility(View.VISIBLE);
                            underBar2.setVisibility(View.GONE);
                            // The add button is slid out only if it is currently shown, through a
                            // new Handler on this thread, 10 ms after the page change.
                            if (floatButtonShown) {
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            YoYo.with(Techniques.SlideOutDown)
                                                    .duration(200)
                                                    .playOn(floatButton);
                                            floatButtonShown = false;
                                        } catch (Exception e) {
                                            e.getStackTrace();
                                        }

                                    }
                                }, 10L);
                            }
                            // If the bar is already up, pending show and hide runs are cancelled
                            // and one hide is set 2000 ms ahead, so the bar stays 2 s counted from
                            // this switch. Otherwise showBarTask is posted at once and schedules
                            // its own hide.
                            if (barShown) {
                                try {
                                    showHandler.removeCallbacks(showBarTask);
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                                try {
                                    hideHandler.removeCallbacks(hideBarTask);
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                                try {
                                    hideHandler.postDelayed(hideBarTask, 2000L);
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            } else {
                                try {
                                    showHandler.removeCallbacks(showBarTask);
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                                try {
                                    hideHandler.removeCallbacks(hideBarTask);
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                                try {
                                    showHandler.postDelayed(showBarTask, 0L);
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    // Memos page: after 10 ms the add button is made visible, since initViews
                    // leaves it GONE, and slid in. Unlike the clips page this happens whether or
                    // not floatButtonShown is set. A shown count bar gets its hide posted with no
                    // delay.
                    if (position == 1) {
                        try {
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    SharedPreferences.Editor e = prefs.edit();
                                    e.putInt("board_tab", 2);
                                    e.apply();
                                }
                            });
                            thread.start();
                            underBar2.setVisibility(View.VISIBLE);
                            underBar1.setVisibility(View.GONE);
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        floatButton.setVisibility(View.VISIBLE);
                                        YoYo.with(Techniques.SlideInUp)
                                                .duration(200)
                                                .playOn(floatButton);
                                        floatButtonShown = true;
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                }
                            }, 10L);
                            if (barShown) {
                                showHandler.removeCallbacks(showBarTask);
                                hideHandler.removeCallbacks(hideBarTask);
                                hideHandler.postDelayed(hideBarTask, 0L);
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

            });

        }

        /**
         * Builds the two tab pages from layouts. It keeps no list of pages; each page's view is
         * its own key.
         */
        private class TabPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

            private LayoutInflater inflater;

            public TabPagerAdapter(Context context) {
                inflater = LayoutInflater.from(context);
            }

            @Override
            public int getCount() {
                return tabCount;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Page 0 inflates board_tab1 and fills the clip list; page 1 inflates board_tab2
                // and fills the memo list. tabView is written before the setup call because both
                // setup methods read their views from it. A position outside 0 and 1 would add
                // whatever tabView last held.
                if (position == 0) {
                    tabView = (LinearLayout) inflater.inflate(
                            R.layout.board_tab1, null);
                    setupClipList();
                }
                if (position == 1) {
                    tabView = (LinearLayout) inflater.inflate(
                            R.layout.board_tab2, null);
                    setupMemoList();
                }
                // The page is added to the pager and returned as its own key, which
                // isViewFromObject checks by identity.
                container.addView(tabView);
                return tabView;
            }

            /**
             * Leaves the page in the container, so a page is not detached here once created.
             */
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public void finishUpdate(ViewGroup container) {

            }

            // POSITION_NONE: no fixed position, so pages are rebuilt on refresh
            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }

            @Override
            public void restoreState(Parcelable state, ClassLoader loader) {

            }

            /**
             * Returns no saved state, and restoreState ignores what it is given, so page content
             * comes from the databases each time a page is built.
             */
            @Override
            public Parcelable saveState() {
                return null;
            }

            @Override
            public void startUpdate(ViewGroup container) {

            }

        }
    }

    /**
     * Looks up every widget in overlayView, applies the theme, wires the button and tab handlers,
     * sets up the pager and restores the saved tab. It must follow the inflation of overlayView
     * and the creation of prefs, showHandler and hideHandler. An exception partway through is
     * caught, which leaves the remaining widgets unwired.
     */
    public void initViews() {
        try {
            fullLayout = overlayView.findViewById(R.id.zentai);
            dialogBg = overlayView.findViewById(R.id.bg_dialog);
            titleBg = overlayView.findViewById(R.id.bg_title);
            floatButton = overlayView.findViewById(R.id.buttonFloat);
            fullCloseButton = overlayView.findViewById(R.id.full_close_button);
            closeButton = overlayView.findViewById(R.id.close_button);
            settingsButton = overlayView.findViewById(R.id.settei_button);
            deleteButton = overlayView.findViewById(R.id.delete_button);
            tab1 = overlayView.findViewById(R.id.tab1);
            tab2 = overlayView.findViewById(R.id.tab2);
            underBar1 = overlayView.findViewById(R.id.under_bar1);
            underBar2 = overlayView.findViewById(R.id.under_bar2);
            floatButton = overlayView.findViewById(R.id.buttonFloat);
            shadow1 = overlayView.findViewById(R.id.kabu_button_kage1);
            shadow2 = overlayView.findViewById(R.id.kabu_button_kage2);
            shadow3 = overlayView.findViewById(R.id.kabu_button_kage3);
            shadow4 = overlayView.findViewById(R.id.kabu_button_kage4);
            clipCountBar = overlayView.findViewById(R.id.clip_kensuu);
            clipCountText = overlayView.findViewById(R.id.clip_kensuu_text);
            proButton = overlayView.findViewById(R.id.pro_button);
            // The pro button first closes the board, then opens ProClickActivity when from_update
            // is set and KigengireActivityNew otherwise. FLAG_ACTIVITY_NEW_TASK is required
            // because the activity is started from a service context.
            proButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        dismissBoard();
                        if (prefs.getBoolean("from_update", false)) {
                            try {
                                Intent intent = new Intent(getApplicationContext(), ProClickActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        } else {
                            Intent intent = new Intent(getApplicationContext(), KigengireActivityNew.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            // theme_color selects one of eight matching sets of numbered drawables and colours,
            // and defaults to 1 when unset. A value outside 1 to 8 matches no branch and leaves
            // the backgrounds from the layout. For example, 3 gives bg_dialog3, bg_title3,
            // tab_button1_3, tab_button2_3, theme_color_bottom3 and close_button3 on all four
            // header buttons.
            if (prefs.getInt("theme_color", 1) == 1) {
                dialogBg.setBackgroundResource(R.drawable.bg_dialog1);
                titleBg.setBackgroundResource(R.drawable.bg_title1);
                tab1.setBackgroundResource(R.drawable.tab_button1_1);
                tab2.setBackgroundResource(R.drawable.tab_button2_1);
                // ContextCompat.getColor is used from API 23. Older levels use the
                // Resources.getColor overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    floatButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.theme_color_bottom1));
                } else {
                    floatButton.setBackgroundColor(getResources().getColor(R.color.theme_color_bottom1));
                }
                fullCloseButton.setBackgroundResource(R.drawable.close_button1);
                deleteButton.setBackgroundResource(R.drawable.close_button1);
                settingsButton.setBackgroundResource(R.drawable.close_button1);
                closeButton.setBackgroundResource(R.drawable.close_button1);
            }
            if (prefs.getInt("theme_color", 1) == 2) {
                dialogBg.setBackgroundResource(R.drawable.bg_dialog2);
                titleBg.setBackgroundResource(R.drawable.bg_title2);
                tab1.setBackgroundResource(R.drawable.tab_button1_2);
                tab2.setBackgroundResource(R.drawable.tab_button2_2);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    floatButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.theme_color_bottom2));
                } else {
                    floatButton.setBackgroundColor(getResources().getColor(R.color.theme_color_bottom2));
                }
                fullCloseButton.setBackgroundResource(R.drawable.close_button2);
                deleteButton.setBackgroundResource(R.drawable.close_button2);
                settingsButton.setBackgroundResource(R.drawable.close_button2);
                closeButton.setBackgroundResource(R.drawable.close_button2);
            }
            if (prefs.getInt("theme_color", 1) == 3) {
                dialogBg.setBackgroundResource(R.drawable.bg_dialog3);
                titleBg.setBackgroundResource(R.drawable.bg_title3);
                tab1.setBackgroundResource(R.drawable.tab_button1_3);
                tab2.setBackgroundResource(R.drawable.tab_button2_3);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    floatButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.theme_color_bottom3));
                } else {
                    floatButton.setBackgroundColor(getResources().getColor(R.color.theme_color_bottom3));
                }
                fullCloseButton.setBackgroundResource(R.drawable.close_button3);
                deleteButton.setBackgroundResource(R.drawable.close_button3);
                settingsButton.setBackgroundResource(R.drawable.close_button3);
                closeButton.setBackgroundResource(R.drawable.close_button3);
            }
            if (prefs.getInt("theme_color", 1) == 4) {
                dialogBg.setBackgroundResource(R.drawable.bg_dialog4);
                titleBg.setBackgroundResource(R.drawable.bg_title4);
                tab1.setBackgroundResource(R.drawable.tab_button1_4);
                tab2.setBackgroundResource(R.drawable.tab_button2_4);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    floatButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.theme_color_bottom4));
                } else {
                    floatButton.setBackgroundColor(getResources().getColor(R.color.theme_color_bottom4));
                }
                fullCloseButton.setBackgroundResource(R.drawable.close_button4);
                deleteButton.setBackgroundResource(R.drawable.close_button4);
                settingsButton.setBackgroundResource(R.drawable.close_button4);
                closeButton.setBackgroundResource(R.drawable.close_button4);
            }
            if (prefs.getInt("theme_color", 1) == 5) {
                dialogBg.setBackgroundResource(R.drawable.bg_dialog5);
                titleBg.setBackgroundResource(R.drawable.bg_title5);
                tab1.setBackgroundResource(R.drawable.tab_button1_5);
                tab2.setBackgroundResource(R.drawable.tab_button2_5);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    floatButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.theme_color_bottom5));
                } else {
                    floatButton.setBackgroundColor(getResources().getColor(R.color.theme_color_bottom5));
                }
                fullCloseButton.setBackgroundResource(R.drawable.close_button5);
                deleteButton.setBackgroundResource(R.drawable.close_button5);
                settingsButton.setBackgroundResource(R.drawable.close_button5);
                closeButton.setBackgroundResource(R.drawable.close_button5);
            }
            if (prefs.getInt("theme_color", 1) == 6) {
                dialogBg.setBackgroundResource(R.drawable.bg_dialog6);
                titleBg.setBackgroundResource(R.drawable.bg_title6);
                tab1.setBackgroundResource(R.drawable.tab_button1_6);
                tab2.setBackgroundResource(R.drawable.tab_button2_6);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    floatButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.theme_color_bottom6));
                } else {
                    floatButton.setBackgroundColor(getResources().getColor(R.color.theme_color_bottom6));
                }
                fullCloseButton.setBackgroundResource(R.drawable.close_button6);
                deleteButton.setBackgroundResource(R.drawable.close_button6);
                settingsButton.setBackgroundResource(R.drawable.close_button6);
                closeButton.setBackgroundResource(R.drawable.close_button6);
            }
            if (prefs.getInt("theme_color", 1) == 7) {
                dialogBg.setBackgroundResource(R.drawable.bg_dialog7);
                titleBg.setBackgroundResource(R.drawable.bg_title7);
                tab1.setBackgroundResource(R.drawable.tab_button1_7);
                tab2.setBackgroundResource(R.drawable.tab_button2_7);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    floatButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.theme_color_bottom7));
                } else {
                    floatButton.setBackgroundColor(getResources().getColor(R.color.theme_color_bottom7));
                }
                fullCloseButton.setBackgroundResource(R.drawable.close_button7);
                deleteButton.setBackgroundResource(R.drawable.close_button7);
                settingsButton.setBackgroundResource(R.drawable.close_button7);
                closeButton.setBackgroundResource(R.drawable.close_button7);
            }
            if (prefs.getInt("theme_color", 1) == 8) {
                dialogBg.setBackgroundResource(R.drawable.bg_dialog8);
                titleBg.setBackgroundResource(R.drawable.bg_title8);
                tab1.setBackgroundResource(R.drawable.tab_button1_8);
                tab2.setBackgroundResource(R.drawable.tab_button2_8);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    floatButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.theme_color_bottom8));
                } else {
                    floatButton.setBackgroundColor(getResources().getColor(R.color.theme_color_bottom8));
                }
                fullCloseButton.setBackgroundResource(R.drawable.close_button8);
                deleteButton.setBackgroundResource(R.drawable.close_button8);
                settingsButton.setBackgroundResource(R.drawable.close_button8);
                closeButton.setBackgroundResource(R.drawable.close_button8);
            }
            // When the clips tab is the saved tab and the bar starts shown, its hide is scheduled
            // 2000 ms out, so the count is visible for two seconds after opening.
            if (prefs.getInt("board_tab", 1) == 1) {
                if (barShown) {
                    showHandler.removeCallbacks(showBarTask);
                    hideHandler.removeCallbacks(hideBarTask);
                    hideHandler.postDelayed(hideBarTask, 2000L);
                }
            }
            // The memo add button counts memo rows on every tap. Adding is allowed when
            // from_update is true or fewer than 5 memos exist. With 4 rows the header buttons zoom
            // out and their shadows fade over 400 ms, then MemoEditService starts. With 5 rows and
            // from_update false, a long toast shows the pro2 string instead.
            floatButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    database = new MemoDatabaseHelper(getApplicationContext()).getReadableDatabase();
                    memoCount = DatabaseUtils.queryNumEntries(database, "mytable");
                    database.close();
                    if (prefs.getBoolean("from_update", false) || memoCount < 5) {
                        try {
                            Techniques zoomOut = Techniques.ZoomOut;
                            YoYo.with(zoomOut)
                                    .duration(400)
                                    .playOn(fullCloseButton);
                            YoYo.with(zoomOut)
                                    .duration(400)
                                    .playOn(closeButton);
                            YoYo.with(zoomOut)
                                    .duration(400)
                                    .playOn(settingsButton);
                            YoYo.with(zoomOut)
                                    .duration(400)
                                    .playOn(deleteButton);
                            Techniques fadeOut = Techniques.FadeOut;
                            YoYo.with(fadeOut)
                                    .duration(400)
                                    .playOn(shadow1);
                            YoYo.with(fadeOut)
                                    .duration(400)
                                    .playOn(shadow2);
                            YoYo.with(fadeOut)
                                    .duration(400)
                                    .playOn(shadow3);
                            YoYo.with(fadeOut)
                                    .duration(400)
                                    .playOn(shadow4);

                            // The service start runs on a worker thread while the 400 ms
                            // animations play on this one; nothing waits for the animations to
                            // end.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        startService(new Intent(getApplicationContext(), MemoEditService.class));
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                }
                            });
                            thread.start();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    } else {
                        if (memoCount >= 5) {
                            try {
                                Toast toast;
                                if (portrait) {
                                    toast = Toast.makeText(getApplicationContext(), getString(R.string.pro2), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.BOTTOM, 0, 100);
                                } else {
                                    toast = Toast.makeText(getApplicationContext(), getString(R.string.pro2), Toast.LENGTH_LONG);
                                    // In landscape the toast is shifted left by a fifth of the
                                    // screen width. Integer division runs first: a 1920 px wide
                                    // screen gives 1920 / 5 * -1 = -384.
                                    toast.setGravity(Gravity.BOTTOM, screenSize.x / 5 * -1, 100);
                                }
                                toast.show();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }
                }
            });
            // The add button starts hidden; selecting the memo page through onPageSelected makes
            // it visible.
            floatButton.setVisibility(View.GONE);
            // The pager is built after the handlers above and before the saved tab is restored,
            // because setCurrentItem needs the pager field set.
            TabPagerFragment tabPagerFragment = new BoardService2.TabPagerFragment();
            tabPagerFragment.setupPager();
            // board_tab holds 1 or 2. The other tab's underline is hidden and the pager moves to
            // page 0 or 1 to match; any other value leaves both underlines and page 0.
            if (prefs.getInt("board_tab", 1) == 1) {
                underBar2.setVisibility(View.GONE);
                pager.setCurrentItem(0);
            }
            if (prefs.getInt("board_tab", 1) == 2) {
                underBar1.setVisibility(View.GONE);
                pager.setCurrentItem(1);
            }
            // Tab clicks save board_tab, set the underlines and move the pager. When the page
            // actually changes, onPageSelected repeats the preference and underline steps and also
            // handles the add button and count bar.
            tab1.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                SharedPreferences.Editor e = prefs.edit();
                                e.putInt("board_tab", 1);
                                e.apply();
                            }
                        });
                        thread.start();
                        underBar1.setVisibility(View.VISIBLE);
                        underBar2.setVisibility(View.GONE);
                        pager.setCurrentItem(0);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            tab2.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                SharedPreferences.Editor e = prefs.edit();
                                e.putInt("board_tab", 2);
                                e.apply();
                            }
                        });
                        thread.start();
                        underBar2.setVisibility(View.VISIBLE);
                        underBar1.setVisibility(View.GONE);
                        pager.setCurrentItem(1);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            closeButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    closeBoard();
                }
            });
            // On a worker thread, AllDeleteService starts only if it is not already running.
            // currentTab, 0 for clips and 1 for memos, travels in the intent's flags field.
            deleteButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAllDeleteRunning()) {
                                    Intent intent = new Intent(getApplicationContext(), AllDeleteService.class);
                                    intent.setFlags(currentTab);
                                    startService(intent);
                                }
                            }
                        });
                        thread.start();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            // The header buttons zoom out and their shadows fade over 400 ms, and
            // ClipSettingService is then started from a worker thread without waiting for the
            // animations.
            settingsButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        Techniques zoomOut = Techniques.ZoomOut;
                        YoYo.with(zoomOut)
                                .duration(400)
                                .playOn(fullCloseButton);
                        YoYo.with(zoomOut)
                                .duration(400)
                                .playOn(closeButton);
                        YoYo.with(zoomOut)
                                .duration(400)
                                .playOn(settingsButton);
                        YoYo.with(zoomOut)
                                .duration(400)
                                .playOn(deleteButton);
                        Techniques fadeOut = Techniques.FadeOut;
                        YoYo.with(fadeOut)
                                .duration(400)
                                .playOn(shadow1);
                        YoYo.with(fadeOut)
                                .duration(400)
                                .playOn(shadow2);
                        YoYo.with(fadeOut)
                                .duration(400)
                                .playOn(shadow3);
                        YoYo.with(fadeOut)
                                .duration(400)
                                .playOn(shadow4);
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                startService(new Intent(getApplicationContext(), ClipSettingService.class));
                            }
                        });
                        thread.start();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            // Closes through dismissBoard, which, unlike closeBoard, does not start ClipService
            // and may open another activity afterwards.
            fullCloseButton.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(android.view.View v) {
                    dismissBoard();
                }
            });
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Counts rows in the clip table, stores the result in clipCount and shows it against a limit
     * of 100 when from_update is true and 10 otherwise. For example, 7 rows without from_update
     * reads "7/10". A failed query is caught and leaves the old text.
     */
    public void updateCountText() {
        try {
            database = new ClipDatabaseHelper(getApplicationContext()).getReadableDatabase();
            clipCount = DatabaseUtils.queryNumEntries(database, "mytable");
            database.close();
            if (prefs.getBoolean("from_update", false)) {
                clipCountText.setText(clipCount + "/100");
            } else {
                clipCountText.setText(clipCount + "/10");
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Puts text at the top of the clip list as the bold, unlocked current item and clears bold
     * from every other row, keeping their time and locked flag. For example [A bold, B] with C
     * added becomes [C bold, A, B]. The list goes into a new adapter, so the view returns to the
     * top. The empty layout is chosen from the table's row count, not from the list, and the table
     * is only read here.
     */
    public void addClipItem(String text, long time, int i) {
        try {
            ClipDatabaseHelper dbHelper = new ClipDatabaseHelper(getApplicationContext());
            database = dbHelper.getReadableDatabase();
            clipCount = DatabaseUtils.queryNumEntries(database, "mytable");
            database.close();
            if (clipCount == 0) {
                clipListView.setVisibility(View.GONE);
                clipEmptyLayout.setVisibility(View.VISIBLE);
            } else {
                clipEmptyLayout.setVisibility(View.GONE);
                clipListView.setVisibility(View.VISIBLE);
            }
            clipItems = new ArrayList<>();
            ClipItem item = new ClipItem(text, time, true, false);
            clipItems.add(item);
            // When clipAdapter is still null, because setupClipList found no rows, the copy loop
            // throws into this catch and the new list holds only the new item.
            try {
                for (int f = 0; f < clipAdapter.getCount(); f++) {
                    ClipItem items = new ClipItem(clipAdapter.getItem(f).text, clipAdapter.getItem(f).time, false, clipAdapter.getItem(f).locked);
                    clipItems.add(items);
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                clipAdapter.clear();
            } catch (Exception e) {
                e.getStackTrace();
            }
            clipAdapter = new ClipListAdapter(getApplicationContext(), clipItems);
            clipListView.setAdapter(clipAdapter);
            updateCountText();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Removes the first clip row whose text equals migi_select_str, leaving any duplicates, and
     * refreshes the count. An unset key compares against null, so nothing is removed. When the
     * table reports zero rows, the empty layout shows and refreshMemoStates also runs.
     */
    public void removeSelectedClip() {
        try {
            ClipDatabaseHelper dbHelper = new ClipDatabaseHelper(getApplicationContext());
            database = dbHelper.getReadableDatabase();
            clipCount = DatabaseUtils.queryNumEntries(database, "mytable");
            database.close();
            if (clipCount == 0) {
                clipListView.setVisibility(View.GONE);
                clipEmptyLayout.setVisibility(View.VISIBLE);
                refreshMemoStates();
            } else {
                clipEmptyLayout.setVisibility(View.GONE);
                clipListView.setVisibility(View.VISIBLE);
            }
            for (int f = 0; f < clipAdapter.getCount(); f++) {
                try {
                    if (clipAdapter.getItem(f).text.equals(prefs.getString("migi_select_str", null))) {
                        clipAdapter.remove(clipAdapter.getItem(f));
                        break;
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            // notifyDataSetChanged redraws the list after the removal; updateCountText then shows
            // the count taken from the table, not from the list.
            clipAdapter.notifyDataSetChanged();
            updateCountText();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Replaces the row matching migi_select_str with the hensyuugo_text preference, keeping its
     * position, time and locked flag. Bold is set when the clipboard holds text equal to the new
     * text, cleared when it holds other text, and kept when the clipboard is empty. Example:
     * clipboard "abc" and hensyuugo_text "abc" give a bold row; clipboard "xyz" gives a plain one.
     */
    public void editSelectedClip() {
        try {
            // From API 29 the clipboard text comes from the current_clip_text preference instead
            // of ClipboardManager. Below it, a null primary clip leaves clipboardEmpty and
            // currentClipText as an earlier call left them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                currentClipText = prefs.getString("current_clip_text", "");
                if (currentClipText != null && !currentClipText.equals("")) {
                    clipboardEmpty = false;
                }
                if (currentClipText == null || currentClipText.equals("")) {
                    clipboardEmpty = true;
                }
            } else {
                clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                primaryClip = clipboardManager.getPrimaryClip();
                if (primaryClip != null) {
                    primaryItem = primaryClip.getItemAt(0);
                    // getText() is null for a clip item without text, which counts as an empty
                    // clipboard.
                    if (primaryItem.getText() != null && !primaryItem.getText().toString().equals("")) {
                        clipboardEmpty = false;
                    }
                    if (primaryItem.getText() == null || primaryItem.getText().toString().equals("")) {
                        clipboardEmpty = true;
                    }
                    if (primaryItem != null && primaryItem.getText() != null) {
                        currentClipText = primaryItem.getText().toString();
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
            // A failure while reading the clipboard skips the row update entirely, so the list is
            // left unchanged.
            return;
        }
        try {
            for (int f = 0; f < clipAdapter.getCount(); f++) {
                try {
                    if (clipAdapter.getItem(f).text.equals(prefs.getString("migi_select_str", null))) {
                        if (!clipboardEmpty) {
                            if (currentClipText.equals(prefs.getString("hensyuugo_text", null))) {
                                // Inserting at f pushes the old row down to f+1, where it is then
                                // removed, so the edited row keeps its place in the list.
                                clipAdapter.insert(new ClipItem(prefs.getString("hensyuugo_text", null), clipAdapter.getItem(f).time, true, clipAdapter.getItem(f).locked), f);
                                clipAdapter.remove(clipAdapter.getItem(f + 1));
                            } else {
                                clipAdapter.insert(new ClipItem(prefs.getString("hensyuugo_text", null), clipAdapter.getItem(f).time, false, clipAdapter.getItem(f).locked), f);
                                clipAdapter.remove(clipAdapter.getItem(f + 1));
                            }
                        } else {
                            clipAdapter.insert(new ClipItem(prefs.getString("hensyuugo_text", null), clipAdapter.getItem(f).time, clipAdapter.getItem(f).bold, clipAdapter.getItem(f).locked), f);
                            clipAdapter.remove(clipAdapter.getItem(f + 1));
                        }
                        break;
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            clipAdapter.notifyDataSetChanged();
            updateCountText();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Rebuilds the whole clip list from the table, newest _id first, and refreshes the count. When
     * the table is empty it also clears the system clipboard, resets current_clip_text on API 29
     * and up, and refreshes the memo bold states before building an empty list.
     */
    public void reloadClipList() {
        try {
            ClipDatabaseHelper dbHelper = new ClipDatabaseHelper(getApplicationContext());
            database = dbHelper.getReadableDatabase();
            clipCount = DatabaseUtils.queryNumEntries(database, "mytable");
            database.close();
            if (clipCount == 0) {
                clipListView.setVisibility(View.GONE);
                clipEmptyLayout.setVisibility(View.VISIBLE);
                try {
                    // A plain-text clip holding an empty string replaces the clipboard contents,
                    // so the cleared text no longer matches any non-empty row.
                    ClipData.Item item = new ClipData.Item("");
                    String[] mimeType = new String[1];
                    mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
                    ClipData emptyClip = new ClipData(new ClipDescription("text_data", mimeType), item);
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(emptyClip);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        SharedPreferences.Editor e = prefs.edit();
                        e.putString("current_clip_text", "");
                        e.apply();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
                refreshMemoStates();
            } else {
                clipEmptyLayout.setVisibility(View.GONE);
                clipListView.setVisibility(View.VISIBLE);
            }
            try {
                clipItems.clear();
            } catch (Exception e) {
                e.getStackTrace();
            }
            clipItems = new ArrayList<>();
            try {
                clipAdapter.clear();
            } catch (Exception e) {
                e.getStackTrace();
            }
            // If there is no primary clip, getItemAt throws into this catch; primaryClip is then
            // null and the row loop below treats every row as not current.
            try {
                clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                primaryClip = clipboardManager.getPrimaryClip();
                primaryItem = primaryClip.getItemAt(0);
            } catch (Exception e) {
                e.getStackTrace();
            }
            database = dbHelper.getReadableDatabase();
            // Clip rows carry the text in data, the time in data2 and the lock flag in data3.
            // Sorting by _id DESC puts the newest row first.
            Cursor cursor = database.query("mytable", new String[]{"_id", "data", "data2", "data3"}, null, null, null, null, "_id DESC");
            if (cursor.moveToFirst()) {
                // For each row, data3 0 gives an unlocked item and 1 a locked one; any other value
                // adds nothing. The item is bold only when its text equals the clipboard text,
                // read from current_clip_text on API 29 and up and from primaryItem below.
                for (int i = 0; i < cursor.getCount(); i++) {
                    String s = cursor.getString(cursor.getColumnIndex("data"));
                    long l = cursor.getLong(cursor.getColumnIndex("data2"));
                    int i2 = cursor.getInt(cursor.getColumnIndex("data3"));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            String clipText = prefs.getString("current_clip_text", "");
                            if (clipText != null) {
                                if (clipText.equals(s)) {
                                    if (i2 == 0) {
                                        clipItems.add(new ClipItem(s, l, true, false));
                                    }
                                    if (i2 == 1) {
                                        clipItems.add(new ClipItem(s, l, true, true));
                                    }
                                } else {
                                    if (i2 == 0) {
                                        clipItems.add(new ClipItem(s, l, false, false));
                                    }
                                    if (i2 == 1) {
                                        clipItems.add(new ClipItem(s, l, false, true));
                                    }
                                }
                            } else {
                                if (i2 == 0) {
                                    clipItems.add(new ClipItem(s, l, false, false));
                                }
                                if (i2 == 1) {
                                    clipItems.add(new ClipItem(s, l, false, true));
                                }
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    } else {
                        try {
                            if (primaryClip != null) {
                                if (primaryItem.getText().toString().equals(s)) {
                                    if (i2 == 0) {
                                        clipItems.add(new ClipItem(s, l, true, false));
                                    }
                                    if (i2 == 1) {
                                        clipItems.add(new ClipItem(s, l, true, true));
                                    }
                                } else {
                                    if (i2 == 0) {
                                        clipItems.add(new ClipItem(s, l, false, false));
                                    }
                                    if (i2 == 1) {
                                        clipItems.add(new ClipItem(s, l, false, true));
                                    }
                                }
                            } else {
                                if (i2 == 0) {
                                    clipItems.add(new ClipItem(s, l, false, false));
                                }
                                if (i2 == 1) {
                                    clipItems.add(new ClipItem(s, l, false, true));
                                }
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    cursor.moveToNext();
                }
            }
            // Cursor and handle are closed before the adapter is built; the adapter works from
            // clipItems alone.
            cursor.close();
            database.close();
            clipAdapter = new ClipListAdapter(getApplicationContext(), clipItems);
            clipListView.setAdapter(clipAdapter);
            updateCountText();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Moves the bold mark to the rows whose text equals the current clipboard text, without
     * reading the database. Each row is first unbolded, then bolded again if it matches, by
     * replacing the item at its index. Below API 29 the clipboard is read again; when it holds no
     * clip, primaryItem keeps its earlier value.
     */
    public void refreshClipStates() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                primaryClip = clipboardManager.getPrimaryClip();
                if (primaryClip != null) {
                    primaryItem = primaryClip.getItemAt(0);
                }
            }
            for (int f = 0; f < clipAdapter.getCount(); f++) {
                try {
                    if (clipAdapter.getItem(f).bold) {
                        clipAdapter.insert(new ClipItem(clipAdapter.getItem(f).text, clipAdapter.getItem(f).time, false, clipAdapter.getItem(f).locked), f);
                        clipAdapter.remove(clipAdapter.getItem(f + 1));
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // The match check reads the item at f again, which the unbolding step may just
                // have replaced, so a matching row ends up bold whatever its state was before.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        if (prefs.getString("current_clip_text", "").equals(clipAdapter.getItem(f).text)) {
                            clipAdapter.insert(new ClipItem(clipAdapter.getItem(f).text, clipAdapter.getItem(f).time, true, clipAdapter.getItem(f).locked), f);
                            clipAdapter.remove(clipAdapter.getItem(f + 1));
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                } else {
                    try {
                        if (primaryItem.getText().toString().equals(clipAdapter.getItem(f).text)) {
                            clipAdapter.insert(new ClipItem(clipAdapter.getItem(f).text, clipAdapter.getItem(f).time, true, clipAdapter.getItem(f).locked), f);
                            clipAdapter.remove(clipAdapter.getItem(f + 1));
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }
            clipAdapter.notifyDataSetChanged();
            updateCountText();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Works on the list only: the clip table is neither read nor changed, and the match is an
     * exact String.equals on each row's text.
     */
    public void removeClipByText(String text) {
        try {
            // Every copy of the text is dropped, not just the first, and the remaining items lose
            // bold. The adapter is replaced, so the ListView returns to the top. The count text
            // and the empty layout are not updated here.
            clipItems = new ArrayList<>();
            for (int g = 0; g < clipAdapter.getCount(); g++) {
                if (!clipAdapter.getItem(g).text.equals(text)) {
                    ClipItem items = new ClipItem(clipAdapter.getItem(g).text, clipAdapter.getItem(g).time, false, clipAdapter.getItem(g).locked);
                    clipItems.add(items);
                }
            }
            try {
                clipAdapter.clear();
            } catch (Exception e) {
                e.getStackTrace();
            }
            clipAdapter = new ClipListAdapter(getApplicationContext(), clipItems);
            clipListView.setAdapter(clipAdapter);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Flips the locked flag of the first row whose text equals migi_select_str, keeping text, time
     * and bold, and replaces it in place. Only the list changes; the data3 column is not written
     * here.
     */
    public void toggleClipFlag() {
        try {
            for (int f = 0; f < clipAdapter.getCount(); f++) {
                try {
                    if (clipAdapter.getItem(f).text.equals(prefs.getString("migi_select_str", null))) {
                        clipAdapter.insert(new ClipItem(clipAdapter.getItem(f).text, clipAdapter.getItem(f).time, clipAdapter.getItem(f).bold, !clipAdapter.getItem(f).locked), f);
                        clipAdapter.remove(clipAdapter.getItem(f + 1));
                        break;
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            clipAdapter.notifyDataSetChanged();
            updateCountText();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Zooms the header buttons back in and fades their shadows in over 400 ms, posted 10 ms later
     * on this thread. It reverses the hide animation played by the add button, the settings button
     * and hideViewsZoomOut.
     */
    public void animateTabsIn() {
        try {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Techniques zoomIn = Techniques.ZoomIn;
                        YoYo.with(zoomIn)
                                .duration(400)
                                .playOn(fullCloseButton);
                        YoYo.with(zoomIn)
                                .duration(400)
                                .playOn(closeButton);
                        YoYo.with(zoomIn)
                                .duration(400)
                                .playOn(settingsButton);
                        YoYo.with(zoomIn)
                                .duration(400)
                                .playOn(deleteButton);
                        Techniques fadeIn = Techniques.FadeIn;
                        YoYo.with(fadeIn)
                                .duration(400)
                                .playOn(shadow1);
                        YoYo.with(fadeIn)
                                .duration(400)
                                .playOn(shadow2);
                        YoYo.with(fadeIn)
                                .duration(400)
                                .playOn(shadow3);
                        YoYo.with(fadeIn)
                                .duration(400)
                                .playOn(shadow4);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }, 10L);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Memo counterpart of removeSelectedClip: it drops the first memo whose text equals
     * migi_select_str. There is no count text to update, and an empty memo table does not refresh
     * the clip states.
     */
    public void removeSelectedMemo() {
        try {
            MemoDatabaseHelper dbHelper = new MemoDatabaseHelper(getApplicationContext());
            database = dbHelper.getReadableDatabase();
            memoCount = DatabaseUtils.queryNumEntries(database, "mytable");
            database.close();
            if (memoCount == 0) {
                memoListView.setVisibility(View.GONE);
                memoEmptyLayout.setVisibility(View.VISIBLE);
            } else {
                memoEmptyLayout.setVisibility(View.GONE);
                memoListView.setVisibility(View.VISIBLE);
            }
            for (int f = 0; f < memoAdapter.getCount(); f++) {
                try {
                    if (memoAdapter.getItem(f).text.equals(prefs.getString("migi_select_str", null))) {
                        memoAdapter.remove(memoAdapter.getItem(f));
                        break;
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            memoAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Memo counterpart of editSelectedClip: the matched memo takes hensyuugo_text, keeps its lock
     * and position, and gets its bold flag from the same clipboard comparison. MemoItem has no
     * time field, so only text, bold and locked are carried over.
     */
    public void editSelectedMemo() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                currentClipText = prefs.getString("current_clip_text", "");
                if (currentClipText != null && !currentClipText.equals("")) {
                    clipboardEmpty = false;
                }
                if (currentClipText == null || currentClipText.equals("")) {
                    clipboardEmpty = true;
                }
            } else {
                clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                primaryClip = clipboardManager.getPrimaryClip();
                if (primaryClip != null) {
                    primaryItem = primaryClip.getItemAt(0);
                    if (primaryItem.getText() != null && !primaryItem.getText().toString().equals("")) {
                        clipboardEmpty = false;
                    }
                    if (primaryItem.getText() == null || primaryItem.getText().toString().equals("")) {
                        clipboardEmpty = true;
                    }
                    if (primaryItem != null && primaryItem.getText() != null) {
                        currentClipText = primaryItem.getText().toString();
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
            return;
        }
        try {
            for (int f = 0; f < memoAdapter.getCount(); f++) {
                try {
                    if (memoAdapter.getItem(f).text.equals(prefs.getString("migi_select_str", null))) {
                        if (!clipboardEmpty) {
                            if (currentClipText.equals(prefs.getString("hensyuugo_text", null))) {
                                memoAdapter.insert(new MemoItem(prefs.getString("hensyuugo_text", null), true, memoAdapter.getItem(f).locked), f);
                                memoAdapter.remove(memoAdapter.getItem(f + 1));
                            } else {
                                memoAdapter.insert(new MemoItem(prefs.getString("hensyuugo_text", null), false, memoAdapter.getItem(f).locked), f);
                                memoAdapter.remove(memoAdapter.getItem(f + 1));
                            }
                        } else {
                            memoAdapter.insert(new MemoItem(prefs.getString("hensyuugo_text", null), memoAdapter.getItem(f).bold, memoAdapter.getItem(f).locked), f);
                            memoAdapter.remove(memoAdapter.getItem(f + 1));
                        }
                        break;
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            memoAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Rebuilds the memo list from the memo table, newest _id first. Memo rows differ from clip
     * rows: data2 holds the lock flag, 0 or 1, and there is no time column. Unlike reloadClipList,
     * an empty table leaves the clipboard alone.
     */
    public void reloadMemoList() {
        try {
            MemoDatabaseHelper dbHelper = new MemoDatabaseHelper(getApplicationContext());
            database = dbHelper.getReadableDatabase();
            memoCount = DatabaseUtils.queryNumEntries(database, "mytable");
            database.close();
            if (memoCount == 0) {
                memoListView.setVisibility(View.GONE);
                memoEmptyLayout.setVisibility(View.VISIBLE);
            } else {
                memoEmptyLayout.setVisibility(View.GONE);
                memoListView.setVisibility(View.VISIBLE);
            }
            try {
                memoItems.clear();
            } catch (Exception e) {
                e.getStackTrace();
            }
            memoItems = new ArrayList<>();
            try {
                memoAdapter.clear();
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                primaryClip = clipboardManager.getPrimaryClip();
                primaryItem = primaryClip.getItemAt(0);
            } catch (Exception e) {
                e.getStackTrace();
            }
            database = dbHelper.getReadableDatabase();
            Cursor cursor = database.query("mytable", new String[]{"_id", "data", "data2"}, null, null, null, null, "_id DESC");
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    String s = cursor.getString(cursor.getColumnIndex("data"));
                    int i2 = cursor.getInt(cursor.getColumnIndex("data2"));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            String clipText = prefs.getString("current_clip_text", "");
                            if (clipText != null) {
                                if (clipText.equals(s)) {
                                    if (i2 == 0) {
                                        memoItems.add(new MemoItem(s, true, false));
                                    }
                                    if (i2 == 1) {
                                        memoItems.add(new MemoItem(s, true, true));
                                    }
                                } else {
                                    if (i2 == 0) {
                                        memoItems.add(new MemoItem(s, false, false));
                                    }
                                    if (i2 == 1) {
                                        memoItems.add(new MemoItem(s, false, true));
                                    }
                                }
                            } else {
                                if (i2 == 0) {
                                    memoItems.add(new MemoItem(s, false, false));
                                }
                                if (i2 == 1) {
                                    memoItems.add(new MemoItem(s, false, true));
                                }
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    } else {
                        try {
                            if (primaryClip != null) {
                                if (primaryItem.getText().toString().equals(s)) {
                                    if (i2 == 0) {
                                        memoItems.add(new MemoItem(s, true, false));
                                    }
                                    if (i2 == 1) {
                                        memoItems.add(new MemoItem(s, true, true));
                                    }
                                } else {
                                    if (i2 == 0) {
                                        memoItems.add(new MemoItem(s, false, false));
                                    }
                                    if (i2 == 1) {
                                        memoItems.add(new MemoItem(s, false, true));
                                    }
                                }
                            } else {
                                if (i2 == 0) {
                                    memoItems.add(new MemoItem(s, false, false));
                                }
                                if (i2 == 1) {
                                    memoItems.add(new MemoItem(s, false, true));
                                }
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
            database.close();
            memoAdapter = new MemoListAdapter(getApplicationContext(), memoItems);
            memoListView.setAdapter(memoAdapter);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Moves the bold mark in the memo list to the memos equal to the clipboard text, in place. The
     * clipboard is read through ClipboardManager on every API level here, but from API 29 the
     * comparison uses current_clip_text instead of primaryItem.
     */
    public void refreshMemoStates() {
        try {
            clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            primaryClip = clipboardManager.getPrimaryClip();
            if (primaryClip != null) {
                primaryItem = primaryClip.getItemAt(0);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            for (int f = 0; f < memoAdapter.getCount(); f++) {
                try {
                    if (memoAdapter.getItem(f).bold) {
                        memoAdapter.insert(new MemoItem(memoAdapter.getItem(f).text, false, memoAdapter.getItem(f).locked), f);
                        memoAdapter.remove(memoAdapter.getItem(f + 1));
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        if (prefs.getString("current_clip_text", "").equals(memoAdapter.getItem(f).text)) {
                            memoAdapter.insert(new MemoItem(memoAdapter.getItem(f).text, true, memoAdapter.getItem(f).locked), f);
                            memoAdapter.remove(memoAdapter.getItem(f + 1));
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                } else {
                    try {
                        if (primaryItem.getText().toString().equals(memoAdapter.getItem(f).text)) {
                            memoAdapter.insert(new MemoItem(memoAdapter.getItem(f).text, true, memoAdapter.getItem(f).locked), f);
                            memoAdapter.remove(memoAdapter.getItem(f + 1));
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }
            memoAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Flips the locked flag of the first memo matching migi_select_str in the list only; the data2
     * column is not updated here.
     */
    public void toggleMemoFlag() {
        try {
            for (int f = 0; f < memoAdapter.getCount(); f++) {
                try {
                    if (memoAdapter.getItem(f).text.equals(prefs.getString("migi_select_str", null))) {
                        memoAdapter.insert(new MemoItem(memoAdapter.getItem(f).text, memoAdapter.getItem(f).bold, !memoAdapter.getItem(f).locked), f);
                        memoAdapter.remove(memoAdapter.getItem(f + 1));
                        break;
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            memoAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * The zoom-in is posted at 1 ms; the layout is hidden now and made visible again at 2 ms,
     * after the animation's post. Both posts go to a new Handler on the calling thread's looper.
     */
    public void animateFullLayoutIn() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                YoYo.with(Techniques.ZoomIn)
                        .duration(300)
                        .playOn(fullLayout);
            }
        }, 1L);
        fullLayout.setVisibility(View.INVISIBLE);
        Handler handler2 = new Handler();
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                fullLayout.setVisibility(View.VISIBLE);
            }
        }, 2L);
    }

    /**
     * Finds the clip list in tabView, so instantiateItem must have set tabView to the board_tab1
     * page. updateCountText runs first because the empty check below reads clipCount. With rows,
     * the list is filled as in reloadClipList and scrolled to listview_iti; with none, no adapter
     * is created and clipAdapter is left as it was.
     */
    public void setupClipList() {
        try {
            clipListView = tabView.findViewById(R.id.clip_listview);
            clipEmptyLayout = tabView.findViewById(R.id.clip_zero_layout);
            updateCountText();
            clipListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // clipScrollPos holds the first visible row, except when the last row is on
                    // screen, where it becomes the total count. Example: 20 rows, first visible 15
                    // and 5 visible gives 20, one past the last index.
                    if (totalItemCount == 0) {
                        clipScrollPos = firstVisibleItem;
                    } else if (totalItemCount == firstVisibleItem + visibleItemCount) {
                        clipScrollPos = totalItemCount;
                    } else {
                        clipScrollPos = firstVisibleItem;
                    }
                }

                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }
            });
            ClipDatabaseHelper dbHelper = new ClipDatabaseHelper(getApplicationContext());
            if (clipCount == 0) {
                clipListView.setVisibility(View.GONE);
                clipEmptyLayout.setVisibility(View.VISIBLE);
            } else {
                clipEmptyLayout.setVisibility(View.GONE);
                clipListView.setVisibility(View.VISIBLE);
                clipItems = new ArrayList<>();
                try {
                    clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    primaryClip = clipboardManager.getPrimaryClip();
                    primaryItem = primaryClip.getItemAt(0);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                database = dbHelper.getReadableDatabase();
                Cursor cursor = database.query("mytable", new String[]{"_id", "data", "data2", "data3"}, null, null, null, null, "_id DESC");
                if (cursor.moveToFirst()) {
                    for (int j = 0; j < cursor.getCount(); j++) {
                        String s = cursor.getString(cursor.getColumnIndex("data"));
                        long l = cursor.getLong(cursor.getColumnIndex("data2"));
                        int i = cursor.getInt(cursor.getColumnIndex("data3"));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            try {
                                String clipText = prefs.getString("current_clip_text", "");
                                if (clipText != null) {
                                    if (clipText.equals(s)) {
                                        if (i == 0) {
                                            clipItems.add(new ClipItem(s, l, true, false));
                                        }
                                        if (i == 1) {
                                            clipItems.add(new ClipItem(s, l, true, true));
                                        }
                                    } else {
                                        if (i == 0) {
                                            clipItems.add(new ClipItem(s, l, false, false));
                                        }
                                        if (i == 1) {
                                            clipItems.add(new ClipItem(s, l, false, true));
                                        }
                                    }
                                } else {
                                    if (i == 0) {
                                        clipItems.add(new ClipItem(s, l, false, false));
                                    }
                                    if (i == 1) {
                                        clipItems.add(new ClipItem(s, l, false, true));
                                    }
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        } else {
                            try {
                                if (primaryClip != null) {
                                    if (primaryItem.getText().toString().equals(s)) {
                                        if (i == 0) {
                                            clipItems.add(new ClipItem(s, l, true, false));
                                        }
                                        if (i == 1) {
                                            clipItems.add(new ClipItem(s, l, true, true));
                                        }
                                    } else {
                                        if (i == 0) {
                                            clipItems.add(new ClipItem(s, l, false, false));
                                        }
                                        if (i == 1) {
                                            clipItems.add(new ClipItem(s, l, false, true));
                                        }
                                    }
                                } else {
                                    if (i == 0) {
                                        clipItems.add(new ClipItem(s, l, false, false));
                                    }
                                    if (i == 1) {
                                        clipItems.add(new ClipItem(s, l, false, true));
                                    }
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                database.close();
                clipAdapter = new ClipListAdapter(getApplicationContext(), clipItems);
                clipListView.setAdapter(clipAdapter);
                clipListView.setSelection(prefs.getInt("listview_iti", 0));
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Finds the memo list in tabView as set to the board_tab2 page, wires scroll tracking and the
     * drag that hides or shows the add button, then counts the memo table and fills the list as
     * reloadMemoList does, scrolled to memo_listview_iti.
     */
    public void setupMemoList() {
        try {
            memoListView = tabView.findViewById(R.id.memo_listview);
            memoEmptyLayout = tabView.findViewById(R.id.memo_zero_layout);
            memoListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (totalItemCount == 0) {
                        memoScrollPos = firstVisibleItem;
                    } else if (totalItemCount == firstVisibleItem + visibleItemCount) {
                        memoScrollPos = totalItemCount;
                    } else {
                        memoScrollPos = firstVisibleItem;
                    }
                }

                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }
            });
            // Drags drive the add button: a move whose Y is smaller than the last move's, finger
            // going up, slides it out, and a larger Y slides it back in. Example: last Y 400 and
            // now 380 hides it. Returning false leaves the event to the ListView, so scrolling
            // still works.
            memoListView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            touchMoved = false;
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            touchMoved = false;
                        }
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            if (touchMoved) {
                                if (lastTouchY > event.getY()) {
                                    if (floatButtonShown) {
                                        try {
                                            YoYo.with(Techniques.SlideOutDown)
                                                    .duration(200)
                                                    .playOn(floatButton);
                                            floatButtonShown = false;
                                        } catch (Exception e) {
                                            e.getStackTrace();
                                        }
                                    }
                                } else if (lastTouchY < event.getY()) {
                                    if (!floatButtonShown) {
                                        try {
                                            YoYo.with(Techniques.SlideInUp)
                                                    .duration(200)
                                                    .playOn(floatButton);
                                            floatButtonShown = true;
                                        } catch (Exception e) {
                                            e.getStackTrace();
                                        }
                                    }
                                }
                            }
                            // Every move records its Y and sets touchMoved, so the first move of a
                            // drag only records and the comparison starts from the second.
                            lastTouchY = event.getY();
                            touchMoved = true;
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    return false;
                }
            });
            // The memo table is counted directly here, while setupClipList takes its count from
            // updateCountText.
            MemoDatabaseHelper dbHelper = new MemoDatabaseHelper(getApplicationContext());
            database = dbHelper.getReadableDatabase();
            memoCount = DatabaseUtils.queryNumEntries(database, "mytable");
            database.close();
            if (memoCount == 0) {
                memoListView.setVisibility(View.GONE);
                memoEmptyLayout.setVisibility(View.VISIBLE);
            } else {
                memoEmptyLayout.setVisibility(View.GONE);
                memoListView.setVisibility(View.VISIBLE);
                memoItems = new ArrayList<>();
                try {
                    clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    primaryClip = clipboardManager.getPrimaryClip();
                    primaryItem = primaryClip.getItemAt(0);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                database = dbHelper.getReadableDatabase();
                Cursor cursor = database.query("mytable", new String[]{"_id", "data", "data2"}, null, null, null, null, "_id DESC");
                if (cursor.moveToFirst()) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        String s = cursor.getString(cursor.getColumnIndex("data"));
                        int i2 = cursor.getInt(cursor.getColumnIndex("data2"));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            try {
                                String clipText = prefs.getString("current_clip_text", "");
                                if (clipText != null) {
                                    if (clipText.equals(s)) {
                                        if (i2 == 0) {
                                            memoItems.add(new MemoItem(s, true, false));
                                        }
                                        if (i2 == 1) {
                                            memoItems.add(new MemoItem(s, true, true));
                                        }
                                    } else {
                                        if (i2 == 0) {
                                            memoItems.add(new MemoItem(s, false, false));
                                        }
                                        if (i2 == 1) {
                                            memoItems.add(new MemoItem(s, false, true));
                                        }
                                    }
                                } else {
                                    if (i2 == 0) {
                                        memoItems.add(new MemoItem(s, false, false));
                                    }
                                    if (i2 == 1) {
                                        memoItems.add(new MemoItem(s, false, true));
                                    }
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        } else {
                            try {
                                if (primaryClip != null) {
                                    if (primaryItem.getText().toString().equals(s)) {
                                        if (i2 == 0) {
                                            memoItems.add(new MemoItem(s, true, false));
                                        }
                                        if (i2 == 1) {
                                            memoItems.add(new MemoItem(s, true, true));
                                        }
                                    } else {
                                        if (i2 == 0) {
                                            memoItems.add(new MemoItem(s, false, false));
                                        }
                                        if (i2 == 1) {
                                            memoItems.add(new MemoItem(s, false, true));
                                        }
                                    }
                                } else {
                                    if (i2 == 0) {
                                        memoItems.add(new MemoItem(s, false, false));
                                    }
                                    if (i2 == 1) {
                                        memoItems.add(new MemoItem(s, false, true));
                                    }
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                database.close();
                memoAdapter = new MemoListAdapter(getApplicationContext(), memoItems);
                memoListView.setAdapter(memoAdapter);
                memoListView.setSelection(prefs.getInt("memo_listview_iti", 0));
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Every bind receives the same LocalBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void onRebind(Intent intent) {
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * had unbound.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    public void onCreate() {
        super.onCreate();
    }

    /**
     * Unbinds from LayerService2 on a worker thread if still bound, then removes the overlay. If
     * the view was never added, removeView throws into the catch.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (serviceBound) {
                        unbindLayerService();
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
        thread.start();
        try {
            windowManager.removeView(overlayView);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Each start reopens the preferences, creates the two bar handlers and binds LayerService2.
     * Only the first start of an instance builds the window; later starts only apply the
     * list_refresh and memo_refresh extras and the first-start check. START_NOT_STICKY means the
     * system does not recreate the service after killing it, so intent here comes from an explicit
     * start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);
        boolean fromUpdate = prefs.getBoolean("from_update", false);
        // With from_update set and more than 172800000 ms (48 hours) since reviewtime,
        // LayerService2 is stopped and a stop of this service is requested. stopSelf only requests
        // the stop, so the rest of this call still runs. An unset reviewtime reads as 0, so the
        // difference is then far over the limit.
        if (fromUpdate) {
            if (System.currentTimeMillis() - prefs.getLong("reviewtime", 0L) > 172800000L) {
                try {
                    stopService(new Intent(getApplicationContext(), LayerService2.class));
                } catch (Exception e) {
                    e.getStackTrace();
                }
                stopSelf();
            }
        }
        try {
            // Both handlers attach to the looper of the thread running onStartCommand, the main
            // thread for a service, so the bar animations run there.
            showHandler = new Handler();
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            hideHandler = new Handler();
        } catch (Exception e) {
            e.getStackTrace();
        }
        context = this;
        // Binding runs on a worker thread; layerService is set only later, when onServiceConnected
        // arrives.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    bindLayerService();
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
        thread.start();
        // inflater is set here and never cleared, so it marks a built window: the overlay is
        // inflated and added only on the first start of this instance.
        if (inflater == null) {
            try {
                inflater = LayoutInflater.from(this);
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                windowManager.getDefaultDisplay().getSize(screenSize = new Point());
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                // Landscape: the width is two fifths of the screen and the height fills it,
                // centred vertically on the right or left edge per display_position_right, right
                // by default. Example: a 2400 px wide screen gives 2400 / 5 * 2 = 960 px.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    portrait = false;
                    try {
                        // TYPE_APPLICATION_OVERLAY is the overlay type from API 26; older levels
                        // use TYPE_SYSTEM_ALERT. FLAG_NOT_FOCUSABLE leaves key input with the app
                        // underneath, and FLAG_NOT_TOUCH_MODAL passes touches outside the window
                        // through to it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            layoutParams = new WindowManager.LayoutParams(
                                    screenSize.x / 5 * 2,
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                    PixelFormat.TRANSLUCENT
                            );
                        } else {
                            layoutParams = new WindowManager.LayoutParams(
                                    screenSize.x / 5 * 2,
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                    PixelFormat.TRANSLUCENT
                            );
                        }
                        if (prefs.getBoolean("display_position_right", true)) {
                            layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                        } else {
                            layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        overlayView = inflater.inflate(R.layout.board_detail2_land, null);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                } else {
                    // Portrait: five eighths of the width by three fifths of the height, pinned to
                    // the top right or top left. Integer division runs before the multiply: 1080 x
                    // 2280 gives 1080 / 8 * 5 = 675 by 2280 / 5 * 3 = 1368.
                    portrait = true;
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            layoutParams = new WindowManager.LayoutParams(
                                    screenSize.x / 8 * 5,
                                    screenSize.y / 5 * 3,
                                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                    PixelFormat.TRANSLUCENT
                            );
                        } else {
                            layoutParams = new WindowManager.LayoutParams(
                                    screenSize.x / 8 * 5,
                                    screenSize.y / 5 * 3,
                                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                    PixelFormat.TRANSLUCENT
                            );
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
                        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        overlayView = inflater.inflate(R.layout.board_detail2, null);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                // Adding an overlay window needs the draw-over-apps permission. A failure here is
                // caught, and initViews still runs on the unattached view.
                windowManager.addView(overlayView, layoutParams);
            } catch (Exception e) {
                e.getStackTrace();
            }
            // Expired clips are pruned before initViews, so the lists that the pager builds
            // already reflect the deletions.
            if (prefs.getInt("clipboard_auto_delete", 0) != 0) {
                deleteExpiredClips();
            }
            initViews();
            animateFullLayoutIn();
            // Once the window is up, muki_kirikaetyuu2 is written false on a worker thread.
            Thread clearFlagThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SharedPreferences.Editor e = prefs.edit();
                        e.putBoolean("muki_kirikaetyuu2", false);
                        e.apply();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            clearFlagThread.start();
        }
        // These extras apply on every start, including starts that reach an already built window;
        // on the first start they patch lists that were just filled.
        refreshClipList = intent.getBooleanExtra("list_refresh", false);
        if (refreshClipList) {
            refreshClipStates();
        }
        refreshMemoList = intent.getBooleanExtra("memo_refresh", false);
        if (refreshMemoList) {
            refreshMemoStates();
        }
        // The first start only records syokaikidouzumi. Every later start on API 29 and up opens
        // ClipAccessActivity in a new, cleared task.
        if (!prefs.getBoolean("syokaikidouzumi", false)) {
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean("syokaikidouzumi", true);
            e.apply();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent2 = new Intent(getApplicationContext(), ClipAccessActivity.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent2);
        }
        return START_NOT_STICKY;
    }

    /**
     * On rotation the window is removed, the screen is measured again, and a fresh view is
     * inflated with the layout and size for the new orientation by the same rules as
     * onStartCommand. initViews then rebuilds the widgets, pager and lists from scratch. inflater
     * must already have been set by onStartCommand.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            windowManager.removeView(overlayView);
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getSize(screenSize = new Point());
        } catch (Exception e) {
            e.getStackTrace();
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            portrait = false;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    layoutParams = new WindowManager.LayoutParams(
                            screenSize.x / 5 * 2,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT
                    );
                } else {
                    layoutParams = new WindowManager.LayoutParams(
                            screenSize.x / 5 * 2,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT
                    );
                }
                if (prefs.getBoolean("display_position_right", true)) {
                    layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                } else {
                    layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                overlayView = inflater.inflate(R.layout.board_detail2_land, null);
            } catch (Exception e) {
                e.getStackTrace();
            }
        } else {
            portrait = true;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    layoutParams = new WindowManager.LayoutParams(
                            screenSize.x / 8 * 5,
                            screenSize.y / 5 * 3,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT
                    );
                } else {
                    layoutParams = new WindowManager.LayoutParams(
                            screenSize.x / 8 * 5,
                            screenSize.y / 5 * 3,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT
                    );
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
                overlayView = inflater.inflate(R.layout.board_detail2, null);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        try {
            windowManager.addView(overlayView, layoutParams);
        } catch (Exception e) {
            e.getStackTrace();
        }
        // barShown is set back to true for the freshly inflated bar, so initViews schedules its
        // hide when board_tab is 1.
        barShown = true;
        initViews();

        // Each of the four editor services that is running gets the header buttons hidden at once,
        // with 0 ms animations, and is then stopped and started again, in the order
        // MemoEditService, MemoHensyuuService, ClipHensyuuService, ClipSettingService.
        if (isMemoEditRunning()) {
            try {
                Techniques zoomOut = Techniques.ZoomOut;
                YoYo.with(zoomOut)
                        .duration(0)
                        .playOn(fullCloseButton);
                YoYo.with(zoomOut)
                        .duration(0)
                        .playOn(closeButton);
                YoYo.with(zoomOut)
                        .duration(0)
                        .playOn(settingsButton);
                YoYo.with(zoomOut)
                        .duration(0)
                        .playOn(deleteButton);
                Techniques fadeOut = Techniques.FadeOut;
                YoYo.with(fadeOut)
                        .duration(0)
                        .playOn(shadow1);
                YoYo.with(fadeOut)
                        .duration(0)
                        .playOn(shadow2);
                YoYo.with(fadeOut)
                        .duration(0)
                        .playOn(shadow3);
                YoYo.with(fadeOut)
                        .duration(0)
                        .playOn(shadow4);
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                stopService(new Intent(getApplicationContext(), MemoEditService.class));
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                startService(new Intent(getApplicationContext(), MemoEditService.class));
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        if (isMemoHensyuuRunning()) {
            try {
                Techniques zoomOut = Techniques.ZoomOut;
                YoYo.with(zoomOut)
                        .duration(0)
                        .playOn(fullCloseButton);
                YoYo.with(zoomOut)
                        .duration(0)
                        .playOn(closeButton);
                YoYo.with(zoomOut)
                        .duration(0)
                        .playOn(settingsButton);
                YoYo.with(zoomOut)
                        .duration(0)
                        .playOn(deleteButton);
                Techniques fadeOut = Techniques.FadeOut;
                YoYo.with(fadeOut)
                        .duration(0)
                        .playOn(shadow1);
                YoYo.with(fadeOut)
                        .duration(0)
                        .playOn(shadow2);
                YoYo.with(fadeOut)
                        .duration(0)
                        .playOn(shadow3);
                YoYo.with(fadeOut)
                        .duration(0)
                        .playOn(shadow4);
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                stopService(new Intent(getApplicationContext(), MemoHensyuuService.class));
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                startService(new Intent(getApplicationContext(), MemoHensyuuService.class));
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        if (isClipHensyuuRunning()) {
            try {
                Techniques zoomOut = Techniques.ZoomOut;
                YoYo.with(zoomOut)
                        .duration(0)
                        .playOn(fullCloseButton);
                YoYo.with(zoomOut)
                        .duration(0)
                        .playOn(closeButton);
                YoYo.with(zoomOut)
                        .duration(0)
                        .playOn(settingsButton);
                YoYo.with(zoomOut)
                        .duration(0)
                        .playOn(deleteButton);
                Techniques fadeOut = Techniques.FadeOut;
                YoYo.with(fadeOut)
                        .duration(0)
                        .playOn(shadow1);
                YoYo.with(fadeOut)
                        .duration(0)
                        .playOn(shadow2);
                YoYo.with(fadeOut)
                        .duration(0)
                        .playOn(shadow3);
                YoYo.with(fadeOut)
                        .duration(0)
                        .playOn(shadow4);
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                stopService(new Intent(getApplicationContext(), ClipHensyuuService.class));
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                startService(new Intent(getApplicationContext(), ClipHensyuuService.class));
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        if (isClipSettingRunning()) {
            try {
                Techniques zoomOut = Techniques.ZoomOut;
                YoYo.with(zoomOut)
                        .duration(0)
                        .playOn(fullCloseButton);
                YoYo.with(zoomOut)
                        .duration(0)
                        .playOn(closeButton);
                YoYo.with(zoomOut)
                        .duration(0)
                        .playOn(settingsButton);
                YoYo.with(zoomOut)
                        .duration(0)
                        .playOn(deleteButton);
                Techniques fadeOut = Techniques.FadeOut;
                YoYo.with(fadeOut)
                        .duration(0)
                        .playOn(shadow1);
                YoYo.with(fadeOut)
                        .duration(0)
                        .playOn(shadow2);
                YoYo.with(fadeOut)
                        .duration(0)
                        .playOn(shadow3);
                YoYo.with(fadeOut)
                        .duration(0)
                        .playOn(shadow4);
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                stopService(new Intent(getApplicationContext(), ClipSettingService.class));
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                startService(new Intent(getApplicationContext(), ClipSettingService.class));
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Plays the same 400 ms zoom-out and fade as the settings and add handlers, hiding the four
     * header buttons and their shadows; animateTabsIn reverses it.
     */
    public void hideViewsZoomOut() {
        try {
            Techniques zoomOut = Techniques.ZoomOut;
            YoYo.with(zoomOut)
                    .duration(400)
                    .playOn(fullCloseButton);
            YoYo.with(zoomOut)
                    .duration(400)
                    .playOn(closeButton);
            YoYo.with(zoomOut)
                    .duration(400)
                    .playOn(settingsButton);
            YoYo.with(zoomOut)
                    .duration(400)
                    .playOn(deleteButton);
            Techniques fadeOut = Techniques.FadeOut;
            YoYo.with(fadeOut)
                    .duration(400)
                    .playOn(shadow1);
            YoYo.with(fadeOut)
                    .duration(400)
                    .playOn(shadow2);
            YoYo.with(fadeOut)
                    .duration(400)
                    .playOn(shadow3);
            YoYo.with(fadeOut)
                    .duration(400)
                    .playOn(shadow4);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Deletes unlocked clip rows older than the clipboard_auto_delete setting: 1 is 600000 ms (10
     * minutes), 2 is 3600000 ms (1 hour), 3 is 86400000 ms (24 hours), 4 is 604800000 ms (7 days).
     * Any other value leaves the window at 0, so every unlocked row whose time is before now
     * counts as expired. Locked rows, data3 1, are never collected.
     */
    public void deleteExpiredClips() {
        try {
            long expireMillis = 0;
            if (prefs.getInt("clipboard_auto_delete", 0) == 1) {
                expireMillis = 600000;
            } else if (prefs.getInt("clipboard_auto_delete", 0) == 2) {
                expireMillis = 3600000;
            } else if (prefs.getInt("clipboard_auto_delete", 0) == 3) {
                expireMillis = 86400000;
            } else if (prefs.getInt("clipboard_auto_delete", 0) == 4) {
                expireMillis = 604800000;
            }
            // The current clipboard text is read first, so that deleting the row holding it can
            // also clear the clipboard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                currentClipText = prefs.getString("current_clip_text", "");
            } else {
                clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = clipboardManager.getPrimaryClip();
                if (clip != null) {
                    ClipData.Item item = clip.getItemAt(0);
                    if (item != null) {
                        if (item.getText().toString() != null && !item.getText().toString().equals("")) {
                            currentClipText = item.getText().toString();
                        }
                    }
                }
            }
            clipDbHelper = new ClipDatabaseHelper(getApplicationContext());
            database = clipDbHelper.getReadableDatabase();
            List<String> expiredTexts = new ArrayList<>();
            Cursor cursor = database.query("mytable", new String[]{"_id", "data", "data2", "data3"}, null, null, null, null, "_id DESC");
            if (cursor.moveToFirst()) {
                for (int y = 0; y < cursor.getCount(); y++) {
                    String s = cursor.getString(cursor.getColumnIndex("data"));
                    long l = cursor.getLong(cursor.getColumnIndex("data2"));
                    int i = cursor.getInt(cursor.getColumnIndex("data3"));
                    if (i == 0) {
                        // A row expires when its time plus the window is before now. Example with
                        // setting 2: a row stamped two hours ago still gives time + 3600000 an
                        // hour in the past, so it is collected.
                        if ((l + expireMillis) < System.currentTimeMillis()) {
                            expiredTexts.add(s);
                            // If the expired text is the current clipboard text, the clipboard is
                            // emptied, current_clip_text is reset on API 29 and up, and
                            // LayerService2 is started when clip_notifi is true, its default.
                            if (s.equals(currentClipText)) {
                                try {
                                    ClipData.Item item = new ClipData.Item("");
                                    String[] mimeType = new String[1];
                                    mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
                                    ClipData emptyClip = new ClipData(new ClipDescription("text_data", mimeType), item);
                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setPrimaryClip(emptyClip);
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    try {
                                        SharedPreferences.Editor e = prefs.edit();
                                        e.putString("current_clip_text", "");
                                        e.apply();
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                }
                                if (prefs.getBoolean("clip_notifi", true)) {
                                    try {
                                        startService(new Intent(getApplicationContext(), LayerService2.class));
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
            database.close();
            // Texts are collected while reading and deleted afterwards, so the cursor is closed
            // before any delete; each text gets its own writable open and close.
            if (expiredTexts.size() > 0) {
                for (int h = 0; h < expiredTexts.size(); h++) {
                    database = clipDbHelper.getWritableDatabase();
                    // The delete matches unlocked rows on the exact text in data, so a locked row
                    // with the same text stays.
                    database.delete("mytable", "data=? and data3=0", new String[]{expiredTexts.get(h)});
                    database.close();
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Binder returned by onBind; getService passes the outer service object itself, so it works
     * only for clients in the same process.
     */
    public class LocalBinder extends Binder {
        BoardService2 getService() {
            return BoardService2.this;
        }
    }

    /**
     * Closes the board once: saves both list scroll positions, zooms the layout out over 300 ms
     * and, on a worker thread, starts ClipService, calls disconnectBoard and unbinds. After 300
     * ms, the length of the animation, board_select_closing is cleared and stopSelf is requested;
     * onDestroy then removes the window.
     */
    public void closeBoard() {
        if (!closing) {
            try {
                prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);
                SharedPreferences.Editor e = prefs.edit();
                e.putInt("listview_iti", clipScrollPos);
                e.putInt("memo_listview_iti", memoScrollPos);
                e.apply();
            } catch (Exception e) {
                e.getStackTrace();
            }
            closing = true;
            try {
                YoYo.with(Techniques.ZoomOut)
                        .duration(300)
                        .playOn(fullLayout);
            } catch (Exception e) {
                e.getStackTrace();
            }
            // The service start, disconnect and unbind run off the main thread; the delayed stop
            // below does not wait for them.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        startService(new Intent(getApplicationContext(), ClipService.class));
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        layerService.disconnectBoard();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        unbindLayerService();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            thread.start();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);
                        SharedPreferences.Editor e = prefs.edit();
                        e.putBoolean("board_select_closing", false);
                        e.apply();
                        stopSelf();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }, 300L);
        }
    }

    /**
     * Closes like dismissBoard but plays a zoom-in, writes hyoujityuu 0 with the scroll positions,
     * and starts BoardService2 again at 320 ms. That start is posted 20 ms after the stopSelf at
     * 300 ms, so the stop is queued first on the same looper.
     */
    public void restartBoard() {
        if (!closing) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);
                        SharedPreferences.Editor e = prefs.edit();
                        e.putInt("listview_iti", clipScrollPos);
                        e.putInt("memo_listview_iti", memoScrollPos);
                        e.putInt("hyoujityuu", 0);
                        e.apply();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        layerService.disconnectBoard();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        unbindLayerService();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            thread.start();
            closing = true;
            try {
                YoYo.with(Techniques.ZoomIn)
                        .duration(300)
                        .playOn(fullLayout);
            } catch (Exception e) {
                e.getStackTrace();
            }
            Handler stopHandler = new Handler();
            stopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);
                        SharedPreferences.Editor e = prefs.edit();
                        e.putBoolean("board_select_closing", false);
                        e.apply();
                        stopSelf();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }, 300L);
            Handler restartHandler = new Handler();
            restartHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        startService(new Intent(getApplicationContext(), BoardService2.class));
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }, 320L);
        }
    }

    /**
     * Requests the bind with BIND_AUTO_CREATE, which creates LayerService2 if it is not running;
     * serviceBound is set so that unbindLayerService can pair the bind.
     */
    void bindLayerService() {
        bindService(new Intent(this, LayerService2.class), layerConnection,
                BIND_AUTO_CREATE);
        serviceBound = true;
    }

    /**
     * The guard keeps unbindService from running twice, which Android rejects with
     * IllegalArgumentException; onDestroy and the close methods can both reach here.
     */
    void unbindLayerService() {
        if (serviceBound) {
            unbindService(layerConnection);
            serviceBound = false;
        }
    }

    /**
     * Same close steps as closeBoard without starting ClipService, plus hyoujityuu set to 0. The
     * check after the closing block runs on every call, even when closing was already set.
     */
    public void dismissBoard() {
        if (!closing) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);
                        SharedPreferences.Editor e = prefs.edit();
                        e.putInt("listview_iti", clipScrollPos);
                        e.putInt("memo_listview_iti", memoScrollPos);
                        e.putInt("hyoujityuu", 0);
                        e.apply();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        layerService.disconnectBoard();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        unbindLayerService();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            thread.start();
            closing = true;
            try {
                YoYo.with(Techniques.ZoomOut)
                        .duration(300)
                        .playOn(fullLayout);
            } catch (Exception e) {
                e.getStackTrace();
            }
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);
                        SharedPreferences.Editor e = prefs.edit();
                        e.putBoolean("board_select_closing", false);
                        e.apply();
                        stopSelf();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }, 300L);
        }
        // The activity Review opens only if reviewzumi3 is false and reviewtime3 is more than
        // 43200000 ms (12 hours) old. An unset reviewtime3 defaults to the current time, so it
        // never qualifies: now is not earlier than now minus 12 hours.
        if (!prefs.getBoolean("reviewzumi3", false)) {
            if (prefs.getLong("reviewtime3", System.currentTimeMillis()) < (System.currentTimeMillis() - 43200000)) {
                try {
                    Intent intent = new Intent(this, Review.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }
    }
}
