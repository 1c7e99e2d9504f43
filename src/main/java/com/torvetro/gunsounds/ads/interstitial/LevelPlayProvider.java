/*
 * Keeps one LevelPlay interstitial per position in adIds.levelPlayInterstitials and loads, tracks
 * and shows them by index. Per-index concurrent maps for readiness, in-flight loads, load times
 * and retry backoff are shared by callers, SDK listeners and main-thread retry tasks. loadIfNeeded
 * gates on the enabled flag, a live activity, GoogleAdManager.levelPlayReady and deferral, then
 * loadOneIfNeeded applies interval, backoff and in-flight guards. A load failure schedules an
 * exponential retry on the main Handler and a load success clears it; closing or failing to
 * display an ad reloads that index. The debug methods skip most gates and all backoff.
 */
package com.torvetro.gunsounds.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torvetro.gunsounds.ads.AdIds;
import com.torvetro.gunsounds.ads.GoogleAdManager;
import com.torvetro.gunsounds.ads.model.InterstitialType;
import com.torvetro.gunsounds.ads.utils.ActivityChecks;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class LevelPlayProvider {

    interface BoolSupplier { boolean get(); }
    interface RevenueReporter { void report(String network, String currencyCode, double value); }
    interface Callback2 { void call(InterstitialType type, Integer index); }

    /**
     * A load still marked in flight this long after it started is treated as lost, and a new load
     * may start.
     */
    private static final long INFLIGHT_STALE_MS = 60_000L;
    /**
     * Poll interval used while shouldDeferLoads stays true; these polls do not add to the failure
     * count.
     */
    private static final long DEFER_CHECK_MS = 3_000L; // ⭐ تحقق سريع أثناء الحماية
    /**
     * Retry delay doubles from this base for each consecutive failure and is capped at
     * RETRY_MAX_MS.
     */
    private static final long RETRY_BASE_MS = 5_000L;
    private static final long RETRY_MAX_MS  = 60_000L;

    private final Activity activity;
    private final AdIds adIds;

    private final BoolSupplier enabled;
    private final BoolSupplier shouldDeferLoads;

    private final Callback2 onShown, onClosed, onFailed;
    private final RevenueReporter revenue;

    /**
     * Keyed by position in adIds.levelPlayInterstitials; an ad object is created once per index
     * and reused for every later load, so it keeps the listener attached when it was first
     * created.
     */
    private final Map<Integer, LevelPlayInterstitialAd> ads = new ConcurrentHashMap<>();
    /**
     * Indexes whose last load succeeded and that have not yet been shown, closed or failed; show
     * still rechecks isAdReady before using one.
     */
    private final Set<Integer> ready = ConcurrentHashMap.newKeySet();
    private final Set<Integer> inflight = ConcurrentHashMap.newKeySet();
    /**
     * Wall-clock start time of the latest load per index, used by both the min-interval throttle
     * and the stale in-flight check.
     */
    private final Map<Integer, Long> lastLoad = new ConcurrentHashMap<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Consecutive load failures per index, together with the earliest time another load may start
     * and the pending main-thread retry Runnable, which is kept so it can be cancelled.
     */
    private final Map<Integer, Integer> loadFails = new ConcurrentHashMap<>();
    private final Map<Integer, Long> retryAt = new ConcurrentHashMap<>();
    private final Map<Integer, Runnable> retryTasks = new ConcurrentHashMap<>();

    LevelPlayProvider(Activity activity,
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
     * With an index, reports only that index's ready flag; with null, returns true when any index
     * is ready, because concurrent sets hold no nulls. Unlike show, it does not ask the SDK
     * whether the ad is still ready.
     */
    boolean canAttempt(Integer index) {
        if (!enabled.get()) return false;
        if (index != null) return ready.contains(index);
        for (Integer idx : ready) if (idx != null) return true;
        return false;
    }

    boolean show(Integer index) {
        if (!enabled.get()) return false;

        LevelPlayInterstitialAd toShow = null;
        Integer chosenIdx = null;

        if (index == null) {
            // The entries are snapshotted before iterating. The first ready entry in map iteration
            // order is chosen, which is not necessarily the lowest index.
            List<Map.Entry<Integer, LevelPlayInterstitialAd>> snapshot = new ArrayList<>(ads.entrySet());
            for (Map.Entry<Integer, LevelPlayInterstitialAd> e : snapshot) {
                if (ready.contains(e.getKey()) && e.getValue() != null && e.getValue().isAdReady()) {
                    chosenIdx = e.getKey();
                    toShow = e.getValue();
                    break;
                }
            }
            if (toShow == null) return false;
        } else {
            if (!ready.contains(index)) return false;
            LevelPlayInterstitialAd candidate = ads.get(index);
            if (candidate == null || !candidate.isAdReady()) return false;
            chosenIdx = index;
            toShow = candidate;
        }

        try {
            // A dead activity returns false without clearing ready, so the ad stays available for
            // a later attempt.
            if (!ActivityChecks.isAlive(activity)) return false;
            if (!toShow.isAdReady()) return false;

            // The ready flag is dropped before showAd so that a second show call cannot pick the
            // same ad.
            ready.remove(chosenIdx);
            toShow.showAd(activity);
            return true;
        } catch (Throwable t) {
            // If showAd throws, a failure is reported and the index is reloaded at once with no
            // interval, provided it is still within the configured list.
            ready.remove(chosenIdx);

            try { onFailed.call(InterstitialType.LEVELPLAY, chosenIdx); } catch (Throwable ignored) {}
            if (chosenIdx < adIds.levelPlayInterstitials.size()) {
                loadOneIfNeeded(chosenIdx, 0L);
            }
            return false;
        }
    }

    /**
     * Unlike canAttempt(null), this checks the SDK's isAdReady for each ready index.
     */
    boolean hasAnyLoaded() {
        if (!enabled.get()) return false;
        for (Integer idx : ready) {
            LevelPlayInterstitialAd ad = ads.get(idx);
            if (ad != null && ad.isAdReady()) return true;
        }
        return false;
    }

    /**
     * Entry point for callers and retry tasks. With null, it tries every configured index, each
     * under its own guards; a minIntervalMs of 0 disables only the interval check.
     */
    void loadIfNeeded(Integer index, long minIntervalMs) {
        if (!enabled.get() || !ActivityChecks.isAlive(activity)) return;

        if (!GoogleAdManager.levelPlayReady) return; // init لم يكتمل

        if (shouldDeferLoads.get()) return;

        if (index == null) {
            for (int i = 0; i < adIds.levelPlayInterstitials.size(); i++) loadOneIfNeeded(i, minIntervalMs);
        } else {
            loadOneIfNeeded(index, minIntervalMs);
        }
    }

    /**
     * Guards run in this order: a unit id is present, the ad is not already loaded, the min
     * interval has passed since the last load start, the backoff window is over, and no load is in
     * flight.
     */
    private void loadOneIfNeeded(int index, long minIntervalMs) {
        if (!enabled.get()) return;
        if (index < 0 || index >= adIds.levelPlayInterstitials.size()) return;

        final String adUnitId = adIds.levelPlayInterstitials.get(index);
        if (adUnitId == null || adUnitId.isEmpty()) return;

        // An index left in ready whose ad the SDK no longer reports ready falls through and is
        // reloaded.
        if (ready.contains(index)) {
            LevelPlayInterstitialAd ad = ads.get(index);
            if (ad != null && ad.isAdReady()) return;
        }

        long now = System.currentTimeMillis();
        long last = lastLoad.getOrDefault(index, 0L);
        long delta = now - last;
        // Example: with minIntervalMs 30000, a last load at t=100000 and now at 120000, delta is
        // 20000, so the call returns. With no prior load, last is 0 and delta is large.
        if (delta < minIntervalMs) return;

        Long nextAt = retryAt.get(index);
        // Until a scheduled retry or deferral check time passes, every load is blocked, including
        // the reloads after close.
        if (nextAt != null && now < nextAt) return;

        // Example: a load started at t=0 with no callback by t=60000 has a delta of 60000, which
        // reaches INFLIGHT_STALE_MS, so its flag is cleared and a new load may start.
        if (inflight.contains(index) && delta >= INFLIGHT_STALE_MS) {
            Log.w("LPInterstitial", "STALE load idx=" + index + " -> new load");
            inflight.remove(index);
        }
        if (!inflight.add(index)) return;

        // Stamped before loadAd so that the interval and stale checks measure from this attempt.
        lastLoad.put(index, now);

        LevelPlayInterstitialAd ad = ads.get(index);
        if (ad == null) {
            ad = new LevelPlayInterstitialAd(adUnitId);
            ads.put(index, ad);

            final LevelPlayInterstitialAd adRef = ad;

            ad.setListener(new LevelPlayInterstitialAdListener() {
                @Override public void onAdLoaded(com.unity3d.mediation.LevelPlayAdInfo info) {
                    inflight.remove(index);
                    if (!enabled.get()) return;
                    if (!ActivityChecks.isAlive(activity)) return;
                    // Load callbacks from an ad that trimToSize or destroy removed from ads are
                    // ignored, because ads.get(index) no longer returns adRef.
                    if (ads.get(index) != adRef) return;

                    ready.add(index);
                    // Posted to the main thread so that backoff state and retry Runnable removal
                    // change on the thread that runs the retry tasks.
                    main.post(() -> clearBackoff(index));
                }

                @Override public void onAdLoadFailed(com.unity3d.mediation.LevelPlayAdError error) {
                    inflight.remove(index);
                    ready.remove(index);
                    if (ads.get(index) != adRef) return;

                    int code = error != null ? error.getErrorCode() : -1;
                    Log.w("LPInterstitial", "LOAD_FAILED idx=" + index + " code=" + code);

                    // Retry scheduling is posted to the main thread, while the failure callback is
                    // invoked directly here.
                    main.post(() -> scheduleRetry(index));
                    try { onFailed.call(InterstitialType.LEVELPLAY, index); } catch (Throwable ignored) {}
                }

                @Override public void onAdDisplayed(com.unity3d.mediation.LevelPlayAdInfo info) {
                    ready.remove(index);
                    try { onShown.call(InterstitialType.LEVELPLAY, index); } catch (Throwable ignored) {}
                    try {
                        if (revenue != null && info != null) {
                            Double value = info.getRevenue();
                            // Only positive revenue is reported, and it is always labelled
                            // LevelPlay in USD.
                            if (value != null && value > 0.0) revenue.report("LevelPlay", "USD", value);
                        }
                    } catch (Throwable ignored) {}
                }

                @Override public void onAdDisplayFailed(com.unity3d.mediation.LevelPlayAdError error,
                                                         com.unity3d.mediation.LevelPlayAdInfo info) {
                    ready.remove(index);
                    try { onFailed.call(InterstitialType.LEVELPLAY, index); } catch (Throwable ignored) {}
                    if (index < adIds.levelPlayInterstitials.size()) loadOneIfNeeded(index, 0L);
                }

                @Override public void onAdClosed(com.unity3d.mediation.LevelPlayAdInfo info) {
                    ready.remove(index);
                    try { onClosed.call(InterstitialType.LEVELPLAY, index); } catch (Throwable ignored) {}
                    // Reloads right after close, skipping the interval but not the backoff window
                    // or the in-flight guard.
                    if (index < adIds.levelPlayInterstitials.size()) loadOneIfNeeded(index, 0L);
                }

                @Override public void onAdInfoChanged(com.unity3d.mediation.LevelPlayAdInfo info) {
                    ready.add(index);
                }


                @Override public void onAdClicked(com.unity3d.mediation.LevelPlayAdInfo info) {}
            });
        }

        // A synchronous throw from loadAd counts as a load failure, but the retry is scheduled on
        // the current thread rather than posted.
        try {
            ad.loadAd();
        } catch (Throwable t) {
            inflight.remove(index);
            ready.remove(index);
            scheduleRetry(index);
        }
    }

    private void clearBackoff(int index) {
        loadFails.remove(index);
        retryAt.remove(index);
        Runnable r = retryTasks.remove(index);
        if (r != null) main.removeCallbacks(r);
    }

    /**
     * Increments the failure count and schedules loadIfNeeded after an exponential delay,
     * replacing any pending retry for the index.
     */
    private void scheduleRetry(int index) {
        int tries = loadFails.containsKey(index) ? loadFails.get(index) + 1 : 1;
        loadFails.put(index, tries);
        // The shift is capped at 4: tries 1 to 5 give 5000, 10000, 20000, 40000 and 80000 ms, and
        // the last is clamped to 60000; later failures stay at 60000.
        long backoff = Math.min(RETRY_MAX_MS, RETRY_BASE_MS << Math.min(4, tries - 1));

        long when = System.currentTimeMillis() + backoff;
        // Through retryAt, loadOneIfNeeded refuses other loads for this index until the retry
        // fires.
        retryAt.put(index, when);

        // The previous pending task is cancelled so that only one retry per index is queued.
        Runnable prev = retryTasks.remove(index);
        if (prev != null) main.removeCallbacks(prev);

        Runnable task = () -> {
            // Cleared before reloading so that the backoff gate in loadOneIfNeeded does not block
            // this retry.
            retryTasks.remove(index);
            retryAt.remove(index);

            // While loads are deferred, the task switches to quick deferral checks instead of
            // counting another failure.
            if (shouldDeferLoads.get()) {
                scheduleDeferredRetry(index);
                return;
            }
            loadIfNeeded(index, 0L);
        };

        retryTasks.put(index, task);
        main.postDelayed(task, backoff);
        Log.w("LPInterstitial", "retry idx=" + index + " in " + (backoff / 1000) + " s (fail #" + tries + ")");
    }

    /**
     * Re-checks every DEFER_CHECK_MS until deferral ends and then loads. The failure count is
     * unchanged, so the next real failure continues the backoff sequence.
     */
    private void scheduleDeferredRetry(int index) {
        long when = System.currentTimeMillis() + DEFER_CHECK_MS;
        retryAt.put(index, when);

        Runnable prev = retryTasks.remove(index);
        if (prev != null) main.removeCallbacks(prev);

        Runnable task = () -> {
            retryTasks.remove(index);
            retryAt.remove(index);
            if (shouldDeferLoads.get()) {
                scheduleDeferredRetry(index);
                return;
            }
            loadIfNeeded(index, 0L);
        };

        retryTasks.put(index, task);
        main.postDelayed(task, DEFER_CHECK_MS);
    }

    /**
     * Loads without the enabled, SDK-ready, deferral, interval or backoff checks; only a live
     * activity is required.
     */
    void debugLoad(Integer index) {

        if (!ActivityChecks.isAlive(activity)) return;

        if (index == null) {
            for (int i = 0; i < adIds.levelPlayInterstitials.size(); i++) debugLoadOne(i);
        } else {
            debugLoadOne(index);
        }
    }

    /**
     * Uses the same ads, ready and inflight maps as the normal path, so an ad first created here
     * keeps this listener for later normal loads. This listener schedules no retries and no
     * reloads.
     */
    private void debugLoadOne(int index) {
        if (index < 0 || index >= adIds.levelPlayInterstitials.size()) return;
        final String adUnitId = adIds.levelPlayInterstitials.get(index);
        if (adUnitId == null || adUnitId.isEmpty()) return;

        if (ready.contains(index)) return;
        if (!inflight.add(index)) return;

        lastLoad.put(index, System.currentTimeMillis());

        LevelPlayInterstitialAd ad = ads.get(index);
        if (ad == null) {
            ad = new LevelPlayInterstitialAd(adUnitId);
            ads.put(index, ad);

            final LevelPlayInterstitialAd adRef = ad;

            ad.setListener(new LevelPlayInterstitialAdListener() {
                @Override public void onAdLoaded(com.unity3d.mediation.LevelPlayAdInfo info) {
                    inflight.remove(index);
                    if (ads.get(index) != adRef) return;
                    ready.add(index);
                }

                @Override public void onAdLoadFailed(com.unity3d.mediation.LevelPlayAdError error) {
                    inflight.remove(index);
                    ready.remove(index);
                }

                @Override public void onAdDisplayed(com.unity3d.mediation.LevelPlayAdInfo info) {
                    ready.remove(index);
                    try { onShown.call(InterstitialType.LEVELPLAY, index); } catch (Throwable ignored) {}
                }

                @Override public void onAdDisplayFailed(com.unity3d.mediation.LevelPlayAdError error,
                                                         com.unity3d.mediation.LevelPlayAdInfo info) {
                    ready.remove(index);
                    try { onFailed.call(InterstitialType.LEVELPLAY, index); } catch (Throwable ignored) {}
                }

                @Override public void onAdClosed(com.unity3d.mediation.LevelPlayAdInfo info) {
                    ready.remove(index);
                    try { onClosed.call(InterstitialType.LEVELPLAY, index); } catch (Throwable ignored) {}
                }

                @Override public void onAdInfoChanged(com.unity3d.mediation.LevelPlayAdInfo info) {
                    ready.add(index);
                }


                @Override public void onAdClicked(com.unity3d.mediation.LevelPlayAdInfo info) {}
            });
        }

        // When loadAd throws, the flags are simply cleared and nothing is retried.
        try { ad.loadAd(); } catch (Throwable t) { inflight.remove(index); ready.remove(index); }
    }

    boolean debugCanAttempt(Integer index) {
        if (index != null) return ready.contains(index);
        return !ready.isEmpty();
    }

    /**
     * Works like show but skips the enabled and live-activity checks, and sends no failure
     * callback or reload when showAd throws; null picks the first SDK-ready index found in ready.
     */
    boolean debugShow(Integer index) {
        LevelPlayInterstitialAd ad = null; Integer chosen = null;
        if (index == null) {
            for (Integer idx : ready) {
                LevelPlayInterstitialAd a = ads.get(idx);
                if (a != null && a.isAdReady()) { ad = a; chosen = idx; break; }
            }
        } else {
            if (!ready.contains(index)) return false;
            ad = ads.get(index); chosen = index;
        }
        if (ad == null || chosen == null || !ad.isAdReady()) return false;

        try { ready.remove(chosen); ad.showAd(activity); return true; } catch (Throwable t) { return false; }
    }

    /**
     * Drops ad, readiness, in-flight and load-time state for indexes at or above targetSize; for
     * example, targetSize 2 keeps only indexes 0 and 1.
     */
    void trimToSize(int targetSize) {
        try { ads.keySet().removeIf(k -> k >= targetSize); } catch (Throwable ignored) {}
        try { ready.removeIf(k -> k >= targetSize); } catch (Throwable ignored) {}
        try { inflight.removeIf(k -> k >= targetSize); } catch (Throwable ignored) {}
        try { lastLoad.keySet().removeIf(k -> k >= targetSize); } catch (Throwable ignored) {}
    }

    /**
     * Pending retries are cancelled first so none fires after teardown. Every listener is then
     * detached and all per-index state is cleared, with the ad values copied before iterating.
     */
    void destroy() {

        for (Runnable r : retryTasks.values()) main.removeCallbacks(r);
        retryTasks.clear();
        loadFails.clear();
        retryAt.clear();

        for (LevelPlayInterstitialAd ad : new ArrayList<>(ads.values())) {
            try { ad.setListener(null); } catch (Throwable ignored) {}
        }
        ads.clear();
        ready.clear();
        inflight.clear();
        lastLoad.clear();
    }
}
