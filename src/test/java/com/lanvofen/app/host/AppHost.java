package com.lanvofen.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lanvofen.app.HypnoApplication;
import com.lanvofen.app.HypnoWebView;
import com.lanvofen.app.R;
import com.lanvofen.app.SplashActivity;
import com.lanvofen.app.WebViewActivity;
import com.lanvofen.app.api.ApiExecutor;
import com.lanvofen.app.api.FirebaseAPI;
import com.lanvofen.app.helper.ActivityHelper;
import com.lanvofen.app.helper.ConnectionHelper;
import com.lanvofen.app.helper.DownloadHelper;
import com.lanvofen.app.helper.FileHelper;
import com.lanvofen.app.helper.MediaStoreHelper;
import com.lanvofen.app.helper.MusicHelper;
import com.lanvofen.app.helper.PermisionHelper;
import com.lanvofen.app.helper.ProgressUpdater;
import com.lanvofen.app.helper.RecordHelper;
import com.lanvofen.app.helper.StateHelper;
import com.lanvofen.app.service.MusicService;
import com.lanvofen.app.shop.BillingHelper;

import java.io.IOException;
import java.lang.reflect.Field;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays Android's part for the app under Robolectric (launching its activities, advancing the main
 * looper, binding MusicService as the system binds it) and the web page's part (sending bridge
 * commands, reading the scripts that the app runs in the page).
 */
public class AppHost {

    public static final String WEB_APP_URL = "https://cards.webapp.example";

    /** One script run in the page: the callback's name and its decoded methodParameters. */
    public static class Reply {
        public final String callback;
        public final JSONArray params;

        Reply(String callback, JSONArray params) {
            this.callback = callback;
            this.params = params;
        }

        @Override
        public String toString() {
            return callback + " " + params;
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<MusicService> musicService;
    public ActivityController<WebViewActivity> controller;
    public WebViewActivity activity;
    public HypnoWebView webView;
    private int scriptsRead = ShadowPageWebView.SCRIPTS.size();

    /** Starts the app from its launcher, through the splash screen. */
    public static AppHost launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.setClassName("com.lanvofen.app", SplashActivity.class.getName());
        return launch(launcher);
    }

    public static AppHost launch(Intent splashIntent) {
        AppHost host = new AppHost();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup();
        host.advance(2000);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        splash.pause().stop().destroy();
        host.open(next);
        return host;
    }

    /** Starts WebViewActivity with this intent, as the system does for a link. */
    public static AppHost launchWebView(Intent intent) {
        AppHost host = new AppHost();
        host.open(intent);
        return host;
    }

    private void open(Intent intent) {
        bindMusicService();
        controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        activity = controller.get();
        webView = (HypnoWebView) ((ViewGroup) activity.findViewById(R.id.webview)).getChildAt(0);
        advance(1000);
    }

    private void bindMusicService() {
        if (musicService == null) {
            musicService = Robolectric.buildService(MusicService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, MusicService.class), musicService.get().onBind(new Intent(app, MusicService.class)));
        }
    }

    /** The page calls the bridge with each command's JSON, one after the other. */
    public void send(String... commandJsons) {
        HypnoWebView bridge = (HypnoWebView) shadowOf(webView).getJavascriptInterface("NJSBridge");
        for (String commandJson : commandJsons) {
            bridge.postMessage(commandJson);
        }
        idle();
    }

    /**
     * The user answers the app's last permission request, as the system then tells the activity.
     */
    public void answerPermissionRequest(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /**
     * Waits, while the main looper runs, for a reply that matches; work on other threads (download
     * polling) goes on meanwhile. Other replies read on the way are dropped.
     */
    public Reply await(Predicate<Reply> wanted) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            advance(50);
            for (Reply reply : replies()) {
                if (wanted.test(reply)) {
                    return reply;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("No such reply within 10 s");
    }

    /** The host's DownloadManager, which plays the transfers. */
    public ShadowHostDownloadManager downloads() {
        return Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** The DownloadManager id of the transfer that the app asked for under this file name. */
    public long downloadId(String fileName) {
        ShadowHostDownloadManager downloads = downloads();
        for (long id = downloads.getRequestCount(); id >= 0; id--) {
            DownloadManager.Request request = downloads.getRequest(id);
            if (request != null && fileName.equals(shadowOf(request).getTitle().toString())) {
                return id;
            }
        }
        throw new AssertionError("No download of " + fileName);
    }

    /** Media decoding: the device can play this source, of this length. */
    public static void media(String source, int durationMillis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
    }

    /** Media decoding: the device finds no such source. */
    public static void noMedia(String source) {
        ShadowMediaPlayer.addException(DataSource.toDataSource(source), new IOException("No such file: " + source));
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The replies run in the page since the last call. */
    public List<Reply> replies() {
        List<Reply> replies = new ArrayList<>();
        while (scriptsRead < ShadowPageWebView.SCRIPTS.size()) {
            replies.add(decode(ShadowPageWebView.SCRIPTS.get(scriptsRead++)));
        }
        return replies;
    }

    /** The last reply to this callback since the last read, or null. */
    public Reply reply(String callback) {
        Reply found = null;
        for (Reply reply : replies()) {
            if (reply.callback.equals(callback)) {
                found = reply;
            }
        }
        return found;
    }

    public static Reply decode(String script) {
        int open = script.indexOf("('");
        String payload = script.substring(open + 2, script.lastIndexOf("')"));
        String json = new String(Base64.decode(payload, Base64.DEFAULT), StandardCharsets.UTF_8);
        try {
            json = URLDecoder.decode(json, "UTF-8");
            return new Reply(script.substring(0, open), new JSONObject(json).getJSONArray("methodParameters"));
        } catch (Exception e) {
            throw new IllegalStateException("Not a reply: " + script, e);
        }
    }

    /** The process ends and starts again: the app starts anew, with what it stored. */
    public AppHost restart() {
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        forgetProcessState();
        ((HypnoApplication) app).onCreate();
        return launch();
    }

    /**
     * What a process holds in its statics ends with it. Robolectric keeps one class loader for all
     * tests, so a test's end, or a restart, forgets them here.
     */
    public static void forgetProcessState() {
        stopDownloadPolling();
        setStatic(EventBus.class, "defaultInstance", null);
        for (Class<?> singleton : new Class<?>[] {ApiExecutor.class, ActivityHelper.class, ConnectionHelper.class,
                DownloadHelper.class, FileHelper.class, MediaStoreHelper.class, MusicHelper.class, PermisionHelper.class,
                ProgressUpdater.class, RecordHelper.class, StateHelper.class, BillingHelper.class}) {
            setStatic(singleton, "instance", null);
        }
        setStatic(SplashActivity.class, "PRESENTED", false);
        HypnoWebView.CALL_INIT_FUNCTION = false;
        WebViewActivity.AD_MOB_INITIALIZATION_STATUS = null;
        WebViewActivity.WEBVIEW_ACTIVITY = null;
        HypnoApplication.mainActivity = null;
        HypnoApplication.REFERER_URL = null;
        FirebaseAPI.requestNotificationPermissionCommand = null;
        BillingHelper.PurchaseID = null;
        BillingHelper.OrderID = null;
    }

    /** A test's end: besides the process, the outside services forget this install. */
    public static void forgetEverything() {
        forgetProcessState();
        BillingClient.reset();
        setStatic(FirebaseMessaging.class, "instance", null);
        setStatic(FirebaseAnalytics.class, "instance", null);
        ShadowPageWebView.failNextLoad = null;
    }

    /** The process's download polling threads end with it. */
    private static void stopDownloadPolling() {
        try {
            Field instance = ProgressUpdater.class.getDeclaredField("instance");
            instance.setAccessible(true);
            ProgressUpdater updater = (ProgressUpdater) instance.get(null);
            if (updater == null) {
                return;
            }
            Field watched = ProgressUpdater.class.getDeclaredField("fileInfos");
            Field running = ProgressUpdater.class.getDeclaredField("runningProgressUpdates");
            watched.setAccessible(true);
            running.setAccessible(true);
            Map<Long, Boolean> polling = (Map<Long, Boolean>) running.get(updater);
            boolean pollingGoesOn = !((List<?>) watched.get(updater)).isEmpty() || !polling.isEmpty();
            while (pollingGoesOn) {
                // A thread just started registers itself first.
                Thread.sleep(100);
                for (Long id : new ArrayList<>(polling.keySet())) {
                    updater.stopProgressUpdate(id);
                }
                Thread.sleep(600);
                pollingGoesOn = polling.containsValue(Boolean.TRUE);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClassName("com.lanvofen.app", WebViewActivity.class.getName());
    }
}
