/*
 * Builds the app's AdIds bundle from hard-coded unit ID strings, passing one Arrays.asList per
 * AdIds constructor parameter in the same positional order. Nothing is cached: each getIds call
 * creates new lists and a new AdIds. In field order, the resulting lists hold 3, 3, 4, 3, 3, 4, 3,
 * 3, 4, 0, 2 and 1 entries.
 */
package com.torvetro.gunsounds.ads;

import java.util.Arrays;

/** Reklam birimi ID'leri. */
public final class AdUnitsProvider {

    /**
     * The private constructor keeps this a static-only holder with no instance state.
     */
    private AdUnitsProvider() {
    }

    /** Liste boyutu format başına unit sayısı. */
    public static AdIds getIds() {
        // The inline labels matter because the constructor takes twelve same-typed lists, and
        // moving one block shifts every later list into the wrong field. Arrays.asList returns a
        // fixed-size view, but AdIds copies each one into its own ArrayList, so callers get
        // resizable lists. The empty Arrays.asList() gives an empty field list, the same result
        // AdIds produces for null.
        return new AdIds(
                // nativeInterstitials
                Arrays.asList(
                        "YOUR_ADMOB_NATIVE_INTERSTITIAL_ID_1",
                        "YOUR_ADMOB_NATIVE_INTERSTITIAL_ID_2",
                        "YOUR_ADMOB_NATIVE_INTERSTITIAL_ID_3"
                ),
                // standardInterstitials
                Arrays.asList(
                        "YOUR_ADMOB_INTERSTITIAL_ID_1",
                        "YOUR_ADMOB_INTERSTITIAL_ID_2",
                        "YOUR_ADMOB_INTERSTITIAL_ID_3"
                ),
                // levelPlayInterstitials
                Arrays.asList(
                        "YOUR_LEVELPLAY_INTERSTITIAL_ID_1",
                        "YOUR_LEVELPLAY_INTERSTITIAL_ID_2",
                        "YOUR_LEVELPLAY_INTERSTITIAL_ID_3",
                        "YOUR_LEVELPLAY_INTERSTITIAL_ID_4"
                ),
                // nativeBanners
                Arrays.asList(
                        "YOUR_ADMOB_NATIVE_BANNER_ID_1",
                        "YOUR_ADMOB_NATIVE_BANNER_ID_2",
                        "YOUR_ADMOB_NATIVE_BANNER_ID_3"
                ),
                // standardBanners
                Arrays.asList(
                        "YOUR_ADMOB_BANNER_ID_1",
                        "YOUR_ADMOB_BANNER_ID_2",
                        "YOUR_ADMOB_BANNER_ID_3"
                ),
                // levelPlayBanners
                Arrays.asList(
                        "YOUR_LEVELPLAY_BANNER_ID_1",
                        "YOUR_LEVELPLAY_BANNER_ID_2",
                        "YOUR_LEVELPLAY_BANNER_ID_3",
                        "YOUR_LEVELPLAY_BANNER_ID_4"
                ),
                // nativeRewarded
                Arrays.asList(
                        "", "", ""
                ),
                // standardRewarded
                Arrays.asList(
                        "", "", ""
                ),
                // levelPlayRewarded
                Arrays.asList(
                        "YOUR_LEVELPLAY_REWARDED_ID_1",
                        "YOUR_LEVELPLAY_REWARDED_ID_2",
                        "YOUR_LEVELPLAY_REWARDED_ID_3",
                        "YOUR_LEVELPLAY_REWARDED_ID_4"
                ),

                // ── List page native ads ─────────────────────────────────
                // nativeListAds
                Arrays.asList(),

                // ── Exit native ads ───────────────────────────────────────
                // nativeExitAds
                Arrays.asList(
                        "YOUR_ADMOB_NATIVE_EXIT_ID_1",
                        "YOUR_ADMOB_NATIVE_EXIT_ID_2"
                ),
                // bannerExitAds
                Arrays.asList("")
        );
    }
}
