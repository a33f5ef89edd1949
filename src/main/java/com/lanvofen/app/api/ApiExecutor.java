/*
 * Holds JavaScript commands until the web view reports a finished load, then posts each one as an
 * executeJsCommand event on EventBus. The single, lazily created instance tracks load state from
 * the web view's load events and passes those events on to WebViewActivity when that activity is
 * set. A load error counts as finished, so waiting commands are still sent.
 */
package com.lanvofen.app.api;

import android.os.Handler;
import android.util.Log;

import com.lanvofen.app.WebViewActivity;
import com.lanvofen.app.model.EventType;
import com.lanvofen.app.model.JsCommand;
import com.lanvofen.app.model.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ApiExecutor {
    private static ApiExecutor instance = null;
    private Handler handler;
    private int COMMAND_RETRY_DELAY_MILLIS = 100;
    private boolean webViewFinishedLoad;

    private ApiExecutor() {
        handler = new Handler();
        webViewFinishedLoad = false;

        EventBus.getDefault().register(this);
    }

    public static ApiExecutor getInstance() {
        // Not synchronized. The first caller's thread must have a Looper, because the
        // constructor's new Handler() binds to that thread and every retry runs there.
        return (instance == null) ? instance = new ApiExecutor() : instance;
    }

    @Subscribe
    public void onEventMainThread(MessageEvent event) {

        if (event.getType() == EventType.hypnoWebViewLoadSuccess) {
            Log.i("LANVOFEN", "ApiExecutor - hypnoWebViewLoadSuccess");
            if (WebViewActivity.WEBVIEW_ACTIVITY != null) {
                WebViewActivity.WEBVIEW_ACTIVITY.onPageFinished();
            }

            webViewFinishedLoad = true;
        } else if (event.getType() == EventType.hypnoWebViewLoadStarted) {
            Log.i("LANVOFEN", "ApiExecutor - hypnoWebViewLoadStarted");
            if (WebViewActivity.WEBVIEW_ACTIVITY != null) {
                WebViewActivity.WEBVIEW_ACTIVITY.onPageStarted();
            }

            webViewFinishedLoad = false;
        } else if (event.getType() == EventType.hypnoWebViewLoadError) {
            Log.i("LANVOFEN", "ApiExecutor - hypnoWebViewLoadError");
            if (WebViewActivity.WEBVIEW_ACTIVITY != null) {
                WebViewActivity.WEBVIEW_ACTIVITY.onPageError();
            }

            webViewFinishedLoad = true;
        }

        // Checked separately from the chain above. The loading-finished callback goes through
        // executeCommand, so it is held until a load has finished.
        if (event.getType() == EventType.hypnoWebViewInitFinished) {

            executeCommand(new JsCommand("jsCallbackLoadingFinished"));

        }
    }

    public void executeCommand(final JsCommand jsCommand) {

        // Commands that arrive before the load finishes poll every 100 ms with no limit. For
        // example, one queued 250 ms before load success is tried at 0, 100 and 200 ms and is
        // posted at 300 ms.
        if (webViewFinishedLoad) {
            EventBus.getDefault().post(new MessageEvent(EventType.executeJsCommand, jsCommand));
        } else {
            executeDelayed(jsCommand);
        }
    }

    private void executeDelayed(final JsCommand jsCommand) {
        handler.postDelayed(new Runnable() {
            public void run() {
                executeCommand(jsCommand);
            }
        }, COMMAND_RETRY_DELAY_MILLIS);

    }
}
