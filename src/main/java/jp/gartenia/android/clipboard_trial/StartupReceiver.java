/*
 * Handles a broadcast by starting the app's background parts from the "swipe" preferences; the
 * intent's action is not checked. If "clip_notifi" is true (the default), it starts LayerService2.
 * Otherwise it starts NotifiPhantomService with the extra "hyouji" set to true. Each service is
 * started in the foreground on Android 8 (O) and above. Separately, if "small_button_hyoujityuu"
 * is true, it launches FromStartupUpdateActivity on O and above, or starts ClipService on older
 * versions.
 */
package jp.gartenia.android.clipboard_trial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class StartupReceiver extends BroadcastReceiver {

    Context context = null;
    private SharedPreferences prefs = null;

    public void onReceive(Context context, Intent intent) {

        try{
            // The field is overwritten on every broadcast, so it holds only the latest context.
            this.context = context;
            prefs = context.getSharedPreferences("swipe", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            // Read with default true; the check below is its negation, so exactly one of the two
            // services is started per broadcast.
            if (prefs.getBoolean("clip_notifi", true)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On O and above, a service started this way must call startForeground within
                    // the system's time limit or the system stops it.
                    this.context.startForegroundService(new Intent(this.context.getApplicationContext(), LayerService2.class));
                } else {
                    this.context.startService(new Intent(this.context.getApplicationContext(), LayerService2.class));
                }
            }
            if(!prefs.getBoolean("clip_notifi", true)){
                try {Intent intent2;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent2 = new Intent(this.context.getApplicationContext(), NotifiPhantomService.class);
                        // The "hyouji" extra is always true here; NotifiPhantomService receives it
                        // on both version branches.
                        intent2.putExtra("hyouji", true);
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.context.startForegroundService(intent2);
                    } else {
                        intent2 = new Intent(this.context.getApplicationContext(), NotifiPhantomService.class);
                        intent2.putExtra("hyouji", true);
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.context.startService(intent2);
                    }
                } catch (Exception e) { e.getStackTrace(); }
            }


            try {
                // Defaults to false, so this step is skipped unless the flag was stored as true.
                if (prefs.getBoolean("small_button_hyoujityuu", false)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent intent2;
                        // Starting an activity from a receiver's non-activity context requires
                        // FLAG_ACTIVITY_NEW_TASK, which is set on the next line.
                        intent2 = new Intent(this.context.getApplicationContext(), FromStartupUpdateActivity.class);
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.context.startActivity(intent2);
                    } else {
                        this.context.startService(new Intent(this.context.getApplicationContext(), ClipService.class));
                    }
                }
            } catch (Exception e) { e.getStackTrace(); }

        } catch (Exception e) { e.getStackTrace(); }

    }
}
