/*
 * Holds the ad unit ID lists for every format and network in one bundle of twelve final list
 * fields, one per placement kind, filled once by the constructor. Each incoming list is copied
 * into a fresh ArrayList, and a null argument becomes an empty list. Readers therefore never see
 * null, and later changes to the caller's lists don't reach these fields.
 */
package com.torvetro.gunsounds.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tüm reklam ID'leri — tek demet halinde.
 * İç listeler her zaman non-null döner (null geçilse bile boş liste).
 */
public class AdIds {
    public final List<String> nativeInterstitials;
    public final List<String> standardInterstitials;
    public final List<String> levelPlayInterstitials;
    public final List<String> nativeBanners;
    public final List<String> standardBanners;
    public final List<String> levelPlayBanners;
    public final List<String> nativeRewarded;
    public final List<String> standardRewarded;
    public final List<String> levelPlayRewarded;

    public final List<String> nativeListAds;
    public final List<String> nativeExitAds;
    public final List<String> bannerExitAds;

    /**
     * Parameters follow field order: interstitial, banner and rewarded lists (native, standard,
     * level-play each), then list-page native, native exit and banner exit. All twelve share one
     * type, so a swapped argument compiles without complaint and lands in the wrong field.
     */
    public AdIds(List<String> ni, List<String> si, List<String> li,
                 List<String> nb, List<String> sb, List<String> lb,
                 List<String> nr, List<String> sr, List<String> lr,
                 List<String> nl, List<String> nex, List<String> bex) {
        // Only the field references are final; the lists stay mutable ArrayLists. Code that adds
        // or removes entries changes what every other holder of this AdIds sees.
        this.nativeInterstitials    = new ArrayList<String>(ni == null ? Collections.<String>emptyList() : ni);
        this.standardInterstitials  = new ArrayList<String>(si == null ? Collections.<String>emptyList() : si);
        this.levelPlayInterstitials = new ArrayList<String>(li == null ? Collections.<String>emptyList() : li);
        this.nativeBanners          = new ArrayList<String>(nb == null ? Collections.<String>emptyList() : nb);
        this.standardBanners        = new ArrayList<String>(sb == null ? Collections.<String>emptyList() : sb);
        this.levelPlayBanners       = new ArrayList<String>(lb == null ? Collections.<String>emptyList() : lb);
        this.nativeRewarded         = new ArrayList<String>(nr == null ? Collections.<String>emptyList() : nr);
        this.standardRewarded       = new ArrayList<String>(sr == null ? Collections.<String>emptyList() : sr);
        this.levelPlayRewarded      = new ArrayList<String>(lr == null ? Collections.<String>emptyList() : lr);

        this.nativeListAds          = new ArrayList<String>(nl == null ? Collections.<String>emptyList() : nl);
        this.nativeExitAds          = new ArrayList<String>(nex == null ? Collections.<String>emptyList() : nex);
        this.bannerExitAds          = new ArrayList<String>(bex == null ? Collections.<String>emptyList() : bex);
    }
}
