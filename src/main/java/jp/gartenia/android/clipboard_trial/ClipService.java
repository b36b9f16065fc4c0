/*
 * Puts a draggable floating button over other apps and, on a tap, starts BoardService2 and stops
 * itself. onStartCommand builds the overlay window once, restores its last saved position from the
 * "swipe" preferences and attaches a touch listener. That listener either drags the window or
 * treats the touch as a tap, and showButton then animates the button in. The listener, the
 * animations and onDestroy all share clipView, layoutParams and floatingButton, which exist only
 * after onStartCommand has built them. onDestroy clears the shown flag written at start and
 * removes the overlay window.
 */
package jp.gartenia.android.clipboard_trial;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class ClipService extends Service {

    /**
     * The button1 view inside clipView that the zoom animations play on; null until onStartCommand
     * has inflated the layout.
     */
    RelativeLayout floatingButton;
    /**
     * Set by the first tap; after that, moves no longer drag the window and further taps start
     * nothing.
     */
    boolean launching = false;
    /**
     * Root of the overlay window; added to windowManager in onStartCommand and removed in
     * onDestroy.
     */
    View clipView = null;
    WindowManager windowManager = null;
    /**
     * Window parameters whose x and y are offsets from the screen centre because gravity is
     * CENTER; the drag code edits them in place and pushes them with updateViewLayout.
     */
    WindowManager.LayoutParams layoutParams = null;
    /**
     * Also serves as the built-once marker: onStartCommand creates the overlay only while this is
     * still null.
     */
    LayoutInflater inflater = null;
    Point screenSize = null;
    private SharedPreferences prefs = null;


    /**
     * Plays a 200 ms zoom-out on the button and schedules stopSelf 200 ms out, so the service
     * stops about as the animation ends and onDestroy then removes the window. new Handler() binds
     * to the calling thread's looper, so this must be called from a thread that has one, such as
     * the main thread.
     */
    public void hideButton() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    YoYo.with(Techniques.ZoomOut)
                            .duration(200)
                            .playOn(floatingButton);
                } catch (Exception e) {
                    e.getStackTrace();
                }

            }
        }, 10);


        // Second runnable on its own timer; both delays count from the moment hideButton is
        // called.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                stopSelf();

            }
        }, 200);
    }


    /**
     * Posts the work with a 1 ms delay so it runs on a later pass of the looper, after the
     * onStartCommand that called it has finished adding the window and finding floatingButton.
     */
    public void showButton() {



        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Made visible first, so the zoom-in has a view to draw on.
                floatingButton.setVisibility(View.VISIBLE);

                YoYo.with(Techniques.ZoomIn)
                        .duration(200)
                        .playOn(floatingButton);
            }
        }, 1);


    }


    /**
     * Hands out a LocalBinder, through which a client bound in the same process gets this service
     * object.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returning true asks the system to call onRebind, which does nothing here, when clients bind
     * again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    /**
     * Binder that gives bound clients direct access to the running ClipService instance.
     */
    public class LocalBinder extends Binder {
        ///Activityとのやり取りを行うメソッドを実定義
        ClipService getService() {
            return ClipService.this;
        }
    }

    private final IBinder binder = new LocalBinder();


    @Override
    public void onCreate() {
        super.onCreate();


    }

    /**
     * Each cleanup step has its own try, so a failure in one does not skip the other, for example
     * when prefs is still null because onStartCommand never ran.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            SharedPreferences.Editor editor = prefs.edit();
            // Undoes the true written in onStartCommand, so other readers of "swipe" see the
            // button as gone.
            editor.putBoolean("small_button_hyoujityuu", false);
            editor.apply();
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            windowManager.removeView(clipView);
        } catch (Exception e) {
            e.getStackTrace();
        }

    }

    /**
     * START_NOT_STICKY: if the system kills the process, it does not recreate the service on its
     * own.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        try {

            // Same preference file name as the other code here, so the flags and saved position
            // written below are shared with it.
            prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);

            // Written from a short-lived thread; apply itself does not block on disk either way.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("hyoujityuu", 7);
                        editor.apply();

                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }).start();

            try {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("small_button_hyoujityuu", true);
                editor.apply();
            } catch (Exception e) {
                e.getStackTrace();
            }


            // Guards against a second start command while the service is running. That command
            // still rewrites the flags above, but no second overlay is added.
            if (inflater == null) {

                try {
                    inflater = LayoutInflater.from(this);

                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                    windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    Display disp = windowManager.getDefaultDisplay();
                    screenSize = new Point();
                    disp.getSize(screenSize);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {

                    // From API 26 overlay windows must use TYPE_APPLICATION_OVERLAY, and older
                    // versions use TYPE_SYSTEM_ALERT. FLAG_NOT_FOCUSABLE leaves key input with the
                    // app below, and FLAG_NOT_TOUCH_MODAL lets touches outside the button reach
                    // that app.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        layoutParams = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                PixelFormat.TRANSLUCENT);
                    } else {
                        layoutParams = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                PixelFormat.TRANSLUCENT);
                    }
                    // With CENTER gravity an offset of (0, 0) puts the button in the middle of the
                    // screen, which is where it appears when no position has been saved.
                    layoutParams.gravity = Gravity.CENTER;
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                    windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
                } catch (Exception e) {
                    e.getStackTrace();
                }


                try {
                    // レイアウトファイルから　View のインスタンスを生成
                    clipView = inflater.inflate(R.layout.clip_detail, null);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    // The view must be added before updateViewLayout below, which works only on a
                    // view already attached to the window manager.
                    windowManager.addView(clipView, layoutParams);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                    floatingButton = (RelativeLayout) clipView.findViewById(R.id.button1);
                    ImageView buttonImage = (ImageView) clipView.findViewById(R.id.img1);

                } catch (Exception e) {
                    e.getStackTrace();
                }

                //SharedPreferences位置記憶
                if (prefs.contains("params_x")) {
                    layoutParams.x = prefs.getInt("params_x", 0);
                    layoutParams.y = prefs.getInt("params_y", 0);
                    windowManager.updateViewLayout(clipView, layoutParams);
                }

                // 移動処理
                clipView.setOnTouchListener(new View.OnTouchListener() {
                    // Window offset and raw screen coordinates captured at ACTION_DOWN; every move
                    // and release is measured against these.
                    private int startParamX, startParamY;
                    private float startRawX, startRawY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {

                            case MotionEvent.ACTION_DOWN:

                                // タッチダウン時の View とタッチ位置の座標を記録
                                startParamX = layoutParams.x;
                                startParamY = layoutParams.y;
                                // Raw coordinates are relative to the screen, so they do not shift
                                // as the window itself moves under the finger, which keeps the
                                // drag delta steady.
                                startRawX = event.getRawX();
                                startRawY = event.getRawY();
                                return true;

                            case MotionEvent.ACTION_MOVE:
                                // 移動した分、View の表示座標が変わるようにする
                                if (!launching) {
                                    // 20 px slop before the window follows the finger. Example:
                                    // down at (100, 100) and now at (115, 110), both deltas are
                                    // within 20 and nothing moves. At (125, 100) the x delta is
                                    // 25, so x becomes startParamX + 25 and y stays startParamY +
                                    // 0.
                                    if (Math.abs(event.getRawX() - startRawX) > 20 || Math.abs(event.getRawY() - startRawY) > 20) {

                                        layoutParams.x = startParamX + (int) (event.getRawX() - startRawX);
                                        layoutParams.y = startParamY + (int) (event.getRawY() - startRawY);

                                        windowManager.updateViewLayout(clipView, layoutParams);
                                    }
                                }
                                return true;

                            case MotionEvent.ACTION_UP:
                                // The same 20 px test splits a release into a drag end, which
                                // saves the position, and a tap, which launches. After a drag from
                                // offset (0, 0) released 25 px to the right, params_x becomes 25
                                // and params_y 0.
                                if (Math.abs(event.getRawX() - startRawX) > 20 || Math.abs(event.getRawY() - startRawY) > 20) {

                                    try {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putInt("params_x", startParamX + (int) (event.getRawX() - startRawX));
                                        editor.putInt("params_y", startParamY + (int) (event.getRawY() - startRawY));
                                        editor.apply();
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }

                                } else {

                                        // launching stops a second tap inside the 200 ms window
                                        // from starting BoardService2 again.
                                        if (!launching) {
                                            launching = true;

                                            //削除アニメーション
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    YoYo.with(Techniques.ZoomOut)
                                                            .duration(200)
                                                            .playOn(floatingButton);
                                                }
                                            }, 1);

                                            //メインサービス起動
                                            try {
                                                startService(new Intent(getApplicationContext(), BoardService2.class));
                                            } catch (Exception e) {
                                                e.getStackTrace();
                                            }

                                            // Stops after the 200 ms zoom-out so the button
                                            // disappears with the animation; onDestroy then
                                            // removes the window.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        stopSelf();
                                                    } catch (Exception e) {
                                                        e.getStackTrace();
                                                    }
                                                }
                                            }, 200);
                                        }


                                }

                                // Down, move and up are consumed even when nothing changes, so the
                                // rest of the gesture keeps coming to this listener.
                                return true;

                            default:
                                break;
                        }
                        // Other actions, such as a cancel, are not handled and save no position.
                        return false;
                    }
                });


                showButton();

                new Thread(new Runnable() {
                    public void run() {
                        try {
                            SharedPreferences.Editor editor = prefs.edit();
                            // Reset only when the overlay is first built, not on repeat start
                            // commands.
                            editor.putBoolean("muki_kirikaetyuu2", false);
                            editor.apply();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }).start();


            }

        }catch (Exception e) {
            e.getStackTrace();
        }

        return START_NOT_STICKY;
    }

}
