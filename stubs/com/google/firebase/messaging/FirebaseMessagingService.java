/*
 * Stand-in for Firebase Messaging's FirebaseMessagingService, which is not served here (it is a
 * push service). A start of the service is taken as one incoming message: the intent's extras
 * become a RemoteMessage (see there) that is handed to onMessageReceived, and the service then
 * stops itself as the real one does once its messages are handled. onNewToken is never called by
 * this stand-in; its default does nothing.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
