// Stand-in for Google Mobile Ads (next-gen) NativeAdEventCallback.
package com.google.android.libraries.ads.mobile.sdk.nativead;

import com.google.android.libraries.ads.mobile.sdk.common.AdValue;

public interface NativeAdEventCallback {
    void onAdImpression();

    void onAdClicked();

    void onAdShowedFullScreenContent();

    void onAdDismissedFullScreenContent();

    default void onAdPaid(AdValue value) {}
}
