/*
 * Holds the active interstitial-ad settings in static volatile fields that the getters read,
 * filled from Firebase Remote Config. init runs once. It sets the fetch interval, installs the XML
 * defaults and applies them, then starts fetchAndActivate and applies again when that completes.
 * Each apply rewrites the whole snapshot, increments a version counter and runs the registered
 * callback, so readers can compare getVersion with a stored value to detect a change. Only the
 * first-session flag and the two allow toggles come from Remote Config. The timing, cross, cursor
 * and pattern values are reset from InterstitialConfigDefaults on every apply.
 */
package com.torvetro.gunsounds.ads.remoteconfig;

import android.content.Context;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.torvetro.gunsounds.R;
import com.torvetro.gunsounds.ads.interstitial.InterstitialConfigDefaults;
import com.torvetro.gunsounds.ads.interstitial.InterstitialManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class RemoteInterstitialConfig {
    private static final String TAG = "RC_INT";

    private RemoteInterstitialConfig() {
    }

    /**
     * Only the first init call with a non-null context does any Firebase work; later calls return
     * at once, even if they pass a different callback.
     */
    private static final AtomicBoolean inited = new AtomicBoolean(false);

    private static volatile Runnable onUpdated = null;
    /**
     * Starts at 0 and goes up by one per applied snapshot. It is 1 after the XML defaults are
     * applied and 2 after the fetch completes, whether or not the fetch succeeded.
     */
    private static final AtomicLong version = new AtomicLong(0L);

    // Snapshot (valeurs actives)
    private static volatile long warmupMs = InterstitialConfigDefaults.WARMUP_MS;
    private static volatile long cooldownFirstMs = InterstitialConfigDefaults.COOLDOWN_FIRST_SESSION_MS;
    private static volatile long cooldownNextMs = InterstitialConfigDefaults.COOLDOWN_NEXT_SESSIONS_MS;
    private static volatile boolean showFirstSession = true;

    /**
     * Each apply swaps in a new list rather than editing this one, so a list already handed out by
     * the getter keeps its old contents.
     */
    private static volatile List<String> crossBlockedCountries = new ArrayList<>(InterstitialConfigDefaults.CROSS_BLOCKED_COUNTRIES);
    private static volatile boolean crossModeEnabled = true;
    private static volatile int crossMinRealAds = InterstitialConfigDefaults.CROSS_MIN_REAL_ADS;
    private static volatile int crossMaxShows = InterstitialConfigDefaults.CROSS_MAX_SHOWS;

    private static volatile boolean allowLevelPlay = true;
    private static volatile boolean allowStandard = true;

    private static volatile InterstitialManager.CursorMode cursorMode = InterstitialConfigDefaults.CURSOR_MODE;
    /**
     * Empty at start and still empty after each apply, since applyFrom resets it to a new empty
     * list.
     */
    private static volatile List<InterstitialManager.InterstitialStep> pattern = new ArrayList<>();

    /**
     * Non-blocking: it returns after starting the async chain, and the fields keep their
     * initializer values until the first listener runs.
     */
    public static void init(Context context, String where, Runnable onUpdatedCallback) {

        // A null context returns before the flag is set, so a later call with a real context can
        // still initialize.
        if (context == null) return;
        if (!inited.compareAndSet(false, true)) return;
        // Stored before any task starts, so the first bumpVersionAndNotify already sees it.
        onUpdated = onUpdatedCallback;

        try {
            // Any error is swallowed; FirebaseRemoteConfig.getInstance below depends on a default
            // app existing.
            FirebaseApp.initializeApp(context);
        } catch (Throwable ignored) {}

        FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();

        // With 3600 seconds, a fetchAndActivate within an hour of the last successful fetch is
        // served from the cache rather than the network.
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();

        try {
            // Not awaited; the defaults call below is issued right after, without waiting for this
            // task.
            rc.setConfigSettingsAsync(settings);
        } catch (Throwable ignored) {}

        try {
            // Defaults come first so applyFrom has XML values for the keys before any remote value
            // arrives. The fetch starts only inside this listener, which runs whether the defaults
            // task succeeded or failed.
            rc.setDefaultsAsync(R.xml.remote_config_defaults)
                    .addOnCompleteListener(t -> {
                        // This try covers only the first apply: if it throws, the failure is
                        // logged and the remote fetch below still starts.
                        try {
                            applyFrom(rc, where);
                            bumpVersionAndNotify();
                        } catch (Throwable t2) { Log.w(TAG, "applyFrom(defaults) failed", t2);
                        }

                        rc.fetchAndActivate().addOnCompleteListener(t2 -> {
                            try {
                                // The listener applies even when ok=false, re-reading whichever
                                // values are active, such as the defaults or an earlier activated
                                // fetch.
                                Log.i(TAG, "fetchAndActivate done ok=" + t2.isSuccessful());
                                applyFrom(rc, where);
                                bumpVersionAndNotify();
                            }                            catch (Throwable t3) { Log.w(TAG, "applyFrom(remote) failed", t3);
                            }
                        });
                    });
        } catch (Throwable e) {
            Log.w(TAG, "setDefaultsAsync failed", e);
        }
    }

    /**
     * Increments before the callback so a callback that calls getVersion sees the new value.
     */
    private static void bumpVersionAndNotify() {
        long v = version.incrementAndGet();
        // The volatile field is read once into a local, so the null check and the call use the
        // same reference.
        Runnable cb = onUpdated;
        if (cb != null) {
            try {
                // A throwing callback is swallowed, so the version log still runs and the caller
                // does not log it as an apply failure.
                cb.run();
            } catch (Throwable ignored) {}
        }
        Log.i(TAG, "config updated v=" + v);
    }

    public static long getVersion() {
        return version.get();
    }

    /**
     * Rebuilds the whole snapshot one field at a time, so a reader running during an apply may see
     * a mix of new and old values. Only INT_SHOW_FIRST_SESSION, INT_ALLOW_LEVELPLAY and
     * INT_ALLOW_STANDARD are read from rc.
     */
    private static void applyFrom(FirebaseRemoteConfig rc, String where) {
        // Delays are fixed, not read from remote config
        warmupMs = InterstitialConfigDefaults.WARMUP_MS;
        cooldownFirstMs = InterstitialConfigDefaults.COOLDOWN_FIRST_SESSION_MS; // Default 30s
        cooldownNextMs = InterstitialConfigDefaults.COOLDOWN_NEXT_SESSIONS_MS; // Default 30s
        // Falls back to true only when neither the boolean read nor the string read gives a usable
        // value.
        showFirstSession = safeBool(rc, "INT_SHOW_FIRST_SESSION", true);

        // Cross mode
        // Blocked countries always from InterstitialConfigDefaults
        crossBlockedCountries = new ArrayList<>(InterstitialConfigDefaults.CROSS_BLOCKED_COUNTRIES);
        crossModeEnabled = true; // Always active
        crossMinRealAds = InterstitialConfigDefaults.CROSS_MIN_REAL_ADS;
        crossMaxShows = InterstitialConfigDefaults.CROSS_MAX_SHOWS;

        // Toggles
        allowLevelPlay = safeBool(rc, "INT_ALLOW_LEVELPLAY", true);
        allowStandard = safeBool(rc, "INT_ALLOW_STANDARD", true);

        // Cursor mode and pattern are not read from remote config
        cursorMode = InterstitialConfigDefaults.CURSOR_MODE;
        // A fresh empty list on every apply, so getPattern is empty after any apply.
        pattern = new ArrayList<>(); 


        Log.i(TAG, "applyFrom warmup=" + warmupMs + " cdFirst=" + cooldownFirstMs + " cdNext=" + cooldownNextMs +
                " showFirstSession=" + showFirstSession + " allowLP=" + allowLevelPlay + " allowSTD=" + allowStandard +
                " cross=" + crossModeEnabled + " crossMaxShows=" + crossMaxShows);
    }

    /**
     * Null becomes an empty string, and any other value is trimmed.
     */
    private static String safeStr(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * The default is returned only when getLong throws; any value Firebase resolves is returned as
     * is.
     */
    private static long safeLong(FirebaseRemoteConfig rc, String key, long def) {
        try {
            return rc.getLong(key);
        } catch (Throwable ignored) {
        }
        return def;
    }

    /**
     * Tries getBoolean first. Only if that throws does it read the raw string, trim it and match
     * it without regard to case. Example: " TRUE " gives true, while "yes" or a null string gives
     * def.
     */
    private static boolean safeBool(FirebaseRemoteConfig rc, String key, boolean def) {
        try {
            return rc.getBoolean(key);
        } catch (Throwable ignored) {
        }
        try {
            String v = rc.getString(key);
            if (v == null) {
                return def;
            }
            // toLowerCase here uses the device's default locale.
            v = v.trim().toLowerCase();
            if ("true".equals(v)) {
                return true;
            }
            if ("false".equals(v)) {
                return false;
            }
        } catch (Throwable ignored) {
        }
        return def;
    }

    private static List<String> splitCsvOrDefault(String csv, List<String> def) {
        List<String> out = splitCsv(csv);
        // Falls back to a copy of def only when parsing yields nothing and def is non-null; with a
        // null def the empty list is returned.
        return out.isEmpty() && def != null ? new ArrayList<>(def) : out;
    }

    /**
     * Splits on commas, trims and upper-cases each entry, and drops blank ones. Example: " fr, ,us
     * " gives [FR, US], and null or blank input gives a new empty list.
     */
    private static List<String> splitCsv(String csv) {
        if (csv == null) {
            return new ArrayList<>();
        }
        csv = csv.trim();
        if (csv.isEmpty()) {
            return new ArrayList<>();
        }
        String[] parts = csv.split(",");
        List<String> out = new ArrayList<>();
        for (String p : parts) {
            String x = p == null ? "" : p.trim().toUpperCase();
            if (!x.isEmpty()) {
                out.add(x);
            }
        }
        return out;
    }

    /**
     * Logs the current snapshot in four lines, and any error while building the messages is
     * swallowed.
     */
    public static void dump() {
        try {
            Log.i(TAG, "warmupMs=" + warmupMs + " cooldownFirstMs=" + cooldownFirstMs + " cooldownNextMs=" + cooldownNextMs + " showFirstSession=" + showFirstSession);
            Log.i(TAG, "crossModeEnabled=" + crossModeEnabled + " crossMinRealAds=" + crossMinRealAds + " crossMaxShows=" + crossMaxShows
                    + " crossBlockedCountries=" + crossBlockedCountries);
            Log.i(TAG, "allowLevelPlay=" + allowLevelPlay + " allowStandard=" + allowStandard);
            Log.i(TAG, "cursorMode=" + cursorMode + " pattern=" + pattern);
        } catch (Throwable ignored) {
        }
    }

    // ===== Getters =====

    public static long getWarmupMs() {
        return warmupMs;
    }

    public static long getCooldownFirstMs() {
        return cooldownFirstMs;
    }

    public static long getCooldownNextMs() {
        return cooldownNextMs;
    }

    public static boolean isShowFirstSession() {
        return showFirstSession;
    }

    /**
     * Returns the field's list itself, not a copy.
     */
    public static List<String> getCrossBlockedCountries() {
        return crossBlockedCountries;
    }

    public static boolean isCrossModeEnabledRemote() {
        return crossModeEnabled;
    }

    public static int getCrossMinRealAds() {
        return crossMinRealAds;
    }

    public static int getCrossMaxShows() {
        return crossMaxShows;
    }

    public static boolean isAllowLevelPlayRemote() {
        return allowLevelPlay;
    }

    public static boolean isAllowStandardRemote() {
        return allowStandard;
    }

    public static InterstitialManager.CursorMode getCursorMode() {
        return cursorMode;
    }

    /**
     * Returns the same list object held by the field, which is empty after each apply.
     */
    public static List<InterstitialManager.InterstitialStep> getPattern() {
        return pattern;
    }
}
