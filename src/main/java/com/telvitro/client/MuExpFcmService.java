/*
 * Shows incoming Firebase Cloud Messaging pushes as system notifications that open
 * GameBootstrapActivity. It keeps the device subscribed to the "all" topic and passes registration
 * tokens to the game through MuNativeActivity.deliverPushToken. init sets up the notification
 * channel and the subscription, deliverTokenToGame fetches the current token asynchronously, and
 * onNewToken handles later token changes.
 */
package com.telvitro.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MuExpFcmService extends FirebaseMessagingService {
    public static final String CHANNEL_ID = "muexp_news";
    private static final String CHANNEL_NAME = "MuExp";
    private static final String TOPIC_ALL = "all";
    private static final String TAG = "MuExpPush";

    /**
     * Re-subscribes to the topic whenever a new token arrives, then forwards that token.
     */
    @Override
    public void onNewToken(String token) {
        Log.i(TAG, "new FCM token");
        FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_ALL);
        MuNativeActivity.deliverPushToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The title defaults to the channel name and the body to empty text.
        String title = CHANNEL_NAME;
        String body = "";
        RemoteMessage.Notification n = message.getNotification();
        if (n != null) {
            if (n.getTitle() != null) title = n.getTitle();
            if (n.getBody() != null) body = n.getBody();
        }
        // Data-payload keys override the notification fields when both are present.
        Map<String, String> data = message.getData();
        if (data != null) {
            if (data.containsKey("title")) title = data.get("title");
            if (data.containsKey("body")) body = data.get("body");
        }
        showNotification(getApplicationContext(), title, body);
    }

    public static void init(Context ctx) {
        ensureChannel(ctx);
        FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_ALL);
    }

    /**
     * The token arrives later on a callback; failures are only logged.
     */
    public static void deliverTokenToGame() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null)
                MuNativeActivity.deliverPushToken(task.getResult());
            else
                Log.w(TAG, "getToken failed", task.getException());
        });
    }

    static void ensureChannel(Context ctx) {
        // Notification channels exist only from API 26, so older versions skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // An existing channel is not recreated, so repeated calls do nothing further.
        if (nm == null || nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("MuExp news and events");
        nm.createNotificationChannel(ch);
    }

    static void showNotification(Context ctx, String title, String body) {
        ensureChannel(ctx);
        Intent launch = new Intent(ctx, GameBootstrapActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, which is updated in place.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(ctx, CHANNEL_ID)
            : new Notification.Builder(ctx);

        b.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pi);

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Masking the current time to 31 bits keeps the id non-negative and usually distinct, so
        // each push shows as its own notification instead of replacing the previous one.
        if (nm != null) nm.notify((int) (System.currentTimeMillis() & 0x7FFFFFFF), b.build());
    }
}
