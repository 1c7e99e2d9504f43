// Stand-in for Google Mobile Ads (next-gen) AppOpenAdEventCallback.
package com.google.android.libraries.ads.mobile.sdk.appopen;

import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;

public interface AppOpenAdEventCallback {
    void onAdImpression();

    void onAdClicked();

    void onAdShowedFullScreenContent();

    void onAdDismissedFullScreenContent();

    void onAdPaid(AdValue value);

    default void onAdFailedToShowFullScreenContent(FullScreenContentError error) {}
}
