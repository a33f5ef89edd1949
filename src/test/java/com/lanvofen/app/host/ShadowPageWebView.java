/*
 * Shadows WebView so that loads and reloads drive the app's WebViewClient and the host can read
 * the scripts. loadUrl and reload each post one engine load to the main looper. That load calls
 * onPageStarted, then onReceivedError when failNextLoad is set, then onPageFinished, and these
 * callbacks run only when the looper is idled or advanced. evaluateJavascript appends each script
 * to SCRIPTS, which AppHost reads from its own position and decodes.
 */
package com.lanvofen.app.host;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web engine's part under Robolectric: each load or reload reaches the web view client as the
 * engine reports it (started, then an error if one was asked for, then finished), and every script
 * that the app runs in the page is kept in order.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {

    /**
     * The list is static, so it is shared by every web view in the class loader. It is
     * synchronized so that appends and the host's reads by index can come from different threads.
     * It is never cleared here, so each reader keeps its own position.
     */
    public static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<>());
    /** When set, the next load fails with this description. */
    public static String failNextLoad;

    /**
     * The WebView being shadowed, passed to the client callbacks as the view they report on.
     */
    @RealObject
    private WebView realWebView;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        engineLoads(url);
    }

    @Implementation
    @Override
    protected void reload() {
        super.reload();
        // A reload reports the last loaded URL as the page that loads again.
        engineLoads(getLastLoadedUrl());
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        super.evaluateJavascript(script, resultCallback);
        SCRIPTS.add(script);
    }

    private void engineLoads(String url) {
        // The load is posted rather than called, so its callbacks arrive after loadUrl returns,
        // once the main looper runs.
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            // With no client set yet, the load passes without any callback.
            if (client == null) {
                return;
            }
            client.onPageStarted(realWebView, url, null);
            // failNextLoad is read and cleared together, so one setting fails exactly one load and
            // the load after it finishes normally.
            String error = failNextLoad;
            failNextLoad = null;
            if (error != null) {
                // The error is reported for the main frame as a host lookup failure with the given
                // description; onPageFinished still follows it.
                client.onReceivedError(realWebView, mainFrameRequest(url), new WebResourceError() {
                    @Override
                    public int getErrorCode() {
                        return WebViewClient.ERROR_HOST_LOOKUP;
                    }

                    @Override
                    public CharSequence getDescription() {
                        return error;
                    }
                });
            }
            client.onPageFinished(realWebView, url);
        });
    }

    private static WebResourceRequest mainFrameRequest(String url) {
        // A GET for the main frame with no redirect, gesture or headers.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
