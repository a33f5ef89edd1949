/*
 * Tests push notifications: the permission and token flow, topic subscription, and how the
 * messaging service handles incoming messages. deliver starts the service with an intent as the
 * system would, so tokens and messages arrive without a network. Posted notifications are read
 * from the shadowed NotificationManager, and background jobs are read from WorkManager.
 */
package com.lanvofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanvofen.app.host.AppHost;
import com.lanvofen.app.service.MyFirebaseMessagingService;
import com.lanvofen.app.service.MyWorker;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTest {

    /** The system starts the messaging service with this intent. */
    private static void deliver(Intent intent) {
        // The class name is set so the intent reaches the app's own messaging service.
        intent.setClassName("com.lanvofen.app", MyFirebaseMessagingService.class.getName());
        // Flags 0 and start id 1 are passed to the service's start command.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static void newToken(String token) {
        // The system hands a new token to the service this way.
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, token));
    }

    private static NotificationManager notifications(AppHost host) {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void registeringAsksForNotificationsAndAnswersTheToken() {
        AppHost host = AppHost.launch();
        host.send(command("JsGetRemoteNotificationStatus", "cb"));
        // With no token yet, the status answers false and "empty".
        assertEquals("[false,\"empty\"]", host.reply("cb").params.toString());
        // The token arrives before registering, so the register reply can carry it.
        newToken("token-1");

        host.send(command("JsRegisterForRemoteNotifications", "cb"));
        // Registering asks for POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        host.answerPermissionRequest(true);
        // Once granted, the reply carries the token delivered earlier.
        assertEquals("[true,\"token-1\"]", host.reply("cb").params.toString());

        host.send(command("JsGetRemoteNotificationStatus", "cb"));
        assertEquals("[true,\"token-1\"]", host.reply("cb").params.toString());

        host.send(command("JsRegisterForRemoteNotifications", "cb"));
        // A second register answers right away with a single reply.
        assertEquals("[cb [true,\"token-1\"]]", host.replies().toString());
    }

    @Test
    public void deniedNotificationsAnswerFalse() {
        AppHost host = AppHost.launch();
        host.send(command("JsRegisterForRemoteNotifications", "cb"));
        host.answerPermissionRequest(false);
        // Denial answers a bare false, without a token.
        assertEquals("[false]", host.reply("cb").params.toString());
    }

    @Test
    public void topicsAreSubscribedAndUnsubscribed() {
        AppHost host = AppHost.launch();
        // Launching subscribes to the LANG_ENGLISH topic.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("LANG_ENGLISH"));

        host.send(command("JsSubcribeToFCMTopic", "cb", "news"));
        assertEquals("[true]", host.reply("cb").params.toString());
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("news"));

        host.send(command("JsUnsubcribeToFCMTopic", "cb", "news"));
        assertEquals("[true]", host.reply("cb").params.toString());
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("news"));

        // A topic that is not a string answers false.
        host.send(command("JsSubcribeToFCMTopic", "cb", 5));
        assertEquals("[false]", host.reply("cb").params.toString());
    }

    @Test
    public void noLanguageTopicWhileNotificationsAreOff() {
        // Notifications are turned off before launch, so not even the language topic is
        // subscribed.
        shadowOf((NotificationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        AppHost.launch();
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().isEmpty());
    }

    @Test
    public void messageWithABodyIsNotifiedAndItsTapOpensTheWebView() {
        AppHost host = AppHost.launch();
        deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtra(RemoteMessage.FROM, "sender")
                .putExtra(RemoteMessage.NOTIFICATION_TITLE, "New cards").putExtra(RemoteMessage.NOTIFICATION_BODY, "Three new cards"));

        Notification notification = shadowOf(notifications(host)).getNotification(0);
        // The notification is posted on the channel named in default_notification_channel_id.
        assertEquals(host.app.getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertEquals("Three new cards", shadowOf(notification).getContentText().toString());
        // The pending intent opens WebViewActivity when tapped.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), tap.getComponent().getClassName());

        // A message with a title but no body posts nothing, so the count stays at 1.
        deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtra(RemoteMessage.NOTIFICATION_TITLE, "No body"));
        assertEquals(1, shadowOf(notifications(host)).size());
    }

    @Test
    public void dataMessageRunsMyWorker() throws Exception {
        AppHost host = AppHost.launch();
        // A data-only message schedules MyWorker, tagged with its class name.
        deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtra("card", "7"));

        List<WorkInfo> work = null;
        // Work runs on background threads, so this polls up to 100 rounds, moving the clock and
        // sleeping 20 ms, until one job has succeeded.
        for (int i = 0; i < 100; i++) {
            host.advance(100);
            work = WorkManager.getInstance(host.app).getWorkInfosByTag(MyWorker.class.getName()).get();
            if (work.size() == 1 && work.get(0).getState() == WorkInfo.State.SUCCEEDED) {
                break;
            }
            Thread.sleep(20);
        }
        // If the polling ran out, this reports the last state seen.
        assertEquals(WorkInfo.State.SUCCEEDED, work.get(0).getState());
    }
}
