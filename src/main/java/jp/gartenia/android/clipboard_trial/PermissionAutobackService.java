/*
 * Runs as a foreground service that checks PermissionChecker every 700 ms until accessibility
 * access is reported enabled. It then stops polling, sets "auto_paste" in the shared "swipe"
 * preferences if the "access" extra was true, and brings MainActivity to the front. onStartCommand
 * posts the notification, cancels any earlier timer, reads the "access" and "access0" extras, and
 * starts polling only if either is true. The Timer ticks on its own thread but hands each check to
 * a main-thread Handler, so the check, the preference write and the activity launch all happen on
 * the main thread.
 */
package jp.gartenia.android.clipboard_trial;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

import permissionlib.PermissionChecker;

public class PermissionAutobackService extends Service {

    /**
     * Created in startPolling on the thread that calls it, the main thread via onStartCommand. It
     * moves each timer tick onto that thread.
     */
    Handler handler;
    /**
     * At most one timer runs. onStartCommand cancels the previous one before polling again, a
     * successful check cancels it, and onDestroy cancels whatever is left.
     */
    Timer timer;
    Intent settingsIntent;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    private SharedPreferences prefs = null;
    /**
     * Static, so the latest result is held by the class rather than by one service instance.
     */
    static boolean accessibilityEnabled;
    /**
     * The same id that NotifiSettingActivity100 opens the settings for.
     */
    String channelId = "my_channel_id_01";
    /**
     * Only this flag leads to the "auto_paste" write. accessFallback starts polling too, but on
     * success it only reopens MainActivity.
     */
    boolean accessGranted = false;
    boolean accessFallback = false;

    //フォアグランドサービス開始
    @SuppressLint("ResourceAsColor")
    public void startForegroundNotification(){
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_MIN together with PRIORITY_MIN below keeps the required foreground
            // notification as unobtrusive as the system allows.
            NotificationChannel notificationChannel = new NotificationChannel( channelId, getString(R.string.ff2), NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setDescription(getString(R.string.ff3));
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(android.graphics.Color.RED);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        try{
            notificationBuilder = null;
            settingsIntent = null;
        }catch (Exception e){e.getStackTrace();}
        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setWhen(0);
        notificationBuilder.setSmallIcon(R.drawable.small_button_icon);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setContentTitle(getString(R.string.ff4));
            notificationBuilder.setContentText(getString(R.string.ff5));
            // Tapping the notification opens NotifiSettingActivity100, which jumps to this
            // channel's settings page.
            settingsIntent = new Intent(getApplicationContext(),NotifiSettingActivity100.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, settingsIntent, 0);
            notificationBuilder.setContentIntent(pendingIntent);
        }
        // A fixed id of 999 means each repeat start replaces the same notification instead of
        // adding another.
        startForeground(999, notificationBuilder.build());
    }

    public PermissionAutobackService() { }

    //ポーリング開始
    public void startPolling() {
        try{
            handler = new Handler();
            timer = new Timer();
            // Delay 0 and period 700: the first check runs right away, then every 700 ms until
            // cancelled.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if (isAccessibilityEnabled() == true){
                                    // The timer is cancelled before MainActivity is launched, so
                                    // later ticks do not launch it again.
                                    if(timer != null){
                                        timer.cancel();
                                        timer= null;
                                    }
                                    if(accessGranted == true){
                                        SharedPreferences.Editor ed = prefs.edit();
                                        ed.putBoolean("auto_paste", true);
                                        ed.apply();
                                    }
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    // FLAG_ACTIVITY_NEW_TASK is needed because the launch comes
                                    // from a service context, not an activity.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            }catch (Exception e){e.getStackTrace();}
                        }
                    });
                }
            },0,700);
        }catch (Exception e ){e.getStackTrace();}
    }

    public boolean isAccessibilityEnabled() {
        // The result is stored in the static field as well as returned.
        accessibilityEnabled = PermissionChecker.isAccessEnabled(this, null);
        return accessibilityEnabled;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            if(timer != null){
                timer.cancel();
                timer= null;
            }
        }catch (Exception e){e.getStackTrace();}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Prefs are fetched again on every start, not only in onCreate.
        prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }
        if(timer != null){
            timer.cancel();
            timer= null;
        }
        accessGranted = intent.getBooleanExtra("access" , false);
        accessFallback = intent.getBooleanExtra("access0" , false);
        // With neither flag set, no polling starts, but the foreground notification posted above
        // stays up.
        if(accessGranted == true || accessFallback == true) {
            startPolling();
        }
        return START_NOT_STICKY;
    }
}
