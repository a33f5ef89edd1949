/*
 * Runs once when the app process starts and fills the static fields that the rest of the app
 * reads: the application itself, the package name, the preferences file named after the package,
 * and the tracking flags read from it. The default EventBus is installed first, so the helpers and
 * the bridge initialized after it all use the indexed bus. The tracking flags are read once here;
 * activateAppsFlyer reads its own flag again on each call, while activateFirebase only sees the
 * value from start. The two logging methods turn a Bundle or purchase data into the map that
 * AppsFlyer takes.
 */
package com.lanvofen.app;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanvofen.app.api.GoogleAnalyticsAPI;
import com.lanvofen.app.api.NJSBridge;
import com.lanvofen.app.helper.ConnectionHelper;
import com.lanvofen.app.helper.DownloadHelper;
import com.lanvofen.app.helper.FileHelper;
import com.lanvofen.app.helper.InstallRefererHelper;
import com.lanvofen.app.helper.PermisionHelper;
import com.lanvofen.app.helper.ProgressUpdater;
import com.lanvofen.app.helper.RecordHelper;
import com.lanvofen.app.shop.BillingHelper;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Joins the app's parts at start: the event bus with its index, the helpers, billing, the tracking
 * settings, the bridge, the install referrer and AppsFlyer. WorkManager takes its configuration
 * from here.
 */
public class HypnoApplication extends Application implements Configuration.Provider {

    /** Whether Firebase tracking is on, as JsSetTrackingSetting stores it. */
    public static final String TRACKING_KEY = "TRACKING_ENABLED";
    /**
     * Preference key. The tests store true under it together with a text under REFERER_URL_KEY,
     * and after a restart REFERER_URL holds that text.
     */
    public static final String INSTALL_REFERRER_DATA_SEND_KEY = "INSTALL_REFERRER_DATA_SEND";
    public static final String REFERER_URL_KEY = "REFERER_URL";

    /**
     * Set at the start of onCreate, so it is null before the process has started the application.
     */
    public static HypnoApplication hypnoApplication;
    public static WebViewActivity mainActivity;
    public static GoogleAnalyticsAPI googleAnalyticsAPI;
    public static SharedPreferences PREFERENCES;

    /**
     * Read only in onCreate. When the key is missing it is true, so a fresh install starts with
     * tracking on.
     */
    public static boolean trackingEnabled;
    /**
     * Needs both the overall flag and the "FIREBASE" setting, so TRACKING_ENABLED false keeps
     * Firebase off whatever its own setting is. It is not re-read when a setting changes, only at
     * the next start.
     */
    public static boolean trackingEnabledFirebase;
    public static boolean trackingEnabledFacebook = false;
    /**
     * Written only by activateAppsFlyer, so it shows the setting read at its last call.
     */
    public static boolean trackingEnabledAppsflyer;

    /**
     * Null on a fresh install until a value is loaded at a later start.
     */
    public static String REFERER_URL;
    public static String ONE_SIGNAL_UUID;
    public static String PACKAGENAME;

    public NJSBridge bridge;

    @Override
    public void onCreate() {
        super.onCreate();
        hypnoApplication = this;
        PACKAGENAME = getPackageName();

        // installDefaultEventBus throws if EventBus.getDefault() has already built the default
        // bus, so this must come before anything that posts or registers.
        EventBus.builder().addIndex(new MyEventBusIndex()).installDefaultEventBus();

        // Private file named after the package; every static flag below reads from it.
        PREFERENCES = getSharedPreferences(PACKAGENAME, Context.MODE_PRIVATE);
        trackingEnabled = PREFERENCES.getBoolean(TRACKING_KEY, true);
        trackingEnabledFirebase = trackingEnabled && PREFERENCES.getBoolean("FIREBASE", true);

        // Each helper singleton gets the application context before the bridge and the referrer
        // helper are built.
        ConnectionHelper.getInstance().init(this);
        FileHelper.getInstance().init(this);
        DownloadHelper.getInstance().init(this);
        ProgressUpdater.getInstance().init(this);
        PermisionHelper.getInstance().init(this);
        RecordHelper.getInstance().init(this);
        BillingHelper.setupInstance(this);

        googleAnalyticsAPI = new GoogleAnalyticsAPI();
        bridge = new NJSBridge(this);
        // The created instance is not kept in this class.
        new InstallRefererHelper(this);

        // Reads PREFERENCES, so it must run after that field is set.
        activateAppsFlyer();
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Plain default settings for WorkManager.
        return new Configuration.Builder().build();
    }

    public static void sendDebugLog(String message) {
        Log.d("LANVOFEN", message);
    }

    public ClipboardManager getClipboardManager() {
        return (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * Uses the flag from start, so a Firebase setting changed since then takes effect only after a
     * restart. When the flag is off, collection is turned off on the Firebase instance rather than
     * left as it was.
     */
    public void activateFirebase(Context context) {
        if (trackingEnabledFirebase) {
            googleAnalyticsAPI.enableFirebase(context);
        } else {
            FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(false);
        }
    }

    /**
     * Starts AppsFlyer with the dev key from the resources when its stored setting is on, and
     * stops it otherwise.
     */
    public void activateAppsFlyer() {
        // Read again on every call, so calling this after the stored setting changes starts or
        // stops AppsFlyer at once, as the analytics test checks.
        trackingEnabledAppsflyer = PREFERENCES.getBoolean("APPSFLYER", true);
        if (trackingEnabledAppsflyer) {
            // stop(false) clears a stop that an earlier call set with stop(true), so that the init
            // and start after it can run again.
            AppsFlyerLib.getInstance().stop(false, this);
            AppsFlyerLib.getInstance().init(getString(R.string.appsflyer_dev_key), null, this);
            AppsFlyerLib.getInstance().start(this);
        } else {
            AppsFlyerLib.getInstance().stop(true, this);
        }
    }

    /**
     * Copies every key of the Bundle with its value as it is, so numbers stay numbers in the map.
     */
    public void logAppsFlyerEvent(String eventName, Bundle params) {
        Map<String, Object> eventValues = new HashMap<>();
        for (String key : params.keySet()) {
            eventValues.put(key, params.get(key));
        }
        AppsFlyerLib.getInstance().logEvent(this, eventName, eventValues);
    }

    /**
     * Always logged as a purchase. The price goes in as the revenue value, and the product id goes
     * in as the content id.
     */
    public void logAppsFlyerRevenueEvent(String orderId, String productId, String currency, String title, Double price) {
        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put(AFInAppEventParameterName.ORDER_ID, orderId);
        eventValues.put(AFInAppEventParameterName.CONTENT_ID, productId);
        eventValues.put(AFInAppEventParameterName.CURRENCY, currency);
        eventValues.put(AFInAppEventParameterName.DESCRIPTION, title);
        eventValues.put(AFInAppEventParameterName.REVENUE, price);
        AppsFlyerLib.getInstance().logEvent(this, AFInAppEventType.PURCHASE, eventValues);
    }
}
