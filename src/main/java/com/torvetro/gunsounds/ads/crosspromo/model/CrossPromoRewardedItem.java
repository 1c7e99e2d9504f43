/*
 * Immutable holder for one rewarded cross-promotion; unlike CrossPromoItem, the store link is kept
 * exactly as given, with no trimming or fallback.
 */
package com.torvetro.gunsounds.ads.crosspromo.model;

public final class CrossPromoRewardedItem {
    public final String packageName;
    public final String playUrl;
    public final int videoRes;
    public final int endCardRes;

    public CrossPromoRewardedItem(String packageName, String playUrl, int videoRes, int endCardRes) {
        this.packageName = packageName;
        this.playUrl = playUrl;
        this.videoRes = videoRes;
        this.endCardRes = endCardRes;
    }
}
