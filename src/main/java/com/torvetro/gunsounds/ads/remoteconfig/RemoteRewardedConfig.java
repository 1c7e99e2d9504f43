/*
 * Holds the active rewarded-ad settings in static volatile fields that the getters read, filled
 * from Firebase Remote Config in the same two steps as the interstitial config. XML defaults are
 * applied first, then fetchAndActivate is started and the values are applied again when it
 * completes. Each apply increments a version counter and runs the registered callback. Only three
 * toggles are read from Remote Config: allowAdmob from REW_ALLOW_STANDARD, allowLevelPlay from
 * REW_ALLOW_LEVELPLAY and allowNative from REW_ENABLED. Cross mode is held off, and the cross,
 * cursor and pattern values are reset from RewardedConfigDefaults.
 */
package com.torvetro.gunsounds.ads.remoteconfig;

import android.content.Context;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.torvetro.gunsounds.R;
import com.torvetro.gunsounds.ads.rewarded.RewardedConfigDefaults;
import com.torvetro.gunsounds.ads.rewarded.RewardedManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class RemoteRewardedConfig {
    private static final String TAG = "RC_REW";

    private RemoteRewardedConfig() {}

    /**
     * Lets only the first init with a non-null context proceed; a null context returns before the
     * flag is set.
     */
    private static final AtomicBoolean inited = new AtomicBoolean(false);

    private static volatile Runnable onUpdated = null;
    /**
     * It is 1 after the defaults are applied and 2 after the fetch completes, successful or not.
     * Readers can compare it with a stored value to spot a new snapshot.
     */
    private static final AtomicLong version = new AtomicLong(0);

    // Snapshot (valeurs actives)
    private static volatile boolean allowAdmob = false;
    /**
     * The field initializers hold until the first apply. allowAdmob and allowNative start false
     * and allowLevelPlay starts true, matching the defaults passed to safeBool.
     */
    private static volatile boolean allowLevelPlay = true;

    private static volatile boolean allowNative = false;
    // Cross mode
    private static volatile List<String> crossBlockedCountries = new ArrayList<>(RewardedConfigDefaults.CROSS_BLOCKED_COUNTRIES);
    private static volatile boolean crossModeEnabled = false;
    private static volatile int crossMaxShows = RewardedConfigDefaults.CROSS_MAX_SHOWS;

    private static volatile RewardedManager.CursorMode cursorMode = RewardedConfigDefaults.CURSOR_MODE;
    private static volatile List<RewardedManager.RewardedStep> pattern = new ArrayList<>();

    /**
     * Returns right after starting the async chain, and the fetch starts only once the defaults
     * task completes.
     */
    public static void init(Context context, String where, Runnable onUpdatedCallback) {
        if (context == null) return;
        if (!inited.compareAndSet(false, true)) return;

        // Set before any task starts, so the first notification reaches it.
        onUpdated = onUpdatedCallback;

        try { FirebaseApp.initializeApp(context); } catch (Throwable ignored) {}

        FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();

        // With a 3600-second minimum interval, a fetch within an hour of the last one is served
        // from the cache.
        try { rc.setConfigSettingsAsync(settings); } catch (Throwable ignored) {}

        try {
            rc.setDefaultsAsync(R.xml.remote_config_defaults)
                    .addOnCompleteListener(t -> {
                        // A failure applying the defaults is logged here and does not stop the
                        // fetch started on the next line.
                        try { applyFrom(rc, where); bumpVersionAndNotify(); } catch (Throwable t2) { Log.w(TAG, "applyFrom(defaults) failed", t2); }
                        // Applies again even when the fetch failed, re-reading whichever values
                        // are active.
                        rc.fetchAndActivate().addOnCompleteListener(t2 -> {
                            try {
                                Log.i(TAG, "fetchAndActivate done ok=" + t2.isSuccessful());
                                applyFrom(rc, where);
                                bumpVersionAndNotify();
                            } catch (Throwable t3) { Log.w(TAG, "applyFrom(remote) failed", t3); }
                        });
                    });
        } catch (Throwable e) {
            Log.w(TAG, "setDefaultsAsync failed", e);
        }
    }

    /**
     * The version is bumped before the callback, and a throwing callback is swallowed so the log
     * still runs.
     */
    private static void bumpVersionAndNotify() {
        long v = version.incrementAndGet();
        Runnable cb = onUpdated;
        if (cb != null) {
            try { cb.run(); } catch (Throwable ignored) {}
        }
        Log.i(TAG, "config updated v=" + v);
    }

    public static long getVersion() {
        return version.get();
    }

    /**
     * Each call replaces every snapshot field. The cross countries and the pattern get new lists,
     * so lists handed out earlier stay unchanged.
     */
    private static void applyFrom(FirebaseRemoteConfig rc, String where) {
        // Toggles
        allowAdmob = safeBool(rc, "REW_ALLOW_STANDARD", false);
        allowLevelPlay = safeBool(rc, "REW_ALLOW_LEVELPLAY", true);

        allowNative = safeBool(rc, "REW_ENABLED", false);
        // Cross mode: blocked countries always from RewardedConfigDefaults
        crossBlockedCountries = new ArrayList<>(com.torvetro.gunsounds.ads.rewarded.RewardedConfigDefaults.CROSS_BLOCKED_COUNTRIES);
        crossModeEnabled = false; // Forced to false
        crossMaxShows = RewardedConfigDefaults.CROSS_MAX_SHOWS;

        // Cursor mode and pattern are not read from remote config
        cursorMode = RewardedConfigDefaults.CURSOR_MODE;
        // Always reset to an empty list, so getPattern returns an empty list after any apply.
        pattern = new ArrayList<>();


        Log.i(TAG, "applyFrom allowAdmob=" + allowAdmob + " allowLP=" + allowLevelPlay + " allowNative=" + allowNative + " cross=" + crossModeEnabled + " crossMax=" + crossMaxShows);

    }

    /**
     * Null gives an empty string, and anything else is trimmed.
     */
    private static String safeStr(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * def is returned only when getLong throws.
     */
    private static long safeLong(FirebaseRemoteConfig rc, String key, long def) {
        try { return rc.getLong(key); } catch (Throwable ignored) {}
        return def;
    }

    /**
     * getBoolean is tried first. Only if it throws is the raw string trimmed, lower-cased with
     * Locale.US and compared. Example: " False " gives false, while "1" gives def.
     */
    private static boolean safeBool(FirebaseRemoteConfig rc, String key, boolean def) {
        try { return rc.getBoolean(key); } catch (Throwable ignored) {}
        try {
            String v = rc.getString(key);
            if (v == null) return def;
            v = v.trim().toLowerCase(Locale.US);
            if ("true".equals(v)) return true;
            if ("false".equals(v)) return false;
        } catch (Throwable ignored) {}
        return def;
    }

    /**
     * If parsing yields nothing and def is non-null, a copy of def is returned; otherwise the
     * parsed list comes back, possibly empty.
     */
    private static List<String> splitCsvOrDefault(String csv, List<String> def) {
        List<String> out = splitCsv(csv);
        return out.isEmpty() && def != null ? new ArrayList<>(def) : out;
    }

    /**
     * Splits on commas, trims and upper-cases each entry, and drops blank ones. Example: "de, ,it"
     * gives [DE, IT], and null or blank input gives a new empty list.
     */
    private static List<String> splitCsv(String csv) {
        if (csv == null) return new ArrayList<>();
        csv = csv.trim();
        if (csv.isEmpty()) return new ArrayList<>();
        String[] parts = csv.split(",");
        List<String> out = new ArrayList<>();
        for (String p : parts) {
            // Locale.US keeps the upper-casing of entries independent of the device language.
            String x = p == null ? "" : p.trim().toUpperCase(Locale.US);
            if (!x.isEmpty()) out.add(x);
        }
        return out;
    }

    /**
     * Null yields RewardedConfigDefaults.CURSOR_MODE, and "ROUND_ROBIN" in any case, after
     * trimming, yields ROUND_ROBIN. Any other text yields RESTART_EACH_SHOW rather than the
     * default.
     */
    private static RewardedManager.CursorMode parseCursorMode(String s) {
        if (s == null) return RewardedConfigDefaults.CURSOR_MODE;
        String v = s.trim();
        if ("ROUND_ROBIN".equalsIgnoreCase(v)) return RewardedManager.CursorMode.ROUND_ROBIN;
        return RewardedManager.CursorMode.RESTART_EACH_SHOW;
    }

    /**
     * Logs the snapshot in three lines and swallows any error.
     */
    public static void dump() {
        try {
            Log.i(TAG, "allowAdmob=" + allowAdmob + " allowLevelPlay=" + allowLevelPlay + " allowNative=" + allowNative);
            Log.i(TAG, "crossModeEnabled=" + crossModeEnabled + " crossBlockedCountries=" + crossBlockedCountries + " crossMaxShows=" + crossMaxShows);
            Log.i(TAG, "cursorMode=" + cursorMode + " pattern=" + pattern);
        } catch (Throwable ignored) {}
    }

    // ===== Getters =====

    public static boolean isAllowAdmob() { return allowAdmob; }
    public static boolean isAllowLevelPlay() { return allowLevelPlay; }
    public static boolean isAllowNative() { return allowNative; }

    /**
     * Returns the list held by the field itself, not a copy.
     */
    public static List<String> getCrossBlockedCountries() { return crossBlockedCountries; }
    public static boolean isCrossModeEnabledRemote() { return crossModeEnabled; }
    public static int getCrossMaxShows() { return crossMaxShows; }

    public static RewardedManager.CursorMode getCursorMode() { return cursorMode; }
    public static List<RewardedManager.RewardedStep> getPattern() { return pattern; }

}
