/*
 * Fixed defaults for the banner system: banners off unless enabled, standard and LevelPlay sources
 * both allowed, cross mode off, a 60-second refresh and a 15-second wait limit for the first show.
 */
package com.torvetro.gunsounds.ads.banner;

import java.util.Arrays;
import java.util.List;

/** Compile-time default values for the banner system. */
public final class BannerConfigDefaults {
    private BannerConfigDefaults() {}

    public static final boolean BANNERS_ENABLED_DEFAULT   = false;
    public static final boolean ALLOW_STANDARD            = true;
    public static final boolean ALLOW_LEVELPLAY           = true;
    public static final boolean CROSS_MODE_ENABLED        = false;

    public static final long REFRESH_AFTER_MS   = 60_000L;
    public static final BannerManager.CursorMode CURSOR_MODE               = BannerManager.CursorMode.RESTART_EACH_SHOW;          // each show starts from first

    public static final long   FIRST_SHOW_MAX_WAIT_MS = 15_000L;

    /**
     * Arrays.asList gives a fixed-size list, so entries cannot be added or removed at run time.
     */
    public static final List<String> CROSS_BLOCKED_COUNTRIES =
            Arrays.asList("GB", "CY", "SI", "UK");
}
