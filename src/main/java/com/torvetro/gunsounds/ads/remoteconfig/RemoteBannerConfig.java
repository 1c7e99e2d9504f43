/*
 * Holds process-wide banner settings in static volatile fields and fills them from Firebase Remote
 * Config. init runs once per process: it sets a one-hour minimum fetch interval, loads the XML
 * defaults and applies them, then runs fetchAndActivate and applies again. Each successful apply
 * increments a version counter and runs the onUpdated callback, so callers can compare getVersion
 * to spot new values. Only the two timing knobs and three boolean flags are read from Remote
 * Config; the cross-promo list, cross mode, cursor mode and pattern are reset to fixed values on
 * every apply.
 */
package com.torvetro.gunsounds.ads.remoteconfig;

import android.content.Context;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.torvetro.gunsounds.R;
import com.torvetro.gunsounds.ads.banner.BannerConfigDefaults;
import com.torvetro.gunsounds.ads.banner.BannerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Static-only holder; the private constructor blocks instances.
 */
public final class RemoteBannerConfig {

    private static final String TAG = "RC_BAN";
    private static final AtomicBoolean inited = new AtomicBoolean(false);
    /**
     * Counts completed applies; it stays 0 until the first apply finishes.
     */
    private static final java.util.concurrent.atomic.AtomicLong version = new AtomicLong(0L);

    /**
     * Set once by the first init call that gets past the guard; later init calls cannot replace
     * it.
     */
    private static volatile Runnable onUpdated = null;

    // ---- Knobs de timing -----------------------------------------------
    private static volatile long firstShowMaxWaitMs = BannerConfigDefaults.FIRST_SHOW_MAX_WAIT_MS; // espera máxima inicial
    private static volatile long refreshAfterMs = BannerConfigDefaults.REFRESH_AFTER_MS;   // intervalo de refresh

    // ---- Cross-promo ----------------------------------------------------
    private static volatile List<String> crossBlockedCountries = new java.util.ArrayList<>(BannerConfigDefaults.CROSS_BLOCKED_COUNTRIES);
    private static volatile boolean crossModeEnabled = false; // NÃO usado neste ciclo

    // ---- Network toggles -----------------------------------------------
    private static volatile boolean allowLevelPlay = true;
    private static volatile boolean allowStandard = true;

    // ---- Controle mestre + padrões ----------------------
    private static volatile boolean bannersEnabled = false;
    private static volatile BannerManager.CursorMode cursorMode = BannerConfigDefaults.CURSOR_MODE;
    private static volatile java.util.List<BannerManager.BannerStep> pattern = new java.util.ArrayList<>();

    private RemoteBannerConfig() {
    }

    // ========================================================================
    // API
    // ========================================================================
    public static void init(Context appContext, String logTag, Runnable onUpdated) {
        // A null context returns before the guard is set, so a later call with a valid context can
        // still initialize.
        if (appContext == null) return;
        // Only the first non-null call gets past here; any later call, including its callback, is
        // ignored.
        if (!inited.compareAndSet(false, true)) return;

        RemoteBannerConfig.onUpdated = onUpdated;

        // 0) Garante Firebase pronto
        try {
            // Any failure is swallowed so the code can still go on to getInstance on the next
            // line.
            FirebaseApp.initializeApp(appContext);
        } catch (Throwable ignored) {
        }

        final FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();

        // 1) Settings – intervalo de fetch razoável
        final FirebaseRemoteConfigSettings cfg = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600) // 1h
                .build();
        // The settings task is not awaited; the defaults and fetch steps below start without
        // waiting for it.
        try {
            rc.setConfigSettingsAsync(cfg);
        } catch (Throwable ignored) {
        }

        // 2) Defaults do XML (R.xml.remote_config_defaults)
        try {
            // The completion listener does not check task1, so applyFrom runs even when loading
            // the defaults failed, and the fetch below is chained inside it.
            rc.setDefaultsAsync(R.xml.remote_config_defaults)
                    .addOnCompleteListener(task1 -> {
                        try {
                            applyFrom(rc, logTag);
                            bumpVersionAndNotify();
                        } catch (Throwable t) {
                            Log.w(TAG, "applyFrom(defaults) failed", t);
                        }

                        // 3) Fetch remoto + aplicar
                        rc.fetchAndActivate().addOnCompleteListener(task2 -> {
                            // This listener also runs when the fetch fails; it then reapplies the
                            // currently active values and still increments the version, so after
                            // init the version is 2 when both applies succeed.
                            try {
                                Log.i(TAG, "fetchAndActivate done ok=" + task2.isSuccessful());
                                applyFrom(rc, logTag);
                                bumpVersionAndNotify();
                            } catch (Throwable t) {
                                Log.w(TAG, "applyFrom(remote) failed", t);
                            }
                        });
                    });
        } catch (Throwable t) {
            Log.w(TAG, "setDefaultsAsync failed", t);
        }
    }

    /**
     * The counter is incremented before the callback runs, so the callback already sees the new
     * version; a throwing callback is swallowed and the log line still runs.
     */
    private static void bumpVersionAndNotify() {
        long v = version.incrementAndGet();
        Runnable r = onUpdated;
        if (r != null) {
            try {
                r.run();
            } catch (Throwable ignored) {
            }
        }
        Log.i(TAG, "config updated v=" + v);
    }

    public static long getVersion() {
        return version.get();
    }

    // ========================================================================
    // Parsing / Apply
    // ========================================================================
    private static void applyFrom(FirebaseRemoteConfig rc, String logTag) {
        // Timings/caps
        firstShowMaxWaitMs = safeLong(rc, "BAN_FIRST_SHOW_MAX_WAIT_MS", BannerConfigDefaults.FIRST_SHOW_MAX_WAIT_MS);
        // Fields are written one at a time, so a reader on another thread can briefly see new
        // timing values next to old flags.
        refreshAfterMs = safeLong(rc, "BAN_REFRESH_AFTER_MS", BannerConfigDefaults.REFRESH_AFTER_MS);

        // Cross-promo lists
        crossBlockedCountries = new java.util.ArrayList<>(BannerConfigDefaults.CROSS_BLOCKED_COUNTRIES);
        // Cross settings ignore Remote Config and are reset on every apply; a fresh copy is made
        // each time so a list returned earlier is not changed by this apply.
        crossModeEnabled = false;

        // Flags (sem cross)
        allowLevelPlay = safeBool(rc, "BAN_ALLOW_LEVELPLAY", true);
        allowStandard = safeBool(rc, "BAN_ALLOW_STANDARD", true);

        // Master toggles
        bannersEnabled = safeBool(rc, "BAN_ENABLED", false);
        // Cursor mode and pattern are also fixed: after any apply, getPattern returns a new empty
        // list.
        cursorMode = BannerConfigDefaults.CURSOR_MODE;
        pattern = new java.util.ArrayList<>();

        Log.i(TAG, "applyFrom enabled=" + bannersEnabled
                + " refresh=" + refreshAfterMs + " firstWait=" + firstShowMaxWaitMs
                + " allowLP=" + allowLevelPlay + " allowSTD=" + allowStandard
                + " cross=" + crossModeEnabled);
    }

    private static String safeStr(String s) {
        // Maps null to an empty string; any other value is trimmed.
        return s == null ? "" : s.trim();
    }

    private static long safeLong(FirebaseRemoteConfig rc, String key, long def) {
        // def is used only when getLong throws.
        try {
            return rc.getLong(key);
        } catch (Throwable ignored) {
            return def;
        }
    }

    private static boolean safeBool(FirebaseRemoteConfig rc, String key, boolean def) {
        try {
            return rc.getBoolean(key);
        } catch (Throwable ignored) {
            // When getBoolean throws, the raw string is tried instead: " TRUE " is trimmed and
            // lower-cased and gives true, while "yes" matches neither branch and gives def.
            try {
                String s = rc.getString(key);
                if (s != null) {
                    s = s.trim().toLowerCase();
                    if ("true".equals(s)) return true;
                    if ("false".equals(s)) return false;
                }
            } catch (Throwable ignored2) {
            }
            return def;
        }
    }

    /**
     * Lê primeiro strKey como string "true/false", com fallback para a chave boolean boolKey.
     */
    private static boolean safeBoolWithFallbackKey(FirebaseRemoteConfig rc,
                                                   String strKey,
                                                   String boolKey,
                                                   boolean def) {
        // The string key wins when it reads "true" or "false" in any case; a blank or other value
        // such as "1" falls through to the boolean key.
        try {
            String s = rc.getString(strKey);
            if (s != null && !s.trim().isEmpty()) {
                s = s.trim().toLowerCase();
                if ("true".equals(s)) return true;
                if ("false".equals(s)) return false;
            }
        } catch (Throwable ignored) {
        }
        return safeBool(rc, boolKey, def);
    }

    private static java.util.List<String> splitCsvOrDefault(String csv,
                                                            java.util.List<String> defaults) {
        java.util.List<String> out = splitCsv(csv);
        // An empty parse result gives a copy of defaults, or an empty list when defaults is null;
        // a non-empty result is returned as is.
        return (out.isEmpty() && defaults != null) ? new java.util.ArrayList<>(defaults) : out;
    }

    private static java.util.List<String> splitCsv(String csv) {
        if (csv == null) return new java.util.ArrayList<>();
        csv = csv.trim();
        // Null or blank input gives a new empty, mutable list.
        if (csv.isEmpty()) return new java.util.ArrayList<>();
        String[] parts = csv.split(",");
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String p : parts) {
            // Each part is trimmed and upper-cased, and empty parts are dropped: " us, ,br " gives
            // [US, BR].
            String v = p == null ? "" : p.trim().toUpperCase();
            if (!v.isEmpty()) out.add(v);
        }
        return out;
    }

    private static BannerManager.CursorMode parseCursorMode(String s) {
        // Only null maps to the configured default mode.
        if (s == null) return BannerConfigDefaults.CURSOR_MODE;
        s = s.trim();
        if ("ROUND_ROBIN".equalsIgnoreCase(s)) return BannerManager.CursorMode.ROUND_ROBIN;
        // Any text other than ROUND_ROBIN in any case, including an empty string, maps to
        // RESTART_EACH_SHOW rather than to the default.
        return BannerManager.CursorMode.RESTART_EACH_SHOW;
    }

    // ========================================================================
    // Debug / Getters
    // ========================================================================
    public static void dump() {
        // Logs the current values; bannersEnabled is not part of the dump.
        try {
            Log.i(TAG, "firstShowMaxWaitMs=" + firstShowMaxWaitMs
                    + " refreshAfterMs=" + refreshAfterMs);
            Log.i(TAG, "crossModeEnabled=" + crossModeEnabled
                    + " crossBlockedCountries=" + crossBlockedCountries);
            Log.i(TAG, "allowLevelPlay=" + allowLevelPlay + " allowStandard=" + allowStandard);
            Log.i(TAG, "cursorMode=" + cursorMode + " pattern=" + pattern);
        } catch (Throwable ignored) {
        }
    }

    public static long getFirstShowMaxWaitMs() {
        return firstShowMaxWaitMs;
    }

    public static long getRefreshAfterMs() {
        return refreshAfterMs;
    }

    public static java.util.List<String> getCrossBlockedCountries() {
        // Returns the live list rather than a copy; changes made by a caller stay until the next
        // apply replaces it.
        return crossBlockedCountries;
    }

    public static boolean isCrossModeEnabledRemote() {
        return crossModeEnabled;
    }

    public static boolean isAllowLevelPlayRemote() {
        return allowLevelPlay;
    }

    public static boolean isAllowStandardRemote() {
        return allowStandard;
    }

    public static boolean isBannersEnabled() {
        return bannersEnabled;
    }

    public static BannerManager.CursorMode getCursorMode() {
        return cursorMode;
    }

    public static java.util.List<BannerManager.BannerStep> getPattern() {
        // Returns the live list; it is empty after every apply.
        return pattern;
    }
}
