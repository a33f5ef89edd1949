/*
 * Relays analytics events and tracking settings between the JavaScript side and Firebase
 * Analytics, plus an AppsFlyer hook on HypnoApplication. Logging is gated by three static platform
 * flags on HypnoApplication, which these methods read but never change. Methods driven by a
 * NativeCommand answer by appending values to its JsCommand params and running it through
 * ApiExecutor, with true for success and false for failure. The String[][] overload of logGAEvent
 * is for native callers and sends no answer. The settings methods store accepted values in
 * HypnoApplication.PREFERENCES with a synchronous commit before answering.
 */
package com.lanvofen.app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.internal.LinkedTreeMap;
import com.lanvofen.app.HypnoApplication;
import com.lanvofen.app.helper.ActivityHelper;
import com.lanvofen.app.model.JsCommand;
import com.lanvofen.app.model.NativeCommand;

public class GoogleAnalyticsAPI {



    public void enableFirebase(Context ctx)
    {
        FirebaseAnalytics.getInstance(ctx).setAnalyticsCollectionEnabled(true);
    }


    /**
     * methodParameters[0] is the event name and [1] an optional map. Every map value is sent as
     * its toString() text (null as "null"), so numbers arrive in the Bundle as strings.
     */
    public void logGAEvent(NativeCommand nativeCommand) throws  Exception
    {
     // The array needs two entries even without a map. A null second entry just leaves the Bundle
     // empty, while a missing entry or a value of another type throws before anything is logged or
     // answered.
     String eventName = (String) nativeCommand.methodParameters[0];
     LinkedTreeMap params = (LinkedTreeMap) nativeCommand.methodParameters[1];

     Bundle paramsBundle = new Bundle();

     if(params != null)
     {
        for (Object key : params.keySet()) {
            paramsBundle.putString((String)key, String.valueOf(params.get(key)));
        }
     }
     // The success callback is sent once the event went to the platforms that are on. The failure
     // callback ("TRACKING_DISABLED") is sent only when all three flags are off.
     if (HypnoApplication.trackingEnabledFirebase || HypnoApplication.trackingEnabledFacebook || HypnoApplication.trackingEnabledAppsflyer) {
         if(HypnoApplication.trackingEnabledFirebase){
            FirebaseAnalytics.getInstance(ActivityHelper.getInstance().getActivity()).logEvent(eventName, paramsBundle);
         }
         if(HypnoApplication.trackingEnabledAppsflyer){
            HypnoApplication.hypnoApplication.logAppsFlyerEvent(eventName, paramsBundle);
         }
         callGAEventSuccess(nativeCommand);
     }
     else
     {
        callGAEventFailed(nativeCommand);
     }
    }

    /**
     * Each row is {name, value, type}, and rows not of length three or with a type other than
     * STRING or LONG are skipped. For example {"level", "3", "LONG"} becomes putLong("level", 3L),
     * while a LONG value such as "3.5" makes Long.parseLong throw NumberFormatException out of the
     * method.
     */
    public void logGAEvent(String eventName, String[][] params) {
        Bundle paramsBundle = new Bundle();
        if(params != null) {
            for (int i=0; i<params.length; i++) {
                String[] param = params[i];
                if (param.length == 3) {
                    if ("STRING".equals(param[2])) {
                        paramsBundle.putString(param[0], param[1]);
                    } else if ("LONG".equals(param[2])) {
                        paramsBundle.putLong(param[0], Long.parseLong(param[1]));
                    }
                }
            }
        }
        // This is added after the rows, so the referrer replaces any row also named referrerUrl.
        if(HypnoApplication.REFERER_URL != null) {
            paramsBundle.putString("referrerUrl", HypnoApplication.REFERER_URL);
        }
        if (HypnoApplication.trackingEnabledFirebase || HypnoApplication.trackingEnabledFacebook || HypnoApplication.trackingEnabledAppsflyer) {
            if( HypnoApplication.trackingEnabledFirebase)
                FirebaseAnalytics.getInstance(ActivityHelper.getInstance().getActivity()).logEvent(eventName, paramsBundle);
            if (HypnoApplication.trackingEnabledAppsflyer)
                HypnoApplication.hypnoApplication.logAppsFlyerEvent(eventName, paramsBundle);
        }
    }

    /**
     * The single parameter is a disable flag, so true stores and sets false. A null Boolean fails
     * on unboxing before anything is written. Only the general trackingEnabled flag changes, not
     * the three platform flags that logGAEvent checks, and the answer is always true.
     */
    public void setTrackingSetting(NativeCommand nativeCommand) throws Exception {
        Boolean disableFirebase = (Boolean)nativeCommand.methodParameters[0];
        Boolean enableFirebase = !disableFirebase;
        SharedPreferences.Editor editor = HypnoApplication.PREFERENCES.edit();
        editor.putBoolean(HypnoApplication.TRACKING_KEY, enableFirebase);
        editor.commit();
        HypnoApplication.trackingEnabled = enableFirebase;

        JsCommand jsCmd = nativeCommand.getJsCommand();
        jsCmd.getParams().add(true);
        ApiExecutor.getInstance().executeCommand(jsCmd);
    }

    public void setTrackingSettingPlattform(NativeCommand nativeCommand) throws Exception {

        String platform;
        Boolean analyticsAction = false;
        Boolean success = false;
        // a missing action skips reading the platform and reports failure
        try {
            analyticsAction = (Boolean) nativeCommand.methodParameters[1];
            // A platform that is not a String also lands in the catch and is answered false.
            platform = (String) nativeCommand.methodParameters[0];
        } catch (Exception e) {
            JsCommand jsCmd = nativeCommand.getJsCommand();
            jsCmd.getParams().add(success);
            ApiExecutor.getInstance().executeCommand(jsCmd);
            return;
        }

        SharedPreferences.Editor editor = HypnoApplication.PREFERENCES.edit();
        // Only FIREBASE and APPSFLYER are stored. Any other name writes nothing and is answered
        // false, and a null platform throws from the switch.
        switch(platform){
            case "FIREBASE":
                // Only the preference changes here; the in-memory trackingEnabledFirebase flag
                // read by logGAEvent is left as it is.
                editor.putBoolean("FIREBASE", analyticsAction);
                success = true;
                break;
            case "APPSFLYER":
                editor.putBoolean("APPSFLYER", analyticsAction);
                // Committed first so the new value is already in PREFERENCES when
                // activateAppsFlyer runs; the commit after the switch then has nothing left to
                // write on this path.
                editor.commit();
                HypnoApplication.hypnoApplication.activateAppsFlyer();
                success = true;
                break;
        }
        editor.commit();
        if(success) {
            JsCommand jsCmd = nativeCommand.getJsCommand();
            jsCmd.getParams().add(true);
            ApiExecutor.getInstance().executeCommand(jsCmd);
        }
        else{
            JsCommand jsCmd = nativeCommand.getJsCommand();
            jsCmd.getParams().add(false);
            ApiExecutor.getInstance().executeCommand(jsCmd);
        }
    }


    static void callGAEventSuccess(NativeCommand nativeCommand)
    {
        JsCommand jsCmd = nativeCommand.getJsCommand();
        jsCmd.getParams().add(true);
        ApiExecutor.getInstance().executeCommand(jsCmd);
    }


    static void callGAEventFailed(NativeCommand nativeCommand)
    {
        JsCommand jsCmd = nativeCommand.getJsCommand();
        jsCmd.getParams().add(false);
        jsCmd.getParams().add("TRACKING_DISABLED");
        ApiExecutor.getInstance().executeCommand(jsCmd);
    }

}
