// Stand-in for Google Mobile Ads (next-gen) BannerAdEventCallback.
package com.google.android.libraries.ads.mobile.sdk.banner;

import com.google.android.libraries.ads.mobile.sdk.common.AdValue;

public interface BannerAdEventCallback {
    void onAdImpression();

    void onAdClicked();

    void onAdShowedFullScreenContent();

    void onAdDismissedFullScreenContent();

    default void onAdPaid(AdValue value) {}
}
