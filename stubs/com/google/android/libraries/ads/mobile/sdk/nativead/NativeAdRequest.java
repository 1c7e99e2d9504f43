// Stand-in for Google Mobile Ads (next-gen) NativeAdRequest: carries the ad unit id, types and options.
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.os.Bundle;

import com.google.android.libraries.ads.mobile.sdk.common.AdChoicesPlacement;
import com.google.android.libraries.ads.mobile.sdk.common.VideoOptions;

import java.util.List;

public class NativeAdRequest {
    final String adUnitId;
    private final List<NativeAd.NativeAdType> types;
    private final Bundle extras;
    private final AdChoicesPlacement adChoicesPlacement;
    private final VideoOptions videoOptions;

    private NativeAdRequest(Builder b) {
        adUnitId = b.adUnitId;
        types = b.types;
        extras = b.extras;
        adChoicesPlacement = b.adChoicesPlacement;
        videoOptions = b.videoOptions;
    }

    public static class Builder {
        private final String adUnitId;
        private final List<NativeAd.NativeAdType> types;
        private Bundle extras;
        private AdChoicesPlacement adChoicesPlacement;
        private VideoOptions videoOptions;

        public Builder(String adUnitId, List<NativeAd.NativeAdType> types) {
            this.adUnitId = adUnitId;
            this.types = types;
        }

        public Builder setGoogleExtrasBundle(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setAdChoicesPlacement(AdChoicesPlacement placement) {
            this.adChoicesPlacement = placement;
            return this;
        }

        public Builder setVideoOptions(VideoOptions options) {
            this.videoOptions = options;
            return this;
        }

        /**
         * The types, extras, AdChoices placement and video options are kept but never read in this
         * stub; the real SDK sends them with the request.
         */
        public NativeAdRequest build() {
            return new NativeAdRequest(this);
        }
    }
}
