/*
 * Hands push messages to MyFirebaseMessagingService as plain service intents played by Phone, then
 * reads back the notifications it posted. A message with a title and body must post one
 * notification that opens MainActivity and stays after the service stops; a message with only data
 * must post none. The token test calls the service directly and checks the log.
 */
package jp.gartenia.android.clipboard_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Push messages as the messaging client hands them to the app's service. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    @Test
    public void messagePostsANotificationThatOpensMainAndOutlivesTheServiceADataOnlyOnePostsNone() {
        Phone phone = new Phone();
        // The message fields travel as intent extras, in the shape the messaging client hands them
        // to the service.
        phone.app.startService(new Intent(phone.app, MyFirebaseMessagingService.class).putExtra("from", "sender")
                .putExtra("title", "New version").putExtra("body", "Try it now").putExtra("campaign", "7"));
        phone.run();
        Notification notification = phone.notifications().get(0);
        assertEquals("New version", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Try it now", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The service stopped itself after handling, yet the notification is still there.
        assertNull(phone.service(MyFirebaseMessagingService.class));

        // No title and no body, so nothing is posted and the count stays 1.
        phone.app.startService(new Intent(phone.app, MyFirebaseMessagingService.class).putExtra("campaign", "8"));
        phone.run();
        assertEquals(1, phone.notifications().size());
    }

    @Test
    public void newTokenIsLogged() {
        // Built outside Phone. Only onCreate runs before onNewToken.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-1");
        assertTrue(ShadowLog.getLogsForTag("MyFirebaseMsgService").stream()
                .anyMatch(log -> log.msg.equals("Refreshed token: token-1")));
    }
}
