/*
 * Compile-time defaults for interstitial behaviour, kept as public constants on a class that
 * cannot be instantiated.
 */
package com.torvetro.gunsounds.ads.interstitial;

import java.util.Arrays;
import java.util.List;

/**
 * Nguồn cấu hình interstitial — sửa các hằng ở đây.
 */
public final class InterstitialConfigDefaults {

    private InterstitialConfigDefaults() {}

    public static final boolean SHOW_FIRST_SESSION = true;

    /**
     * Mode chéo (cross promo).
     */
    public static final boolean CROSS_MODE_ENABLED = true;

    public static final int CROSS_MIN_REAL_ADS = 0;

    public static final int CROSS_MAX_SHOWS = 99;

    public static final boolean ALLOW_STANDARD = true;
    public static final boolean ALLOW_LEVELPLAY = true;

    public static final InterstitialManager.CursorMode CURSOR_MODE =
            InterstitialManager.CursorMode.RESTART_EACH_SHOW;

    /**
     * Arrays.asList gives a fixed-size list, so add or remove on it throws
     * UnsupportedOperationException.
     */
    public static final List<String> CROSS_BLOCKED_COUNTRIES = Arrays.asList("GB", "CY","SI","UK");
    /**
     * 30 * 1000L is 30 000 ms; the L suffix makes the multiplication long arithmetic.
     */
    public static final long COOLDOWN_FIRST_SESSION_MS = 30 * 1000L;
    public static final long COOLDOWN_NEXT_SESSIONS_MS = 30 * 1000L;
    public static final long WARMUP_MS = 0L;
}
