// Stand-in for Google Mobile Ads (next-gen) NativeAdLoaderCallback.
package com.google.android.libraries.ads.mobile.sdk.nativead;

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

public interface NativeAdLoaderCallback {
    void onNativeAdLoaded(NativeAd ad);

    void onAdFailedToLoad(LoadAdError error);
}
