/*
 * Drives the Firebase messaging service directly. A new token must land in the session as the
 * device token, and a data message must post a notification. The notification is checked for its
 * channel, which must also exist in the notification manager. Its text must be the message title,
 * and its content intent must open MainActivity.
 */
package com.obvelix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.obvelix.activities.MainActivity;
import com.obvelix.fcm.MyFirebaseMessagingService;
import com.obvelix.utils.ObvelixSession;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTest {

    @Test
    public void aNewTokenIsStoredAndAMessageNotifiesOnItsChannel() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Called directly, as the messaging library would when a token is issued.
        service.onNewToken("token-7");
        assertEquals("token-7", ObvelixSession.getInstance(app).getDeviceToken());

        Bundle data = new Bundle();
        data.putString("title", "New call: 123 BROADWAY");
        // The message carries only a data bundle with a title key, built without any network.
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(MyFirebaseMessagingService.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        assertEquals(MyFirebaseMessagingService.NOTIFICATION_CHANNEL_ID,
                manager.getNotificationChannel(notification.getChannelId()).getId());
        assertEquals("New call: 123 BROADWAY", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
