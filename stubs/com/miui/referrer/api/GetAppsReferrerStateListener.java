/*
 * Stand-in for the Xiaomi GetApps referrer listener (com.miui.referrer.api): AppsFlyer's SDK loads
 * a class that implements it at init, and no registry serves it. Without its client class the SDK
 * never starts that connection. See README.md.
 */
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
