package com.torvetro.gunsounds.ads.rewarded;

import android.app.Activity;
import android.util.Log;

import com.gameanalytics.sdk.GameAnalytics;
import com.torvetro.gunsounds.ads.AdIds;
import com.torvetro.gunsounds.ads.model.RewardedType;
import com.torvetro.gunsounds.ads.utils.ActivityChecks;

import java.util.List;

/**
 * RewardedProvider implementacija za native fullscreen rewarded:
 * show(index) se oslanja na showByIndex(index). Ako showByIndex ne uspe (nije učitano),
 * vraća se false.
 */
final class NativeRewardedProvider implements RewardedProvider {

    // Callback-ovi ka Orchestratoru
    interface CallbackShown  { void onShown(); }
    interface CallbackClosed { void onClosed(); }
    interface CallbackReady  { void onReady(); }

    private final Activity activity;
    private final AdIds adIds;
    private final FullscreenRewardedNativeLoader loader;

    private final CallbackShown  onShown;
    private final CallbackClosed onClosed;
    private final CallbackReady  onReady;

    /** enabled flag — kad je provider OFF, ne prikazuje i ne učitava. */
    private volatile boolean enabled;

    NativeRewardedProvider(Activity activity,
                           AdIds adIds,
                           boolean enabledNow,
                           CallbackShown onShown,
                           CallbackClosed onClosed,
                           RewardedPaidReporter paid,
                           CallbackReady onReady) {

        this.activity = activity;
        this.adIds = adIds;
        this.enabled = enabledNow;
        this.onShown = onShown;
        this.onClosed = onClosed;
        this.onReady = onReady;

        // paid is only passed to the loader; this class does not keep it.
        this.loader = new FullscreenRewardedNativeLoader(activity, paid);

        // Listener koji prosleđuje shown/close/ready ka Orchestratoru
        this.loader.setAdDisplayListener(new FullscreenRewardedNativeLoader.AdDisplayListener() {
            // Callback exceptions are swallowed so they never reach the loader.
            @Override public void onAdDisplayed(String unitId) {
                try { onShown.onShown(); } catch (Throwable ignore) {}
            }
            @Override public void onAdClosed(String unitId) {
                try { onClosed.onClosed(); } catch (Throwable ignore) {}
            }
            @Override public void onAdLoaded(String unitId, int index) {
                // onReady may be null. onShown and onClosed are called without a check but inside
                // try/catch.
                try { if (NativeRewardedProvider.this.onReady != null) NativeRewardedProvider.this.onReady.onReady(); } catch (Throwable ignore) {}
            }
        });
    }

    void setEnabled(boolean on){ this.enabled = on; }

    /**
     * This debug path ignores the enabled flag and shows on the given activity. A given index that
     * is not loaded falls back to the first loaded ad in nativeRewarded order, and any exception
     * returns false.
     */
    boolean debugShow(Integer idx, Activity act){
        if (!ActivityChecks.isAlive(act)) return false;
        try {
            if (idx != null && loader.hasLoadedIndex(idx)) {
                return loader.showByIndexOnActivity(idx, act);
            }
            // fallback: prvi dostupni po listi
            if (loader.hasAnyAdLoaded()) {
                return loader.showFirstAvailableOnActivity(adIds.nativeRewarded, act);
            }
        } catch (Throwable ignore) {}
        return false;
    }

    boolean debugCanAttempt(Integer idx){
        return idx != null ? loader.hasLoadedIndex(idx) : loader.hasAnyAdLoaded();
    }
    @Override
    public RewardedType type(){ return RewardedType.NATIVE; }

    @Override
    public boolean isEnabled(){ return enabled; }

    /**
     * canAttempt → “ima li šta da proba”:
     * - ako je index zadat: true ako je taj index učitan (hasLoadedIndex(idx))
     * - ako index nije zadat: true ako ima bilo koji load
     */
    @Override
    public boolean canAttempt(Integer idx){
        // Unlike hasAnyReady, this also requires the provider to be enabled and the activity to be
        // alive.
        if (!enabled || !ActivityChecks.isAlive(activity)) return false;
        return (idx != null) ? loader.hasLoadedIndex(idx) : loader.hasAnyAdLoaded();
    }

    @Override
    public boolean hasAnyReady(){
        return loader.hasAnyAdLoaded();
    }

    /**
     * show(index, token):
     * - ako je index zadat → loader.showByIndex(idx)
     * - ako je index null → uzmi prvi učitani u poretku (showFirst...)
     */
    @Override
    public boolean show(Integer index, long token){
        // The token is not used by the native provider.
        if (!enabled || !ActivityChecks.isAlive(activity)) return false;

        // With a null index, the order of adIds.nativeRewarded decides which loaded ad is shown.
        if (index != null) {
            // konkretan slot
            return loader.showByIndex(index);
        } else {
            // “prvi dostupni” po originalnoj listi
            return loader.showFirstAvailableAdInOrder(adIds.nativeRewarded);
        }
    }

    /**
     * loadIfNeeded:
     * - Ako je index zadat → učitaj samo JEDAN.
     * - Ako nije zadat → učitaj CELU listu `nativeRewarded` id-ova.
     */
    @Override
    public void loadIfNeeded(Integer index){
        if (!enabled || !ActivityChecks.isAlive(activity)) return;

        // An out-of-range index is ignored without loading anything.
        if (index != null) {
            // namerno pojedinačno
            if (index >= 0 && index < adIds.nativeRewarded.size())
                loader.loadAdByIndex(index, adIds.nativeRewarded.get(index));
        } else {
            // load celog poretka
            loader.loadAds(adIds.nativeRewarded);
        }
    }
    @Override
    public void loadAllIfNeeded(List<String> units){
        if (!enabled || !ActivityChecks.isAlive(activity)) return;
        // A null list falls back to the configured nativeRewarded IDs.
        loader.loadAds(units != null ? units : adIds.nativeRewarded);
    }    
    /** destroy: uništi sve native slotove u loaderu. */
    @Override
    public void destroy(){
        // Leaves the enabled flag unchanged.
        loader.destroyAll();
    }

    // ---- analytics -------------------------------------------------------

    private void sendAnalytics(String event, String extra) {
        String finalEvent = event;
        if (extra != null && !extra.isEmpty()) {
            finalEvent = event + "_" + extra;
        }
        try { GameAnalytics.addDesignEvent(finalEvent); } catch (Throwable e) {
            Log.w("AdManagerAnalytics", "GA event error: " + e);
        }
        Log.e("AdManagerAnalytics", "Rewarded: " + finalEvent);
    }
}
