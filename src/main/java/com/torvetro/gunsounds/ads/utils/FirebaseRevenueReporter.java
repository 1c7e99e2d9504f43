/*
 * Logs one Firebase Analytics ad_impression event per call, carrying platform, source, format,
 * value, currency and an optional ad unit name. Values below 1e-9, including zero and negatives,
 * return before any work. Null or blank text fields get defaults, and the currency is upper-cased.
 * A single FirebaseAnalytics instance is created lazily from the application context and shared by
 * all calls. Failures from logging are caught and written to the log rather than thrown.
 */
package com.torvetro.gunsounds.ads.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

/**
 * Reportes de ingresos a Firebase Analytics usando el evento estándar:
 * - ad_impression (con ad_platform = AdMob | ironSource | LevelPlay)
 */
public final class FirebaseRevenueReporter {

    private static final String TAG = "FB_REVENUE";
    private static volatile FirebaseAnalytics fa;
    private static final double ZERO_EPS = 1e-9;

    private FirebaseRevenueReporter() {}

    // -------------------- Helpers de plataforma --------------------
    public static final String PLATFORM_ADMOB       = "AdMob";
    public static final String PLATFORM_IRONSOURCE  = "ironSource";
    public static final String PLATFORM_LEVELPLAY   = "LevelPlay";

    /**
     * Evento ad_impression con revenue "nativo" (por ejemplo USD).
     */
    public static void reportAdImpression(Context ctx,
                                          String adPlatform,      // usa AdMob/ironSource/LevelPlay
                                          String adSource,       // network source (p.ej. admob/network)
                                          String adFormat,       // interstitial/rewarded/banner/native
                                          String adUnitName,     // adUnitId
                                          String currencyNative,  // código ISO 4217
                                          double valueNative) {            // monto en currencyNative
        // Comparing against a tiny epsilon instead of 0 also skips values such as 1e-12, which
        // would print as 0.000000.
        if (valueNative < ZERO_EPS) {
            Log.d(TAG, "Skipping impression with revenue <= 0: " + valueNative);
            return;
        }

        String pf  = safe(adPlatform, "unknown");
        String src = safe(adSource,   "unknown");
        String fmt = safe(adFormat,   "unknown");
        // A null or blank currency becomes "USD", and "eur " becomes "EUR".
        String cur = safe(currencyNative, "USD").toUpperCase(Locale.US);
        // The null default means a blank ad unit leaves ad_unit_name out of the bundle entirely.
        String unit= safe(adUnitName, null);

        Bundle p = new Bundle();
        p.putString("ad_platform", pf);   // Use helpers: PLATFORM_ADMOB / PLATFORM_IRONSOURCE / PLATFORM_LEVELPLAY
        p.putString("ad_source", src);
        p.putString("ad_format", fmt);
        p.putDouble("value", valueNative);
        p.putString("currency", cur);
        if (unit != null) p.putString("ad_unit_name", unit);

        try {
            getInstance(ctx).logEvent("ad_impression", p);
            Log.d(TAG, String.format(Locale.US,
                    "AD_IMPRESSION logged — platform=%s source=%s format=%s revenue=%.6f %s",
                    pf, src, fmt, valueNative, cur));
        } catch (Throwable t) {
            Log.e(TAG, "Firebase logEvent failed", t);
        }
    }

    // -------------------- Internos --------------------
    private static FirebaseAnalytics getInstance(Context ctx) {
        // The volatile read lets later calls skip the lock, and the recheck inside the lock keeps
        // fa assigned only once when threads race.
        if (fa != null) return fa;
        synchronized (FirebaseRevenueReporter.class) {
            if (fa == null) fa = FirebaseAnalytics.getInstance(ctx.getApplicationContext());
            return fa;
        }
    }

    /**
     * Trims before testing, so "  " counts as blank and returns def.
     */
    private static String safe(String s, String def) {
        if (s == null) return def;
        s = s.trim();
        return s.isEmpty() ? def : s;
    }
}
