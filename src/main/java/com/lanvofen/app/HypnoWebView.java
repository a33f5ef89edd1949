package com.lanvofen.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvofen.app.model.EventType;
import com.lanvofen.app.model.JsCommand;
import com.lanvofen.app.model.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The web app's view. The page sends bridge commands as JSON through NJSBridge.postMessage, and
 * the app's replies run in the page as the scripts of executeJsCommand events.
 */
public class HypnoWebView extends WebView {

    /**
     * Raised before a load or reload; the first load that finishes afterwards tells the page that
     * the app is ready (hypnoWebViewInitFinished) and clears it.
     */
    public static boolean CALL_INIT_FUNCTION = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final HypnoWebViewClient hypnoWebViewClient;

    public HypnoWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        hypnoWebViewClient = new HypnoWebViewClient(this);
        setWebViewClient(hypnoWebViewClient);
        addJavascriptInterface(this, "NJSBridge");
    }

    /**
     * Called by the page on the web view's own thread; the command reaches the bridge on the main
     * thread.
     */
    @JavascriptInterface
    public void postMessage(final String commandJson) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new MessageEvent(EventType.jsCommandReceived, commandJson));
            }
        });
    }

    public void registerForEvents() {
        EventBus.getDefault().register(hypnoWebViewClient);
    }

    public void unregisterForEvents() {
        EventBus.getDefault().unregister(hypnoWebViewClient);
    }

    public static class HypnoWebViewClient extends WebViewClient {

        private final HypnoWebView webView;

        public HypnoWebViewClient(HypnoWebView webView) {
            this.webView = webView;
        }

        /**
         * Replies may be posted from any thread, and the page is only called on the main thread.
         */
        @Subscribe
        public void onEventMainThread(MessageEvent event) {
            if (event.getType() == EventType.executeJsCommand) {
                final String script = ((JsCommand) event.getPayLoad()).description();
                if (script == null) {
                    return;
                }
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    webView.evaluateJavascript(script, null);
                } else {
                    webView.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.evaluateJavascript(script, null);
                        }
                    });
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            EventBus.getDefault().post(new MessageEvent(EventType.hypnoWebViewLoadStarted));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            EventBus.getDefault().post(new MessageEvent(EventType.hypnoWebViewLoadSuccess));
            if (CALL_INIT_FUNCTION) {
                CALL_INIT_FUNCTION = false;
                EventBus.getDefault().post(new MessageEvent(EventType.hypnoWebViewInitFinished));
            }
        }

        /** Called for the page itself, not for the resources that it loads. */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            EventBus.getDefault().post(new MessageEvent(EventType.hypnoWebViewLoadError, description));
        }
    }
}
