// Stand-in for Google Mobile Ads (next-gen) AdView: a plain view showing its network and unit once loaded; no network.
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    /**
     * Loading here needs no network: a non-blank unit id puts a text label inside this view.
     */
    public void loadAd(BannerAdRequest request, AdLoadCallback<BannerAd> callback) {
        BannerAd.load(request, new AdLoadCallback<BannerAd>() {
            @Override
            public void onAdLoaded(BannerAd ad) {
                removeAllViews();
                addView(ad.view(getContext()));
                callback.onAdLoaded(ad);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                callback.onAdFailedToLoad(error);
            }
        });
    }

    public void destroy() {
        removeAllViews();
    }
}
