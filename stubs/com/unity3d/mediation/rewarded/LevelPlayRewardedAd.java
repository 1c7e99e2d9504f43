// Stand-in for Unity LevelPlay LevelPlayRewardedAd: a plain dialog naming its unit, rewards on close; no network.
package com.unity3d.mediation.rewarded;

import android.app.Activity;

import com.google.android.libraries.ads.mobile.sdk.common.StandInAdDialog;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;

public class LevelPlayRewardedAd {
    /** Test-only: when true, the reward comes after the close, an order the SDK allows. */
    public static volatile boolean testRewardAfterClose;

    private final String adUnitId;
    private final LevelPlayAdInfo info;
    private volatile LevelPlayRewardedAdListener listener;
    private volatile boolean ready;

    public LevelPlayRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
        this.info = new LevelPlayAdInfo(adUnitId, 0.001);
    }

    public void setListener(LevelPlayRewardedAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        StandInAdDialog.load(adUnitId, () -> {
            ready = true;
            LevelPlayRewardedAdListener l = listener;
            if (l != null) l.onAdLoaded(info);
        }, () -> {
            ready = false;
            LevelPlayRewardedAdListener l = listener;
            if (l != null) l.onAdLoadFailed(new LevelPlayAdError(1, StandInAdDialog.BLANK_UNIT));
        });
    }

    /** Reports a display failure when no ad is loaded; a shown ad is spent until reloaded. */
    public void showAd(Activity activity) {
        LevelPlayRewardedAdListener current = listener;
        if (!ready) {
            if (current != null) current.onAdDisplayFailed(new LevelPlayAdError(2, "Ad is not ready"), info);
            return;
        }
        ready = false;
        StandInAdDialog.show(activity, "Rewarded ad\n" + adUnitId, () -> {
            LevelPlayRewardedAdListener l = listener;
            if (l != null) l.onAdDisplayed(info);
        }, () -> {
            LevelPlayRewardedAdListener l = listener;
            if (l == null) return;
            if (!testRewardAfterClose) l.onAdRewarded(new LevelPlayReward(), info);
            l.onAdClosed(info);
            if (testRewardAfterClose) l.onAdRewarded(new LevelPlayReward(), info);
        });
    }
}
