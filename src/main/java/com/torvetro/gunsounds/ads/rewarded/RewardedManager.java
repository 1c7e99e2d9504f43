/*
 * Public entry point for rewarded ads that owns one RewardedOrchestrator and forwards every
 * lifecycle, show, availability and debug call to it unchanged. The allow flags given to the
 * constructor decide which provider kinds the orchestrator may use. RewardedStep describes one
 * entry of the show pattern as a provider type plus an optional slot index. CursorMode is the
 * public enum that RewardedConfigDefaults.CURSOR_MODE selects from.
 */
package com.torvetro.gunsounds.ads.rewarded;

import android.app.Activity;

import com.torvetro.gunsounds.ads.AdIds;
import com.torvetro.gunsounds.ads.crosspromo.CrossPromoRewardedManager;
import com.torvetro.gunsounds.ads.interfaces.IAds;
import com.torvetro.gunsounds.ads.model.RewardedType;

import java.util.ArrayList;
import java.util.List;

/**
 * Javna fasada nad RewardedOrchestrator-om.
 */
public final class RewardedManager {
    /**
     * Created once in the constructor and never replaced, so all rewarded state lives in this
     * orchestrator and this class keeps none of its own.
     */
    private final RewardedOrchestrator core;

    public RewardedManager(Activity activity,
                           AdIds ids,
                           IAds host,
                           boolean allowAdmobStandard,
                           boolean allowLevelPlay,
                           boolean allowNative) {
        // The three allow flags are passed through as given; this class does no checks of its own.
        this.core = new RewardedOrchestrator(activity, ids, host,
                allowAdmobStandard, allowLevelPlay, allowNative);
    }

    /* ========== Lifecycle ========== */

    public void init() {
        core.init();
    }

    public void onRemoteConfigUpdated() {
        core.onRemoteConfigUpdated();
    }

    public void setCrossRewarded(CrossPromoRewardedManager c) {
        core.setCrossRewarded(c);
    }

    public void updateAdIds(AdIds ids, boolean preload) {
        core.updateAdIds(ids, preload);
    }

    /* ========== Run-time API ========== */

    public void showRewarded() {
        core.showRewarded();
    }

    public boolean isRewardedAdAvailable() {
        return core.isRewardedAdAvailable();
    }

    public boolean isShowing() {
        return core.isShowing();
    }

    public void triggerLevelPlayReload() {
        core.triggerLevelPlayReload();
    }

    public void onForeground() {
        core.onForeground();
    }

    public void retryFailedRewardedNow() {
        core.retryFailedRewardedNow();
    }

    public void onCountryResolved() {
        core.onCountryResolved();
    }

    public void destroy() {
        core.destroy();
    }

    /* ========== Pattern / debug ========== */

    public static final class RewardedStep {
        public final RewardedType type;
        public final Integer index; // null = bilo koji

        public RewardedStep(RewardedType t, Integer i) {
            this.type = t;
            this.index = i;
        }

        public static RewardedStep any(RewardedType t) {
            return new RewardedStep(t, null);
        }

        /**
         * The int is boxed, so a step built here always has a concrete index, while any() leaves
         * it null.
         */
        public static RewardedStep of(RewardedType t, int idx) {
            return new RewardedStep(t, idx);
        }

        @Override
        public String toString() {
            // For example, LEVELPLAY with index 2 prints "LEVELPLAY:2", and LEVELPLAY with a null
            // index prints "LEVELPLAY:*".
            return type + (index == null ? ":*" : (":" + index));
        }
    }

    /**
     * Kopija trenutnog patterna.
     */
    public List<RewardedStep> getPattern() {
        // Adding or removing entries in the returned list leaves the orchestrator's pattern
        // untouched; the steps themselves are shared, but their fields are final.
        return new ArrayList<>(core.getPatternList());
    }

    /**
     * Debug: prikaži konkretan (type,index).
     */
    public void showDebugSpecific(RewardedType type, Integer index, Activity activity,
                                  Runnable onRequested, Runnable onShown, Runnable onRewarded, Runnable onDismissed) {
        core.showDebugSpecific(type, index, activity, onRequested, onShown, onRewarded, onDismissed);
    }

    /**
     * Debug: READY/NOT za traženi (type, index).
     */
    public boolean debugIsAdLoaded(RewardedType type, Integer index) {
        return core.debugIsAdLoaded(type, index);
    }

    /* ========== Javni enumi ========== */

    public enum CursorMode {
        /**
         * RESTART_EACH_SHOW is the value RewardedConfigDefaults uses as its default.
         */
        RESTART_EACH_SHOW,
        ROUND_ROBIN
    }

    public List<RewardedStep> getPatternList() {
        // Unlike getPattern, this returns the orchestrator's list as it is, without copying it
        // first.
        return core.getPatternList();
    }
}
