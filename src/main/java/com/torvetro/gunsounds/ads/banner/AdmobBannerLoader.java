/*
 * Loads AdMob anchored adaptive banners into a pool of views keyed by an integer index, and tracks
 * which indices hold a loaded ad. Three maps stay in step as shared state: pool holds the AdView
 * per index, bannerAds holds the BannerAd the SDK returned for it, and ready holds the indices
 * whose current view loaded. load replaces any earlier view and ad for an index, sizes the banner
 * once the container has a width, and reports SDK results through Callback on the UI thread.
 * trimToSize and destroy tear down views and ads, and take each view out of its parent before
 * destroying it.
 */
package com.torvetro.gunsounds.ads.banner;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRefreshCallback;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.torvetro.gunsounds.ads.GoogleAdManager;
import com.torvetro.gunsounds.ads.utils.ActivityChecks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Загрузчик AdMob LARGE_ANCHORED_ADAPTIVE. */
public final class AdmobBannerLoader {

    /**
     * Receives the "ADMOB_STD:<index>" key and the outcome of one load attempt. A load that stops
     * because the activity is no longer alive, or whose view left pool, reports nothing.
     */
    public interface Callback { void onFinished(String key, boolean success); }

    private final Activity activity;
    private final BannerRevenueReporter revenue;
    private final Callback cb;

    /**
     * The view stored here for an index is the one a pending load must still match when its result
     * arrives, so replacing it silences the older load.
     */
    private final Map<Integer, AdView> pool = new HashMap<>();
    private final Map<Integer, BannerAd> bannerAds = new HashMap<>();  // Loaded ads per index
    /**
     * Indices whose current view finished loading; an index is removed at the start of each load
     * for it, on a failed load, and on trim or destroy.
     */
    private final Set<Integer> ready = new HashSet<>();

    public AdmobBannerLoader(Activity activity, BannerRevenueReporter revenue, Callback cb) {
        this.activity = activity; this.revenue = revenue; this.cb = cb;
    }

    /**
     * Tears down every ad, then every view, then empties all three maps; each destroy sits in its
     * own try so one failing ad or view does not stop the rest.
     */
    public void destroy() {
        for (BannerAd ad : bannerAds.values()) {
            try {
                // Finds the index by searching bannerAds for this same ad object, so the view at
                // that index can be taken out of its parent before the ad is destroyed.
                AdView view = pool.get(getIndexForAd(ad));
                
                // Remove from parent first
                if (view != null && view.getParent() instanceof android.view.ViewGroup) {
                    android.view.ViewGroup parent = (android.view.ViewGroup) view.getParent();
                    parent.removeView(view);
                }
                
                ad.destroy();
            } catch (Throwable ignore) {}
        }
        // Views are destroyed in a second pass, so a view with no loaded ad, such as one still
        // loading or one whose load failed, is released too.
        for (AdView v : pool.values()) {
            try { v.destroy(); } catch (Throwable ignore) {}
        }
        pool.clear(); bannerAds.clear(); ready.clear();
    }

    // Conditional disposal: destroy ads beyond the given size
    public void trimToSize(int maxSize) {
        // removeIf on the entry set drops entries from pool during the iteration itself, which a
        // plain for loop over the entries could not do.
        pool.entrySet().removeIf(entry -> {
            if (entry.getKey() >= maxSize) {
                // Дестроим BannerAd'ы для этого индекса
                BannerAd ad = bannerAds.remove(entry.getKey());
                if (ad != null) {
                    try { 
                        // Remove from parent first
                        AdView view = entry.getValue();
                        if (view != null && view.getParent() instanceof android.view.ViewGroup) {
                            android.view.ViewGroup parent = (android.view.ViewGroup) view.getParent();
                            parent.removeView(view);
                        }
                        ad.destroy(); 
                    } catch (Throwable ignore) {}
                }
                
                // Дестроим AdView
                try { 
                    if (entry.getValue() != null) {
                        entry.getValue().destroy(); 
                    }
                } catch (Throwable ignore) {}
                return true;
            }
            return false;
        });
        // ready is cut by the same bound, so isReady stops reporting an index whose view was just
        // destroyed.
        ready.removeIf(i -> i >= maxSize);
    }

    public boolean hasAnyReady() { return !ready.isEmpty(); }
    /**
     * Returns the view even while its load is pending or after it failed; isReady tells whether it
     * holds a loaded ad.
     */
    public AdView get(int idx) { return pool.get(idx); }
    public BannerAd getBannerAd(int idx) { return bannerAds.get(idx); }
    public boolean isReady(int idx) { return ready.contains(idx); }

    public void load(int stdIndex, String unitId, ViewGroup container) {
        if (!ActivityChecks.isAlive(activity)) return;

        BannerLogger.i("LOAD AdMob LARGE_ANCHORED start idx=" + stdIndex);

        AdView adView;
        // Any Error, including OutOfMemoryError, is caught ahead of Throwable only to log it
        // differently; both paths report failure at once on the calling thread.
        try { adView = new AdView(activity); }
        catch (Error e) {
            BannerLogger.w("LOAD AdMob LARGE_ANCHORED OOM creating view idx=" + stdIndex);
            cb.onFinished(key(stdIndex), false);
            return;
        } catch (Throwable t) {
            BannerLogger.w("LOAD AdMob LARGE_ANCHORED ERR creating view idx=" + stdIndex);
            cb.onFinished(key(stdIndex), false);
            return;
        }
        
        // The new view goes into pool before any request is made, so a result that arrives later
        // for the replaced view fails the identity check in the callbacks and is dropped.
        AdView prev = pool.put(stdIndex, adView);
        if (prev != null) { try { 
            // Remove from parent first
            if (prev.getParent() instanceof android.view.ViewGroup) {
                android.view.ViewGroup parent = (android.view.ViewGroup) prev.getParent();
                parent.removeView(prev);
            }
            prev.destroy(); 
        } catch (Throwable ignore) {} }
        
        // Проверяем, был ли уже загружен баннер для этого индекса
        BannerAd existingBannerAd = bannerAds.remove(stdIndex);
        if (existingBannerAd != null) {
            try { existingBannerAd.destroy(); } catch (Throwable ignore) {}
        }
        // Until the new load succeeds the index is not ready, so isReady and hasAnyReady stop
        // counting it.
        ready.remove(stdIndex);

        // May run later than load, after layout, so it checks the activity again before building
        // the request.
        Runnable start = () -> {
            if (!ActivityChecks.isAlive(activity)) return;

            AdSize size = getLargeAnchoredAdaptiveSize(container);

            BannerAdRequest req;
            try {
                // Every banner request carries the extras bundle from GoogleAdManager.npaExtras.
                req = new BannerAdRequest.Builder(unitId, size)
                        .setGoogleExtrasBundle(GoogleAdManager.npaExtras())
                        .build();
            } catch (Throwable t) {
                BannerLogger.w("LOAD AdMob LARGE_ANCHORED ERR building request idx=" + stdIndex);
                cb.onFinished(key(stdIndex), false);
                return;
            }

            try {
                // Load using AdView.loadAd() method
                adView.loadAd(req, new AdLoadCallback<BannerAd>() {
                    @Override
                    public void onAdLoaded(BannerAd bannerAd) {
                        // SDK results are moved onto the UI thread, so the maps are updated and
                        // Callback runs there.
                        activity.runOnUiThread(() -> {
                            // If the activity died during the load, or this view was replaced
                            // or removed from pool meanwhile, the ad is destroyed and nothing is
                            // reported.
                            if (!ActivityChecks.isAlive(activity) || pool.get(stdIndex) != adView) {
                                try { bannerAd.destroy(); } catch (Throwable ignore) {}
                                return;
                            }
                            
                            // Store the loaded BannerAd
                            bannerAds.put(stdIndex, bannerAd);
                            ready.add(stdIndex);
                            
                            // Set up callbacks with actual index
                            bannerAd.setAdEventCallback(new BannerAdEventCallback() {
                                @Override public void onAdImpression() {
                                    BannerLogger.d("AdMob LARGE_ANCHORED impression idx=" + stdIndex);
                                }
                                // Besides logging, each click is passed on to
                                // GoogleAdManager.noteOwnLeave.
                                @Override public void onAdClicked() { 
                                    BannerLogger.d("AdMob LARGE_ANCHORED clicked idx=" + stdIndex);
                                    GoogleAdManager.noteOwnLeave(); 
                                }
                                @Override public void onAdShowedFullScreenContent() { /* N/A for banner */ }
                                @Override public void onAdDismissedFullScreenContent() { /* N/A for banner */ }
                            });
                            // Refresh results are only logged; a failed refresh does not change
                            // ready or bannerAds.
                            bannerAd.setBannerAdRefreshCallback(new BannerAdRefreshCallback() {
                                @Override public void onAdRefreshed() {
                                    BannerLogger.d("AdMob LARGE_ANCHORED refreshed idx=" + stdIndex);
                                }
                                @Override public void onAdFailedToRefresh(LoadAdError adError) {
                                    BannerLogger.w("AdMob LARGE_ANCHORED refresh failed idx=" + stdIndex + " code=" + adError.getCode());
                                }
                            });
                            
                            BannerLogger.i("LOAD AdMob LARGE_ANCHORED OK idx=" + stdIndex);
                            cb.onFinished(key(stdIndex), true);
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        activity.runOnUiThread(() -> {
                            // A failure for a replaced view is ignored, so it cannot clear ready
                            // for the view that took its place.
                            if (!ActivityChecks.isAlive(activity) || pool.get(stdIndex) != adView) return;
                            ready.remove(stdIndex);
                            BannerLogger.w("LOAD AdMob LARGE_ANCHORED FAIL idx=" + stdIndex + " code=" + adError.getCode());
                            cb.onFinished(key(stdIndex), false);
                        });
                    }
                });
            } catch (Error e) {
                BannerLogger.w("LOAD AdMob LARGE_ANCHORED OOM loadAd idx=" + stdIndex);
                ready.remove(stdIndex);
                cb.onFinished(key(stdIndex), false);
            } catch (Throwable t) {
                BannerLogger.w("LOAD AdMob LARGE_ANCHORED EX loadAd idx=" + stdIndex);
                ready.remove(stdIndex);
                cb.onFinished(key(stdIndex), false);
            }
        };

        // A width of 0 means the container has not been laid out yet; posting to it runs the start
        // after layout, so the size uses the real width. A null container starts at once and is
        // sized from the screen.
        if (container != null && container.getWidth() == 0) container.post(() -> { if (ActivityChecks.isAlive(activity)) start.run(); });
        else start.run();
    }

    /**
     * Width in dp is the container width divided by display density, or the screen width when the
     * container is null or unmeasured, and never below 1; for example, 1080 px at density 2.625
     * gives 411 dp.
     */
    private AdSize getLargeAnchoredAdaptiveSize(ViewGroup container) {
        int dp = (container != null && container.getWidth() > 0)
                ? Math.max(1, (int) (container.getWidth() / activity.getResources().getDisplayMetrics().density))
                : Math.max(1, (int) (activity.getResources().getDisplayMetrics().widthPixels / activity.getResources().getDisplayMetrics().density));
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, dp);
    }

    /**
     * Linear search over bannerAds by reference identity; returns -1 when the ad is not found.
     */
    private int getIndexForAd(BannerAd ad) {
        for (Map.Entry<Integer, BannerAd> entry : bannerAds.entrySet()) {
            if (entry.getValue() == ad) {
                return entry.getKey();
            }
        }
        return -1;
    }

    /**
     * Key passed to Callback; for example, index 3 gives ADMOB_STD:3.
     */
    private static String key(int idx) { return "ADMOB_STD:" + idx; }
}
