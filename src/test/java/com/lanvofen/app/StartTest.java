package com.lanvofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvofen.app.host.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void launcherReachesTheWebAppWhichGetsItsStartCallbacks() {
        AppHost host = AppHost.launch();

        assertEquals(AppHost.WEB_APP_URL, org.robolectric.Shadows.shadowOf(host.webView).getLastLoadedUrl());
        List<String> callbacks = new ArrayList<>();
        for (AppHost.Reply reply : host.replies()) {
            callbacks.add(reply.callback);
        }
        assertTrue(callbacks.toString(), callbacks.contains("jsCallbackLoadingFinished"));
        assertTrue(callbacks.toString(), callbacks.contains("jsCallbackAppLaunched"));
    }
}
