/*
 * Checks that the launch link is answered once and that links arriving later are pushed to
 * jsCallbackDeepLink. The answer is the path and the query pairs.
 */
package com.lanvofen.app;

import static org.junit.Assert.assertEquals;

import com.lanvofen.app.host.AppHost;

import org.junit.Test;

public class DeepLinkTest extends AppTest {

    @Test
    public void launchLinkIsAnsweredOnce() {
        AppHost host = AppHost.launchWebView(AppHost.link("https://cards.webapp.example/open?x=1"));

        host.send(command("JsGetInitialDeepLink", "cb"));
        // The path segment "open" and the query x=1 come back as [name, value] pairs.
        assertEquals("[\"open\",[[\"x\",\"1\"]]]", host.reply("cb").params.toString());
        host.send(command("JsGetInitialDeepLink", "cb"));
        // The launch link is used up, so the second answer is empty.
        assertEquals("[]", host.reply("cb").params.toString());
    }

    @Test
    public void laterLinksReachThePage() {
        AppHost host = AppHost.launch();
        host.replies();

        host.controller.newIntent(AppHost.link("https://cards.webapp.example/share?card=7&from=mail"));
        host.idle();
        assertEquals("[\"share\",[[\"card\",\"7\"],[\"from\",\"mail\"]]]", host.reply("jsCallbackDeepLink").params.toString());

        host.controller.newIntent(AppHost.link("https://cards.webapp.example/cards/7?x=1"));
        host.idle();
        // The path "cards/7" is answered as UNDEFINED, but its query pairs are still sent.
        assertEquals("[\"UNDEFINED\",[[\"x\",\"1\"]]]", host.reply("jsCallbackDeepLink").params.toString());
    }
}
