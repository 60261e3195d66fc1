/*
 * Receives Firebase Cloud Messaging callbacks and turns each incoming data message into a local
 * notification. A new registration token is stored in ObvelixSession. A message's data map goes
 * through sendNotification, which uses its "title" entry as the notification text and posts on a
 * single channel, created on Android 8 and later. Tapping the notification opens MainActivity in a
 * fresh task.
 */
package com.obvelix.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obvelix.R;
import com.obvelix.activities.MainActivity;
import com.obvelix.utils.ObvelixSession;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Used both as the builder's channel and as the id of the channel created in sendNotification,
     * so the two must stay equal.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "1111";

    /**
     * Called when a new FCM token is generated; stores it in the session.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        ObvelixSession session = ObvelixSession.getInstance(getApplicationContext());
        session.setDeviceToken(token);
    }
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "Notification Message Body: " + remoteMessage.getData());
        // Only the data payload is used; a message with no "title" key gives a notification with
        // null content text.
        sendNotification(remoteMessage.getData());
    }



    private void sendNotification(Map<String, String> messageBody) {
        String message;
        String type;

        message = messageBody.get("title");
        type = messageBody.get("type");
        int since = (int) System.currentTimeMillis();

        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK replaces any existing task of the app, so a tap always lands on
        // a new MainActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 is shared by every notification, so with FLAG_UPDATE_CURRENT they all
        // hold the same PendingIntent.
        PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(this,NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setChannelId(NOTIFICATION_CHANNEL_ID)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setAutoCancel(true)
                .setContentIntent(pending);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notiBuilder.setColor(Color.RED);
            notiBuilder.setSmallIcon(R.mipmap.logo);
        } else {
            notiBuilder.setSmallIcon(R.mipmap.logo);
        }

        Random random = new Random();
        // nextInt(8999) yields 0 to 8998, so ids run from 1000 to 9998; a repeated id replaces the
        // earlier notification if it is still shown.
        int notificationId = random.nextInt(9999 - 1000) + 1000;

        // From Android 8 a notification to a channel that does not exist is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);

        notificationManagerCompat.notify(notificationId,notiBuilder.build());
    }
}
