// Stand-in for Google Mobile Ads (next-gen) AdRequest: carries the ad unit id and extras.
package com.google.android.libraries.ads.mobile.sdk.common;

import android.os.Bundle;

public class AdRequest {
    private final String adUnitId;
    private final Bundle extras;

    private AdRequest(String adUnitId, Bundle extras) {
        this.adUnitId = adUnitId;
        this.extras = extras;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public static class Builder {
        private final String adUnitId;
        private Bundle extras;

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder setGoogleExtrasBundle(Bundle extras) {
            this.extras = extras;
            return this;
        }

        /**
         * Extras are never read in this stub; the real SDK sends them with the request.
         */
        public AdRequest build() {
            return new AdRequest(adUnitId, extras);
        }
    }
}
