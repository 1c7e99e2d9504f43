// Stand-in for Google Mobile Ads (next-gen) BannerAd: a plain text view naming its network and unit; no network.
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.StandInAdDialog;

public class BannerAd {
    private final String adUnitId;
    private View view;
    private BannerAdEventCallback callback;
    private BannerAdRefreshCallback refreshCallback;

    private BannerAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(BannerAdRequest request, AdLoadCallback<BannerAd> callback) {
        String unit = request.adUnitId;
        StandInAdDialog.load(unit, () -> callback.onAdLoaded(new BannerAd(unit)),
                () -> callback.onAdFailedToLoad(new LoadAdError(1, StandInAdDialog.BLANK_UNIT)));
    }

    public View getView(Activity activity) {
        return view(activity);
    }

    /** Built with the context given to MobileAds.initialize; null while no view exists and no context is known. */
    public View getView() {
        return view(MobileAds.getContext());
    }

    View view(Context context) {
        if (view == null && context != null) view = StandInAdDialog.label(context, "AdMob banner\n" + adUnitId);
        return view;
    }

    /** The ad is loaded, so the impression and its paid event are reported at once. */
    public void setAdEventCallback(BannerAdEventCallback callback) {
        this.callback = callback;
        if (callback == null) return;
        callback.onAdImpression();
        callback.onAdPaid(new AdValue(1000, "USD"));
    }

    public void setBannerAdRefreshCallback(BannerAdRefreshCallback callback) {
        this.refreshCallback = callback;
    }

    public void destroy() {
        callback = null;
        refreshCallback = null;
    }
}
