/*
 * Stand-in for Firebase Messaging's RemoteMessage, which is not served here: a push message read
 * from a Bundle. "from" is the sender, "title" and "body" the notification part (none when both
 * are absent), and every other String entry goes into the data map.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    @SuppressWarnings("deprecation")
    public RemoteMessage(Bundle extras) {
        Map<String, String> map = new HashMap<>();
        String from = null, title = null, body = null;
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (!(value instanceof String)) continue;
                if (key.equals("from")) from = (String) value;
                else if (key.equals("title")) title = (String) value;
                else if (key.equals("body")) body = (String) value;
                else map.put(key, (String) value);
            }
        }
        this.from = from;
        this.data = Collections.unmodifiableMap(map);
        this.notification = (title == null && body == null) ? null : new Notification(title, body);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
