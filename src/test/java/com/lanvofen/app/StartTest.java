/*
 * Tests app start: a launch loads the web app URL and sends the page its loading-finished and
 * launched callbacks, and the splash opens the web view only after its delay while in the
 * foreground.
 */
package com.lanvofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanvofen.app.host.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTest {

    @Test
    public void launcherReachesTheWebAppWhichGetsItsStartCallbacks() {
        AppHost host = AppHost.launch();

        assertEquals(AppHost.WEB_APP_URL, org.robolectric.Shadows.shadowOf(host.webView).getLastLoadedUrl());
        List<String> callbacks = new ArrayList<>();
        for (AppHost.Reply reply : host.replies()) {
            callbacks.add(reply.callback);
        }
        // The callback list is the failure message, showing what did arrive.
        assertTrue(callbacks.toString(), callbacks.contains("jsCallbackLoadingFinished"));
        assertTrue(callbacks.toString(), callbacks.contains("jsCallbackAppLaunched"));
    }

    @Test
    public void splashLeftWithinItsDelayOpensTheWebViewOnlyOnceTheUserReturns() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).setClassName("com.lanvofen.app", SplashActivity.class.getName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // The host is only used to move the clock; the splash is started separately.
        AppHost host = new AppHost();

        // The splash is left before its delay ends; 2000 ms later nothing has been started.
        splash.pause().stop();
        host.advance(2000);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        // Back in the foreground, the delay runs again and starts WebViewActivity exactly once.
        splash.restart().resume();
        host.advance(2000);
        assertEquals(WebViewActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
