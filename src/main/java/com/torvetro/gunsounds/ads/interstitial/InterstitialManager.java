/*
 * Public entry point for interstitials: it builds one InterstitialOrchestrator in the constructor
 * and forwards every call to it. The only exception is getPatternList, which hands back a copy of
 * the orchestrator's list. It also defines the cursor modes and the InterstitialStep value that
 * patterns are made of.
 */
package com.torvetro.gunsounds.ads.interstitial;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torvetro.gunsounds.ads.AdIds;
import com.torvetro.gunsounds.ads.crosspromo.CrossPromoInterstitialManager;
import com.torvetro.gunsounds.ads.interfaces.IAds;
import com.torvetro.gunsounds.ads.model.InterstitialType;

import java.util.ArrayList;
import java.util.List;

public final class InterstitialManager {

    public enum CursorMode { RESTART_EACH_SHOW, ROUND_ROBIN }

    /**
     * An immutable pair of ad type and optional index. Steps built with any() have a null index
     * and print as "TYPE:*", while of() steps print as "TYPE:n", for example "NATIVE:2".
     */
    public static final class InterstitialStep {
        public final InterstitialType type;
        public final Integer index;
        public InterstitialStep(InterstitialType type, Integer index) { this.type = type; this.index = index; }
        public static InterstitialStep any(InterstitialType t) { return new InterstitialStep(t, null); }
        public static InterstitialStep of(InterstitialType t, int i) { return new InterstitialStep(t, i); }
        @Override public String toString() { return type + (index == null ? ":*" : (":" + index)); }
    }

    /**
     * Created once in the constructor and final, so every forwarding method reaches the same
     * orchestrator.
     */
    private final InterstitialOrchestrator core;

    public void setLoadingOverlayCallbacks(@Nullable Runnable onShow, @Nullable Runnable onHide) {
        core.setLoadingOverlayCallbacks(onShow, onHide);
    }

    public void setCrossPromo(@Nullable CrossPromoInterstitialManager cp) { core.setCrossPromo(cp); }

    public void onRemoteConfigUpdated() { core.onRemoteConfigUpdated(); }

    /**
     * The new ArrayList lets callers reorder or trim the result without changing the
     * orchestrator's list; the steps themselves are shared, but their fields are final.
     */
    public List<InterstitialStep> getPatternList() {
        return new ArrayList<>(core.getPatternList());
    }

    public void setCursorMode(@Nullable CursorMode mode) { core.setCursorMode(mode); }

    /**
     * The two enable flags go to the orchestrator unchanged; this class keeps no state of its own
     * apart from that reference.
     */
    public InterstitialManager(@NonNull Activity activity,
                               @NonNull AdIds adIds,
                               @NonNull IAds ads,
                               boolean standardEnabled,
                               boolean levelplayEnabled) {
        core = new InterstitialOrchestrator(activity, adIds, ads, standardEnabled, levelplayEnabled);
    }

    public void init() { core.init(); }

    /**
     * warmLoad is passed through to the orchestrator without being read here.
     */
    public void updateAdIds(@NonNull AdIds ids, boolean warmLoad) { core.updateAdIds(ids, warmLoad); }

    public void showInterstitial(boolean force) { core.showInterstitial(force); }

    public void showInterstitialFromResume(boolean force) { core.showInterstitialFromResume(force); }

    public void showWithCallbacks(boolean force,
                                  @Nullable Runnable onDisplayed,
                                  @Nullable Runnable onClosed) {
        core.showWithCallbacks(force, onDisplayed, onClosed);
    }

    public boolean isInterstitialAdAvailable() { return core.isInterstitialAdAvailable(); }

    public void extendCooldown(long extraMs) { core.extendCooldown(extraMs); }

    public boolean isShowing() { return core.isShowing(); }

    public void showDebugSpecific(InterstitialType type,
                                  @Nullable Integer index,
                                  @NonNull Activity hostActivity,
                                  @Nullable Runnable onDisplayed,
                                  @Nullable Runnable onClosed,
                                  @Nullable Runnable onError) {
        core.showDebugSpecific(type, index, hostActivity, onDisplayed, onClosed, onError);
    }

    /**
     * Passes a null index through unchanged.
     */
    public boolean debugIsAdLoaded(InterstitialType type, @Nullable Integer index) {
        return core.debugIsAdLoaded(type, index);
    }

    public void destroy() { core.destroy(); }

    public void triggerLevelPlayReload() { core.triggerLevelPlayReload(); }

    public void onCountryResolved() { core.onCountryResolved(); }
}
