/*
 * Fetches Firebase Remote Config and logs the interstitial parameters under the RCLogovi tag.
 * fetchActivateAndLog sets a zero minimum fetch interval and starts fetchAndActivate. When that
 * completes, it logs the outcome and then calls logParams, which reads seven keys and writes each
 * one to the debug log. logParams can also be called alone; it then logs whatever values are
 * active at that moment.
 */
package com.torvetro.gunsounds.ads.utils;

import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public final class RcLogger {

    private static final String TAG = "RCLogovi";

    private RcLogger() {}

    public static void fetchActivateAndLog() {
        FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(0) // uvek fetch
                .build();
        rc.setConfigSettingsAsync(settings);

        rc.fetchAndActivate().addOnCompleteListener(task -> {
            // ok is true only when the task succeeded and returned true. fetchAndActivate returns
            // false when the fetched values were already active, so ok=false is not always a
            // failure.
            Log.d(TAG, "fetchAndActivate ok=" + (task.isSuccessful() && Boolean.TRUE.equals(task.getResult())));
            // Ispiši ključeve intersticijala
            logParams(rc);
        });
    }

    public static void logParams(FirebaseRemoteConfig rc) {
        // A key with no remote or default value reads as 0, false or an empty string. Such a log
        // line therefore cannot tell a missing key from a real zero.
        long warmupMs                    = rc.getLong  ("interstitial_warmup_ms");
        long cooldownFirstSessionMs      = rc.getLong  ("interstitial_cooldown_first_session_ms");
        long cooldownNextSessionMs       = rc.getLong  ("interstitial_cooldown_next_session_ms");
        boolean crossModeEnabled         = rc.getBoolean("interstitial_cross_mode_enabled");
        long xpromoMinRealAdsShown       = rc.getLong  ("interstitial_xpromo_min_real_ads_shown");
        String cursorMode                = rc.getString("interstitial_cursor_mode");
        String patternSteps              = rc.getString("interstitial_pattern_steps");


        Log.d(TAG, "warmup_ms="+warmupMs);
        Log.d(TAG, "cooldown_first_session_ms="+cooldownFirstSessionMs);
        Log.d(TAG, "cooldown_next_session_ms="+cooldownNextSessionMs);
        Log.d(TAG, "cross_mode_enabled="+crossModeEnabled);
        Log.d(TAG, "xpromo_min_real_ads_shown="+xpromoMinRealAdsShown);
        Log.d(TAG, "cursor_mode="+cursorMode);
        Log.d(TAG, "pattern_steps="+patternSteps);
    }
}
