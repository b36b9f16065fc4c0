/*
 * Runs as a foreground service under a minimum-priority notification whose tap opens
 * NotifiSettingActivity100, and passes its "hyouji" extra on to LayerService2. onStartCommand
 * copies the extra into showLayer. startNotification then creates the channel, builds the
 * notification, calls startForeground and starts LayerService2 with the same value.
 */
package jp.gartenia.android.clipboard_trial;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class NotifiPhantomService extends Service {
	/**
	 * Must match the channel created in startNotification, or from Android O the notification is
	 * not shown.
	 */
	String channelId = "my_channel_id_01";
	NotificationManager notificationManager;
	NotificationCompat.Builder notificationBuilder;
	Intent settingIntent;
	boolean showLayer = false;

	public void startNotification() {
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// IMPORTANCE_MIN keeps the notification out of the status bar. Creating a channel that
			// already exists only updates its name and description, so repeated starts reuse it.
			NotificationChannel channel = new NotificationChannel(channelId,getString(R.string.ff2),NotificationManager.IMPORTANCE_MIN);
			channel.setDescription(getString(R.string.ff3));
			channel.enableLights(false);
			channel.setLightColor(Color.RED);
			channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
			channel.enableVibration(false);
			channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);
		}
		try {
			notificationBuilder = null;
			settingIntent = null;
		} catch (Exception e) {
			e.getStackTrace();
		}
		notificationBuilder = new NotificationCompat.Builder(this,channelId);
		notificationBuilder.setWhen(0);
		notificationBuilder.setSmallIcon(R.drawable.small_button_icon); // アイコン
		notificationBuilder.setPriority(Notification.PRIORITY_MIN); // Oreo以下の場合はこれで調整
		notificationBuilder.setContentTitle(getString(R.string.ff4)); //１番上の行の文字
		notificationBuilder.setContentText(getString(R.string.ff5));  //２番目の行の文字

		settingIntent = new Intent(getApplicationContext(),NotifiSettingActivity100.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),0,settingIntent,0);
		notificationBuilder.setContentIntent(pendingIntent);

		// Id 999 is reused on every start, so the single foreground notification is replaced, not
		// duplicated.
		startForeground(999, notificationBuilder.build());


		// The two branches differ only in the extra, so LayerService2 always gets hyouji equal to
		// showLayer.
		if (showLayer){
			Intent intent = new Intent(getApplicationContext(),LayerService2.class);
			intent.putExtra("hyouji",true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(intent);
		}

		if (!showLayer){
			Intent intent = new Intent(getApplicationContext(),LayerService2.class);
			intent.putExtra("hyouji",false);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(intent);
		}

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
	public int onStartCommand(Intent intent, int flags, int startId) {

		boolean show = intent.getBooleanExtra("hyouji",false);

		if (show){
			showLayer = true;
		}
		if (!show){
			showLayer = false;
		}

		startNotification();

		// After a process kill the service is not recreated, so onStartCommand is not called again
		// with a null intent.
		return Service.START_NOT_STICKY;
	}

	public void onDestroy() {
		super.onDestroy();
		// Passing true also removes the foreground notification.
		stopForeground(true);
	}

}
