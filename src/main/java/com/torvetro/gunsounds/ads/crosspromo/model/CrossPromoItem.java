/*
 * Immutable holder for one cross-promoted app; a null or blank store link becomes a market details
 * URI built from the package name, otherwise it is trimmed.
 */
package com.torvetro.gunsounds.ads.crosspromo.model;

public final class CrossPromoItem {
    public final String packageName;
    public final String playUrl;
    public final int imageRes;

    public CrossPromoItem(String packageName, String playUrl, int imageRes) {
        this.packageName = packageName;
        this.playUrl = (playUrl == null || playUrl.trim().isEmpty()) ? "market://details?id=" + packageName : playUrl.trim();

        this.imageRes = imageRes;
    }
}
