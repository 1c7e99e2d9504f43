// Stand-in for Google Mobile Ads (next-gen) InterstitialAd: shows a plain dialog naming its unit; no network.
package com.google.android.libraries.ads.mobile.sdk.interstitial;

import android.app.Activity;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.StandInAdDialog;

public class InterstitialAd {
    private final String adUnitId;
    private volatile InterstitialAdEventCallback callback;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(AdRequest request, AdLoadCallback<InterstitialAd> callback) {
        String unit = request.getAdUnitId();
        StandInAdDialog.load(unit, () -> callback.onAdLoaded(new InterstitialAd(unit)),
                () -> callback.onAdFailedToLoad(new LoadAdError(1, StandInAdDialog.BLANK_UNIT)));
    }

    public void setAdEventCallback(InterstitialAdEventCallback callback) {
        this.callback = callback;
    }

    /**
     * The dialog opens at once, then shown, impression and a fixed 1000-micros USD paid event are
     * reported; the real SDK reports the ad's own value.
     */
    public void show(Activity activity) {
        StandInAdDialog.show(activity, "Interstitial ad\n" + adUnitId, () -> {
            InterstitialAdEventCallback cb = callback;
            if (cb == null) return;
            cb.onAdShowedFullScreenContent();
            cb.onAdImpression();
            cb.onAdPaid(new AdValue(1000, "USD"));
        }, () -> {
            InterstitialAdEventCallback cb = callback;
            if (cb != null) cb.onAdDismissedFullScreenContent();
        });
    }
}
