// Stand-in for Google Mobile Ads (next-gen) AppOpenAd: shows a plain full-screen dialog naming its unit; no network.
package com.google.android.libraries.ads.mobile.sdk.appopen;

import android.app.Activity;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.StandInAdDialog;

public class AppOpenAd {
    private final String adUnitId;
    private volatile AppOpenAdEventCallback callback;

    private AppOpenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Nothing is fetched here: any non-blank unit id loads on the main looper, where the real SDK
     * requests an ad over the network and may get no fill.
     */
    public static void load(AdRequest request, AdLoadCallback<AppOpenAd> callback) {
        String unit = request.getAdUnitId();
        StandInAdDialog.load(unit, () -> callback.onAdLoaded(new AppOpenAd(unit)),
                () -> callback.onAdFailedToLoad(new LoadAdError(1, StandInAdDialog.BLANK_UNIT)));
    }

    public void setAdEventCallback(AppOpenAdEventCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        StandInAdDialog.show(activity, "App open ad\n" + adUnitId, () -> {
            AppOpenAdEventCallback cb = callback;
            if (cb == null) return;
            cb.onAdShowedFullScreenContent();
            cb.onAdImpression();
            cb.onAdPaid(new AdValue(1000, "USD"));
        }, () -> {
            AppOpenAdEventCallback cb = callback;
            if (cb != null) cb.onAdDismissedFullScreenContent();
        });
    }
}
