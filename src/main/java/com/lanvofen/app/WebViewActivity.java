/*
 * Hosts the web app in a HypnoWebView and serves as the native side of its bridge. Lifecycle
 * steps, configuration changes, deep links and back presses become MessageEvents on the EventBus.
 * Public methods such as adMobShowRewardAd, pickFromGallery, askNotificationPermission and
 * sendEmail answer a JsCommand through ApiExecutor once their native flow ends. Page load
 * callbacks switch a loading overlay and an error overlay over the web view. Permission request
 * events are received only between onResume and onPause, and their results go back out as granted
 * or denied events. During creation it also starts ad SDK setup and notification setup, and copies
 * bundled audio assets into internal storage when they are not there yet.
 */
package com.lanvofen.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;
import com.canhub.cropper.CropImageActivity;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.lanvofen.app.api.ApiExecutor;
import com.lanvofen.app.api.FirebaseAPI;
import com.lanvofen.app.helper.ActivityHelper;
import com.lanvofen.app.helper.FileHelper;
import com.lanvofen.app.helper.MusicHelper;
import com.lanvofen.app.helper.StateHelper;
import com.lanvofen.app.model.EventType;
import com.lanvofen.app.model.JsCommand;
import com.lanvofen.app.model.MessageEvent;
import com.lanvofen.app.model.NativeCommand;
import com.lanvofen.app.model.StateType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class WebViewActivity extends AppCompatActivity {



    /**
     * Filled by the MobileAds initialization callback in onCreate with one {adapter class name,
     * initialization state} pair per adapter. It stays null until that callback runs with at least
     * one adapter.
     */
    public static String[][] AD_MOB_INITIALIZATION_STATUS;
    /**
     * Set to the newest instance in onCreate so code outside the activity can reach it. Unlike
     * HypnoApplication.mainActivity, it is not cleared in onDestroy.
     */
    public static WebViewActivity WEBVIEW_ACTIVITY;

    private HypnoWebView webView;
    private LinearLayout webViewContainer;
    private RelativeLayout webViewErrorContainer;
    private RelativeLayout webViewLoadingContainer;
    private Button showHide;
    private Button sendLog;
    
    private Button api;
    private Button uri;
    /**
     * Holds the ad from onAdLoaded until it is dismissed or fails to show. While it is null,
     * showRewardedAd only logs and returns.
     */
    private RewardedAd rewardedAd;
    /**
     * The command of the most recently loaded ad. Every full-screen and reward callback rewrites
     * its params, so an ad loaded before the previous one finishes takes over this field.
     */
    private JsCommand adMobShowRewardAdJSCommand;

    

    private final String TAG = "LanvofenMainActivity";

    /**
     * onRequestPermissionsResult tells the three permission flows apart by these request codes
     * alone, so the codes must stay distinct.
     */
    private int WRITE_READ_PERMISSION_REQUEST_CODE = 1001;
    private int RECORD_AUDIO_PERMISSION_REQUEST_CODE = 1002;
    private int MEDIA_READ_PERMISSION_REQUEST_CODE = 1003;
    /**
     * Set only by superOnBackPressed, so that the following onBackPressed closes the activity
     * instead of forwarding the press as an event.
     */
    private boolean closeApp = false;

    /**
     * Error flag for one load: onPageStarted clears it, onPageError raises it, and onPageFinished
     * reads it to pick the overlay.
     */
    private boolean errorWhileLoading = false;

    public void onPageStarted() {
        Log.i("LANVOFEN", "WebViewActivity - onPageStarted");
        // Clearing the flag at the start of each load keeps an error from an earlier page from
        // bringing up the error overlay again.
        errorWhileLoading = false;
        showLoadingView();
    }

    public void onPageFinished() {
        Log.i("LANVOFEN", "WebViewActivity - onPageFinished");
        // If an error was reported during this load, the error view with its retry button is shown.
        if(!errorWhileLoading) {
            hideLoadingAndErrorView();
        } else {
            showErrorView();
        }
    }

    public void onPageError() {
        Log.i("LANVOFEN", "WebViewActivity - onPageError");
        errorWhileLoading = true;
    }

    /**
     * Each of the three overlay helpers sets both containers, so the loading and error views are
     * never visible at the same time.
     */
    private void showLoadingView() {
        webViewLoadingContainer.setVisibility(View.VISIBLE);
        webViewErrorContainer.setVisibility(View.GONE);
    }

    private void showErrorView() {
        webViewLoadingContainer.setVisibility(View.GONE);
        webViewErrorContainer.setVisibility(View.VISIBLE);
    }

    public void hideLoadingAndErrorView() {
        webViewLoadingContainer.setVisibility(View.GONE);
        webViewErrorContainer.setVisibility(View.GONE);
    }

    /**
     * The bridge command waiting for the image picker. pickFromGallery sets it, and the
     * launchCropImage callback answers it.
     */
    private NativeCommand _mediaImageNativeCommand = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        WEBVIEW_ACTIVITY = this;

        // Raised before every load in this class: here, in refreshWebApp, on retry and in both
        // debug buttons.
        HypnoWebView.CALL_INIT_FUNCTION = true;

        // The layout must be set before initWebView and addDebugButtons, because both look up
        // their views in it.
        setContentView(R.layout.activity_web_view);

        initWebView();


        // The callback runs asynchronously and fills the status array in the map's key order. For
        // example, two adapters give a 2-by-2 array of class names and state strings.
        MobileAds.initialize(this, initializationStatus -> {

            if(AD_MOB_INITIALIZATION_STATUS == null) {
                if(initializationStatus.getAdapterStatusMap().size() > 0) {
                    AD_MOB_INITIALIZATION_STATUS = new String[initializationStatus.getAdapterStatusMap().size()][2];
                }
            }

            int index = 0;
            for(String className: initializationStatus.getAdapterStatusMap().keySet()) {
                AdapterStatus adapterStatus = initializationStatus.getAdapterStatusMap().get(className);
                AD_MOB_INITIALIZATION_STATUS[index] = new String[] {className, adapterStatus.getInitializationState().toString()};
                index++;
            }
        });

        // True marks the launch intent. Its payload is handed to the bridge to be fetched later
        // instead of being posted as an event.
        handleDeepLink(getIntent(), true);


        HypnoApplication.mainActivity = this;

        // Posted before the first onResume, so this activity's own subscriber is not registered
        // yet and does not receive it.
        EventBus.getDefault().post(new MessageEvent(EventType.appLaunched));



        addDebugButtons();

        // Runs synchronously on the main thread inside onCreate, before the activity is first
        // shown.
        copyMp3sFromAssetsToInternalFolder();

        updateDarkModeInfo();


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // areNotificationsEnabled is available from API 24. On older versions the language group
        // is not subscribed here.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if(notificationManager.areNotificationsEnabled()) {
              FirebaseAPI.subscribeToLanguageGroup();
            }
        }

        // Notification channels exist from API 26. Creating a channel again with the same id does
        // not add a second channel, so repeating this on each onCreate is fine.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            String channelId  = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.app_name);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        HypnoApplication.hypnoApplication.activateFirebase(this);
        getWindow().setBackgroundDrawableResource(R.color.colorBlack);



        // Logs the outcome of the deep link lookup. NOT_FOUND and ERROR end the callback right
        // after logging.
        AppsFlyerLib.getInstance().subscribeForDeepLink(new DeepLinkListener() {
            @Override
            public void onDeepLinking(@NonNull DeepLinkResult deepLinkResult) {
                DeepLinkResult.Status dlStatus = deepLinkResult.getStatus();
                if (dlStatus == DeepLinkResult.Status.FOUND) {
                    Log.d("LANVOFEN", "Deep link found");
                } else if (dlStatus == DeepLinkResult.Status.NOT_FOUND) {
                    Log.d("LANVOFEN", "Deep link not found");
                    return;
                } else {
                    // dlStatus == DeepLinkResult.Status.ERROR
                    DeepLinkResult.Error dlError = deepLinkResult.getError();
                    Log.d("LANVOFEN", "There was an error getting Deep Link data: " + dlError.toString());
                    return;
                }
                // Deep link found (proceed to handle the deep link)
                DeepLink deepLink = deepLinkResult.getDeepLink();
                // If the deep link is null, toString throws here, and the catch stops the callback
                // before the click event is read.
                try {
                    Log.d("LANVOFEN", "The DeepLink data is: " + deepLink.toString());
                } catch (Exception e) {
                    Log.d("LANVOFEN", "DeepLink data came back null");
                    return;
                }

                Boolean isDeferred = false;
                JSONObject jsonObject = deepLink.getClickEvent();
                String cp = "";
                if(jsonObject.has("campaign")) {
                    cp = deepLink.getStringValue("campaign");
                }
                String dlv = "";
                if(jsonObject.has("deep_link_value")) {
                    dlv = deepLink.getStringValue("deep_link_value");
                }
                String ms = "";
                if(jsonObject.has("media_source")) {
                    ms = deepLink.getStringValue("media_source");
                }
                String dl1 = "";
                if(jsonObject.has("deep_link_sub1")) {
                    dl1 = deepLink.getStringValue("deep_link_sub1");
                }
                String dl2 = "";
                if(jsonObject.has("deep_link_sub2")) {
                    dl2 = deepLink.getStringValue("deep_link_sub2");
                }
                String httpRef = "";
                if(jsonObject.has("click_http_referrer")) {
                    httpRef = deepLink.getStringValue("click_http_referrer");
                }

                if (deepLink.isDeferred()) {
                    isDeferred = true;
                }
            }
        });
    }

    /**
     * Loads a rewarded ad for the given unit id and shows it as soon as it loads. A load failure
     * answers the command at once with "error" and the error text. After a successful load, the
     * answer comes from the callbacks set in showRewardedAd.
     */
    public void adMobShowRewardAd(String id, JsCommand jsCommand) {
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(this, id,
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.d(TAG, loadAdError.toString());
                        jsCommand.getParams().add("error");
                        jsCommand.getParams().add(loadAdError.toString());
                        ApiExecutor.getInstance().executeCommand(jsCommand);
                        rewardedAd = null;
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad) {
                        rewardedAd = ad;
                        adMobShowRewardAdJSCommand = jsCommand;
                        jsCommand.getParams().add("success");
                        jsCommand.getParams().add("onAdLoaded");
                        Log.d(TAG, "Ad was loaded.");

                        // Called straight away, so rewardedAd and adMobShowRewardAdJSCommand must
                        // be set before this line.
                        showRewardedAd();
                    }
                });
    }

    /**
     * Registers the full-screen callbacks, then shows the ad. Only the show-failure callback and
     * the reward callback send the command through ApiExecutor. The other callbacks just clear its
     * params and write their own "success" status pair, and the next sending callback clears that
     * pair again.
     */
    protected void showRewardedAd() {
        if (rewardedAd == null) {
            Log.d(TAG, "Can't show the Ad because it was null");
            return;
        }

        Log.d(TAG, "Show the Ad.");


        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                // Called when a click is recorded for an ad.
                adMobShowRewardAdJSCommand.getParams().clear();
                adMobShowRewardAdJSCommand.getParams().add("success");
                adMobShowRewardAdJSCommand.getParams().add("onAdClicked");
                Log.d(TAG, "Ad was clicked.");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                // Set the ad reference to null so you don't show the ad a second time.
                adMobShowRewardAdJSCommand.getParams().clear();
                adMobShowRewardAdJSCommand.getParams().add("success");
                adMobShowRewardAdJSCommand.getParams().add("onAdDismissedFullScreenContent");
                Log.d(TAG, "Ad dismissed fullscreen content.");
                rewardedAd = null;
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                // Called when ad fails to show.

                adMobShowRewardAdJSCommand.getParams().clear();
                adMobShowRewardAdJSCommand.getParams().add("error");
                adMobShowRewardAdJSCommand.getParams().add("onAdFailedToShowFullScreenContent");
                adMobShowRewardAdJSCommand.getParams().add(adError.getMessage());
                ApiExecutor.getInstance().executeCommand(adMobShowRewardAdJSCommand);
                Log.e(TAG, "Ad failed to show fullscreen content.");
                rewardedAd = null;
            }

            @Override
            public void onAdImpression() {
                // Called when an impression is recorded for an ad.
                adMobShowRewardAdJSCommand.getParams().clear();
                adMobShowRewardAdJSCommand.getParams().add("success");
                adMobShowRewardAdJSCommand.getParams().add("onAdImpression");
                Log.d(TAG, "Ad recorded an impression.");

            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when ad is shown.
                adMobShowRewardAdJSCommand.getParams().clear();
                adMobShowRewardAdJSCommand.getParams().add("success");
                adMobShowRewardAdJSCommand.getParams().add("onAdShowedFullScreenContent");
                Log.d(TAG, "Ad showed fullscreen content.");
            }
        });

        rewardedAd.show(this, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                // Handle the reward.
                Log.d(TAG, "The user earned the reward.");
                int rewardAmount = rewardItem.getAmount();
                String rewardType = rewardItem.getType();

                // The reply params become "success", "onUserEarnedReward", the reward type and the
                // reward amount, for example a type string and the integer 10.
                adMobShowRewardAdJSCommand.getParams().clear();
                adMobShowRewardAdJSCommand.getParams().add("success");
                adMobShowRewardAdJSCommand.getParams().add("onUserEarnedReward");
                adMobShowRewardAdJSCommand.getParams().add(rewardType);
                adMobShowRewardAdJSCommand.getParams().add(rewardAmount);
                ApiExecutor.getInstance().executeCommand(adMobShowRewardAdJSCommand);
            }
        });
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as the one in
        // postEventForAppResumeIfNecessary, see this intent instead of the launch intent.
        setIntent(intent);
        // False here because the activity is already running, so the deep link goes out as an
        // EventBus event.
        handleDeepLink(intent, false);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The specific dark mode event is posted first, and darkModeChanged second.
        updateDarkModeInfo();
        EventBus.getDefault().post(new MessageEvent(EventType.darkModeChanged));
    }

    public void refreshWebApp() {
        // Posting to the main looper keeps the WebView calls on the UI thread, which lets callers
        // on any thread use this method.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                HypnoWebView.CALL_INIT_FUNCTION = true;
                webView.reload();
            }
        });
    }

    /**
     * Turns an intent that carries both an action and a data URI into {single path segment or
     * "UNDEFINED", array of {name, value} query pairs}. For example, path /open with query a=1&b=2
     * yields {"open", {{"a","1"},{"b","2"}}}. A path with zero segments, or with two or more,
     * yields "UNDEFINED". Intents without an action or data are only logged.
     */
    private void handleDeepLink(Intent intent, boolean initialIntent) {
        String action = intent.getAction();
        Uri data = intent.getData();

        Object[] params;

        if(intent != null) {
            Log.d("LANVOFEN dl intent ", intent.toUri(0));

            if(action != null && data != null) {

                // Each name appears once in this set, and getQueryParameter returns the first
                // value for a name. So a=1&a=2 becomes the single pair {"a","1"}.
                Set<String> names = data.getQueryParameterNames();
                String[][] queryParameters = new String[names.size()][2];
                List<String> pathSegments = data.getPathSegments();

                int index = 0;
                for(String name: names) {
                    queryParameters[index++] = new String[] { name, data.getQueryParameter(name)};
                }

                if(pathSegments.size() == 1) {
                    params = new Object[] {pathSegments.get(0), queryParameters};
                } else {
                    params = new Object[] {"UNDEFINED", queryParameters};
                }

                if(!initialIntent) {
                    EventBus.getDefault().post(new MessageEvent(EventType.deepLink, params));
                } else {
                    HypnoApplication.hypnoApplication.bridge.setInitialDeepLinkPayload(params);
                }

                Log.d("LANVOFEN dl action ", action);
                Log.d("LANVOFEN dl data ", data.toString());
            }
        }
    }

    private void startMusicService()
    {
        MusicHelper.getInstance().startMusicService(this);
    }

    private void updateDarkModeInfo()
    {
        // Masking uiMode keeps only the night bits, which are then compared with the three night
        // constants. Any other value posts nothing.
        switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
                EventBus.getDefault().post(new MessageEvent(EventType.darkModeOn));
                break;

            case Configuration.UI_MODE_NIGHT_NO:
                EventBus.getDefault().post(new MessageEvent(EventType.darkModeOff));
                break;

            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                EventBus.getDefault().post(new MessageEvent(EventType.darkModeUndefined));
                break;
        }
    }

    private void stopAndClearMusicPlayers()
    {
        MusicHelper.getInstance().stopAndClearMusicPlayers();
    }

    private void initWebView()
    {
        // This container comes from the layout. The HypnoWebView itself is created in code and
        // added to the container at the end of this method.
        webViewContainer = findViewById(R.id.webview);

        webViewErrorContainer = findViewById(R.id.loading_error_view);
        webViewLoadingContainer = findViewById(R.id.loading_view);
        Button retryButton = findViewById(R.id.retry_webview_button);
        // Loads the start URL again from scratch. The new load fires onPageStarted, which swaps
        // the error overlay for the loading overlay.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HypnoWebView.CALL_INIT_FUNCTION = true;
                webView.loadUrl("https://cards.webapp.example");
            }
        });

        webView = new HypnoWebView(WebViewActivity.this);

        webView.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT));

        // KITKAT is API 19. From that version the view draws into a hardware layer; on older
        // devices it uses a software layer.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // An alpha of 1 out of 255 makes the web view background almost fully transparent black.
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        webView.loadUrl("https://cards.webapp.example");

        // Paired with unregisterForEvents in onDestroyWebView.
        webView.registerForEvents();

        webViewContainer.addView(webView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onPause undoes this registration, so permission request events reach the subscriber only
        // while the activity is resumed. The pairing also keeps the activity from registering
        // twice, which EventBus rejects with an exception.
        EventBus.getDefault().register(this);

        ActivityHelper.getInstance().setActivity(this);

        postEventForAppResumeIfNecessary();
        startMusicService();
        MusicHelper.getInstance().onResume(this);

        EventBus.getDefault().post(new MessageEvent(EventType.appWillEnterForeground));
        HypnoApplication.mainActivity = this;
    }

    /**
     * Reads the current intent, so both the launch intent and an intent delivered through
     * onNewIntent count. The extra stays on the intent, so every resume while that intent is
     * current posts the event again.
     */
    private void postEventForAppResumeIfNecessary()
    {
        if(getIntent().getBooleanExtra("STARTED_BY_NOTIFICATION_CLICK", false)) {
            EventBus.getDefault().post(new MessageEvent(EventType.appMovedInForegroundByClickingOnRemoteNotification));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        StateHelper.getInstance().setState(StateType.stateActive);
        // onStart runs before onResume, so appDidBecomeActive is posted before
        // appWillEnterForeground within the same start.
        EventBus.getDefault().post(new MessageEvent(EventType.appDidBecomeActive));
        HypnoApplication.mainActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityHelper.getInstance().setActive(false);
        EventBus.getDefault().unregister(this);
        StateHelper.getInstance().setState(StateType.stateBackground);
        EventBus.getDefault().post(new MessageEvent(EventType.appWillResignActive));

        MusicHelper.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        EventBus.getDefault().post(new MessageEvent(EventType.appDidEnterBackground));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAndClearMusicPlayers();
        MusicHelper.getInstance().unbind();

        EventBus.getDefault().post(new MessageEvent(EventType.appWillTerminate));

        // Does nothing when onBackPressed has already run it, because webView is then null.
        onDestroyWebView();

        HypnoApplication.mainActivity = null;
    }

    private void onDestroyWebView() {
        if (webView != null) {
            webView.unregisterForEvents();
            webView.destroy();
            webView = null;
        }
    }


    /**
     * Lets callers close the activity through the back-press path. It sets closeApp so that the
     * onBackPressed call below finishes the activity.
     */
    public void superOnBackPressed() {
        closeApp = true;
        onBackPressed();
    }

    /**
     * A plain back press is forwarded as appBackButtonPressed, and subscribers decide what
     * happens. Only a press started by superOnBackPressed releases the music and the web view and
     * then finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if(closeApp) {
            closeApp = false;
            stopAndClearMusicPlayers();
            MusicHelper.getInstance().unbind();
            onDestroyWebView();
            finish();
        } else {
            EventBus.getDefault().post(new MessageEvent(EventType.appBackButtonPressed));
        }
    }

    /**
     * Wires up the debug buttons. showHide and sendLog start out hidden. showHide toggles api and
     * uri between visible and gone, and switches its own label between "-" and "+".
     */
    private void addDebugButtons() {
        showHide = findViewById(R.id.showHideButton);
        sendLog = findViewById(R.id.sendLogButton);
        showHide.setVisibility(View.GONE);
        sendLog.setVisibility(View.GONE);
        api = findViewById(R.id.openAPI);
        uri = findViewById(R.id.openURI);

        api.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HypnoWebView.CALL_INIT_FUNCTION = true;
                // Loads the api.html page bundled in the assets folder instead of the remote web
                // app.
                webView.loadUrl("file:///android_asset/api.html");
            }
        });
        sendLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        uri.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HypnoWebView.CALL_INIT_FUNCTION = true;
                webView.loadUrl("https://cards.webapp.example");
            }
        });
        showHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(api.getVisibility() == View.GONE) {
                    showHide.setText("-");
                    api.setVisibility(View.VISIBLE);
                    uri.setVisibility(View.VISIBLE);
                } else {
                    showHide.setText("+");
                    api.setVisibility(View.GONE);
                    uri.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Collects .mp3 and .wav names from the assets root and from the de and en folders, then
     * copies each file into internal storage under its bare file name. Root files come first, then
     * de, then en. When two folders hold the same name, only the first one listed is copied, and
     * the later ones find the file already present. An IOException while listing stops the
     * listing, but whatever was collected is still copied.
     */
    private void copyMp3sFromAssetsToInternalFolder() {

        ArrayList<String> files = new ArrayList<>();

        AssetManager assetManager = this.getAssets();
        try {
            String[] assetsInRoot = assetManager.list("");
            for (String fileName : assetsInRoot) {
                if (fileName.endsWith(".mp3") || fileName.endsWith(".wav"))
                {
                    files.add(fileName);
                }
            }
            // This should be de language folder
            String[] assetsInDe = assetManager.list("de");
            for (String fileName : assetsInDe) {
                if (fileName.endsWith(".mp3") || fileName.endsWith(".wav"))
                {
                    files.add("de/" + fileName);
                }
            }
            // This should be en language folder
            String[] assetsInEn = assetManager.list("en");
            for (String fileName : assetsInEn) {
                if (fileName.endsWith(".mp3") || fileName.endsWith(".wav"))
                {
                    files.add("en/" + fileName);
                }
            }
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }


		if(files.size() > 0) {
			for (String filename : files) {
					InputStream in = null;
				OutputStream out = null;
				// A file already present in internal storage is never overwritten, so the copy
				// runs once per file name. Files of the language folders keep only their name.
				if(!FileHelper.getInstance().getInternalFile(new File(filename).getName()).exists()) {
					try {
						in = assetManager.open(filename);
						File outFile = FileHelper.getInstance().getInternalFile(new File(filename).getName());
						out = new FileOutputStream(outFile);
						// copyFile leaves both streams open. The finally block below closes each
						// stream that was opened, even after a failed copy.
						copyFile(in, out);
					} catch (IOException e) {
						Log.e("tag", "Failed to copy asset file: " + filename, e);
					} finally {
						if(in != null) {
							try {
								in.close();
							} catch (IOException e) {
								// NOOP
							}
						}
						if(out != null) {
							try {
								out.close();
							} catch (IOException e) {
								// NOOP
							}
						}
					}
				}
			}
		}
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, and writes only the bytes actually read
     * each time. For example, a 2500-byte asset is written as 1024, 1024 and 452 bytes.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Handles the three permission request events and ignores every other event type. Because no
     * threadMode is given, EventBus calls this on the thread that posted the event.
     */
    @Subscribe
    public void onEventMainThread(MessageEvent e)
    {
        if(e.getType() == EventType.requestReadWritePermission) {
            // TIRAMISU is API 33. From that version, audio access is requested as READ_MEDIA_AUDIO
            // instead of the two storage permissions.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                        Manifest.permission.READ_MEDIA_AUDIO
                },
                 WRITE_READ_PERMISSION_REQUEST_CODE);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                 WRITE_READ_PERMISSION_REQUEST_CODE);
            }
        } else if(e.getType() == EventType.requestRecordAudioPermission){
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.RECORD_AUDIO
                    },
                    RECORD_AUDIO_PERMISSION_REQUEST_CODE);
        } else if(e.getType() == EventType.requestMediaAndReadPermission) {

            // The second permission depends on the version: READ_MEDIA_IMAGES from API 33, and
            // READ_EXTERNAL_STORAGE below that.
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.CAMERA,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE
                    },
                    MEDIA_READ_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If the request was interrupted, the result array is empty and no event is posted.
        if(grantResults.length > 0) {

            // Only the first permission's result is checked. For the two-permission requests, the
            // event reflects READ_EXTERNAL_STORAGE (READ_MEDIA_AUDIO, asked alone, from Android 13
            // on), or CAMERA for the media request.
            if (requestCode == WRITE_READ_PERMISSION_REQUEST_CODE
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                EventBus.getDefault().post(new MessageEvent(EventType.writeReadPermissionGranted));
            } else if (requestCode == WRITE_READ_PERMISSION_REQUEST_CODE
                    && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                EventBus.getDefault().post(new MessageEvent(EventType.writeReadPermissionDenied));
            } else if (requestCode == RECORD_AUDIO_PERMISSION_REQUEST_CODE
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                EventBus.getDefault().post(new MessageEvent(EventType.recordAudioPermissionGranted));
            } else if (requestCode == RECORD_AUDIO_PERMISSION_REQUEST_CODE
                    && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                EventBus.getDefault().post(new MessageEvent(EventType.recordAudioPermissionDenied));
            } else if (requestCode == MEDIA_READ_PERMISSION_REQUEST_CODE
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                EventBus.getDefault().post(new MessageEvent(EventType.mediaAndReadPermissionGranted));
            } else if (requestCode == MEDIA_READ_PERMISSION_REQUEST_CODE
                    && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                EventBus.getDefault().post(new MessageEvent(EventType.mediaAndReadPermissionDenied));
            }
        }
    }



    /**
     * Registered in a field initializer because AndroidX requires result launchers to be
     * registered before the activity starts. A successful pick is decoded, scaled down to fit
     * within 1120 pixels, and sent as a PNG data URI with params true and the URI. Any failure
     * sends false and a message instead.
     */
    private ActivityResultLauncher<CropImageContractOptions> launchCropImage = registerForActivityResult(new CropImageContract(), result -> {

        Bitmap image = null;

        if (result.isSuccessful()) {

            float scale = 1f;

            try {
                // decodeFile returns null rather than throwing when it cannot decode the data.
                // That null is turned into an exception so it reaches the same failure reply as
                // other errors.
                String uriStr = result.getUriFilePath(getApplicationContext(), true);
                image = BitmapFactory.decodeFile(uriStr);
                if (image == null) {
                    throw new IOException("IMAGE DECODING UNSUCCESSFUL");
                }
            } catch (Exception e) {
                // The pending command is read through HypnoApplication.mainActivity, which
                // onCreate, onStart and onResume set to this activity.
                JsCommand jsCommand = HypnoApplication.mainActivity._mediaImageNativeCommand.getJsCommand();
                jsCommand.getParams().add(false);
                jsCommand.getParams().add(e.getMessage());
                ApiExecutor.getInstance().executeCommand(jsCommand);
                return;
            }

            float maxSize = 1120.0f;

            if ((image.getHeight() > maxSize) || (image.getWidth() > maxSize)) {
                // Scales the longer side down to 1120. A 2240x1680 image gets a scale of 0.5 and
                // becomes 1120x840. An image within 1120 on both sides keeps a scale of 1.
                scale = maxSize / (image.getHeight() > image.getWidth() ? image.getHeight() : image.getWidth());
            }

            // Runs even at scale 1, producing a copy of the same size. The int casts drop any
            // fractional pixels.
            image = Bitmap.createScaledBitmap(image, (int)(image.getWidth() * scale), (int)(image.getHeight() * scale), true);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();

            String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);

            JsCommand jsCommand = HypnoApplication.mainActivity._mediaImageNativeCommand.getJsCommand();
            jsCommand.getParams().add(true);
            jsCommand.getParams().add("data:image/png;base64," + encoded);
            ApiExecutor.getInstance().executeCommand(jsCommand);
        } else {
            JsCommand jsCommand = HypnoApplication.mainActivity._mediaImageNativeCommand.getJsCommand();
            jsCommand.getParams().add(false);
            jsCommand.getParams().add("IMAGE RESULT UNSUCCESSFUL");
            ApiExecutor.getInstance().executeCommand(jsCommand);
        }
    });

    /**
     * Stores the command for the result callback, then launches the picker with gallery and camera
     * as sources and editing skipped, so the chosen image comes back uncropped.
     */
    public void pickFromGallery(NativeCommand nativeCommand) {
        _mediaImageNativeCommand = nativeCommand;
        Intent intent = new Intent(this, CropImageActivity.class);
        CropImageOptions options = new CropImageOptions();
        options.imageSourceIncludeGallery = true;
        options.imageSourceIncludeCamera = true;
        options.showCropOverlay = false;
        options.backgroundColor = Color.BLACK;
        options.skipEditing = true;

        // No input image URI is passed, so the user chooses the image source.
        CropImageContractOptions contractOptions = new CropImageContractOptions(null, options);

        launchCropImage.launch(contractOptions);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
    }


    /** Getting FCM Registration Token **/
    public final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // If granted, replies true with the FCM token and subscribes to the language
                // group. If denied, replies false alone.
                if (isGranted) {
                    JsCommand jsCommand = FirebaseAPI.requestNotificationPermissionCommand.getJsCommand();
                    jsCommand.getParams().add(true);
                    jsCommand.getParams().add(FirebaseAPI.getFCMToken());
                    ApiExecutor.getInstance().executeCommand(jsCommand);

                    FirebaseAPI.subscribeToLanguageGroup();
                } else {
                    JsCommand jsCommand = FirebaseAPI.requestNotificationPermissionCommand.getJsCommand();
                    jsCommand.getParams().add(false);
                    ApiExecutor.getInstance().executeCommand(jsCommand);
                }
            });

    /**
     * Replies through FirebaseAPI.requestNotificationPermissionCommand. From API 33,
     * POST_NOTIFICATIONS is checked; if it is missing, requestPermissionLauncher asks for it and
     * replies later. Below API 33, the reply is true with the token right away, and the language
     * group is not subscribed here.
     */
    public void askNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                JsCommand jsCommand = FirebaseAPI.requestNotificationPermissionCommand.getJsCommand();
                jsCommand.getParams().add(true);
                jsCommand.getParams().add(FirebaseAPI.getFCMToken());
                ApiExecutor.getInstance().executeCommand(jsCommand);

                FirebaseAPI.subscribeToLanguageGroup();
            } else {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        } else {
            // No need to ask explicitly. Permission is granted. You can show your other notification token related task over  here.
            JsCommand jsCommand = FirebaseAPI.requestNotificationPermissionCommand.getJsCommand();
            jsCommand.getParams().add(true);
            jsCommand.getParams().add(FirebaseAPI.getFCMToken());
            ApiExecutor.getInstance().executeCommand(jsCommand);
        }
    }

    /**
     * Opens an email chooser from the bridge parameters {recipient, subject, message}, where
     * subject and message are optional and left out of the intent when missing. Replies false when
     * there is no recipient, true once the chooser starts, and false with a message if no activity
     * can handle the intent.
     */
    public void sendEmail(NativeCommand nativeCommand) {

        JsCommand jsCommand = nativeCommand.getJsCommand();

        if(nativeCommand.methodParameters.length < 1) {
            jsCommand.getParams().add(false);
            ApiExecutor.getInstance().executeCommand(jsCommand);
            return; // There must be at least a recipient
        }

        String recipient = (String)nativeCommand.methodParameters[0];

        String subject = null;
        String message = null;

        if(nativeCommand.methodParameters.length >= 2) {
            subject = (String)nativeCommand.methodParameters[1];
        }

        if(nativeCommand.methodParameters.length >= 3) {
            message = (String)nativeCommand.methodParameters[2];
        }

        String[] recipients = new String[] { recipient };

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps. The recipient
        // is passed in EXTRA_EMAIL as a one-element array.
        intent.setData(Uri.parse("mailto:"));

        intent.putExtra(Intent.EXTRA_EMAIL, recipients);

        if(subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if(message != null) {
            intent.putExtra(Intent.EXTRA_TEXT, message);
        }

        try {
            startActivity(Intent.createChooser(intent, "Send mail..."));
            // True means only that the chooser was started, not that a mail was sent.
            jsCommand.getParams().add(true);
            ApiExecutor.getInstance().executeCommand(jsCommand);
        } catch (android.content.ActivityNotFoundException ex) {
            jsCommand.getParams().add(false);
            jsCommand.getParams().add("NO EMAIL CLIENT APPLICATION INSTALLED");
            ApiExecutor.getInstance().executeCommand(jsCommand);
        }
    }
}
