package jp.gartenia.android.clipboard_trial;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Turns incoming push messages into a notification that opens MainActivity.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    NotificationCompat.Builder notificationBuilder;


    @Override
    public void onNewToken(String token) {
        Log.d("MyFirebaseMsgService", "Refreshed token: " + token);
        sendRegistrationToServer(token);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // The notification is built only when getData() is non-empty and the message has a
        // notification part. Its title and text come from getNotification().getTitle() and
        // getNotification().getBody().
        if (remoteMessage.getData().size() > 0 && remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());

            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }

        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }


    private void sendRegistrationToServer(String token) {
    }

    private void sendNotification(String title, String messageBody) {
        Log.v("log_check", "sendNotification");
        int requestCode = 0;
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward and closes the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT makes the tap intent usable only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId = "my_channel_id_03";

        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setSmallIcon(R.drawable.small_button_icon); // 通知アイコンを設定
        notificationBuilder.setContentTitle(title); // 通知のタイトルを設定
        notificationBuilder.setContentText(messageBody); // 通知文を設定
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri); // 通知音を設定
        notificationBuilder.setContentIntent(pendingIntent); // 通知をタップしたときのIntentを指定

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Oreo(API 26, Android 8.0)以上だと NotificationChannel が必要
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not reset it. Its settings stay as first
            // created.
            NotificationChannel channel = new NotificationChannel(channelId, "message", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Posted under id 6521, so each new message replaces the previous one; it stays after the
        // service stops.
        notificationManager.notify(6521, notificationBuilder.build());
    }

}
