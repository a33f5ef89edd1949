/*
 * Static bridge between JavaScript commands and Firebase Cloud Messaging: it reports the
 * notification permission state with the stored token, subscribes and unsubscribes topics, and
 * keeps the pending permission-request command in a static field. Topic calls run only when
 * ReachabilityAPI reports internet access, and their Firebase tasks only log the outcome. The
 * command-based variants reply true as soon as a request is started, before Firebase finishes, so
 * true means only that a topic parameter was read.
 */
package com.lanvofen.app.api;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lanvofen.app.HypnoApplication;
import com.lanvofen.app.model.JsCommand;
import com.lanvofen.app.model.NativeCommand;
import com.lanvofen.app.service.MyFirebaseMessagingService;

public class FirebaseAPI {
    public static String FCMToken;
    /**
     * Holds the latest permission-request command; each request replaces it, and nothing in this
     * class replies to it.
     */
    public static NativeCommand requestNotificationPermissionCommand;


    public static void requestNotificationPermission(NativeCommand nativeCommand) {
        FirebaseAPI.requestNotificationPermissionCommand = nativeCommand;
        HypnoApplication.mainActivity.askNotificationPermission();
    }


    /**
     * Reads the token saved through MyFirebaseMessagingService instead of asking FirebaseMessaging
     * for a fresh one.
     */
    public static String getFCMToken() {
        return MyFirebaseMessagingService.getStoredToken(HypnoApplication.hypnoApplication.getApplicationContext());
    }


    public static void getNotificationStatus(NativeCommand cmd) {
        JsCommand jsCommand = cmd.getJsCommand();
        String token = getFCMToken();
        boolean status = true;
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // versions always report true; the reply is [status, token].
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(HypnoApplication.mainActivity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                status = true;
            }else{
                status = false;
            }
        }

        jsCommand.getParams().add(status);
        jsCommand.getParams().add(token);
        executeCommand(jsCommand);

    }

    public static void subscribeToTopic(String topic) {
        // When offline nothing is requested and nothing is logged, and no retry is scheduled.
        if (ReachabilityAPI.isInternetReachable()) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            String msg = "Subscribed " + topic;
                            // The outcome is only logged; callers are never told whether Firebase
                            // accepted the change.
                            if (!task.isSuccessful()) {
                                msg = "Subscribe failed for " + topic;
                            }
                            Log.d("LANVOFEN", msg);
                        }
                    });
        }
    }

    public static void unsubscribeToTopic(String topic) {
        if (ReachabilityAPI.isInternetReachable()) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            String msg = "Unsubscribed from " + topic;
                            if (!task.isSuccessful()) {
                                msg = "Unsubscribe failed for " + topic;
                            }
                            Log.d("LANVOFEN", msg);
                        }
                    });
        }
    }

    /**
     * The topic name comes from MiscAPI.getDeviceLanguageForTopic.
     */
    public static void subscribeToLanguageGroup() {
        subscribeToTopic(MiscAPI.getDeviceLanguageForTopic());
    }

    /**
     * Replies false only when reading the parameter throws, e.g. an empty parameter array or a
     * non-String value; otherwise replies true, even when offline and nothing is subscribed.
     */
    public static void subscribeToTopic(NativeCommand cmd) {
        JsCommand jsCommand = cmd.getJsCommand();
        String topic;
        try {
            topic = (String) cmd.methodParameters[0];
        } catch (Exception e) {
            jsCommand.getParams().add(false);
            executeCommand(jsCommand);
            return;
        }

        subscribeToTopic(topic);
        jsCommand.getParams().add(true);
        executeCommand(jsCommand);
    }

    /**
     * Same reply rules as subscribeToTopic: false only if the topic parameter cannot be read,
     * otherwise true at once.
     */
    public static void unsubscribeToTopic(NativeCommand cmd) {
        JsCommand jsCommand = cmd.getJsCommand();
        String topic;
        try {
            topic = (String) cmd.methodParameters[0];
        } catch (Exception e) {
            jsCommand.getParams().add(false);
            executeCommand(jsCommand);
            return;
        }
        unsubscribeToTopic(topic);
        jsCommand.getParams().add(true);
        executeCommand(jsCommand);
    }

    /**
     * Every reply in this class passes through here to the ApiExecutor singleton.
     */
    private static void executeCommand(JsCommand jsCommand) {
        ApiExecutor.getInstance().executeCommand(jsCommand);
    }

}
