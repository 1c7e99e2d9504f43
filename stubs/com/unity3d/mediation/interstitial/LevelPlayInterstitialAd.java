// Stand-in for Unity LevelPlay LevelPlayInterstitialAd: shows a plain full-screen dialog naming its unit; no network.
package com.unity3d.mediation.interstitial;

import android.app.Activity;

import com.google.android.libraries.ads.mobile.sdk.common.StandInAdDialog;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;

/**
 * Unlike LevelPlay, loading fetches nothing and showing opens a plain dialog naming the unit, with
 * a fixed 0.001 revenue.
 */
public class LevelPlayInterstitialAd {
    private final String adUnitId;
    private final LevelPlayAdInfo info;
    private volatile LevelPlayInterstitialAdListener listener;
    private volatile boolean ready;

    public LevelPlayInterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
        this.info = new LevelPlayAdInfo(adUnitId, 0.001);
    }

    public void setListener(LevelPlayInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        StandInAdDialog.load(adUnitId, () -> {
            ready = true;
            LevelPlayInterstitialAdListener l = listener;
            if (l != null) l.onAdLoaded(info);
        }, () -> {
            ready = false;
            LevelPlayInterstitialAdListener l = listener;
            if (l != null) l.onAdLoadFailed(new LevelPlayAdError(1, StandInAdDialog.BLANK_UNIT));
        });
    }

    public boolean isAdReady() {
        return ready;
    }

    /** Reports a display failure when no ad is loaded; a shown ad is spent until reloaded. */
    public void showAd(Activity activity) {
        LevelPlayInterstitialAdListener current = listener;
        if (!ready) {
            if (current != null) current.onAdDisplayFailed(new LevelPlayAdError(2, "Ad is not ready"), info);
            return;
        }
        ready = false;
        StandInAdDialog.show(activity, "Interstitial ad\n" + adUnitId, () -> {
            LevelPlayInterstitialAdListener l = listener;
            if (l != null) l.onAdDisplayed(info);
        }, () -> {
            LevelPlayInterstitialAdListener l = listener;
            if (l != null) l.onAdClosed(info);
        });
    }
}
