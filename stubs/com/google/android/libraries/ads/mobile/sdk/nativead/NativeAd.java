// Stand-in for Google Mobile Ads (next-gen) NativeAd: plain assets naming its network and unit; no network.
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.libraries.ads.mobile.sdk.common.AdValue;

public class NativeAd {
    public enum NativeAdType {
        NATIVE
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    private final String adUnitId;
    private final Image icon = new Image() {
        @Override
        public Drawable getDrawable() {
            return new ColorDrawable(Color.GRAY);
        }
    };
    private volatile NativeAdEventCallback callback;

    NativeAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Assets here are fixed: this headline, the unit id as body, a gray icon, and null price,
     * store, advertiser and rating, unlike a real ad's creative assets.
     */
    public String getHeadline() {
        return "AdMob native ad";
    }

    public String getBody() {
        return adUnitId;
    }

    public String getCallToAction() {
        return "Install";
    }

    public Image getIcon() {
        return icon;
    }

    public String getPrice() {
        return null;
    }

    public String getStore() {
        return null;
    }

    public String getAdvertiser() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }

    public void setAdEventCallback(NativeAdEventCallback callback) {
        this.callback = callback;
    }

    public void destroy() {
        callback = null;
    }

    void reportImpression() {
        NativeAdEventCallback cb = callback;
        if (cb == null) return;
        cb.onAdImpression();
        cb.onAdPaid(new AdValue(1000, "USD"));
    }
}
