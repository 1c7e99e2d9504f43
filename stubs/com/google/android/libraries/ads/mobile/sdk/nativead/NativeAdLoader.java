// Stand-in for Google Mobile Ads (next-gen) NativeAdLoader: loads a plain NativeAd for a non-blank unit; no network.
package com.google.android.libraries.ads.mobile.sdk.nativead;

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.StandInAdDialog;

public class NativeAdLoader {
    public static void load(NativeAdRequest request, NativeAdLoaderCallback callback) {
        String unit = request.adUnitId;
        StandInAdDialog.load(unit, () -> callback.onNativeAdLoaded(new NativeAd(unit)),
                () -> callback.onAdFailedToLoad(new LoadAdError(1, StandInAdDialog.BLANK_UNIT)));
    }
}
