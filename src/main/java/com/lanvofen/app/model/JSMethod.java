/*
 * String names for native commands, grouped by area: downloads, file storage, app behaviour,
 * media, reachability, remote notifications, timers, app control and in-app purchase. Every value
 * starts with Js. Interface fields are implicitly public static final, so these strings are
 * compile-time constants that other classes copy in when they are compiled.
 */
package com.lanvofen.app.model;

public interface JSMethod {

    // File download methods
    String DownloadFile = "JsDownloadFile";
    String PauseDownloadProgress = "JsPauseDownloadProgress";
    String ResumeDownloadProgress = "JsResumeDownloadProgress";
    /**
     * The constant name and its value differ in word order, because the value is
     * JsCancelDownloadFile.
     */
    String CancelFileDownload = "JsCancelDownloadFile";
    String DeleteFile = "JsDeleteFile";

    // File save method
    String StoreStringToFile = "JsStoreStringFile";
    /**
     * Values in this group leave out words from the constant names, for example JsLoadStringFile
     * for LoadStringFromFile, so search by value rather than by constant name.
     */
    String LoadStringFromFile = "JsLoadStringFile";
    String LoadStringFromBundle = "JsLoadStringFileFromBundle";
    String StoreBase64Image = "JsStoreBase64Image";
    String CropImageFromCameraOrGallery = "JsCropImageFromCameraOrGallery";


    // Behaviours methods
    String OpenLinkInDeviceWebBrowser = "JsOpenLinkInDeviceWebBrowser";
    String AdMobGetStatus = "JsAdMobGetStatus";
    String AdMobShowRewardAd = "JsAdMobShowRewardAd";
    String ShareMessage = "JsShareMessage";
    String OpenMail = "JsOpenMail";
    String OpenReview = "JsOpenReview";
    String GetDeviceLanguage = "JsGetDeviceLanguage";
    String GetAppLanguage = "JsGetAppLanguage";
    String OpenAlert = "JsOpenAlert";
    String GetOS = "JsGetOS";
    String RefreshWebApp = "JsRefreshWebApp";
    /**
     * The value is JsGetClipboard, without the Data found in the constant name.
     */
    String GetClipboardData = "JsGetClipboard";
    String AdjustEvent = "JsAdjustEvent";
    String ManageSubscriptions = "JsManageSubscriptions";
    String HideLoadingScreen = "JsHideLoadingScreen";
    String LogGAEvent = "JsLogGAEvent";
    String RequestTrackingDialog = "JsRequestTrackingDialog";
    String GetInitialDeepLink = "JsGetInitialDeepLink";

    String GetDarkModeStatus = "JsGetDarkModeStatus";
    String SetTrackingSetting = "JsSetTrackingSetting";
    /**
     * The value uses the singular Setting where the constant says Settings, and it differs from
     * the SetTrackingSetting value only by the Plattform suffix.
     */
    String SetTrackingSettingsPlattform = "JsSetTrackingSettingPlattform";




    // Media methods
    String GetAudioInfo = "JsGetAudioInfo";
    String PlayAudio = "JsPlayAudio";
    String PauseAudio = "JsPauseAudio";
    String ResumeAudio = "JsResumeAudio";
    String StopAudio = "JsStopAudio";
    String SetAudioVolume = "JsSetAudioVolume";
    String StartRecordAudio = "JsStartRecordAudio";
    String StopRecordAudio = "JsStopRecordAudio";
    String QueryMediaLibrarySongs = "JsQueryMediaLibrarySongs";

    // Internet Reachibility methods
    String InternetReachability = "JsInternetReachability";

    // Remote Notification methods
    String RegisterForRemoteNotifications = "JsRegisterForRemoteNotifications";
    String GetRemoteNotificationStatus = "JsGetRemoteNotificationStatus";
    /**
     * Both the constant names and their values use the spelling Subcribe.
     */
    String SubcribeToFCMTopic = "JsSubcribeToFCMTopic";
    String UnsubcribeToFCMTopic = "JsUnsubcribeToFCMTopic";

    // Timer
    String StartTimer = "JsStartTimer";
    String CancelTimer = "JsCancelTimer";


    // App Control
    String PressBackButton = "JsPressBackButton";

    // In-App Purchase
    String IAPInit = "JsInAppPurchaseInit";
    /**
     * The in-app purchase values do not follow the IAP prefix of the constant names: they are
     * JsGetProductsInfo, JsPurchasedProducts and JsInAppPurchase.
     */
    String IAPProductsInfo = "JsGetProductsInfo";
    String IAPPurchasedProducts = "JsPurchasedProducts";
    String IAPPurchase = "JsInAppPurchase";
}
