/*
 * Shows a small overlay button at the left of the screen that slides in and hides itself 5 seconds
 * after the latest start. Tapping it starts a web search for the "current_clip_text" string in the
 * shared "swipe" preferences. The first start, marked by inflater still being null, builds the
 * window and view; later starts only reset the countdown and snap the button back. handler carries
 * both the pending hideRunnable and the delayed stopSelf it posts, so clearing its queue cancels
 * either one. Without overlay permission a start only stops the service, and onDestroy removes the
 * overlay view.
 */
package jp.gartenia.android.clipboard_trial;

import android.app.SearchManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class QuickSearchService extends Service {

    private SharedPreferences prefs = null;
    private Handler handler;
    /**
     * Added to the window once, on the first start, and removed in onDestroy. If it was never
     * added, removeView throws there and the exception is caught.
     */
    View overlayView = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;
    LayoutInflater inflater = null;
    Point screenSize = null;
    /**
     * Becomes true only when the entry slide starts, 100 ms after the view is added. A repeat
     * start before that leaves the button to that pending slide-in.
     */
    boolean animationShown = false;
    ImageView quickImage;

    /**
     * Below API 23 the check is skipped and the field keeps its default of true.
     */
    public void checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canDrawOverlays = Settings.canDrawOverlays(this);
        }
    }
    boolean canDrawOverlays = true;

    public QuickSearchService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            windowManager.removeView(overlayView);
        } catch (Exception e) { e.getStackTrace(); }
    }

    /**
     * Slides the button out over 200 ms, then stops the service after the same 200 ms so the
     * animation ends before onDestroy removes the view. The stop goes through handler, so a new
     * start within those 200 ms cancels it.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            YoYo.with(Techniques.SlideOutLeft).duration(200).playOn(quickImage);
            handler.postDelayed(new Runnable() {
                public void run() {
                    stopSelf();
                }
            }, 200);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkOverlayPermission();
        if (canDrawOverlays == true) {

            prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);

            // inflater is assigned only in this branch, so it serves as the first-start marker.
            if (inflater == null) {

                try {
                    windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

                    Display display = windowManager.getDefaultDisplay();
                    screenSize = new Point();
                    display.getSize(screenSize);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                inflater = LayoutInflater.from(this);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // API 26+ needs TYPE_APPLICATION_OVERLAY, and older versions use
                    // TYPE_SYSTEM_ALERT. NOT_TOUCH_MODAL passes touches outside the button to the
                    // windows behind, and NOT_FOCUSABLE keeps key input away from the overlay.
                    layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                }else{
                    layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                }
                layoutParams.gravity = Gravity.LEFT|Gravity.CENTER;
                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                overlayView = inflater.inflate(R.layout.quick_search, null);
                windowManager.addView(overlayView, layoutParams);
                quickImage = (ImageView)overlayView.findViewById(R.id.quick_img);
                try{
                    handler = new Handler();
                }catch (Exception e){e.getStackTrace();}
                try {
                    // A zero-length slide-out puts the button off screen at once, so the 100 ms
                    // slide-in starts from hidden.
                    YoYo.with(Techniques.SlideOutLeft).duration(0).playOn(quickImage);
                    // Posted on a separate Handler, not handler, so removeCallbacksAndMessages on
                    // a repeat start does not cancel this slide-in.
                    new Handler().postDelayed(new Runnable() { public void run() {
                        YoYo.with(Techniques.SlideInLeft).duration(400).playOn(quickImage);
                        animationShown = true;
                    } }, 100);

                    try{
                        // First 5 second countdown. Each repeat start clears it and posts a new
                        // one.
                        handler.postDelayed(hideRunnable,5000);
                    }catch (Exception e){e.getStackTrace();}

                } catch (Exception e) { e.getStackTrace(); }

                quickImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // A tap cancels the countdown and posts the hide with no delay. The
                            // button slides out and the service stops 200 ms later while the
                            // search opens.
                            handler.removeCallbacks(hideRunnable);
                        } catch (Exception e) { e.getStackTrace();}
                        try{
                            try {
                                handler.postDelayed(hideRunnable,0);
                            }catch(Exception e){e.getStackTrace();}

                            try{
                                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                                // If no clip text was saved, the search starts with an empty
                                // query.
                                intent.putExtra(SearchManager.QUERY, prefs.getString("current_clip_text", ""));
                                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity
                                // from a service.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }catch (Exception e){e.getStackTrace();}
                        } catch (Exception e) { e.getStackTrace(); }
                    }
                });
            } else {
                try {
                    // On a repeat start, cancel the pending hide or stop, snap the button back
                    // into view once its entry animation has run, and restart the 5 second
                    // countdown.
                    handler.removeCallbacksAndMessages(null);
                } catch (Exception e) { e.getStackTrace(); }
                try {
                    // Before the entry animation has started, the slide-in still pending on the
                    // other Handler will show the button, so none is played here.
                    if(animationShown == true){
                        YoYo.with(Techniques.SlideInLeft).duration(0).playOn(quickImage);
                    }
                    try {
                        handler.postDelayed(hideRunnable, 5000);
                    } catch (Exception e) { e.getStackTrace(); }
                } catch (Exception e) { e.getStackTrace(); }
            }
        } else {
            // With no overlay permission nothing is added to the window. onDestroy's removeView
            // then fails and is caught.
            stopSelf();
        }
        return START_NOT_STICKY;
    }
}
