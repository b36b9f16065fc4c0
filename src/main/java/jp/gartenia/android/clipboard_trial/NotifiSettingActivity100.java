/*
 * Opens the system notification settings for one channel of this app, or for the whole app when
 * the channel id is null, and then finishes at once. onCreate passes the same channel id that
 * PermissionAutobackService gives its foreground notification, whose tap opens this activity.
 */
package jp.gartenia.android.clipboard_trial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

public class NotifiSettingActivity100 extends Activity {

    public void openChannelSettings(String channelId, Context context) {
        Intent intent = new Intent();
        // The API 28+ branch matches the API 26 branch except for FLAG_ACTIVITY_NEW_TASK. That
        // flag lets context.startActivity run when the context is not an activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if(channelId == null) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            }else{
                intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            }
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(channelId == null) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            }else{
                intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            }
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        }
        // Below API 26 the intent has neither action nor component, so startActivity throws.
        // onCreate's catch absorbs that and the activity still finishes.
        context.startActivity(intent);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{
            openChannelSettings("my_channel_id_01",this);
        }catch (Exception e){e.getStackTrace();}

        finish();

    }
}
