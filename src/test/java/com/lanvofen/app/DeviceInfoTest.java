/*
 * Checks the device answers: OS, tracking dialog, languages, dark mode and network reachability.
 * Dark-mode changes are pushed to the page without recreating the screen. The default locale is
 * saved before each test and restored after it, because the language checks change it
 * process-wide. connect sets both the active network info and its capabilities, so either Android
 * API reports the same network.
 */
package com.lanvofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.lanvofen.app.host.AppHost;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

public class DeviceInfoTest extends AppTest {

    private final Locale deviceLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(deviceLocale);
    }

    @Test
    public void osLanguagesAndTrackingDialog() {
        AppHost host = AppHost.launch();
        assertEquals("[\"Android\"]", answer(host, "JsGetOS"));
        // The tracking dialog answers UNAVAILABLE on Android.
        assertEquals("[\"UNAVAILABLE\"]", answer(host, "JsRequestTrackingDialog"));

        Locale.setDefault(Locale.GERMANY);
        assertEquals("[\"de\"]", answer(host, "JsGetDeviceLanguage"));
        assertEquals("[\"de\"]", answer(host, "JsGetAppLanguage"));

        // For the locale pt-BR both language commands answer "es".
        Locale.setDefault(new Locale("pt", "BR"));
        assertEquals("[\"es\"]", answer(host, "JsGetDeviceLanguage"));
        assertEquals("[\"es\"]", answer(host, "JsGetAppLanguage"));
    }

    @Test
    public void darkModeSwitchIsToldToThePageWithoutReload() {
        AppHost host = AppHost.launch();
        WebViewActivity screen = host.activity;
        assertEquals("[false]", answer(host, "JsGetDarkModeStatus"));

        RuntimeEnvironment.setQualifiers("+night");
        host.controller.configurationChange();
        // The switch to night mode reaches the page as jsCallbackDarkModeChanged with true.
        assertEquals("[true]", host.reply("jsCallbackDarkModeChanged").params.toString());
        assertEquals("[true]", answer(host, "JsGetDarkModeStatus"));

        RuntimeEnvironment.setQualifiers("+notnight");
        host.controller.configurationChange();
        assertEquals("[jsCallbackDarkModeChanged [false]]", host.replies().toString());
        // The same activity is still shown, so the configuration change did not recreate it.
        assertSame(screen, host.controller.get());
        assertEquals("[false]", answer(host, "JsGetDarkModeStatus"));

        RuntimeEnvironment.setQualifiers("+night");
        host = host.restart();
        // The night qualifier stays set across the restart, so the new start answers true.
        assertEquals("[true]", answer(host, "JsGetDarkModeStatus"));
    }

    @Test
    public void internetReachabilityTellsWifiMobileAndOffline() {
        AppHost host = AppHost.launch();
        connect(host, ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals("[\"WIFI\"]", answer(host, "JsInternetReachability"));

        connect(host, ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR);
        assertEquals("[\"WWAN\"]", answer(host, "JsInternetReachability"));

        // With no active network and the default network not active, the answer is OFFLINE.
        shadowOf(connectivity(host)).setActiveNetworkInfo(null);
        shadowOf(connectivity(host)).setDefaultNetworkActive(false);
        assertEquals("[\"OFFLINE\"]", answer(host, "JsInternetReachability"));
    }

    private static ConnectivityManager connectivity(AppHost host) {
        return (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static void connect(AppHost host, int type, int transport) {
        ConnectivityManager manager = connectivity(host);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        // The capabilities are tied to the active network set just above, so this must come after
        // it.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }
}
