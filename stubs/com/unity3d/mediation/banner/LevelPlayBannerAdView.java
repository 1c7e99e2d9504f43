// Stand-in for Unity LevelPlay LevelPlayBannerAdView: a plain view naming its network and unit once loaded.
package com.unity3d.mediation.banner;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.libraries.ads.mobile.sdk.common.StandInAdDialog;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayAdSize;

/**
 * Unlike LevelPlay, loading fetches nothing: the view adds a text label naming the unit and
 * reports a fixed 0.001 revenue, and the configured ad size is never applied.
 */
public class LevelPlayBannerAdView extends FrameLayout {
    private final String adUnitId;
    private final Config config;
    private final LevelPlayAdInfo info;
    private volatile LevelPlayBannerAdViewListener listener;

    public LevelPlayBannerAdView(Context context, String adUnitId, Config config) {
        super(context);
        this.adUnitId = adUnitId;
        this.config = config;
        this.info = new LevelPlayAdInfo(adUnitId, 0.001);
    }

    public void setBannerListener(LevelPlayBannerAdViewListener listener) {
        this.listener = listener;
    }

    /** On success shows the label, then reports loaded and displayed. */
    public void loadAd() {
        StandInAdDialog.load(adUnitId, () -> {
            if (getChildCount() == 0) addView(StandInAdDialog.label(getContext(), "LevelPlay banner\n" + adUnitId));
            LevelPlayBannerAdViewListener l = listener;
            if (l == null) return;
            l.onAdLoaded(info);
            l.onAdDisplayed(info);
        }, () -> {
            LevelPlayBannerAdViewListener l = listener;
            if (l != null) l.onAdLoadFailed(new LevelPlayAdError(1, StandInAdDialog.BLANK_UNIT));
        });
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }

    public static class Config {
        private final LevelPlayAdSize adSize;

        private Config(LevelPlayAdSize adSize) {
            this.adSize = adSize;
        }

        public static class Builder {
            private LevelPlayAdSize adSize;

            public Builder() {}

            public Builder setAdSize(LevelPlayAdSize adSize) {
                this.adSize = adSize;
                return this;
            }

            public Config build() {
                return new Config(adSize);
            }
        }
    }
}
