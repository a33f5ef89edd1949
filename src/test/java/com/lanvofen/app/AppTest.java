package com.lanvofen.app;

import com.lanvofen.app.host.AppHost;
import com.lanvofen.app.host.ShadowHostDownloadManager;
import com.lanvofen.app.host.ShadowPageWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app under Robolectric with the host's web engine; each test starts a fresh install. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPageWebView.class, ShadowHostDownloadManager.class})
public abstract class AppTest {

    @After
    public void forgetInstall() {
        AppHost.forgetEverything();
    }

    /** The page sends a command with the callback "cb"; the reply's parameters. */
    protected static String answer(AppHost host, String method, Object... params) {
        host.send(command(method, "cb", params));
        return host.reply("cb").params.toString();
    }

    /** A bridge command as the page writes it. */
    protected static String command(String method, String callback, Object... params) {
        try {
            return new org.json.JSONObject().put("methodName", method).put("methodParameters", new JSONArray(params))
                    .put("jsCallback", callback).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
