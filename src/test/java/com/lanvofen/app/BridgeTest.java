/*
 * Checks the bridge's failures and timing. A command without a callback, with an unknown method or
 * with broken JSON answers on jsCallbackAPIError. An exception thrown by a handler reaches both
 * that callback and the command's own callback. Replies sent while a page load is under way wait
 * until the load has finished.
 */
package com.lanvofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import com.lanvofen.app.host.AppHost;

import java.util.List;

import org.junit.Test;

public class BridgeTest extends AppTest {

    @Test
    public void commandsThatCannotBeServedReachTheApiErrorCallback() {
        AppHost host = AppHost.launch();
        // Reading the replies here empties them, so only replies to the commands below are
        // counted.
        host.replies();

        host.send("{\"methodName\":\"JsGetOS\",\"methodParameters\":[]}");
        List<AppHost.Reply> replies = host.replies();
        assertEquals(1, replies.size());
        assertEquals("jsCallbackAPIError [\"JsGetOS\",\"ERR_API_MISSING_JS_CALLBACK\"]", replies.get(0).toString());

        host.send("");
        // An empty message has no method name and no callback, and both are reported.
        assertEquals("[\"ERR_API_UNKOWN_METHOD_NAME\",\"ERR_API_MISSING_JS_CALLBACK\"]", host.reply("jsCallbackAPIError").params.toString());

        host.send("{\"methodName\": JsGetOS");
        AppHost.Reply unparsable = host.reply("jsCallbackAPIError");
        assertEquals("ERR_API_UNKOWN_METHOD_NAME", unparsable.params.opt(0));
        // The second entry carries the parse error's text, whatever its wording.
        assertTrue(unparsable.params.optString(1).length() > 0);
    }

    @Test
    public void handlerExceptionReachesTheApiErrorAndTheCommandsCallback() {
        AppHost host = AppHost.launch();
        host.replies();

        host.send(command("JsOpenAlert", "onAlert", "Title", "Message", new String[] {"a", "b", "c", "d"}));

        List<AppHost.Reply> replies = host.replies();
        assertEquals("jsCallbackAPIError [\"JsOpenAlert\",\"Maximum 3 buttons on Android\"]", replies.get(0).toString());
        // The API error comes first, then the command's callback with ERR_API_EXCEPTION and the
        // same message.
        assertEquals("onAlert [\"ERR_API_EXCEPTION\",\"Maximum 3 buttons on Android\"]", replies.get(1).toString());
    }

    @Test
    public void repliesWaitUntilThePageHasLoaded() {
        AppHost host = AppHost.launch();
        WebViewClient engine = shadowOf(host.webView).getWebViewClient();
        engine.onPageStarted(host.webView, AppHost.WEB_APP_URL, null);
        host.replies();

        host.send(command("JsGetOS", "onOS"));
        host.advance(1000);
        // A second after a load has started, the reply is still held back.
        assertNull(host.reply("onOS"));

        engine.onPageFinished(host.webView, AppHost.WEB_APP_URL);
        host.advance(100);
        assertEquals("[\"Android\"]", host.reply("onOS").params.toString());
    }
}
