/*
 * Keeps at most one preloaded interstitial per index of the standard ad-unit list, loading each
 * through the Google Mobile Ads SDK and showing one on request. Each load passes several gates:
 * the enabled flag, the activity check, the defer flag, time spacing, retry backoff and an
 * in-flight check. A failed load posts a retry on the main looper, with a delay that doubles per
 * index, and a successful load resets it. A shown ad leaves the cache on show, dismiss or failure
 * and is reported through the shown, closed and failed callbacks; a dismiss or failure then starts
 * a new load for that index. The debug methods skip the enabled flag, spacing and backoff, and
 * never reload afterwards.
 */
package com.torvetro.gunsounds.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback;
import com.torvetro.gunsounds.ads.AdIds;
import com.torvetro.gunsounds.ads.GoogleAdManager;
import com.torvetro.gunsounds.ads.model.InterstitialType;
import com.torvetro.gunsounds.ads.utils.ActivityChecks;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class AdmobInterstitialProvider {

    interface BoolSupplier { boolean get(); }
    interface Callback2 { void call(InterstitialType type, Integer index); }
    interface RevenueReporter { void report(String network, String currency, double amount); }

    /**
     * Retry delay after the first failed load; each further failure doubles it, up to
     * RETRY_MAX_MS.
     */
    private static final long RETRY_BASE_MS = 5_000L;
    private static final long RETRY_MAX_MS  = 60_000L;
    /**
     * How often a pending retry polls while shouldDeferLoads reports true.
     */
    private static final long DEFER_CHECK_MS = 3_000L;
    /**
     * An in-flight load whose lastLoad stamp is this old counts as lost and may be replaced.
     */
    private static final long INFLIGHT_STALE_MS = 60_000L;

    private final Activity activity;
    private final AdIds adIds;
    private final BoolSupplier enabled;
    private final BoolSupplier shouldDeferLoads;
    private final Callback2 onShown;
    private final Callback2 onClosed;
    private final Callback2 onFailed;
    private final RevenueReporter revenue;

    /**
     * Loaded, not yet shown ads, keyed by index into adIds.standardInterstitials.
     */
    private final Map<Integer, InterstitialAd> ads = new ConcurrentHashMap<>();
    /**
     * Wall-clock start of the latest load attempt per index, used for both spacing and staleness.
     */
    private final Map<Integer, Long> lastLoad = new ConcurrentHashMap<>();
    /**
     * Indices whose load request has been issued but whose callback has not yet run.
     */
    private final Set<Integer> inflight = ConcurrentHashMap.newKeySet();

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Consecutive load failures per index, cleared by clearBackoff after a successful load.
     */
    private final Map<Integer, Integer> loadFails = new ConcurrentHashMap<>();
    /**
     * Wall-clock time before which loadOneIfNeeded skips an index that is waiting for a retry.
     */
    private final Map<Integer, Long> retryAt = new ConcurrentHashMap<>();
    /**
     * The queued retry runnable per index, kept so that it can be cancelled later.
     */
    private final Map<Integer, Runnable> retryTasks = new ConcurrentHashMap<>();

    AdmobInterstitialProvider(Activity activity,
                              AdIds adIds,
                              BoolSupplier enabled,
                              BoolSupplier shouldDeferLoads,
                              Callback2 onShown,
                              Callback2 onClosed,
                              Callback2 onFailed,
                              RevenueReporter revenue) {
        this.activity = activity;
        this.adIds = adIds;
        this.enabled = enabled;
        this.shouldDeferLoads = shouldDeferLoads;
        this.onShown = onShown;
        this.onClosed = onClosed;
        this.onFailed = onFailed;
        this.revenue = revenue;
    }

    /**
     * A null idx asks whether any index holds an ad; otherwise only that index counts.
     */
    boolean canAttempt(Integer idx) {
        if (!enabled.get()) return false;
        if (idx != null) return ads.get(idx) != null;
        for (InterstitialAd ad : new ArrayList<>(ads.values())) {
            if (ad != null) return true;
        }
        return false;
    }

    /**
     * Uses the ad at idx if there is one, otherwise the first cached ad in map iteration order.
     * Returns true once show is called, not once the ad appears.
     */
    boolean show(Integer idx) {
        if (!enabled.get()) return false;
        if (ads.isEmpty()) return false;

        Map.Entry<Integer, InterstitialAd> chosen = null;

        if (idx != null) {
            InterstitialAd ad = ads.get(idx);
            if (ad != null) chosen = new AbstractMap.SimpleEntry<>(idx, ad);
        }

        if (chosen == null) {
            for (Map.Entry<Integer, InterstitialAd> entry : new ArrayList<>(ads.entrySet())) {
                if (entry.getValue() != null) { chosen = entry; break; }
            }
        }

        if (chosen == null) return false;

        final int key = chosen.getKey();
        final InterstitialAd ad = chosen.getValue();

        // The callback is attached just before showing, so every outcome frees the cache slot and
        // this ad object is never shown twice.
        ad.setAdEventCallback(new InterstitialAdEventCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                ads.remove(key);
                try { onShown.call(InterstitialType.STANDARD, key); } catch (Throwable ignored) {}
            }
            @Override
            public void onAdDismissedFullScreenContent() {
                ads.remove(key);
                try { onClosed.call(InterstitialType.STANDARD, key); } catch (Throwable ignored) {}
                // Reloads only while the key is still in range, for example after trimToSize; a
                // minIntervalMs of 0 skips spacing, but backoff and in-flight checks still apply.
                if (key < adIds.standardInterstitials.size()) loadOneIfNeeded(key, 0L);
            }
            @Override
            public void onAdFailedToShowFullScreenContent(FullScreenContentError fullScreenContentError) {
                ads.remove(key);
                try { onFailed.call(InterstitialType.STANDARD, key); } catch (Throwable ignored) {}
                if (key < adIds.standardInterstitials.size()) loadOneIfNeeded(key, 0L);
            }
            @Override
            public void onAdImpression() { }
            @Override
            public void onAdClicked() { }
            @Override
            public void onAdPaid(AdValue adValue) {
                try {
                    // Converts micros to currency units, so 2_500 micros gives 0.0025; a zero
                    // value is not reported.
                    double value = adValue.getValueMicros() / 1_000_000.0;
                    String currency = adValue.getCurrencyCode();
                    if (value > 0.0) revenue.report("AdMob", currency, value);
                } catch (Throwable ignored) {}
            }
        });

        // When the activity check fails, the ad stays cached for a later attempt.
        try {
            if (!ActivityChecks.isAlive(activity)) return false;
            ad.show(activity);
            return true;
        } catch (Throwable ignored) {
            ads.remove(key);
            try { onFailed.call(InterstitialType.STANDARD, key); } catch (Throwable ignored2) {}
            if (key < adIds.standardInterstitials.size()) loadOneIfNeeded(key, 0L);
            return false;
        }
    }

    boolean hasAnyLoaded() {
        for (InterstitialAd ad : new ArrayList<>(ads.values())) {
            if (ad != null) return true;
        }
        return false;
    }

    /**
     * Null loads every configured index. Unlike loadOneIfNeeded, this also checks the activity and
     * the defer flag.
     */
    void loadIfNeeded(Integer idxOrNull, long minIntervalMs) {
        if (!enabled.get()) return;
        if (!ActivityChecks.isAlive(activity)) return;
        if (shouldDeferLoads.get()) return;

        if (idxOrNull == null) {
            for (int i = 0; i < adIds.standardInterstitials.size(); i++) loadOneIfNeeded(i, minIntervalMs);
        } else {
            loadOneIfNeeded(idxOrNull, minIntervalMs);
        }
    }

    /**
     * Gates run in this order: enabled, valid index, non-empty unit id, not already loaded,
     * spacing, backoff window, then in-flight.
     */
    private void loadOneIfNeeded(int idx, long minIntervalMs) {
        if (!enabled.get()) return;
        if (idx < 0 || idx >= adIds.standardInterstitials.size()) return;

        String adUnitId = adIds.standardInterstitials.get(idx);
        if (adUnitId == null || adUnitId.isEmpty()) return;
        if (ads.get(idx) != null) return;

        long now = System.currentTimeMillis();
        Long previous = lastLoad.get(idx);
        // With no previous load, elapsed is the whole epoch time, so a first attempt passes any
        // realistic interval. For example, with minIntervalMs 30_000, a call 20 s after the last
        // attempt returns early.
        long elapsed = now - (previous == null ? 0L : previous);
        if (elapsed < minIntervalMs) return;

        Long retryTs = retryAt.get(idx);
        if (retryTs != null && now < retryTs) return;

        // lastLoad is stamped when a load starts, so an entry 60 s or older is cleared and a hung
        // request cannot block the index for good.
        if (inflight.contains(idx)) {
            if (elapsed >= INFLIGHT_STALE_MS) {
                Log.w("AdmobInterstitial", "STALE load idx=" + idx + " -> new load");
                inflight.remove(idx);
            }
        }

        // add also serves as the in-flight test: it returns early if another load already holds
        // this index.
        if (!inflight.add(idx)) return;

        // Stamped before the request so that concurrent calls see the new spacing at once.
        lastLoad.put(idx, now);

        try {
            InterstitialAd.load(
                    new AdRequest.Builder(adUnitId)
                            .setGoogleExtrasBundle(GoogleAdManager.npaExtras())
                            .build(),
                    new AdLoadCallback<InterstitialAd>() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            // inflight is cleared first, so later loads are not blocked even when
                            // the ad is dropped because the provider is disabled or the activity
                            // is gone; dropping it leaves backoff untouched.
                            activity.runOnUiThread(() -> {
                                inflight.remove(idx);
                                if (!enabled.get()) return;
                                if (!ActivityChecks.isAlive(activity)) return;

                                ads.put(idx, ad);
                                clearBackoff(idx);
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            activity.runOnUiThread(() -> {
                                inflight.remove(idx);
                                ads.remove(idx);

                                Log.w("AdmobInterstitial", "LOAD_FAILED idx=" + idx + " code=" + loadAdError.getCode());
                                scheduleRetry(idx);

                                try { onFailed.call(InterstitialType.STANDARD, idx); } catch (Throwable ignored2) {}
                            });
                        }
                    }
            );
        } catch (Throwable ignored) {
            // A synchronous throw gets the same backoff as a failed load but calls no onFailed.
            inflight.remove(idx);
            ads.remove(idx);
            scheduleRetry(idx);
        }
    }

    /**
     * Resets the failure count, forgets the retry deadline and cancels any queued retry for idx.
     */
    private void clearBackoff(int idx) {
        loadFails.remove(idx);
        retryAt.remove(idx);
        Runnable task = retryTasks.remove(idx);
        if (task != null) main.removeCallbacks(task);
    }

    private void scheduleRetry(int idx) {
        int fails = loadFails.containsKey(idx) ? loadFails.get(idx) : 0;
        fails++;
        loadFails.put(idx, fails);

        // The shift is capped at 4: the 1st failure waits 5 s, the 2nd 10 s, the 3rd 20 s, the 4th
        // 40 s, and the 5th onward 80 s, clipped to 60 s.
        long backoff = Math.min(RETRY_MAX_MS, RETRY_BASE_MS << Math.min(4, fails - 1));
        postRetry(idx, backoff);

        Log.w("AdmobInterstitial", "retry idx=" + idx + " in " + (backoff / 1000) + " s (fail #" + fails + ")");
    }

    private void postRetry(int idx, long delayMs) {
        retryAt.put(idx, System.currentTimeMillis() + delayMs);

        // Replaces any queued task, so at most one retry is pending per index.
        Runnable previous = retryTasks.remove(idx);
        if (previous != null) main.removeCallbacks(previous);

        final Runnable task = new Runnable() {
            @Override public void run() {
                // Both are cleared before loading, so the retryAt gate does not block this retry
                // itself.
                retryTasks.remove(idx);
                retryAt.remove(idx);

                // While loads are deferred, the retry re-posts itself every 3 s without counting a
                // failure.
                if (shouldDeferLoads.get()) {
                    postRetry(idx, DEFER_CHECK_MS);
                    return;
                }
                // If the enabled or activity check fails here, the load is skipped and no further
                // retry is queued.
                loadIfNeeded(idx, 0L);
            }
        };

        retryTasks.put(idx, task);
        main.postDelayed(task, delayMs);
    }

    /**
     * Only the activity check applies; enabled, defer, spacing and backoff are all ignored.
     */
    void debugLoad(Integer idxOrNull) {
        if (!ActivityChecks.isAlive(activity)) return;

        if (idxOrNull == null) {
            for (int i = 0; i < adIds.standardInterstitials.size(); i++) debugLoadOne(i);
        } else {
            debugLoadOne(idxOrNull);
        }
    }

    /**
     * Results here neither touch backoff nor call onFailed; a failed debug load only frees the
     * index.
     */
    private void debugLoadOne(int idx) {
        if (idx < 0 || idx >= adIds.standardInterstitials.size()) return;
        String adUnitId = adIds.standardInterstitials.get(idx);
        if (adUnitId == null || adUnitId.isEmpty()) return;
        if (ads.get(idx) != null) return;
        // A pending load always blocks, with no staleness override.
        if (inflight.contains(idx)) return;
        if (!inflight.add(idx)) return;

        lastLoad.put(idx, System.currentTimeMillis());

        try {
            InterstitialAd.load(
                    new AdRequest.Builder(adUnitId)
                            .setGoogleExtrasBundle(GoogleAdManager.npaExtras())
                            .build(),
                    new AdLoadCallback<InterstitialAd>() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            activity.runOnUiThread(() -> {
                                inflight.remove(idx);
                                ads.put(idx, ad);
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            activity.runOnUiThread(() -> {
                                inflight.remove(idx);
                                ads.remove(idx);
                            });
                        }
                    }
            );
        } catch (Throwable ignored) {
            inflight.remove(idx);
        }
    }
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean debugCanAttempt(Integer idx) {
        if (idx != null) return ads.get(idx) != null;

        for (InterstitialAd ad : new ArrayList<>(ads.values())) {
            if (ad != null) return true;
        }
        return false;
    }
    /**
     * Unlike show, a non-null idx with no ad returns false instead of falling back. The callbacks
     * trigger no reload, and there is no onAdPaid override, so no revenue is reported.
     */
    boolean debugShow(Integer idx) {
        if (ads.isEmpty()) return false;

        Map.Entry<Integer, InterstitialAd> chosen = null;

        if (idx != null) {
            InterstitialAd ad = ads.get(idx);
            if (ad == null) return false;
            chosen = new AbstractMap.SimpleEntry<>(idx, ad);
        } else {
            for (Map.Entry<Integer, InterstitialAd> entry : new ArrayList<>(ads.entrySet())) {
                if (entry.getValue() != null) {
                    chosen = entry;
                    break;
                }
            }
        }

        if (chosen == null) return false;

        final int key = chosen.getKey();
        final InterstitialAd ad = chosen.getValue();

        try {
            ad.setAdEventCallback(new InterstitialAdEventCallback() {

                @Override
                public void onAdShowedFullScreenContent() {
                    ads.remove(key);
                    try { onShown.call(InterstitialType.STANDARD, key); } catch (Throwable ignored) {}
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    ads.remove(key);
                    try { onClosed.call(InterstitialType.STANDARD, key); } catch (Throwable ignored) {}
                }

                @Override
                public void onAdFailedToShowFullScreenContent(FullScreenContentError fullScreenContentError) {
                    ads.remove(key);
                    try { onFailed.call(InterstitialType.STANDARD, key); } catch (Throwable ignored) {}
                }

                @Override public void onAdImpression() { }
                @Override public void onAdClicked() { }
            });

        } catch (Throwable ignored) {
            // даже если колбэки не встали — продолжаем показ
        }

        // A throw from show just returns false and leaves the ad cached.
        try {
            if (!ActivityChecks.isAlive(activity)) return false;
            ad.show(activity);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Drops state for indices at or above size, so size 2 keeps 0 and 1. Backoff maps and queued
     * retries are kept; a retry for a removed index stops at loadOneIfNeeded's range check.
     */
    void trimToSize(int size) {
        try { ads.keySet().removeIf(i -> i >= size); } catch (Throwable ignored) {}
        try { lastLoad.keySet().removeIf(i -> i >= size); } catch (Throwable ignored) {}
        try { inflight.removeIf(i -> i >= size); } catch (Throwable ignored) {}
    }
    void destroy() {
        // Cancels every queued retry before emptying the maps, so none fires into the cleared
        // state.
        for (Runnable runnable : retryTasks.values()) {
            main.removeCallbacks(runnable);
        }
        retryTasks.clear();
        loadFails.clear();
        retryAt.clear();
        ads.clear();
        inflight.clear();
        lastLoad.clear();
    }
}
