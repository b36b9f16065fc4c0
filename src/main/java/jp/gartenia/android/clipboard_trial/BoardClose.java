/*
 * Short-lived service that closes the board held by BoardService2. Each start binds to
 * BoardService2 if it is not already bound. Once the connection arrives, it sets the shared
 * board_select_closing preference. 100 ms later it calls closeBoard, unbinds and stops itself.
 */
package jp.gartenia.android.clipboard_trial;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

public class BoardClose extends Service {
    private SharedPreferences prefs = null;

    private BoardService2 boardService;
    private boolean bound = false;
    private ServiceConnection boardConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                BoardService2.LocalBinder binder = (BoardService2.LocalBinder) service;
                boardService = binder.getService();
                {
                    // prefs is assigned in onStartCommand before the bind is requested, so it is
                    // set by the time this callback runs.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("board_select_closing", true);
                    editor.apply();
                }
                // closeBoard, the unbind and stopSelf run together 100 ms later on the main
                // thread, so the binding lasts until the board has been closed.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        boardService.closeBoard();
                        unbindBoardService();
                        stopSelf();
                    }
                }, 100);
            } catch (Exception e1) {
                e1.getStackTrace();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            boardService = null;
        }
    };
    void bindBoardService() {
        Intent serviceIntent = new Intent(this, BoardService2.class);
        bindService(serviceIntent, boardConnection, Context.BIND_AUTO_CREATE);
        bound = true;
    }
    void unbindBoardService() {
        if (bound) {
            unbindService(boardConnection);
            bound = false;
        }
    }


    /**
     * Has no methods; a client binding to this service gets only an opaque token.
     */
    public class LocalBinder extends Binder {
    }
    private final IBinder binder = new LocalBinder();
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    @Override
    public void onRebind(Intent intent) {
    }
    /**
     * Returning true makes the system call onRebind, which is empty here, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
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
        prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
        try {
            if(!bound){bindBoardService();}
        } catch (Exception e1) {
            e1.getStackTrace();
        }
        return START_NOT_STICKY;
    }
}
