/*
 * Resolves the user's country as an uppercase ISO code, preferring a country looked up from the
 * device's public IP over HTTP, then the SIM country, then "UN". The IP result is cached in static
 * volatile fields for ten minutes. getIpCountrySmart either returns the fresh cache, fetches
 * synchronously off the main thread, or, on the main thread, returns the cache and starts a
 * throttled background refresh. Each stored value that differs from the last is announced to
 * listeners on the main looper.
 */
package util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONObject;

public class CountryChecker {
    private static final String TAG = "CountryChecker";

    private static final String IP_ENDPOINT = "https://ipwho.is/";
    private static final int HTTP_TIMEOUT_MS = 5000;

    /**
     * Within this window the cache is returned without a network call; stale values still serve
     * main-thread callers while a refresh runs.
     */
    private static final long IP_CACHE_TTL_MS = TimeUnit.MINUTES.toMillis(10);
    /**
     * Background refreshes within 30 seconds of the last attempt are skipped, even if that attempt
     * failed.
     */
    private static final long REFRESH_MIN_GAP_MS = 30_000L;

    private static volatile String cachedIpCountry = null;
    private static volatile long cachedIpCountryAt = 0L;

    /**
     * Keeps at most one background refresh thread running.
     */
    private static final AtomicBoolean refreshing = new AtomicBoolean(false);
    private static volatile long lastRefreshAttemptAt = 0L;

    private static final CopyOnWriteArrayList<Runnable> ipListeners = new CopyOnWriteArrayList<>();

    /**
     * A worker thread takes the blocking-fetch path in getIpCountrySmart, which fills the cache
     * for later main-thread callers.
     */
    public static void warmUpIpCountryAsync(Context ctx) {
        new Thread(() -> {
            try {
                getIpCountrySmart(ctx);
            } catch (Throwable t) {
                Log.w(TAG, "warmUpIpCountryAsync() failed: " + t.getMessage());
            }
        }, "CC-Warmup").start();
    }

    /**
     * On the main thread with a cold cache the IP step yields null, so the SIM country is returned
     * until a refresh lands.
     */
    public static String getEffectiveCountry(Context ctx) {
        String ip = getIpCountrySmart(ctx);
        if (ip != null && !ip.isEmpty()) return ip;

        String sim = getSimCountryPure(ctx);
        return (sim == null || sim.isEmpty()) ? "UN" : sim;
    }

    /**
     * Returns "UN" when the service is missing, the ISO is blank or the call throws; " us" becomes
     * "US".
     */
    public static String getSimCountryPure(Context ctx) {
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String iso = tm.getSimCountryIso();
                if (iso != null && !iso.trim().isEmpty()) return iso.trim().toUpperCase();
            }
        } catch (Throwable t) {
            Log.w(TAG, "getSimCountryPure() failed: " + t.getMessage());
        }
        return "UN";
    }

    /**
     * Reads only the cache and never triggers a lookup, so it stays null until something has
     * stored a country.
     */
    public static String getIpCountry() {
        return getIpCountryFromCacheOrNull();
    }

    /**
     * Targets are normalized with "UN" removed, so the "UN" fallback never matches. Off the main
     * thread this call can block on an HTTP lookup.
     */
    public static boolean isUserInAnyOf(Context ctx, String... targetCountries) {
        Set<String> targets = normalizeTargets(targetCountries);
        if (targets.isEmpty()) return false;

        String effective = getEffectiveCountry(ctx);
        if (targets.contains(effective)) {
            Log.d(TAG, "Matched by effective country: " + effective);
            return true;
        }
        Log.d(TAG, "No match. IP=" + getIpCountryFromCacheOrNull()
                + " SIM=" + getSimCountryPure(ctx)
                + " targets=" + targets);
        return false;
    }

    public static boolean isUserInAnyOf(Context ctx, Collection<String> targetCountries) {
        if (targetCountries == null || targetCountries.isEmpty()) return false;
        return isUserInAnyOf(ctx, targetCountries.toArray(new String[0]));
    }

    /**
     * A null callback skips the lookup entirely; otherwise the result is posted to the main
     * looper.
     */
    public static void isUserInAnyOfAsync(Context ctx, Consumer<Boolean> cb, String... targetCountries) {
        if (cb == null) return;
        new Thread(() -> {
            boolean result = isUserInAnyOf(ctx, targetCountries);
            new Handler(Looper.getMainLooper()).post(() -> cb.accept(result));
        }, "CountryChecker-Async").start();
    }

    /**
     * Example: {" gb", null, "un", ""} yields {"GB"}.
     */
    private static Set<String> normalizeTargets(String... targets) {
        if (targets == null || targets.length == 0) return Collections.emptySet();
        Set<String> set = new HashSet<>();
        for (String s : targets) {
            if (s == null) continue;
            String v = s.trim().toUpperCase();
            if (!v.isEmpty() && !"UN".equals(v)) set.add(v);
        }
        return set;
    }

    private static String getIpCountrySmart(Context ctx) {
        long now = System.currentTimeMillis();

        String cached = getIpCountryFromCacheOrNull();
        boolean fresh = isCacheFresh(now);

        if (fresh && cached != null) return cached;

        // The main thread never blocks on the network. It gets the cache, possibly null, and a
        // refresh starts only if the cache is not fresh.
        boolean onMainThread = (Looper.myLooper() == Looper.getMainLooper());
        if (onMainThread) {
            if (!fresh) refreshIpCountryInBackground();
            return cached;
        } else {
            // Worker threads fetch directly, bypassing the refresh throttle, and fall back to the
            // old cache if the fetch fails.
            String live = fetchIpCountryOnce();
            if (live != null) {
                storeIp(live);
                return live;
            }
            return cached;
        }
    }

    private static boolean isCacheFresh(long now) {
        return (cachedIpCountry != null)
                && (now - cachedIpCountryAt < IP_CACHE_TTL_MS);
    }

    private static String getIpCountryFromCacheOrNull() {
        return cachedIpCountry;
    }

    /**
     * The same instance is registered only once, so it runs once per change.
     */
    public static void addIpCountryListener(Runnable r) {
        if (r == null) return;
        if (!ipListeners.contains(r)) ipListeners.add(r);
    }

    public static void removeIpCountryListener(Runnable r) {
        if (r == null) return;
        ipListeners.remove(r);
    }

    /**
     * The timestamp is renewed on every store, but listeners run only on a change; one throwing
     * listener does not stop the rest.
     */
    private static void storeIp(String newIp) {
        boolean changed = !newIp.equals(cachedIpCountry);
        cachedIpCountry = newIp;
        cachedIpCountryAt = System.currentTimeMillis();
        if (changed && !ipListeners.isEmpty()) {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(() -> {
                for (Runnable r : ipListeners) {
                    try { r.run(); } catch (Throwable ignored) {}
                }
            });
        }
    }

    private static void refreshIpCountryInBackground() {
        long now = System.currentTimeMillis();
        // The timestamp is written only after winning the compareAndSet, so a call rejected by
        // either check does not move the window.
        if (now - lastRefreshAttemptAt < REFRESH_MIN_GAP_MS) return;
        if (!refreshing.compareAndSet(false, true)) return;
        lastRefreshAttemptAt = now;

        new Thread(() -> {
            try {
                String live = fetchIpCountryOnce();
                if (live != null) {
                    storeIp(live);
                    Log.d(TAG, "IP country refreshed in background: " + live);
                }
            } catch (Throwable t) {
                Log.w(TAG, "Background IP refresh failed: " + t.getMessage());
            } finally {
                // Cleared in finally so a thrown fetch cannot block later refreshes.
                refreshing.set(false);
            }
        }, "CC-RefreshIP").start();
    }

    private static String fetchIpCountryOnce() {
        HttpURLConnection conn = null;
        BufferedReader br = null;
        try {
            URL url = new URL(IP_ENDPOINT);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(HTTP_TIMEOUT_MS);
            conn.setReadTimeout(HTTP_TIMEOUT_MS);

            // Any status but 200 yields null and leaves the cache untouched.
            int code = conn.getResponseCode();
            if (code != 200) {
                Log.w(TAG, "IP lookup HTTP " + code);
                return null;
            }

            br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder(256);
            String line;
            while ((line = br.readLine()) != null) sb.append(line);

            JSONObject json = new JSONObject(sb.toString());
            // A success=false response counts as a failed lookup; a missing success field is
            // accepted.
            if (json.has("success") && !json.optBoolean("success", true)) return null;

            // Trimmed and uppercased to match the SIM codes and the normalized targets.
            String cc = json.optString("country_code", null);
            if (cc == null || cc.trim().isEmpty()) return null;
            return cc.trim().toUpperCase();

        } catch (Throwable t) {
            // Timeouts, bad JSON and I/O errors all end as null, so callers never see an exception
            // from the lookup.
            Log.w(TAG, "fetchIpCountryOnce() failed: " + t.getMessage());
            return null;
        } finally {
            if (br != null) try { br.close(); } catch (Throwable ignored) {}
            if (conn != null) conn.disconnect();
        }
    }
}
