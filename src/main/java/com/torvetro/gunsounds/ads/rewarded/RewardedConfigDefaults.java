package com.torvetro.gunsounds.ads.rewarded;

import java.util.Arrays;
import java.util.List;

/**
 * Defaulti za RewardedManager.
 * - CURSOR_MODE + CROSS_MODE_ENABLED + CROSS_MAX_SHOWS
 * - ALLOW_ADMOB_STANDARD/LEVELPLAY/NATIVE (default uključen samo LEVELPLAY)
 * - CROSS_BLOCKED_COUNTRIES (lista ISO kodova)
 */
public final class RewardedConfigDefaults {
    /**
     * Holds constants only and cannot be instantiated.
     */
    private RewardedConfigDefaults() {
    }

    // --- Cursor / Cross mode ---
    public static final RewardedManager.CursorMode CURSOR_MODE = RewardedManager.CursorMode.RESTART_EACH_SHOW;
    public static final boolean CROSS_MODE_ENABLED = false;
    /**
     * Cross mode is off by default because CROSS_MODE_ENABLED is false.
     */
    public static final int CROSS_MAX_SHOWS = 99;

    // --- Dozvoljeni provideri ---
    public static final boolean ALLOW_ADMOB_STANDARD = false;
    /**
     * Only LevelPlay is allowed by default; AdMob standard and native are off.
     */
    public static final boolean ALLOW_LEVELPLAY = true;
    public static final boolean ALLOW_NATIVE = false;

    // --- Cross country blacklist ---
    // Zemlje gde Cross NIJE aktivan.
    public static final List<String> CROSS_BLOCKED_COUNTRIES = Arrays.asList("GB", "RS", "CY", "SI", "UK");
}
