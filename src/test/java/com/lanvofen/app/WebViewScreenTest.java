/*
 * Tests the web view screen: loading and error overlays, reloads, the lifecycle callbacks sent to
 * the page, the back key, hiding the overlay, and copying bundled sounds. callbacks takes the
 * replies gathered so far and keeps their names, so each step checks only what it caused.
 * host.advance runs work posted with a delay before the checks.
 */
package com.lanvofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebViewClient;

import com.lanvofen.app.helper.FileHelper;
import com.lanvofen.app.host.AppHost;
import com.lanvofen.app.host.ShadowPageWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

public class WebViewScreenTest extends AppTest {

    private static List<String> callbacks(AppHost host) {
        List<String> names = new ArrayList<>();
        for (AppHost.Reply reply : host.replies()) {
            names.add(reply.callback);
        }
        return names;
    }

    private static int visibility(AppHost host, int id) {
        return host.activity.findViewById(id).getVisibility();
    }

    @Test
    public void loadingViewCoversThePageUntilItFinishes() {
        AppHost host = AppHost.launch();
        // The page client is taken from the shadow so page start and finish can be driven by hand.
        WebViewClient engine = shadowOf(host.webView).getWebViewClient();

        engine.onPageStarted(host.webView, AppHost.WEB_APP_URL, null);
        assertEquals(View.VISIBLE, visibility(host, R.id.loading_view));
        engine.onPageFinished(host.webView, AppHost.WEB_APP_URL);
        // Finishing hides the loading view, and no error view is shown.
        assertEquals(View.GONE, visibility(host, R.id.loading_view));
        assertEquals(View.GONE, visibility(host, R.id.loading_error_view));
    }

    @Test
    public void jsRefreshWebAppReloadsAndThePageIsToldAgainWhenItFinished() {
        AppHost host = AppHost.launch();
        // Launch callbacks are drained so only the refresh's replies remain.
        host.replies();

        host.send(command("JsRefreshWebApp", "cb"));
        host.advance(200);

        // Refreshing reloads once and tells the page only that loading finished.
        assertEquals(1, shadowOf(host.webView).getReloadInvocations());
        assertEquals(Arrays.asList("jsCallbackLoadingFinished"), callbacks(host));
    }

    @Test
    public void failedLoadShowsTheErrorViewWhoseRetryLoadsTheWebAppAgain() {
        // Set before launch, so the first load fails with this error.
        ShadowPageWebView.failNextLoad = "net::ERR_NAME_NOT_RESOLVED";
        AppHost host = AppHost.launch();
        assertEquals(View.VISIBLE, visibility(host, R.id.loading_error_view));
        assertEquals(View.GONE, visibility(host, R.id.loading_view));
        host.replies();

        // Retry hides the error view and loads the web app URL again.
        host.activity.findViewById(R.id.retry_webview_button).performClick();
        host.advance(200);

        assertEquals(View.GONE, visibility(host, R.id.loading_error_view));
        assertEquals(View.GONE, visibility(host, R.id.loading_view));
        assertEquals(AppHost.WEB_APP_URL, shadowOf(host.webView).getLastLoadedUrl());
        assertTrue(callbacks(host).contains("jsCallbackLoadingFinished"));
    }

    @Test
    public void lifecycleReachesThePageAsTheActivityStartsPausesStopsAndEnds() {
        AppHost host = AppHost.launch();
        List<String> started = callbacks(host);
        assertTrue(started.toString(), started.containsAll(Arrays.asList(
                "jsCallbackAppLaunched", "jsCallbackDidBecomeActive", "jsCallbackAppWillEnterForeground")));

        // Pausing then stopping sends resign-active and then background, in that order.
        host.controller.pause().stop();
        host.advance(200);
        assertEquals(Arrays.asList("jsCallbackAppWillResignActive", "jsCallbackAppDidEnterBackground"), callbacks(host));

        // Coming back sends become-active and then foreground.
        host.controller.start().resume();
        host.advance(200);
        assertEquals(Arrays.asList("jsCallbackDidBecomeActive", "jsCallbackAppWillEnterForeground"), callbacks(host));

        // Destroying the activity sends will-terminate.
        host.controller.pause().stop().destroy();
        host.advance(200);
        assertTrue(callbacks(host).contains("jsCallbackAppWillTerminate"));
    }

    @Test
    public void backKeyGoesToThePageAndJsPressBackButtonClosesTheApp() {
        AppHost host = AppHost.launch();
        host.replies();

        // The back key goes to the page and does not close the activity.
        host.activity.onBackPressed();
        host.advance(200);
        assertEquals(Arrays.asList("jsCallbackAppBackButtonPressed"), callbacks(host));
        assertFalse(host.activity.isFinishing());

        // Taken before closing, so its EventBus registration can be checked after destroy.
        WebViewClient page = shadowOf(host.webView).getWebViewClient();
        host.send(command("JsPressBackButton", "cb"));
        host.advance(200);
        // JsPressBackButton finishes the activity, and its reply is the first to come back.
        assertTrue(host.activity.isFinishing());
        assertEquals("cb", host.replies().get(0).callback);
        host.controller.pause().stop().destroy();
        // Destroying unregisters the page client from EventBus.
        assertFalse(EventBus.getDefault().isRegistered(page));
    }

    @Test
    public void jsHideLoadingScreenHidesTheOverlay() {
        AppHost host = AppHost.launch();
        // The overlay is shown first so that hiding it can be seen.
        host.activity.findViewById(R.id.loading_view).setVisibility(View.VISIBLE);

        host.send(command("JsHideLoadingScreen", "cb"));

        assertEquals(View.GONE, visibility(host, R.id.loading_view));
        assertEquals("[true]", host.reply("cb").params.toString());
    }

    @Test
    public void bundledSoundsAreCopiedToInternalStorageOnce() throws Exception {
        AppHost host = AppHost.launch();
        File intro = FileHelper.getInstance().getInternalFile("intro.mp3");
        File willkommen = FileHelper.getInstance().getInternalFile("willkommen.wav");
        // The bundled sounds are copied to internal storage at launch.
        assertTrue(intro.exists());
        assertTrue(willkommen.exists());
        // A File is returned even for a name that was not copied, and welcome.json is not among
        // the copies.
        assertNotNull(FileHelper.getInstance().getInternalFile("welcome.json"));
        assertFalse(FileHelper.getInstance().getInternalFile("welcome.json").exists());

        // A changed copy survives a restart, so files already present are not overwritten.
        Files.write(intro.toPath(), "changed by the app".getBytes());
        host.restart();
        assertEquals("changed by the app", new String(Files.readAllBytes(intro.toPath())));
    }
}
