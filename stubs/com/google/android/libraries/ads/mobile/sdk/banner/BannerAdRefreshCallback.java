// Stand-in for Google Mobile Ads (next-gen) BannerAdRefreshCallback (the stand-in banners never refresh).
package com.google.android.libraries.ads.mobile.sdk.banner;

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

public interface BannerAdRefreshCallback {
    void onAdRefreshed();

    void onAdFailedToRefresh(LoadAdError error);
}
