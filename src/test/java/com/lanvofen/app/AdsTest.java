/*
 * Checks the AdMob bridge commands: the status answer built from what initialization reported, and
 * the reward-ad answer with and without an ad supplied.
 */
package com.lanvofen.app;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.lanvofen.app.host.AppHost;

import org.junit.Test;

public class AdsTest extends AppTest {

    @Test
    public void statusAnswersTheAdaptersThatInitializationReported() {
        AppHost host = AppHost.launch();
        host.send(command("JsAdMobGetStatus", "cb"));
        // The status answer is a list of [adapter, state] pairs.
        assertEquals("[[\"com.google.android.gms.ads.MobileAds\",\"READY\"]]", host.reply("cb").params.toString());

        // With no reported status, the answer is a single "NOT_SET".
        WebViewActivity.AD_MOB_INITIALIZATION_STATUS = null; // as before initialization reported
        assertEquals("[\"NOT_SET\"]", answer(host, "JsAdMobGetStatus"));
    }

    @Test
    public void rewardAdWithoutAnAdAnswersTheLoadError() {
        AppHost host = AppHost.launch();
        host.send(command("JsAdMobShowRewardAd", "cb", "unit-1"));
        // Lets the posted ad work run before the reply is read.
        host.idle();
        assertEquals("[\"error\",\"Code 3: No ad to show for unit-1.\"]", host.reply("cb").params.toString());
    }

    @Test
    public void suppliedRewardAdShowsAndRewards() {
        AppHost host = AppHost.launch();
        // The supplied reward type and amount come back in the success reply.
        RewardedAd.supply("coins", 5);
        host.send(command("JsAdMobShowRewardAd", "cb", "unit-1"));
        host.idle();
        assertEquals("[\"success\",\"onUserEarnedReward\",\"coins\",5]", host.reply("cb").params.toString());
    }
}
