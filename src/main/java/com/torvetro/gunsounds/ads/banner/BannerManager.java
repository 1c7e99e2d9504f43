/*
 * Public entry point for the banner system: it holds one BannerOrchestrator and passes each call
 * straight to it. It also defines the shared types that callers pass in: the visibility listener,
 * the cursor mode and BannerStep, which pairs a banner type with an optional index. Configuration
 * setters return this, so calls can be chained. Show, hide, destroy and the debug helpers return
 * whatever the orchestrator returns.
 */
package com.torvetro.gunsounds.ads.banner;

import android.app.Activity;
import android.view.View;

import com.torvetro.gunsounds.ads.AdIds;
import com.torvetro.gunsounds.ads.crosspromo.CrossPromoBannerManager;
import com.torvetro.gunsounds.ads.interfaces.IAds;
import com.torvetro.gunsounds.ads.model.BannerType;

import java.util.List;

/**
 * Thin facade over {@link BannerOrchestrator} — every public method delegates
 * 1:1 to the orchestrator.
 */
public final class BannerManager {

    /**
     * Receives a single flag telling whether a banner is now visible.
     */
    public interface BannerVisibilityListener { void onBannerVisibilityChanged(boolean visible); }

    /**
     * BannerConfigDefaults.CURSOR_MODE sets RESTART_EACH_SHOW.
     */
    public enum CursorMode { RESTART_EACH_SHOW, ROUND_ROBIN }

    /**
     * An immutable pair of a banner type and an index, used for pattern entries, debug loads and
     * forced shows.
     */
    public static final class BannerStep {
        public final BannerType type;
        public final Integer index; // null => любой индекс
        public BannerStep(BannerType type, Integer index) {
            this.type = type; this.index = index;
        }
        /**
         * of boxes the int, so a step built here always has a non-null index, while any leaves it
         * null.
         */
        public static BannerStep of(BannerType type, int idx) { return new BannerStep(type, idx); }
        public static BannerStep any(BannerType type) { return new BannerStep(type, null); }
        /**
         * Prints the enum name and the index, as in TYPE:2, or TYPE:* when the index is null.
         */
        @Override public String toString() { return type.name() + ":" + (index == null ? "*" : String.valueOf(index)); }
    }

    private final BannerOrchestrator core;

    public BannerManager(Activity activity,
                         AdIds adIds,
                         IAds ads,
                         boolean allowStandard,
                         boolean allowLevelPlay) {
        this.core = new BannerOrchestrator(activity, adIds, ads, allowLevelPlay, allowStandard);
    }

    public void setVisibilityListener(BannerVisibilityListener l) { core.setVisibilityListener(l); }

    public void setCrossPromo(CrossPromoBannerManager cm) { core.setCrossPromo(cm); }
    /**
     * Each fluent setter forwards its value to the orchestrator and returns this, so several can
     * be chained in one expression.
     */
    public BannerManager setAutoShowEnabled(boolean enabled)       { core.setAutoShowEnabled(enabled); return this; }
    public BannerManager setTestMode(boolean on)                   { core.setTestMode(on); return this; }
    public BannerManager setDebugForcedFirst(BannerStep step)      { core.setDebugForcedFirst(step); return this; }
    public BannerManager setDebugForcePersistent(boolean p)        { core.setDebugForcePersistent(p); return this; }
    public BannerManager preferNextShow(BannerStep step)           { core.preferNextShow(step); return this; }
    public BannerManager setTestSimulateMissingHigher(boolean v)   { core.setTestSimulateMissingHigher(v); return this; }
    public void onRemoteConfigUpdated()                            { core.onRemoteConfigUpdated(); }

    // ===== Настройка =====
    public BannerManager setCrossPromoBlockedCountries(String[] iso2Array) { core.setCrossPromoBlockedCountries(iso2Array); return this; }
    public BannerManager setRefreshAfterMs(long ms)                        { core.setRefreshAfterMs(ms); return this; }
    public BannerManager setEnableCrossPromo(boolean e)                    { core.setEnableCrossPromo(e); return this; }
    public BannerManager setEnablePattern(boolean e)                       { core.setEnablePattern(e); return this; }
    public BannerManager setUseStandardBanners(boolean e)                  { core.setUseStandardBanners(e); return this; }
    public BannerManager setUseLevelPlay(boolean e)                        { core.setUseLevelPlay(e); return this; }
    public BannerManager setForceCross(boolean b)                          { core.setForceCross(b); return this; }

    // ===== Инициализация =====
    public void init() { core.init(); }

    public void triggerLevelPlayReload() { core.triggerLevelPlayReload(); }

    // ===== Контроль показа =====
    public void showBanner(String bannerKey) { core.showBanner(bannerKey); }
    public void hideBanner()                          { core.hideBanner(); }
    public void hideAllSlots()                        { core.hideAllSlots(); }

    // ===== Очистка =====
    public void destroy() { core.destroy(); }

    /**
     * recreateLoaders is passed through unchanged, together with the new ids.
     */
    public void updateAdIds(AdIds adIds, boolean recreateLoaders) { core.updateAdIds(adIds, recreateLoaders); }

    // ===== Диагностика =====
    public List<BannerStep> getPatternList() { return core.debugGetPatternList(); }
    public boolean debugIsLoaded(BannerStep s) { return core.debugIsLoaded(s); }
    public void debugForceLoad(BannerStep s) { core.debugForceLoad(s); }
    public void debugSetForcedNext(BannerStep s) { core.debugSetForcedNext(s); }
    public boolean debugIsAnyBannerVisible() { return core.debugIsAnyBannerVisible(); }

    // =========================================================
    //  DEBUG render-helpers
    // =========================================================
    public String debugLoadedSummary() { return core.debugLoadedSummary(); }
    public boolean debugForceShowStep(BannerStep s) { return core.debugForceShowStep(s); }
    public View debugGetViewForStep(BannerStep s) { return core.debugGetViewForStep(s); }
    public String debugCurrentShownKey() { return core.debugCurrentShownKey(); }
    public String debugCurrentNetwork() { return core.debugCurrentNetwork(); }
    public String debugCurrentFormat()  { return core.debugCurrentFormat(); }
    public String debugCurrentUnitId()  { return core.debugCurrentUnitId(); }
}
