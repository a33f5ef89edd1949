/*
 * Handles Firebase Cloud Messaging for the app. A message with a data payload enqueues a one-time
 * MyWorker job, and a notification payload with a body is shown as a local notification that opens
 * WebViewActivity. Refreshed tokens are saved to private shared preferences, where the static
 * getStoredToken reads them back for any context. Both payload checks run on the same message, so
 * one message can both schedule work and post a notification.
 */
package com.lanvofen.app.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanvofen.app.R;
import com.lanvofen.app.WebViewActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Logs only the sender; the payload is logged in the branches below.
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // The payload itself is not passed to the worker; each data message only enqueues a
            // new request.
            scheduleJob();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            String messageBody = remoteMessage.getNotification().getBody();

            // A notification payload without a body posts nothing.
            if (remoteMessage.getNotification().getBody() != null) {
                sendNotification(messageBody);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");

        // The token is stored under "fb" in the private "_" preferences, where getStoredToken
        // reads it. Each refresh overwrites it, and apply() writes asynchronously.
        SharedPreferences pref = getSharedPreferences("_", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("fb", token).apply();
    }

    public static String getStoredToken(Context _context) {
        SharedPreferences prefs = _context.getSharedPreferences("_", Context.MODE_PRIVATE);
        // Returns the literal "empty" when no token has been saved yet, such as before onNewToken
        // first runs.
        return prefs.getString("fb", "empty");
    }
    /**
     * Schedule async work using WorkManager.
     */
    private void scheduleJob() {
        // No constraints or input data are set, so the request can run as soon as WorkManager
        // allows.
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MyWorker.class)
                .build();
        WorkManager.getInstance(this).beginWith(work).enqueue();
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendRegistrationToServer(String token) {
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);

        // The same id is used for the builder and for the channel created below, so the
        // notification lands on that channel.
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_onesignal_large_icon_default))
                        .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                        .setColor(getColor(R.color.colorPrimary))
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel name comes from the app name resource, at default importance.
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // With a fixed id, each new message replaces the previous notification instead of adding
        // another.
        notificationManager.notify(/* ID of notification */ 0, notificationBuilder.build());
    }
}
