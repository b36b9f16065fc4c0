/*
 * Repeats the startup steps only when the broadcast action is ACTION_MY_PACKAGE_REPLACED, which is
 * sent after this app has been updated. It starts LayerService2 or NotifiPhantomService based on
 * "clip_notifi" (default true). It then launches FromStartupUpdateActivity or ClipService if
 * "small_button_hyoujityuu" is true. The LayerService2 start is not wrapped in a try here, unlike
 * the other two steps, whose exceptions are caught and ignored.
 */
package jp.gartenia.android.clipboard_trial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class UpdateBroadcastReceiver extends BroadcastReceiver
{

    Context context = null;
    private SharedPreferences prefs = null;

    public void onReceive(Context context, Intent intent)
    {
        // Any other action reaching this receiver is ignored by the check below.
        String action = intent.getAction();
        // Overwritten on each broadcast, like the field in the startup receiver.
        this.context = context;
        prefs = context.getSharedPreferences("swipe", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // Default true; together with the negated check below, exactly one service is started.
            if (prefs.getBoolean("clip_notifi", true)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On O and above, the service has to enter the foreground itself shortly after
                    // this call.
                    this.context.startForegroundService(new Intent(this.context.getApplicationContext(), LayerService2.class));
                } else {
                    this.context.startService(new Intent(this.context.getApplicationContext(), LayerService2.class));
                }
            }

            if(!prefs.getBoolean("clip_notifi", true)){
                try {Intent intent2;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent2 = new Intent(this.context.getApplicationContext(), NotifiPhantomService.class);
                        // The "hyouji" flag is passed as true on both version branches.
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
                // Defaults to false, so nothing is relaunched unless the flag was stored as true.
                if (prefs.getBoolean("small_button_hyoujityuu", false)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent intent2;
                        // On O and above an activity is launched instead of ClipService;
                        // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not
                        // an activity.
                        intent2 = new Intent(this.context.getApplicationContext(), FromStartupUpdateActivity.class);
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.context.startActivity(intent2);
                    } else {
                        this.context.startService(new Intent(this.context.getApplicationContext(), ClipService.class));
                    }
                }
            } catch (Exception e) { e.getStackTrace(); }
        }

    }
}
