/*
 * Creates and loads LevelPlay banner views keyed by an integer index, and reports each finished
 * load through the Callback with the key "LP_BANNER:" plus the index. Each index moves through
 * three states held in three collections. It is marked in scheduledForLoad, then in flight while
 * its view is in views but not in ready, then ready once onAdLoaded adds it. A failed load drops
 * the view, so the next load() for that index starts over with a new one. destroy and trimToSize
 * release views together with their state.
 */
package com.torvetro.gunsounds.ads.banner;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torvetro.gunsounds.ads.GoogleAdManager;
import com.torvetro.gunsounds.ads.utils.ActivityChecks;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayAdSize;
import com.unity3d.mediation.banner.LevelPlayBannerAdView;
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class LevelPlayBannerLoader {

    public interface Callback {
        void onFinished(@NonNull String key, boolean success);
    }

    private final Activity activity;
    private final BannerRevenueReporter revenue;
    private final Callback cb;

    /**
     * Indices whose current view reported onAdLoaded; an index leaves this set when a reload
     * starts or a load fails.
     */
    private final Set<Integer> ready = new HashSet<>();
    private final Map<Integer, LevelPlayBannerAdView> views = new HashMap<>();
    /**
     * Indices marked by markScheduled whose load() has not yet run; load() removes the mark first.
     */
    private final Set<Integer> scheduledForLoad = new HashSet<>();

    public LevelPlayBannerLoader(Activity activity, BannerRevenueReporter revenue, Callback cb) {
        this.activity = activity;
        this.revenue = revenue;
        this.cb = cb;
    }

    // --- хранение и очистка ---
    public void destroy() {
        // Failures are ignored per view, so one throwing view does not stop the rest from being
        // destroyed.
        for (LevelPlayBannerAdView v : views.values()) {
            try { v.destroy(); } catch (Throwable ignored) {}
        }
        views.clear();
        ready.clear();
        scheduledForLoad.clear();
    }
    public void clearScheduled() { scheduledForLoad.clear(); }
    /**
     * Destroys views at size and above and drops those indices from all three collections; with
     * size 2, only indices 0 and 1 survive. The later removeIf calls also catch ready or scheduled
     * indices that had no view.
     */
    public void trimToSize(int size) {
        views.entrySet().removeIf(e -> {
            if (e.getKey() >= size) {
                try {
                    if (e.getValue() != null) e.getValue().destroy();
                } catch (Throwable ignored) {}
                ready.remove(e.getKey());
                return true;
            }
            return false;
        });
        // убрать индексы >= size из ready и scheduled
        ready.removeIf(k -> k >= size);
        scheduledForLoad.removeIf(k -> k >= size);
    }

    // --- состояние ---
    public boolean hasAnyReady() { return !ready.isEmpty(); }
    public boolean isReady(int idx) { return ready.contains(idx); }
    public boolean isLoadingOrScheduled(int idx) {
        return scheduledForLoad.contains(idx) || (views.get(idx) != null && !ready.contains(idx));
    }
    @Nullable public LevelPlayBannerAdView get(int idx) { return views.get(idx); }
    /**
     * The map is copied, so later puts and removes do not reach the caller; the view objects
     * themselves are shared.
     */
    @NonNull public Map<Integer, LevelPlayBannerAdView> snapshot() { return new HashMap<>(views); }

    public void markScheduled(int idx) { scheduledForLoad.add(idx); }

    // --- загрузка ---
    public void load(int idx, @NonNull String unitId) {
        if (!ActivityChecks.isAlive(activity)) return;

        // не засоряем scheduled — снимаем, как только реально взяли в работу
        scheduledForLoad.remove(idx);

        // Returning here fires no callback, and the scheduled mark is already gone. The index
        // therefore counts as neither loading nor ready until load() is called again.
        if (!GoogleAdManager.levelPlayReady) {
            BannerLogger.i("LOAD LP_BANNER wait init idx=" + idx);
            return;
        }

        LevelPlayBannerAdView view = views.get(idx);
        if (view != null) {
            if (ready.contains(idx)) {
                BannerLogger.i("LOAD LP_BANNER reload idx=" + idx);
                // Clearing ready before the reload makes the index count as in flight until the
                // same view reports again.
                ready.remove(idx);
                try { view.loadAd(); }
                catch (Throwable t) {
                    BannerLogger.w("LOAD LP_BANNER reload loadAd failed idx=" + idx);
                    ready.remove(idx);
                    // Dropped like a failed load, so the next load() creates a new view.
                    views.remove(idx);
                    try { view.destroy(); } catch (Throwable ignored) {}
                    cb.onFinished(key(idx), false);
                }
            } else {
                // A load is already pending here, so no second load starts and no callback fires;
                // the existing listener will report.
                BannerLogger.i("LOAD LP_BANNER reload skip (in-flight) idx=" + idx);
            }
            return;
        }

        BannerLogger.i("LOAD LP_BANNER create idx=" + idx);
        // безопасная инициализация view в try/catch
        LevelPlayBannerAdView created;
        try {
            LevelPlayAdSize adaptive = LevelPlayAdSize.createAdaptiveAdSize(activity);
            LevelPlayBannerAdView.Config cfg = new LevelPlayBannerAdView.Config.Builder()
                    .setAdSize(adaptive).build();

            created = new LevelPlayBannerAdView(activity, unitId, cfg);
            created.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (Throwable t) {
            // Nothing is stored and no callback fires when creation throws, so the index stays
            // free for a later load().
            BannerLogger.w("LOAD LP_BANNER create failed idx=" + idx + " (will retry via triggerLevelPlayReload)");
            return;
        }
        // The view goes into the map before its listener is set and loadAd runs, so the index
        // already counts as in flight during loading.
        views.put(idx, created);

        created.setBannerListener(new LevelPlayBannerAdViewListener() {
            @Override
            public void onAdLoaded(@NonNull LevelPlayAdInfo info) {
                // Events that arrive after the activity is gone are ignored without a callback.
                // The view stays in the map, not ready, until destroy or trimToSize removes it.
                if (!ActivityChecks.isAlive(activity)) return;
                ready.add(idx);
                BannerLogger.i("LOAD LP_BANNER OK idx=" + idx);
                cb.onFinished(key(idx), true);
            }

            @Override
            public void onAdLoadFailed(@NonNull LevelPlayAdError error) {
                if (!ActivityChecks.isAlive(activity)) return;
                ready.remove(idx);
                // The failed view is dropped, so the next load() creates a new one instead of
                // skipping the index as in flight.
                views.remove(idx);
                try { created.destroy(); } catch (Throwable ignored) {}
                BannerLogger.w("LOAD LP_BANNER FAIL idx=" + idx + " code=" + error.getErrorCode());
                cb.onFinished(key(idx), false);
            }

            @Override public void onAdDisplayed(@NonNull LevelPlayAdInfo info) {
                // Revenue is passed on only when it is positive, always as network "LevelPlay" in
                // USD.
                try { if (info.getRevenue() > 0) revenue.report("LevelPlay", "USD", info.getRevenue()); } catch (Throwable ignored) {}
            }
            @Override public void onAdDisplayFailed(@NonNull LevelPlayAdInfo info, @NonNull LevelPlayAdError error) {
                BannerLogger.w("LP_BANNER displayFailed idx=" + idx + " code=" + error.getErrorCode());
            }
            @Override public void onAdClicked(@NonNull LevelPlayAdInfo info) { GoogleAdManager.noteOwnLeave(); }
            @Override public void onAdCollapsed(@NonNull LevelPlayAdInfo info) {}
            @Override public void onAdExpanded(@NonNull LevelPlayAdInfo info) {}
            @Override public void onAdLeftApplication(@NonNull LevelPlayAdInfo info) {}
        });

        try { created.loadAd(); }
        catch (Throwable t) {
            BannerLogger.w("LOAD LP_BANNER loadAd exception idx=" + idx);
            // The view is removed from the map and destroyed, so the next load() creates a new one.
            views.remove(idx);
            try { created.destroy(); } catch (Throwable ignored) {}
            ready.remove(idx);
            cb.onFinished(key(idx), false);
        }
    }

    /**
     * For example, index 3 gives "LP_BANNER:3".
     */
    private static String key(int idx) { return "LP_BANNER:" + idx; }
}
