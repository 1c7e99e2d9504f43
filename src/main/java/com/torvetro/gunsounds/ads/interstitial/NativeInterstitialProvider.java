/*
 * Wraps FullscreenNativeInterstitialLoader with per-index readiness and load throttling for the
 * units in adIds.nativeInterstitials. The nativeReady set comes from the caller and is updated
 * both here and by the loader's display listener, which also forwards shown, closed and failed
 * events. Loads go through loadIfNeeded, which either loads the whole list behind one interval or
 * a single index behind a per-index interval, and does nothing while shouldDeferLoads is true.
 */
package com.torvetro.gunsounds.ads.interstitial;

import android.app.Activity;

import com.torvetro.gunsounds.ads.AdIds;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class NativeInterstitialProvider {
    interface BoolSupplier { boolean get(); }
    interface NativeCbShown { void call(Integer index, String unitId); }
    interface NativeCbClosed { void call(Integer index, String unitId); }
    interface NativeCbFailed { void call(Integer index, String unitId); }
    interface RevenueReporter { void report(String network, String currency, double value); }

    private final Activity activity;
    private final AdIds adIds;
    private final BoolSupplier shouldDeferLoads;
    private final FullscreenNativeInterstitialLoader loader;

    /**
     * Supplied by the constructor's caller, so additions and removals made here, including the
     * clear in destroy, are visible to it.
     */
    private final Set<Integer> nativeReady;

    private final NativeCbShown onShown;
    private final NativeCbClosed onClosed;
    private final NativeCbFailed onFailed;

    private volatile long lastTopNativeMs = 0L;
    private final ConcurrentHashMap<Integer, Long> lastLoadNative = new ConcurrentHashMap<>();

    NativeInterstitialProvider(Activity activity,
                               AdIds adIds,
                               Set<Integer> nativeReady,
                               BoolSupplier shouldDeferLoads,
                               NativeCbShown onShown,
                               NativeCbClosed onClosed,
                               NativeCbFailed onFailed,
                               RevenueReporter revenue) {
        this.activity = activity;
        this.adIds = adIds;
        this.nativeReady = nativeReady;
        this.shouldDeferLoads = shouldDeferLoads;
        this.onShown = onShown;
        this.onClosed = onClosed;
        this.onFailed = onFailed;

        // Revenue reports are forwarded with exceptions swallowed, so a failing reporter does not
        // propagate into the loader's callback.
        this.loader = new FullscreenNativeInterstitialLoader(
                activity,
                (network, currencyCode, value) -> {
                    try { revenue.report(network, currencyCode, value); } catch (Throwable ignored) {}
                }
        );

        this.loader.setAdDisplayListener(new FullscreenNativeInterstitialLoader.AdDisplayListener() {
            @Override public void onAdDisplayed(String adUnitId) {
                // The index may resolve to null, in which case nothing is removed and the callers
                // receive a null index alongside the unit id.
                Integer idx = loader.resolveIndexForUnitId(adUnitId);
                if (idx != null) nativeReady.remove(idx);
                try { onShown.call(idx, adUnitId); } catch (Throwable ignored) {}
            }
            @Override public void onAdClosed(String adUnitId) {
                Integer idx = loader.resolveIndexForUnitId(adUnitId);
                if (idx != null) nativeReady.remove(idx);
                try { onClosed.call(idx, adUnitId); } catch (Throwable ignored) {}
            }
            @Override public void onAdLoaded(String adUnitId, int index) {
                nativeReady.add(index);
            }
            @Override public void onAdFailedToLoad(String adUnitId, int index) {
                nativeReady.remove(index);
                try { onFailed.call(index, adUnitId); } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * With null, the loader is asked instead of nativeReady.
     */
    boolean canAttempt(Integer index) {
        if (index != null) return nativeReady.contains(index);
        return loader.hasAnyAdLoaded();
    }

    boolean show(Integer index) {
        try {
            if (index != null) {
                if (!nativeReady.contains(index)) return false;
                boolean shown = loader.showByIndex(index);
                // Cleared only when the loader reports the ad shown; a refused show keeps the
                // index marked ready.
                if (shown) nativeReady.remove(index);
                return shown;
            } else {
                if (!loader.hasAnyAdLoaded()) return false;
                // With no index, the first available ad is shown following the configured unit
                // order. nativeReady is then updated only through the onAdDisplayed callback.
                return loader.showFirstAvailableAdInOrder(adIds.nativeInterstitials);
            }
        } catch (Throwable t) { return false; }
    }

    boolean hasAnyLoaded() { return loader.hasAnyAdLoaded(); }

    // ----- Debug -----
    boolean debugShow(Integer index, Activity act) {
        // Checks the loader directly rather than nativeReady and shows on the given activity. When
        // the requested index is not loaded, it falls back to the lowest loaded index.
        try {
            if (index != null && loader.hasLoadedIndex(index)) {
                return loader.showByIndexOnActivity(index, act);
            }
            if (loader.hasAnyAdLoaded()) {
                for (int i = 0; i < adIds.nativeInterstitials.size(); i++) {
                    if (loader.hasLoadedIndex(i)) {
                        return loader.showByIndexOnActivity(i, act);
                    }
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    boolean debugIsLoaded(Integer index) {
        if (index != null) return loader.hasLoadedIndex(index) || nativeReady.contains(index);
        return loader.hasAnyAdLoaded();
    }

    // ===== Load throttling =====
    void loadIfNeeded(Integer index, long minTopIntervalMs, long minIndexIntervalMs) {

        // Deferral skips both load paths without recording a time, so the first call after
        // deferral ends is not throttled by it.
        if (shouldDeferLoads.get()) return;

        if (index != null) {
            loadNativeIndexIfNeeded(index, minIndexIntervalMs);
        } else {
            long now = System.currentTimeMillis();
            // Example: with minTopIntervalMs 30000 and a last full load at t=100000, a call at
            // t=120000 is skipped. lastTopNativeMs starts at 0, so the first call passes.
            if (now - lastTopNativeMs < minTopIntervalMs) return;
            if (adIds.nativeInterstitials.isEmpty()) return;

            try {
                loader.loadAds(adIds.nativeInterstitials);
                // Stamped only when loadAds returns normally, so a call that throws can be retried
                // at once.
                lastTopNativeMs = now;
            } catch (Throwable ignored) {}
        }
    }

    private void loadNativeIndexIfNeeded(int index, long minIntervalMs) {
        if (index < 0 || index >= adIds.nativeInterstitials.size()) return;

        long now = System.currentTimeMillis();
        long last = lastLoadNative.getOrDefault(index, 0L);
        if (now - last < minIntervalMs) return;

        final String unitId = adIds.nativeInterstitials.get(index);
        if (unitId == null || unitId.isEmpty()) return;

        // Stamped before loading, so even a throwing load waits out the per-index interval; an
        // empty unit id returns earlier and records no time.
        lastLoadNative.put(index, now);
        try {
            loader.loadAdByIndex(index, unitId);
        } catch (Throwable ignored) {}
    }

    /**
     * Detaches the listener before destroying the ads, then clears the shared ready set and the
     * per-index timestamps; lastTopNativeMs is not reset.
     */
    void destroy() {
        try { loader.setAdDisplayListener(null); } catch (Throwable ignored) {}
        try { loader.destroyAllAds(); } catch (Throwable ignored) {}
        nativeReady.clear();
        lastLoadNative.clear();
    }
}
