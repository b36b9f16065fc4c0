/*
 * Each start makes sure BoardService2 is running, then hides the ClipService button if ClipService
 * is running. It does this by binding to ClipService, calling hideButton in the connection
 * callback, unbinding and stopping itself. On Android 10 and later it first broadcasts a close of
 * system dialogs and starts BoardService2 750 ms later. The bound flag links the bind made on a
 * worker thread to the unbind made in the callback, so unbindService runs at most once per bind.
 */
package jp.gartenia.android.clipboard_trial;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

public class NotifiTapService extends Service {

    /**
     * Filled from the LocalBinder once the connection completes and cleared on disconnect. It is
     * only used inside the callback.
     */
    private ClipService clipService;
    /**
     * Written on the worker thread that bindClipService runs on and read in the connection
     * callback on the main thread. volatile keeps that write visible across the two threads.
     */
    private volatile boolean bound = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // The connection is used once: hideButton, then an immediate unbind, so
                // ClipService is held only for this call.
                clipService = ((ClipService.LocalBinder) service).getService();
                clipService.hideButton();
                unbindClipService();
            } catch (Exception e) {
                e.getStackTrace();
            };
            // stopSelf has its own try, so the service still stops when hideButton or the unbind
            // throws.
            try {
                stopSelf();
            } catch (Exception e) {
                e.getStackTrace();
            };
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            clipService = null;
        }
    };

    /**
     * Walks every running service and matches BoardService2 by its fully qualified class name. Any
     * failure in the lookup counts as not running, which leads to a fresh start.
     */
    private boolean isBoardServiceRunning() {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for(RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if(BoardService2.class.getName().equals(service.service.getClassName())){
                    return true;
                }
            }
        } catch (Exception e) {e.getStackTrace();}

        return false;
    }

    /**
     * Same scan as isBoardServiceRunning, but for ClipService. Its result decides between binding
     * and stopping at once.
     */
    private boolean isClipServiceRunning(){
        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for(RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)){
                if(ClipService.class.getName().equals(service.service.getClassName())){
                    return true;
                }
            }
        } catch (Exception e) { e.getStackTrace(); }
        return false;
    }
    void bindClipService(){
        Intent intent = new Intent(this, ClipService.class);
        // bound is set before the bind, so unbindClipService inside the callback sees it as true.
        bound = true;
        bindService(intent,serviceConnection, Context.BIND_AUTO_CREATE);
    }
    /**
     * The guard makes a second call a no-op, so the same connection is never unbound twice.
     */
    void unbindClipService(){
        if(bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    public NotifiTapService() {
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
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // BoardService2 is started only when it is not already listed as running.
        if(!isBoardServiceRunning()){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                try {
                    sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                } catch (Exception e){e.getStackTrace();}
                // The Handler is created on the main thread that runs onStartCommand, so the
                // delayed start also runs there, 750 ms after the close-dialogs broadcast.
                new Handler().postDelayed(new Runnable() { public void run() {
                    startService(new Intent(getApplicationContext(),BoardService2.class));
                } }, 750);
            }else {
                startService(new Intent(getApplicationContext(), BoardService2.class));
            }
        }
        if(isClipServiceRunning()){
            // The bind is issued from a new thread. Its callback still arrives on the main thread,
            // where the unbind and stopSelf happen.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        bindClipService();
                    }catch(Exception e){e.getStackTrace();}
                }
            }).start();
        } else {
            // With no button to hide, nothing is left to do and the service stops.
            stopSelf();
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated to redo the
        // hide.
        return START_NOT_STICKY;
    }
}
