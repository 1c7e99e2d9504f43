// Stand-in for Google Mobile Ads (next-gen) RewardedAd: a plain dialog naming its unit, rewards on close; no network.
package com.google.android.libraries.ads.mobile.sdk.rewarded;

import android.app.Activity;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.StandInAdDialog;

public class RewardedAd {
    private final String adUnitId;
    private volatile RewardedAdEventCallback callback;

    private RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(AdRequest request, AdLoadCallback<RewardedAd> callback) {
        String unit = request.getAdUnitId();
        StandInAdDialog.load(unit, () -> callback.onAdLoaded(new RewardedAd(unit)),
                () -> callback.onAdFailedToLoad(new LoadAdError(1, StandInAdDialog.BLANK_UNIT)));
    }

    public void setAdEventCallback(RewardedAdEventCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        StandInAdDialog.show(activity, "Rewarded ad\n" + adUnitId, () -> {
            RewardedAdEventCallback cb = callback;
            if (cb == null) return;
            cb.onAdShowedFullScreenContent();
            cb.onAdImpression();
            cb.onAdPaid(new AdValue(1000, "USD"));
        }, () -> {
            // Every close, including back, grants the reward here before the dismiss callback; the
            // real SDK grants it only when the user has earned it.
            if (listener != null) listener.onUserEarnedReward(new RewardItem());
            RewardedAdEventCallback cb = callback;
            if (cb != null) cb.onAdDismissedFullScreenContent();
        });
    }
}
