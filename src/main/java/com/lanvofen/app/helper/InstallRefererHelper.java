/*
 * Fetches install referrer details until they have been stored once, and after that serves the
 * stored referrer URL. The constructor checks a preference flag. When the flag is set, it copies
 * the saved URL into HypnoApplication.REFERER_URL. Otherwise it connects an InstallReferrerClient,
 * and on a successful setup retrieveData reads the details, logs them as an analytics event and
 * saves the flag and URL. Until that save happens, each construction tries again.
 */
package com.lanvofen.app.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.lanvofen.app.HypnoApplication;

public class InstallRefererHelper {


    public InstallRefererHelper(Context context) {


        if(HypnoApplication.PREFERENCES.getBoolean(HypnoApplication.INSTALL_REFERRER_DATA_SEND_KEY, false)) {

            HypnoApplication.REFERER_URL = HypnoApplication.PREFERENCES.getString(HypnoApplication.REFERER_URL_KEY, null);

        } else {

            InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
            // The result arrives through this listener, so on this path REFERER_URL and the
            // preferences are set only later, inside the callback.
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:

                            retrieveData(referrerClient);

                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:

                            // API not available on the current Play Store app
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            // Connection couldn't be established
                            break;
                    }
                    // Ends the connection for every response code. On the OK path this happens
                    // after retrieveData has finished, because it runs within this same call; the
                    // other codes leave the flag unset.
                    referrerClient.endConnection();


                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });

        }

        }

        /**
         * Any exception, such as a failing getInstallReferrer, is dropped before the preferences
         * are written, so the flag stays false and a later construction retries.
         */
        private void retrieveData(InstallReferrerClient referrerClient) {


            try {

                ReferrerDetails response = referrerClient.getInstallReferrer();
                String referrerUrl = response.getInstallReferrer();
                long referrerClickTime = response.getReferrerClickTimestampSeconds();
                long appInstallTime = response.getInstallBeginTimestampSeconds();
                boolean instantExperienceLaunched = response.getGooglePlayInstantParam();

                // Four rows of {name, value, type tag}. The timestamps are in seconds and travel
                // as strings tagged LONG, while the instant-launch flag is sent as "true" or
                // "false" tagged STRING.
                String[][] retrieveReferrerDataEvtParams = new String[4][3];
                retrieveReferrerDataEvtParams[0][0] = "referrerUrl";
                retrieveReferrerDataEvtParams[0][1] = referrerUrl;
                retrieveReferrerDataEvtParams[0][2] = "STRING";

                retrieveReferrerDataEvtParams[1][0] = "referrerClickTime";
                retrieveReferrerDataEvtParams[1][1] = Long.toString(referrerClickTime);
                retrieveReferrerDataEvtParams[1][2] = "LONG";

                retrieveReferrerDataEvtParams[2][0] = "referrerAppInstallTime";
                retrieveReferrerDataEvtParams[2][1] = Long.toString(appInstallTime);
                retrieveReferrerDataEvtParams[2][2] = "LONG";

                retrieveReferrerDataEvtParams[3][0] = "referrerLaunched";
                retrieveReferrerDataEvtParams[3][1] = Boolean.toString(instantExperienceLaunched);
                retrieveReferrerDataEvtParams[3][2] = "STRING";

                HypnoApplication.googleAnalyticsAPI.logGAEvent("Install_referrer_retrieved", retrieveReferrerDataEvtParams);

                // Notify Preferences about Referrer Data send...
                SharedPreferences.Editor editor = HypnoApplication.PREFERENCES.edit();
                editor.putBoolean(HypnoApplication.INSTALL_REFERRER_DATA_SEND_KEY, true);
                editor.putString(HypnoApplication.REFERER_URL_KEY, referrerUrl);
                HypnoApplication.REFERER_URL = referrerUrl;
                // commit writes synchronously, so the flag is stored before this method returns.
                editor.commit();

            } catch(Exception e){
            }





        }


}
