/*
 * Names of JavaScript callback functions, grouped as lifecycle callbacks and one API error
 * callback, and every value begins with jsCallback.
 */
package com.lanvofen.app.model;

public interface JsCallbackName {

    // Lifecycle callbacks
    String AppLaunched = "jsCallbackAppLaunched";
    String AppDidEnterBackground = "jsCallbackAppDidEnterBackground";
    String AppWillEnterForeground = "jsCallbackAppWillEnterForeground";
    /**
     * The value leaves out App and reads jsCallbackDidBecomeActive.
     */
    String AppDidBecomeActive = "jsCallbackDidBecomeActive";
    String AppWillResignActive = "jsCallbackAppWillResignActive";
    String AppWillTerminate = "jsCallbackAppWillTerminate";
    String AppLaunchedByClickingOnRemoteNotification = "jsCallbackAppLaunchedByClickingOnRemoteNotification";
    String AppMovedInForegroundByClickingOnRemoteNotification = "jsCallbackAppMovedInForegroundByClickingOnRemoteNotification";
    /**
     * Both notification values spell Recieved, while the constant names spell Received.
     */
    String RemoteNotificationReceivedInForeground = "jsCallbackRemoteNotificationRecievedInForeground";
    String RemoteNotificationReceivedInBackground = "jsCallbackRemoteNotificationRecievedInBackground";
    String AppBackButtonPressed = "jsCallbackAppBackButtonPressed";
    String DarkModeChanged = "jsCallbackDarkModeChanged";
    String DeepLink = "jsCallbackDeepLink";




    // Error callbacks
    String APIError = "jsCallbackAPIError";

}
