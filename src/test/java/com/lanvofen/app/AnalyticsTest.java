/*
 * Checks that analytics events reach Firebase with their parameters, and that the stored tracking
 * settings switch platforms off and on. AppsFlyer changes take effect at once; Firebase changes
 * take effect only at the next start. It also checks the typed parameters of native events and the
 * referrer added to download events. The logged helper reads Firebase's recorded events by name.
 */
package com.lanvofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanvofen.app.host.AppHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class AnalyticsTest extends AppTest {

    /**
     * A later event with the same name replaces an earlier one in the map.
     */
    private static Map<String, Bundle> logged(AppHost host) {
        Map<String, Bundle> events = new HashMap<>();
        for (FirebaseAnalytics.Event event : FirebaseAnalytics.getInstance(host.app).getLoggedEvents()) {
            events.put(event.name, event.params);
        }
        return events;
    }

    @Test
    public void pageEventIsLoggedWithItsParameters() throws Exception {
        AppHost host = AppHost.launch();
        assertEquals("[true]", answer(host, "JsLogGAEvent", "card_opened", new JSONObject().put("card", "sun").put("count", 3)));

        Bundle params = logged(host).get("card_opened");
        assertEquals("sun", params.getString("card"));
        // The JSON number 3 arrives as the string "3.0".
        assertEquals("3.0", params.getString("count"));
    }

    @Test
    public void settingsAreStoredAndReadAtTheNextStart() {
        AppHost host = AppHost.launch();
        assertFalse(AppsFlyerLib.getInstance().isStopped());
        // A platform setting answers true when stored. The AppsFlyer one stops the library at
        // once.
        assertEquals("[true]", answer(host, "JsSetTrackingSettingPlattform", "FIREBASE", false));
        assertEquals("[true]", answer(host, "JsSetTrackingSettingPlattform", "APPSFLYER", false));
        assertTrue(AppsFlyerLib.getInstance().isStopped());
        // The FACEBOOK setting answers false.
        assertEquals("[false]", answer(host, "JsSetTrackingSettingPlattform", "FACEBOOK", false));
        // Without a value the command answers false and sends no other reply.
        host.send(command("JsSetTrackingSettingPlattform", "cb", "FIREBASE"));
        assertEquals("[cb [false]]", host.replies().toString());
        // The stored Firebase setting has not changed the flag yet; it is read at the next start.
        assertTrue(HypnoApplication.trackingEnabledFirebase);

        host = host.restart();
        assertFalse(HypnoApplication.trackingEnabledFirebase);
        assertFalse(HypnoApplication.trackingEnabledAppsflyer);
        assertTrue(AppsFlyerLib.getInstance().isStopped());
        // With both Firebase and AppsFlyer off, the event is refused with TRACKING_DISABLED and
        // nothing is logged.
        assertEquals("[false,\"TRACKING_DISABLED\"]", answer(host, "JsLogGAEvent", "card_opened", null));
        assertFalse(logged(host).containsKey("card_opened"));

        assertEquals("[true]", answer(host, "JsSetTrackingSettingPlattform", "APPSFLYER", true));
        assertFalse(AppsFlyerLib.getInstance().isStopped());
        host = host.restart();
        // With AppsFlyer on again the event answers true, yet Firebase logs nothing because its
        // stored setting is still off.
        assertEquals("[true]", answer(host, "JsLogGAEvent", "card_opened", null));
        assertFalse(logged(host).containsKey("card_opened"));

        assertEquals("[true]", answer(host, "JsSetTrackingSettingPlattform", "FIREBASE", true));
        assertEquals("[true]", answer(host, "JsSetTrackingSetting", true));
        // After JsSetTrackingSetting with true, the overall flag reads false. At the next start
        // Firebase stays off even though its own setting is on again, because
        // trackingEnabledFirebase needs both.
        assertFalse(HypnoApplication.trackingEnabled);
        host = host.restart();
        assertFalse(HypnoApplication.trackingEnabledFirebase);
    }

    @Test
    public void downloadEventsCarryTypedParametersAndTheReferrerOnceKnown() {
        AppHost host = AppHost.launch();
        assertNull(HypnoApplication.REFERER_URL);
        host.send(command("JsDownloadFile", "cb", "3", "https://cdn.webapp.example/a.mp3", "a.mp3"));
        Bundle started = logged(host).get("Download_Started");
        assertEquals("a.mp3", started.getString("Download_Started_Filename"));
        assertEquals(host.downloadId("a.mp3"), started.getLong("Download_ID"));
        // While REFERER_URL is null, the event has no referrerUrl key.
        assertFalse(started.containsKey("referrerUrl"));

        HypnoApplication.PREFERENCES.edit().putBoolean(HypnoApplication.INSTALL_REFERRER_DATA_SEND_KEY, true)
                .putString(HypnoApplication.REFERER_URL_KEY, "utm_source=cards").commit();
        host = host.restart();
        assertEquals("utm_source=cards", HypnoApplication.REFERER_URL);
        host.send(command("JsDownloadFile", "cb", "4", "https://cdn.webapp.example/b.mp3", "b.mp3"));
        assertEquals("utm_source=cards", logged(host).get("Download_Started").getString("referrerUrl"));
    }

    @Test
    public void nativeParametersAreTypedStringOrLongAndOthersAreLeftOut() {
        AppHost.launch();
        // Each row is name, value, type. Only the STRING and LONG rows are kept, so the DOUBLE row
        // and the two-element row are left out and the size is 2.
        HypnoApplication.googleAnalyticsAPI.logGAEvent("typed", new String[][] {
                {"name", "sun", "STRING"}, {"count", "5", "LONG"}, {"ratio", "0.5", "DOUBLE"}, {"short", "x"}});

        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(HypnoApplication.hypnoApplication).getLoggedEvents();
        Bundle params = events.get(events.size() - 1).params;
        assertEquals("sun", params.getString("name"));
        assertEquals(5L, params.getLong("count"));
        assertEquals(2, params.size());
    }
}
