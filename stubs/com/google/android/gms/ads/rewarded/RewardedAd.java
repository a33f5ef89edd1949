/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads): no served version has the API that
 * the app calls. See README.md.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * No ad server is here: a load answers that no ad can be had, unless a test's own call supplied
 * one. A supplied ad shows once, with the full-screen callbacks and its reward.
 */
public class RewardedAd {
    private static final int ERROR_CODE_NO_FILL = 3;
    private static final Queue<RewardedAd> SUPPLIED = new ArrayDeque<>();

    private final String rewardType;
    private final int rewardAmount;
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown = false;

    private RewardedAd(String rewardType, int rewardAmount) {
        this.rewardType = rewardType;
        this.rewardAmount = rewardAmount;
    }

    /** A test's own call: the next load gets an ad with this reward. */
    public static void supply(String rewardType, int rewardAmount) {
        SUPPLIED.add(new RewardedAd(rewardType, rewardAmount));
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback callback) {
        RewardedAd ad = SUPPLIED.poll();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ad != null) {
                callback.onAdLoaded(ad);
            } else {
                callback.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No ad to show for " + adUnitId + "."));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
        this.fullScreenContentCallback = fullScreenContentCallback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        FullScreenContentCallback callback = fullScreenContentCallback != null ? fullScreenContentCallback : new FullScreenContentCallback() { };
        if (shown) {
            callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown."));
            return;
        }
        shown = true;
        callback.onAdShowedFullScreenContent();
        callback.onAdImpression();
        listener.onUserEarnedReward(new RewardItem() {
            public int getAmount() {
                return rewardAmount;
            }

            public String getType() {
                return rewardType;
            }
        });
        callback.onAdDismissedFullScreenContent();
    }
}
