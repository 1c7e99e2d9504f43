/*
 * Loads AdMob native ads and keeps the last loaded ad for each integer index in pool. load builds
 * a request for the NATIVE type with the npaExtras bundle and video set to start muted, and hands
 * it to NativeAdLoader. The SDK callbacks move onto the UI thread before they touch pool or report
 * through Callback with an ADMOB_NATIVE:<index> key. Unlike the banner loader, pool holds only
 * loaded ads, so nothing is stored or cleared while a request is pending. trimToSize and destroy
 * release ads and remove them from pool.
 */
package com.torvetro.gunsounds.ads.banner;

import android.app.Activity;

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.VideoOptions;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoader;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoaderCallback;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdRequest;
import com.torvetro.gunsounds.ads.GoogleAdManager;
import com.torvetro.gunsounds.ads.utils.ActivityChecks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Загрузчик AdMob Native. */
public final class AdmobNativeLoader {

    /**
     * Receives the ADMOB_NATIVE:<index> key and whether that load succeeded; an SDK result that
     * arrives after the activity is no longer alive is not reported.
     */
    public interface Callback { void onFinished(String key, boolean success); }

    private final Activity activity;
    private final BannerRevenueReporter revenue;
    private final Callback cb;

    /**
     * Only loaded ads enter this map, so an index is absent until its first load succeeds.
     */
    private final Map<Integer, NativeAd> pool = new HashMap<>();

    public AdmobNativeLoader(Activity activity, BannerRevenueReporter revenue, Callback cb) {
        this.activity = activity; this.revenue = revenue; this.cb = cb;
    }

    /**
     * Each destroy sits in its own try, so one failing ad does not stop the rest before pool is
     * emptied.
     */
    public void destroy() {
        for (NativeAd na : pool.values()) { 
            try { 
                na.destroy(); 
            } catch (Throwable ignore) {} 
        }
        pool.clear();
    }

    // Conditional disposal: destroy ads beyond the given size
    public void trimToSize(int maxSize) {
        pool.entrySet().removeIf(entry -> {
            if (entry.getKey() >= maxSize) {
                try { 
                    if (entry.getValue() != null) {
                        entry.getValue().destroy(); 
                    }
                } catch (Throwable ignore) {}
                return true;
            }
            return false;
        });
    }

    /**
     * True once any index holds a loaded ad, since failed loads never add to pool.
     */
    public boolean hasAny() { return !pool.isEmpty(); }
    public NativeAd get(int idx) { return pool.get(idx); }
    /**
     * Copies the map, so callers can iterate while later loads change pool; the NativeAd objects
     * are shared, not copied.
     */
    public Map<Integer, NativeAd> snapshot() { return new HashMap<>(pool); }

    /**
     * Nothing is cleared up front: the earlier ad for idx stays in pool until a new one loads, and
     * a failed load leaves it in place.
     */
    public void load(int idx, String unitId) {
        if (!ActivityChecks.isAlive(activity)) return;

        BannerLogger.i("LOAD AdMob NATIVE start idx=" + idx);

        NativeAdRequest req;
        try {
            req = new NativeAdRequest.Builder(unitId, Collections.singletonList(NativeAd.NativeAdType.NATIVE))
                    .setGoogleExtrasBundle(GoogleAdManager.npaExtras())
                    .setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build())
                    .build();
        } catch (Error e) {
            BannerLogger.w("LOAD AdMob NATIVE OOM builder idx=" + idx);
            cb.onFinished(key(idx), false);
            return;
        } catch (Throwable t) {
            BannerLogger.w("LOAD AdMob NATIVE ERR builder idx=" + idx);
            cb.onFinished(key(idx), false);
            return;
        }

        try {
            NativeAdLoader.load(req, new NativeAdLoaderCallback() {
                @Override
                public void onNativeAdLoaded(NativeAd nativeAd) {
                    activity.runOnUiThread(() -> {
                        // An ad that arrives after the activity died is destroyed instead of being
                        // put into pool.
                        if (!ActivityChecks.isAlive(activity)) {
                            try { nativeAd.destroy(); } catch (Throwable ignore) {}
                            return;
                        }
                        // The new ad replaces the earlier one for idx, which is destroyed; if two
                        // loads for one index are in flight, whichever finishes last is kept.
                        NativeAd prev = pool.put(idx, nativeAd);
                        if (prev != null) { try { prev.destroy(); } catch (Throwable ignore) {} }
                        
                        // Set up callbacks
                        nativeAd.setAdEventCallback(new NativeAdEventCallback() {
                            @Override public void onAdImpression() { 
                                BannerLogger.d("AdMob NATIVE impression idx=" + idx);
                            }
                            @Override public void onAdClicked() { 
                                BannerLogger.d("AdMob NATIVE clicked idx=" + idx);
                                GoogleAdManager.noteOwnLeave(); 
                            }
                            @Override public void onAdShowedFullScreenContent() { /* N/A for native */ }
                            @Override public void onAdDismissedFullScreenContent() { /* N/A for native */ }
                        });
                        
                        BannerLogger.i("LOAD AdMob NATIVE OK idx=" + idx);
                        cb.onFinished(key(idx), true);
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    activity.runOnUiThread(() -> {
                        // A failure leaves pool untouched, so an earlier ad for idx stays
                        // available.
                        if (!ActivityChecks.isAlive(activity)) return;
                        BannerLogger.w("LOAD AdMob NATIVE FAIL idx=" + idx + " code=" + adError.getCode());
                        cb.onFinished(key(idx), false);
                    });
                }
            });
        } catch (Error e) {
            BannerLogger.w("LOAD AdMob NATIVE OOM loadAd idx=" + idx);
            cb.onFinished(key(idx), false);
        } catch (Throwable t) {
            BannerLogger.w("LOAD AdMob NATIVE EX loadAd idx=" + idx);
            cb.onFinished(key(idx), false);
        }
    }

    /**
     * For example, index 0 gives ADMOB_NATIVE:0.
     */
    private static String key(int idx) { return "ADMOB_NATIVE:" + idx; }
}
