// Stand-in for Google Mobile Ads (next-gen) BannerAdRequest: carries the ad unit id, size and extras.
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.os.Bundle;

public class BannerAdRequest {
    final String adUnitId;
    private final AdSize adSize;
    private final Bundle extras;

    private BannerAdRequest(String adUnitId, AdSize adSize, Bundle extras) {
        this.adUnitId = adUnitId;
        this.adSize = adSize;
        this.extras = extras;
    }

    public static class Builder {
        private final String adUnitId;
        private final AdSize adSize;
        private Bundle extras;

        public Builder(String adUnitId, AdSize adSize) {
            this.adUnitId = adUnitId;
            this.adSize = adSize;
        }

        public Builder setGoogleExtrasBundle(Bundle extras) {
            this.extras = extras;
            return this;
        }

        /**
         * Size and extras are never read in this stub; the real SDK requests and sizes the banner
         * by them.
         */
        public BannerAdRequest build() {
            return new BannerAdRequest(adUnitId, adSize, extras);
        }
    }
}
