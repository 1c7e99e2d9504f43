/*
 * Decides what fills the bottom banner area: a ready ad from one of three loaders (LevelPlay
 * banners, AdMob native ads, AdMob standard banners) or the cross-promo controller. The choice
 * follows an ordered pattern of steps, where earlier steps win. Loads are posted on the main
 * handler under one shared token so they can be cancelled together. Loader results come back
 * through onFinished into onOneLoadFinished, which counts the initial load phase and then shows
 * the best ready step. After a show, a refresh timer repeats the choice; when nothing is ready, a
 * no-ads cycle reruns the initial load every 60 s, or 100 s after repeated failures. init() resets
 * state and may start loads, showBanner() opens the allowAutoShowFlow gate that most posted work
 * checks, and hideBanner() and destroy() close it.
 */
package com.torvetro.gunsounds.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gameanalytics.sdk.GameAnalytics;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;
import com.torvetro.gunsounds.R;
import com.torvetro.gunsounds.ads.AdIds;
import com.torvetro.gunsounds.ads.GoogleAdManager;
import com.torvetro.gunsounds.ads.crosspromo.CrossPromoBannerManager;
import com.torvetro.gunsounds.ads.interfaces.IAds;
import com.torvetro.gunsounds.ads.model.BannerType;
import com.torvetro.gunsounds.ads.remoteconfig.RemoteBannerConfig;
import com.torvetro.gunsounds.ads.utils.ActivityChecks;
import com.torvetro.gunsounds.ads.utils.FirebaseRevenueReporter;
import com.unity3d.mediation.banner.LevelPlayBannerAdView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import util.CountryChecker;

/**
 * BannerOrchestrator
 * <p>
 * Internal orchestrator that coordinates vendor loaders,
 * cross-promo handling, activity-safe UI flipping, pattern logic,
 * staged loads scheduling, timeouts, refresh logic, central
 * duty-cycled reload management, and analytics tracking.
 */
final class BannerOrchestrator
        implements
        LevelPlayBannerLoader.Callback,
        AdmobNativeLoader.Callback,
        AdmobBannerLoader.Callback,
        BannerRevenueReporter {

    // ========================== Analytics ==========================
    private static final String EV_BANNER_FIRST = "BannerShownSuccessfully";
    /**
     * The "First" events fire on the first non-refresh show of each kind until destroy() clears
     * the flags. The "Refresh" events fire on any show flagged as a refresh;
     * trySendBannerAnalyticsOnShow chooses between them.
     */
    private static final String EV_BANNER_REFRESH = "BannerShownAfterRefresh";
    private static final String EV_CROSS_FIRST = "CrossBannerShownSuccessfully";
    private static final String EV_CROSS_REFRESH = "CrossBannerShownAfterRefresh";

    // ========================== Timings ==========================
    private static final long SHOW_DEBOUNCE_MS = 18_000L;

    // ========================== Staging delays ==========================
    private static final long INIT_STAGGER_MS = 0L;
    /**
     * Standard-banner loads started from the pattern wait 3 s, while native loads use
     * INIT_STAGGER_MS (0), so natives are requested first.
     */
    private static final long STANDARD_INIT_DELAY_MS = 3_000L;
    /**
     * The n-th top-up load scheduled in one pass waits n times this value: 0 s, 5.5 s, 11 s and so
     * on.
     */
    private static final long TOPUP_STAGGER_MS = 5_500L;
    /**
     * Minimum gap between two accepted UI swaps, enforced by beginSwapWindow; rejected callers
     * repost themselves after this delay.
     */
    private static final long SWAP_GUARD_MS = 450L;
    /**
     * Heartbeats from the cross controller closer together than this are ignored by
     * onCrossHeartbeat.
     */
    private static final long HEARTBEAT_SWAP_DEBOUNCE_MS = 2_000L;
    /**
     * A cross banner stays at least this long before a ready network ad replaces it; the swap
     * paths wait out the remainder, e.g. 0.7 s if it has been shown for 1.5 s.
     */
    private static final long CROSS_MIN_DWELL_MS = 2_200L;
    /**
     * Delay of the no-ads reload. It starts at the base value and switches to the raised value
     * once noAdsConsecutiveReloadFails reaches 3; resetNoAdsCentralReloadState returns it to base.
     */
    private static final long NOADS_INTERVAL_BASE_MS = 60_000L;
    private static final long NOADS_INTERVAL_RAISED_MS = 100_000L;

    // ========================= Logging helpers =========================
    /**
     * Compact step as string
     */
    private static String stepStr(BannerManager.BannerStep s) {
        // For a step whose type prints as LEVELPLAY, index 1 gives "LEVELPLAY:1". A null index
        // means any slot of that type and prints as ":*".
        if (s == null) return "null";
        return s.type + (s.index != null ? (":" + s.index) : ":*");
    }

    /**
     * Log SHOW event
     */
    private void logShow(String reason, BannerManager.BannerStep step) {
        // Reads the current* fields, so each show adapter calls it only after setCurrentShownMeta
        // and currentShownKey are updated.
        BannerLogger.i("SHOW reason=" + reason +
                " step=" + stepStr(step) +
                " key=" + currentShownKey +
                " fmt=" + currentShownAdFormat +
                " net=" + currentShownNetwork +
                " unit=" + currentShownAdUnitId);
    }

    /**
     * Log HIDE event
     */
    private void logHide(String where, String prevKey) {
        BannerLogger.i("HIDE where=" + where +
                " prev=" + (prevKey == null ? "null" : prevKey));
    }

    /**
     * Log refresh tick
     */
    private void logRefreshTick() {
        // The crossAllowed value combines the controller gate with the local enable flag, which is
        // the same test the show paths use.
        BannerLogger.i("REFRESH tick prepared=" + isAnyAdPrepared() +
                " crossAllowed=" + (isCrossAllowed() && enableCrossPromo) +
                " current=" + (currentShownKey == null ? "null" : currentShownKey));
    }

    // ========================= Ad areas ===============================
    private static final int AD_AREA_DEFAULT_DP = 85;
    /**
     * The standard AdMob banner passes 150 dp to applyAdAreaHeight; LevelPlay, native and cross
     * views pass 85 dp.
     */
    private static final int AD_AREA_STANDARD_DP = 150;
    private static final int BILLING_BTN_AREA_DP = 35;

    private final Activity activity;
    /**
     * Scheduled loads, timers, retries and loader callbacks are all posted here, so they run on
     * the main thread, where the views are touched.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Every load is posted with this token. One removeCallbacksAndMessages(loadToken) then cancels
     * all pending loads without touching the refresh, timeout or no-ads runnables.
     */
    private final Object loadToken = new Object();
    /**
     * The build flags are fixed at construction. applyEffectiveNetworkFlags ANDs them with the
     * remote (rc*) and caller flags to get useLevelPlay and useStandardBanners.
     */
    private final boolean buildAllowLevelPlay;
    private final boolean buildAllowStandard;
    private final BannerViewBindings views;
    private final LevelPlayBannerLoader levelPlay;
    private final AdmobNativeLoader admobNative;
    private final AdmobBannerLoader admobBanner;
    private final CrossPromoController cross;
    private final IAds iAds;
    private AdIds adIds;
    private boolean useLevelPlay;
    private boolean useStandardBanners;
    private boolean callerAllowLevelPlay = true;
    private boolean callerAllowStandard = true;
    /**
     * The remote flags are written only in ensureRemoteConfigSynced.
     */
    private volatile boolean rcAllowLevelPlay = true;
    private volatile boolean rcAllowStandard = true;
    /**
     * Ordered priority list of steps. showBestNetworkNow takes the first enabled step from index
     * 0, and isAboveInPattern treats a lower index as stronger.
     */
    private final List<BannerManager.BannerStep> patternList = new ArrayList<>();
    private BannerManager.CursorMode cursorMode = BannerConfigDefaults.CURSOR_MODE;
    @Nullable
    private BannerManager.BannerVisibilityListener visListener;
    /**
     * At most one of these two is true after a show: the network adapters set the first and clear
     * the second, and showCrossViewOnly does the reverse.
     */
    private boolean anyNetworkBannerVisible = false;
    private boolean crossPrimaryOnScreen = false;
    private boolean forceCross = true;
    /**
     * Set by the first showBanner call after init. setForceCross shows cross immediately only once
     * this is set; the country and enable gates clear it.
     */
    private boolean forceCrossArmed = false;
    private long lastHeartbeatSwapTs = 0;
    private long crossShownAt = 0;
    /**
     * These stay false until the first non-refresh show of each kind; they choose between the
     * First and Refresh analytics events.
     */
    private boolean hasEverShownNetworkBanner = false;
    private boolean hasEverShownCrossBanner = false;

    /**
     * One-shot flags consumed by trySendBannerAnalyticsOnShow, which clears the matching flag on
     * every show of that kind.
     */
    private boolean markNextShowAsRefreshNetwork = false;
    private boolean markNextShowAsRefreshCross = false;

    /**
     * Mirrors whether refreshRunnable is pending. ensureRemoteConfigSynced reads it to decide
     * whether to re-arm the timer with a new interval.
     */
    private boolean refreshScheduled = false;
    /**
     * No-ads central reload duty-cycle.
     */
    private boolean noAdsReloadScheduled = false;

    /**
     * Counts initial rounds that ended with nothing prepared. At 3 the reload interval becomes
     * NOADS_INTERVAL_RAISED_MS.
     */
    private int noAdsConsecutiveReloadFails = 0;

    private long noAdsCurrentIntervalMs = NOADS_INTERVAL_BASE_MS;

    private boolean autoShowEnabled = false;
    private boolean testMode = false;
    private boolean loadsStarted = false;
    private boolean autoShowPending = false;
    /**
     * Initial-load bookkeeping. While initialLoadPhase is true, onOneLoadFinished counts distinct
     * keys in finishedKeys against totalInitialLoads; reaching the total ends the phase.
     */
    private boolean initialLoadPhase = false;
    private boolean initialLoadsDone = false;
    private int totalInitialLoads = 0;
    private int completedInitialLoads = 0;
    private final Set<String> finishedKeys = new HashSet<>();
    /**
     * The step most recently shown by the pattern paths; scheduleTopupTowardsStronger starts from
     * it after the initial phase.
     */
    private BannerManager.BannerStep lastShownStep = null;
    /**
     * Debug overrides. debugForcedFirst is tried before the pattern and cleared after use unless
     * debugForcePersistent is set. preferNextShow is consumed by the next showBanner or
     * tryShowByPattern.
     */
    private BannerManager.BannerStep debugForcedFirst = null;
    private boolean debugForcePersistent = false;
    private BannerManager.BannerStep preferNextShow = null;
    private boolean testSimulateMissingHigher = false;
    /**
     * The defaults are joined and reparsed so they are trimmed and upper-cased the same way as the
     * remote list.
     */
    private String[] crossPromoBlockedCountries = parseCountryList(joinCountries(BannerConfigDefaults.CROSS_BLOCKED_COUNTRIES));
    private boolean crossPromoBlockedByCountry = false;
    private long refreshAfterMs = BannerConfigDefaults.REFRESH_AFTER_MS;
    private long firstShowMaxWaitMs = BannerConfigDefaults.FIRST_SHOW_MAX_WAIT_MS;
    private boolean enableCrossPromo = true;
    /**
     * Starts false, so cross promo stays off until a remote sync reports the mode as enabled.
     */
    private volatile boolean rcCrossModeEnabled = false;
    private boolean enablePattern = true;
    @Nullable
    private View currentShownView = null;
    @Nullable
    private String currentShownKey = null;
    @Nullable
    private String currentShownAdFormat = null;
    @Nullable
    private String currentShownNetwork = null;
    @Nullable
    private String currentShownAdUnitId = null;
    /**
     * Keys have the form "patternGen|step". A new pattern generation lets a step be topped up
     * again, and ensureRemoteConfigSynced also clears the set.
     */
    private final Set<String> topupScheduledKeys = new HashSet<>();
    /**
     * Starts at -1 so the first ensureRemoteConfigSynced applies the remote values unless the
     * reported version is also -1; onRemoteConfigUpdated resets it to force a resync.
     */
    private volatile long lastSeenRemoteVersion = -1L;
    private long patternGen = 0L;
    /**
     * Master gate opened only by showBanner and debugSetForcedNext. Posted runnables, load
     * completions and the show helpers return early while it is false.
     */
    private volatile boolean allowAutoShowFlow = false;
    /**
     * Set once in the constructor from the "RU" country check. When true, native and standard
     * steps are removed or disabled everywhere the pattern and show paths look.
     */
    private volatile boolean ruHardGate = false;

    // ========================= Ctor ==================================

    BannerOrchestrator(
            Activity activity,
            AdIds adIds,
            IAds iAds,
            boolean buildAllowLevelPlay,
            boolean buildAllowStandard
    ) {
        this.activity = activity;
        this.adIds = adIds;
        this.iAds = iAds;
        this.buildAllowLevelPlay = buildAllowLevelPlay;
        this.buildAllowStandard = buildAllowStandard;

        // Each loader gets this object twice: once as its load-finished callback and once as the
        // revenue reporter used by report().
        this.views = new BannerViewBindings(activity);
        this.admobNative = new AdmobNativeLoader(activity, this, this);
        this.admobBanner = new AdmobBannerLoader(activity, this, this);
        this.levelPlay = new LevelPlayBannerLoader(activity, this, this);
        this.cross = new CrossPromoController(activity, views);
        // The controller's heartbeat drives onCrossHeartbeat, which swaps a dwelling cross banner
        // for a ready network ad.
        this.cross.setHeartbeat(this::onCrossHeartbeat);

        // The country gate runs first so that, under "RU", the native and standard id lists are
        // already cleared before remote config and the pattern are applied. recomputeActivePattern
        // then rebuilds patternList from scratch.
        applyCountryHardGates();
        ensureRemoteConfigSynced();
        updateCrossCountryGate();
        recomputeActivePattern();
    }

    void setVisibilityListener(@Nullable BannerManager.BannerVisibilityListener l) {
        this.visListener = l;
    }

    void setCrossPromo(@Nullable CrossPromoBannerManager m) {
        // After the manager changes, the gate is rechecked. isCrossAllowed also requires the
        // controller to report it is attached, so removing the manager hides and stops cross
        // promo.
        cross.setManager(m);
        updateCrossCountryGate();
        if (!isCrossAllowed()) {
            try {
                cross.hideOnly();
            } catch (Throwable ignored) {
            }
            cross.stop();
        }
    }

    void setAutoShowEnabled(boolean enabled) {
        this.autoShowEnabled = enabled;
    }

    void setTestMode(boolean enable) {
        this.testMode = enable;
    }

    void setDebugForcedFirst(@Nullable BannerManager.BannerStep step) {
        this.debugForcedFirst = step;
    }

    void setDebugForcePersistent(boolean persist) {
        this.debugForcePersistent = persist;
    }

    void preferNextShow(@Nullable BannerManager.BannerStep step) {
        this.preferNextShow = step;
    }

    void setTestSimulateMissingHigher(boolean enabled) {
        this.testSimulateMissingHigher = enabled;
    }

    void onRemoteConfigUpdated() {
        // Resetting the seen version makes the next sync apply even when the version number is
        // unchanged; the sync is posted to the main handler.
        lastSeenRemoteVersion = -1L;
        main.post(this::ensureRemoteConfigSynced);
    }

    BannerOrchestrator setCrossPromoBlockedCountries(@Nullable String[] codes) {
        // Null or empty input keeps the current list. Given codes are stored as passed, without
        // the trimming and upper-casing that parseCountryList applies to the default and remote
        // lists.
        if (codes != null && codes.length > 0) {
            crossPromoBlockedCountries = codes;
        }
        updateCrossCountryGate();
        return this;
    }

    BannerOrchestrator setRefreshAfterMs(long ms) {
        // Values below 1 s are ignored; e.g. 500 keeps the previous interval. The same floor
        // applies to the remote value.
        if (ms >= 1_000) refreshAfterMs = ms;
        return this;
    }

    BannerOrchestrator setEnableCrossPromo(boolean enable) {
        // Turning cross off also disarms forced cross and takes the cross view down at once.
        enableCrossPromo = enable;
        updateCrossCountryGate();
        if (!enable) {
            forceCross = false;
            forceCrossArmed = false;
            cross.stop();
            cross.hideOnly();
        }
        return this;
    }

    BannerOrchestrator setEnablePattern(boolean enable) {
        enablePattern = enable;
        recomputeActivePattern();
        return this;
    }

    BannerOrchestrator setUseStandardBanners(boolean useStandard) {
        // Each caller flag feeds applyEffectiveNetworkFlags through recomputeActivePattern, so the
        // change takes effect on the next pattern pass.
        callerAllowStandard = useStandard;
        recomputeActivePattern();
        return this;
    }

    BannerOrchestrator setUseLevelPlay(boolean useLevelPlay) {
        this.callerAllowLevelPlay = useLevelPlay;
        recomputeActivePattern();
        return this;
    }

    BannerOrchestrator setForceCross(boolean force) {
        // The gate is refreshed first, so force is kept only when cross is currently allowed. An
        // immediate cross show needs showBanner to have armed it, no prepared ad and no network
        // banner shown since destroy().
        updateCrossCountryGate();
        boolean wantForce = force && isCrossAllowed();
        forceCross = wantForce;

        if (forceCrossArmed
                && wantForce
                && isCrossAllowed()
                && !isAnyAdPrepared()
                && !hasEverShownNetworkBanner) {
            showCrossViewOnly("forceCross");
        }
        return this;
    }

    // ========================= Lifecycle ==============================

    void init() {
        // A dead activity returns before any reset, leaving the previous state as it was.
        if (!ActivityChecks.isAlive(activity)) return;

        // Pending loads from an earlier run are dropped before the counters are zeroed, so stale
        // completions start from a clean count.
        main.removeCallbacksAndMessages(loadToken);
        levelPlay.clearScheduled();

        ensureRemoteConfigSynced();
        updateCrossCountryGate();

        forceCrossArmed = false;
        anyNetworkBannerVisible = false;
        crossPrimaryOnScreen = false;
        notifyVisible(false);
        completedInitialLoads = 0;
        totalInitialLoads = 0;
        initialLoadPhase = false;
        initialLoadsDone = false;
        refreshScheduled = false;
        finishedKeys.clear();
        loadsStarted = false;
        autoShowPending = false;
        lastShownStep = null;
        // Clearing both timestamps means the next swap and the next showBanner are not held back
        // by the guard or the debounce.
        lastSwapUptime = 0L;
        lastShowAttemptUptime = 0L;
        topupScheduledKeys.clear();

        // No-ads central reload duty-cycle.
        noAdsConsecutiveReloadFails = 0;
        noAdsCurrentIntervalMs = NOADS_INTERVAL_BASE_MS;

        cancelRefresh();
        cancelNoAdsReload();

        View container = views.bottomBannerContainer();
        if (container != null) container.setVisibility(View.GONE);

        try {
            cross.hideOnly();
        } catch (Throwable ignored) {
        }

        // Closing the button along with the slots leaves the area empty until a show path fills
        // it.
        hideAllSlotsInternal(true);

        // Offline: nothing is loaded, and a later showBanner must start the loads.
        if (!hasInternetValidated()) {
            allowAutoShowFlow = false;
            loadsStarted = false;
            autoShowPending = false;
            return;
        }

        // With auto-show, loads start now, but allowAutoShowFlow stays false. onOneLoadFinished
        // then only logs completions without counting them until showBanner opens the flow and
        // marks the initial phase done.
        if (autoShowEnabled) {
            allowAutoShowFlow = false;
            autoShowPending = false;

            // Example: 2 LevelPlay ids, 1 native and 1 standard with all flags on and no "RU" gate
            // gives 4 expected loads; 0 expected marks the phase done at once.
            totalInitialLoads = computeExpectedInitialLoads();
            initialLoadPhase = totalInitialLoads > 0;
            initialLoadsDone = (totalInitialLoads == 0);
            loadsStarted = true;

            kickoffLoads();
        } else {
            allowAutoShowFlow = false;
            loadsStarted = false;
        }

        BannerLogger.i("INIT autoShow=" + autoShowEnabled
                + " expectedLoads=" + totalInitialLoads);
    }

    private long lastSwapUptime = 0L;

    /**
     * Accepts a swap only when at least 450 ms have passed since the last accepted one. With the
     * last swap at t=1000, a call at 1300 is refused and a call at 1450 is accepted and becomes
     * the new mark.
     */
    private boolean beginSwapWindow() {
        long now = SystemClock.uptimeMillis();
        if (now - lastSwapUptime < SWAP_GUARD_MS) return false;
        lastSwapUptime = now;
        return true;
    }

    void showBanner(String reason) {
        if (!ActivityChecks.isAlive(activity)) return;

        // Offline: every timer and pending load is cancelled and the flow is closed, so nothing
        // shows until a later showBanner finds the network validated.
        if (!hasInternetValidated()) {
            allowAutoShowFlow = false;

            if (firstShowTimeout != null) {
                main.removeCallbacks(firstShowTimeout);
                firstShowTimeout = null;
            }
            main.removeCallbacksAndMessages(loadToken);
            levelPlay.clearScheduled();

            cancelRefresh();
            cancelNoAdsReload();

            autoShowPending = false;
            loadsStarted = false;
            initialLoadPhase = false;
            initialLoadsDone = false;
            completedInitialLoads = 0;
            totalInitialLoads = 0;
            finishedKeys.clear();
            return;
        }

        allowAutoShowFlow = true;

        // Loads started by init ran with the flow closed. Ending the initial phase here sends each
        // later completion through the non-initial branch of onOneLoadFinished, which shows as
        // soon as an ad is ready.
        if (loadsStarted && !autoShowPending) {
            autoShowPending = true;
            initialLoadPhase = false;
            initialLoadsDone = true;
        }

        ensureRemoteConfigSynced();
        updateCrossCountryGate();

        // The preferred step is consumed once and bypasses the debounce. If it cannot show,
        // lastShowAttemptUptime was just set and loadsStarted is true, so the method stops at the
        // debounce check below.
        if (preferNextShow != null) {
            final BannerManager.BannerStep next = preferNextShow;
            preferNextShow = null;
            lastShowAttemptUptime = SystemClock.uptimeMillis();

            if (!loadsStarted) {
                loadsStarted = true;
                initialLoadsDone = true;
                initialLoadPhase = false;
                kickoffLoads();
            }

            if (showStepNow(next, "forcedNext")) {
                lastShownStep = next;
                scheduleRefreshIfNeeded();
                return;
            }
        }

        // Once loads have started, calls within 18 s of the last attempt are ignored. Calls at 0 s
        // and 10 s run only the first; a call at 20 s runs.
        long now = SystemClock.uptimeMillis();
        if (now - lastShowAttemptUptime < SHOW_DEBOUNCE_MS && loadsStarted) return;
        lastShowAttemptUptime = now;

        if (!forceCrossArmed) forceCrossArmed = true;

        // The direct path sets the refresh mark, so this show sends the Refresh event and leaves
        // hasEverShownNetworkBanner unchanged.
        if (isAnyAdPrepared()) {
            markNextShowAsRefreshNetwork = true;
            showBestNetworkNow("direct");
            return;
        }

        // First start of loads in this flow: any queued loads are dropped, the counters are
        // rebuilt and autoShowPending lets a completion show directly.
        if (!loadsStarted) {
            main.removeCallbacksAndMessages(loadToken);
            levelPlay.clearScheduled();

            autoShowPending = true;
            completedInitialLoads = 0;
            totalInitialLoads = computeExpectedInitialLoads();
            initialLoadPhase = totalInitialLoads > 0;
            initialLoadsDone = (totalInitialLoads == 0);
            finishedKeys.clear();

            loadsStarted = true;

            if (!initialLoadsDone) {
                if (firstShowTimeout != null) main.removeCallbacks(firstShowTimeout);

                // If the initial phase has not finished within firstShowMaxWaitMs, this ends it
                // and shows the best ready step. Otherwise it falls back to cross and starts the
                // no-ads and refresh timers.
                firstShowTimeout = () -> {
                    if (!allowAutoShowFlow) return;

                    if (!hasInternetValidated()) return;

                    initialLoadPhase = false;
                    initialLoadsDone = true;

                    if (!showBestNetworkNow("timeout")) {
                        if (isCrossAllowed() && enableCrossPromo) {
                            showCrossViewOnly("timeout");
                        }

                        // No-ads central reload crosspromo
                        scheduleNoAdsCentralReload();
                        scheduleRefreshIfNeeded();
                    }
                };

                main.postDelayed(firstShowTimeout, firstShowMaxWaitMs);
            }

            kickoffLoads();
        }

        // While loads run, cross fills the area if allowed. Otherwise the pattern is tried, or
        // only the timers are armed so a later tick retries.
        if (isCrossAllowed() && enableCrossPromo) {
            showCrossViewOnly("fallback");
        } else if (enablePattern) {
            tryShowByPattern("pattern");
        } else {
            // No-ads central reload
            scheduleNoAdsCentralReload();
            scheduleRefreshIfNeeded();
        }
    }

    void hideBanner() {
        // The flow is closed first so any runnable already queued on the handler returns at its
        // gate check.
        allowAutoShowFlow = false;

        logHide("hideBanner()", currentShownKey);

        if (firstShowTimeout != null) {
            main.removeCallbacks(firstShowTimeout);
            firstShowTimeout = null;
        }

        main.removeCallbacksAndMessages(loadToken);
        levelPlay.clearScheduled();

        cancelRefresh();
        cancelNoAdsReload();

        autoShowPending = false;
        // Both timestamps are cleared so the next showBanner and heartbeat are not debounced.
        lastHeartbeatSwapTs = 0L;
        lastShowAttemptUptime = 0L;

        hideAllSlotsInternal(true);

        anyNetworkBannerVisible = false;
        crossPrimaryOnScreen = false;
        notifyVisible(false);

        cross.stop();
    }

    void hideAllSlots() {
        hideAllSlotsInternal(true);
    }

    void destroy() {
        allowAutoShowFlow = false;

        // The controller is detached before the loaders are destroyed.
        cross.detach();

        main.removeCallbacksAndMessages(loadToken);
        levelPlay.clearScheduled();

        cancelRefresh();
        cancelNoAdsReload();

        levelPlay.destroy();
        admobNative.destroy();
        admobBanner.destroy();

        hideAllSlotsInternal(true);

        // Removes everything still posted through this handler, including refresh, retries and the
        // no-ads runnable; other handlers on the main looper are not affected.
        main.removeCallbacksAndMessages(null);

        if (firstShowTimeout != null) {
            main.removeCallbacks(firstShowTimeout);
            firstShowTimeout = null;
        }

        autoShowPending = false;
        loadsStarted = false;
        totalInitialLoads = 0;
        completedInitialLoads = 0;
        finishedKeys.clear();

        // Clearing these makes the next shows after a reuse report First events again.
        hasEverShownNetworkBanner = false;
        hasEverShownCrossBanner = false;
        markNextShowAsRefreshNetwork = false;
        markNextShowAsRefreshCross = false;

        topupScheduledKeys.clear();

        anyNetworkBannerVisible = false;
        crossPrimaryOnScreen = false;
        forceCrossArmed = false;

        notifyVisible(false);

        // No-ads central reload
        resetNoAdsCentralReloadState();

        BannerLogger.i("DESTROY done");
    }

    void updateAdIds(@Nullable AdIds newAdIds, boolean reinitAfterUpdate) {
        // Null is ignored. The update is posted, and each id list is replaced in place only when
        // the new list for it is non-null, so the same AdIds object keeps being used.
        if (newAdIds == null) return;

        main.post(() -> {
            try {
                if (newAdIds.levelPlayBanners != null) {
                    // Under the "RU" gate new native and standard ids are stored here, but
                    // kickoffLoadsFromPattern, isAnyAdPrepared and the show adapters check
                    // ruHardGate before using them.
                    adIds.levelPlayBanners.clear();
                    adIds.levelPlayBanners.addAll(newAdIds.levelPlayBanners);
                }

                if (newAdIds.nativeBanners != null) {
                    adIds.nativeBanners.clear();
                    adIds.nativeBanners.addAll(newAdIds.nativeBanners);
                }

                if (newAdIds.standardBanners != null) {
                    adIds.standardBanners.clear();
                    adIds.standardBanners.addAll(newAdIds.standardBanners);
                }
            } catch (Throwable ignored) {
            }

            try {
                // Each loader is trimmed to its new list size so slots beyond the end are dropped;
                // failures are ignored, so the remaining steps still run.
                levelPlay.trimToSize(adIds.levelPlayBanners.size());
            } catch (Throwable ignored) {
            }

            try {
                admobNative.trimToSize(adIds.nativeBanners.size());
            } catch (Throwable ignored) {
            }

            try {
                admobBanner.trimToSize(adIds.standardBanners.size());
            } catch (Throwable ignored) {
            }

            recomputeActivePattern();
            updateCrossCountryGate();

            // The optional init restarts loads with the new ids; without it, the current slots
            // keep their already loaded ads.
            if (reinitAfterUpdate) init();
        });
    }

    // ===================== Remote Config / Flags ======================

    private void ensureRemoteConfigSynced() {
        // The whole sync sits in one try, so a failure partway leaves earlier fields updated and
        // only logs.
        try {
            long remoteVersion = RemoteBannerConfig.getVersion();
            // Remote values are reread only when the version changes or onRemoteConfigUpdated has
            // reset the seen version.
            if (remoteVersion == lastSeenRemoteVersion) return;
            lastSeenRemoteVersion = remoteVersion;

            long remoteFirstShow = RemoteBannerConfig.getFirstShowMaxWaitMs();
            long remoteRefreshAfter = RemoteBannerConfig.getRefreshAfterMs();

            // Remote timings below 1 s are ignored and the current values stay.
            if (remoteFirstShow >= 1_000) firstShowMaxWaitMs = remoteFirstShow;
            if (remoteRefreshAfter >= 1_000) refreshAfterMs = remoteRefreshAfter;

            rcCrossModeEnabled = RemoteBannerConfig.isCrossModeEnabledRemote();

            // A missing or empty remote list falls back to the default blocked countries rather
            // than keeping the previous remote list.
            List<String> ctyRc = RemoteBannerConfig.getCrossBlockedCountries();
            if (ctyRc != null && !ctyRc.isEmpty()) {
                crossPromoBlockedCountries = parseCountryList(joinCountries(ctyRc));
            } else {
                crossPromoBlockedCountries = parseCountryList(joinCountries(BannerConfigDefaults.CROSS_BLOCKED_COUNTRIES));
            }

            rcAllowLevelPlay = RemoteBannerConfig.isAllowLevelPlayRemote();
            rcAllowStandard = RemoteBannerConfig.isAllowStandardRemote();

            BannerManager.CursorMode cm = RemoteBannerConfig.getCursorMode();
            cursorMode = (cm == null) ? BannerConfigDefaults.CURSOR_MODE : cm;

            List<BannerManager.BannerStep> rc = RemoteBannerConfig.getPattern();

            // The generation bump and the cleared set let every step be topped up again under the
            // new pattern.
            patternGen++;
            topupScheduledKeys.clear();

            patternList.clear();
            // The remote pattern is used only while the pattern is enabled and the list is
            // non-empty; otherwise the fallback for "gunSounds" is used.
            if (enablePattern && rc != null && !rc.isEmpty()) {
                patternList.addAll(rc);

                StringBuilder sb = new StringBuilder();
                sb.append("RC_PATTERN source=remote steps=");
                for (BannerManager.BannerStep s : rc) sb.append(s).append(" ");
                BannerLogger.i(sb.toString());
            } else {
                patternList.addAll(BannerPattern.fallbackForSpecific(safeStr("gunSounds")));

                StringBuilder sb = new StringBuilder();
                sb.append("RC_PATTERN source=fallback steps=");
                for (BannerManager.BannerStep s : patternList) sb.append(s).append(" ");
                BannerLogger.i(sb.toString());
            }

            // The flags are computed before the build filter and the "RU" removal run on the list.
            applyEffectiveNetworkFlags();
            BannerPattern.applyBuildFlags(patternList);

            if (ruHardGate) BannerPattern.removeAdmobSteps(patternList);

            updateCrossCountryGate();

            // Re-arming restarts the refresh countdown with the possibly new refreshAfterMs.
            if (anyNetworkBannerVisible || crossPrimaryOnScreen || refreshScheduled) {
                cancelRefresh();
                scheduleRefreshIfNeeded();
            }

            // The pending no-ads reload is rescheduled from now with the current interval.
            if (noAdsReloadScheduled) {
                cancelNoAdsReload();
                scheduleNoAdsCentralReload();
            }

            // When cross is on screen and an ad became usable under the new flags, the swap waits
            // out the dwell; e.g. cross shown 1.5 s ago swaps in 0.7 s.
            if (crossPrimaryOnScreen && isAnyAdPrepared()) {
                long elapsed = SystemClock.uptimeMillis() - crossShownAt;

                if (elapsed < CROSS_MIN_DWELL_MS) {
                    main.postDelayed(() -> showBestNetworkNow("rc_swap"),
                            CROSS_MIN_DWELL_MS - elapsed);
                } else {
                    showBestNetworkNow("rc_swap");
                }
            } else if (anyNetworkBannerVisible) {
                scheduleRefreshIfNeeded();
            }

            BannerLogger.i("RC synced v=" + remoteVersion
                    + " firstShowMaxWaitMs=" + firstShowMaxWaitMs
                    + " refreshAfterMs=" + refreshAfterMs
                    + " cross=" + rcCrossModeEnabled
                    + " std=" + useStandardBanners
                    + " lp=" + useLevelPlay
                    + " cursor=" + cursorMode
                    + " patternSize=" + patternList.size());
        } catch (Throwable t) {
            BannerLogger.w("ensureRemoteConfigSynced failed", t);
        }
    }

    private void applyEffectiveNetworkFlags() {
        // Each network is used only when build, remote and caller all allow it. For example, build
        // true, remote false and caller true gives false.
        useLevelPlay = buildAllowLevelPlay && rcAllowLevelPlay && callerAllowLevelPlay;
        useStandardBanners = buildAllowStandard && rcAllowStandard && callerAllowStandard;

        // The "RU" gate forces standard banners off; LevelPlay is not affected by it.
        if (ruHardGate) useStandardBanners = false;

        BannerLogger.i("FLAGS buildLP=" + buildAllowLevelPlay
                + " buildStd=" + buildAllowStandard
                + " rcLP=" + rcAllowLevelPlay
                + " rcStd=" + rcAllowStandard
                + " -> useLP=" + useLevelPlay
                + " useStd=" + useStandardBanners
                + " ruGate=" + ruHardGate);
    }

    // ========================== Loads kickoff =========================

    private void kickoffLoadsFromPattern() {
        if (!ActivityChecks.isAlive(activity)) return;
        if (!hasInternetValidated()) return;

        // Removes duplicates within one pass: a pattern with LEVELPLAY:* and LEVELPLAY:0 schedules
        // slot 0 once.
        Set<String> scheduled = new HashSet<>();

        for (int i = 0; i < patternList.size(); i++) {
            BannerManager.BannerStep s = patternList.get(i);
            // Cross-promo steps need no load, and null steps are skipped.
            if (s == null || s.type == BannerType.CROSS_PROMO) continue;

            if (s.type == BannerType.LEVELPLAY) {
                if (!useLevelPlay) continue;

                // A null index expands to every configured slot of that network.
                if (s.index == null) {
                    for (int k = 0; k < adIds.levelPlayBanners.size(); k++) {
                        String key = "LP:" + k;
                        // LevelPlay also skips slots the loader reports as loading or scheduled;
                        // the AdMob branches below have no such check.
                        if (scheduled.add(key) && !levelPlay.isLoadingOrScheduled(k)) {
                            final int idx = k;
                            final String unit = adIds.levelPlayBanners.get(idx);
                            scheduleLevelPlayLoad(idx, unit, 0L);
                        }
                    }
                } else {
                    int idx = s.index;
                    if (idx >= 0 && idx < adIds.levelPlayBanners.size()) {
                        String key = "LP:" + idx;
                        if (scheduled.add(key) && !levelPlay.isLoadingOrScheduled(idx)) {
                            final String unit = adIds.levelPlayBanners.get(idx);
                            scheduleLevelPlayLoad(idx, unit, 0);
                        }
                    }
                }
                continue;
            }

            if (s.type == BannerType.STANDARD) {
                // Standard loads are posted 3 s later than native ones.
                if (ruHardGate || !useStandardBanners) continue;

                if (s.index == null) {
                    for (int k = 0; k < adIds.standardBanners.size(); k++) {
                        String key = "STD:" + k;
                        if (scheduled.add(key)) {
                            final int idx = k;
                            final String unit = adIds.standardBanners.get(idx);
                            scheduleLoad(() -> admobBanner.load(
                                    idx,
                                    unit,
                                    views.admobBannerView()
                            ), STANDARD_INIT_DELAY_MS);
                        }
                    }
                } else {
                    int idx = s.index;
                    if (idx >= 0 && idx < adIds.standardBanners.size()) {
                        String key = "STD:" + idx;
                        if (scheduled.add(key)) {
                            final String unit = adIds.standardBanners.get(idx);
                            scheduleLoad(() -> admobBanner.load(
                                    idx,
                                    unit,
                                    views.admobBannerView()
                            ), STANDARD_INIT_DELAY_MS);
                        }
                    }
                }

                continue;
            }

            if (s.type == BannerType.NATIVE) {
                if (ruHardGate) continue;

                if (s.index == null) {
                    for (int k = 0; k < adIds.nativeBanners.size(); k++) {
                        String key = "NAT:" + k;
                        if (scheduled.add(key)) {
                            final int idx = k;
                            final String unit = adIds.nativeBanners.get(idx);
                            scheduleLoad(() -> admobNative.load(idx, unit), INIT_STAGGER_MS);
                        }
                    }
                } else {
                    int idx = s.index;
                    if (idx >= 0 && idx < adIds.nativeBanners.size()) {
                        String key = "NAT:" + idx;
                        if (scheduled.add(key)) {
                            final String unit = adIds.nativeBanners.get(idx);
                            scheduleLoad(() -> admobNative.load(idx, unit), INIT_STAGGER_MS);
                        }
                    }
                }
            }
        }

        BannerLogger.i("kickoffLoadsFromPattern done");
    }

    /**
     * Negative delays are clamped to 0. The load is posted with loadToken so init, hideBanner and
     * destroy can cancel it.
     */
    private void scheduleLoad(Runnable loadTask, long delayMs) {
        long when = SystemClock.uptimeMillis() + Math.max(0, delayMs);
        main.postAtTime(loadTask, loadToken, when);
    }

    private void scheduleLevelPlayLoad(int idx, @NonNull String unit, long delayMs) {
        // The slot is marked before posting so isLoadingOrScheduled reports it during the delay
        // and later passes do not queue it twice.
        levelPlay.markScheduled(idx);
        scheduleLoad(() -> levelPlay.load(idx, unit), delayMs);
    }

    private boolean isMemoryCritical() {
        try {
            Runtime rt = Runtime.getRuntime();
            // Headroom is the maximum heap minus the heap in use. With a 256 MiB max, 250 MiB
            // total and 3 MiB free, 247 MiB are in use and 9 MiB remain, which is above the 8 MiB
            // threshold. Errors count as not critical.
            long available = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
            return available < 8 * 1024 * 1024L;
        } catch (Throwable ignored) {
        }
        return false;
    }

    private void kickoffLoads() {
        kickoffLoadsFromPattern();
    }

    /**
     * Loads start immediately rather than through scheduleLoad, so they are not tied to loadToken
     * and are not marked as scheduled; empty unit ids and busy slots are skipped.
     */
    void triggerLevelPlayReload() {
        if (!ActivityChecks.isAlive(activity)) return;
        if (!useLevelPlay) return;
        if (!hasInternetValidated()) return;

        for (int i = 0; i < adIds.levelPlayBanners.size(); i++) {
            String unit = adIds.levelPlayBanners.get(i);
            if (unit == null || unit.isEmpty()) continue;

            if (levelPlay.isLoadingOrScheduled(i)) {
                BannerLogger.i("triggerLevelPlayReload skip in-flight/scheduled idx=" + i);
                continue;
            }

            levelPlay.load(i, unit);
        }

        BannerLogger.i("triggerLevelPlayReload done slots=" + adIds.levelPlayBanners.size());
    }

    // ========================= Pattern helpers =========================

    private void recomputeActivePattern() {
        // Like the pattern part of ensureRemoteConfigSynced, but it reads the remote pattern
        // regardless of version and does not touch timers or topupScheduledKeys; a remote read
        // error falls back to the built-in pattern.
        patternGen++;

        patternList.clear();

        List<BannerManager.BannerStep> rc = null;
        try {
            rc = RemoteBannerConfig.getPattern();
        } catch (Throwable ignored) {
        }

        if (enablePattern && rc != null && !rc.isEmpty()) {
            patternList.addAll(rc);
        } else {
            patternList.addAll(BannerPattern.fallbackForSpecific(safeStr("gunSounds")));
        }

        applyEffectiveNetworkFlags();
        BannerPattern.applyBuildFlags(patternList);

        if (ruHardGate) BannerPattern.removeAdmobSteps(patternList);

        BannerLogger.i("PATTERN gen=" + patternGen
                + " size=" + patternList.size()
                + " enabled=" + enablePattern);
    }

    // ===================== Country gates =========================

    private void applyCountryHardGates() {
        // If the country check throws, the user is treated as outside "RU".
        boolean ru = false;
        try {
            ru = CountryChecker.isUserInAnyOf(activity,"RU");
        } catch (Throwable ignored) {
        }
        ruHardGate = ru;

        if (ruHardGate) {
            // The shared AdIds lists themselves are cleared, so every later loop over native or
            // standard ids sees zero slots.
            adIds.nativeBanners.clear();
            adIds.standardBanners.clear();
            useStandardBanners = false;
        }
    }

    private void updateCrossCountryGate() {
        // If the country check throws, cross is treated as not blocked.
        boolean blocked = false;
        try {
            blocked = CountryChecker.isUserInAnyOf(activity, crossPromoBlockedCountries);
        } catch (Throwable ignored) {
        }
        crossPromoBlockedByCountry = blocked;

        // If any of the three cross switches is off, forced cross is disarmed and the controller
        // is stopped and hidden; this runs on each show attempt and refresh tick.
        if (!enableCrossPromo || !rcCrossModeEnabled || crossPromoBlockedByCountry) {
            forceCross = false;
            forceCrossArmed = false;
            cross.stop();
            cross.hideOnly();
        }
    }

    private boolean isCrossAllowed() {
        return cross.isAttached() && enableCrossPromo && rcCrossModeEnabled && !crossPromoBlockedByCountry;
    }

    // ========================== Visibility ============================

    private void notifyVisible(boolean visible) {
        // The field is read once into a local, and listener exceptions are swallowed so visibility
        // changes never break a show path. The same value can be reported several times in a row.
        BannerManager.BannerVisibilityListener l = visListener;
        if (l != null) {
            try {
                l.onBannerVisibilityChanged(visible);
            } catch (Throwable ignored) {
            }
        }
    }

    // ===================== Pattern loader readiness ===================

    private int computeExpectedInitialLoads() {
        // Counts one expected completion per configured slot of each active network, minus test
        // skips. Native slots need only the absence of the "RU" gate, while LevelPlay and standard
        // also need their use flag.
        int expected = 0;

        if (useLevelPlay) {
            for (int k = 0; k < adIds.levelPlayBanners.size(); k++) {
                if (shouldSkipInitialLoadForTest(BannerType.LEVELPLAY, k)) continue;
                expected++;
            }
        }

        if (!ruHardGate) {
            for (int k = 0; k < adIds.nativeBanners.size(); k++) {
                if (shouldSkipInitialLoadForTest(BannerType.NATIVE, k)) continue;
                expected++;
            }
        }

        if (!ruHardGate && useStandardBanners) {
            for (int k = 0; k < adIds.standardBanners.size(); k++) {
                if (shouldSkipInitialLoadForTest(BannerType.STANDARD, k)) continue;
                expected++;
            }
        }

        return expected;
    }

    /**
     * Requires an exact match: a null idx finds only wildcard steps, and a concrete idx finds only
     * that index. In [LEVELPLAY:*, NATIVE:0], NATIVE,0 gives 1 and LEVELPLAY,0 gives -1.
     */
    private int firstIndexOfInPattern(BannerType type, @Nullable Integer idx) {
        for (int i = 0; i < patternList.size(); i++) {
            BannerManager.BannerStep s = patternList.get(i);
            if (s == null || s.type != type) continue;

            if (s.index == null && idx == null) return i;
            if (s.index != null && idx != null && s.index.intValue() == idx.intValue()) return i;
        }
        return -1;
    }

    private boolean isAboveInPattern(
            BannerType type,
            @Nullable Integer idx,
            BannerManager.BannerStep below
    ) {
        // True only when both steps occur in the pattern and the first one has a lower position,
        // i.e. it is stronger.
        int ia = firstIndexOfInPattern(type, idx);
        int ib = firstIndexOfInPattern(below.type, below.index);
        return ia >= 0 && ib >= 0 && ia < ib;
    }

    private boolean shouldSkipInitialLoadForTest(
            BannerType type,
            @Nullable Integer idx
    ) {
        // Only in test mode with the simulation flag and a forced step: slots listed above the
        // forced step are left out of the expected count.
        if (!testMode || !testSimulateMissingHigher) return false;
        if (debugForcedFirst == null) return false;
        return isAboveInPattern(type, idx, debugForcedFirst);
    }

    // ===================== Readiness & load completion ================

    private boolean isAnyAdPrepared() {
        // Native readiness has no use flag; it depends only on the "RU" gate and on the loader
        // holding any ad.
        if (useLevelPlay && levelPlay.hasAnyReady()) return true;
        if (!ruHardGate && admobNative.hasAny()) return true;
        if (!ruHardGate && useStandardBanners && admobBanner.hasAnyReady()) return true;
        return false;
    }

    private void onOneLoadFinished(@Nullable String key, boolean ok) {
        // All null keys share the placeholder, so only the first of them counts toward the initial
        // phase.
        if (key == null) key = "_unknown_";

        BannerLogger.i("LOAD_DONE key=" + key
                + " success=" + ok
                + " phase=" + initialLoadPhase
                + " done=" + initialLoadsDone
                + " completed=" + completedInitialLoads + "/" + totalInitialLoads
                + " anyPrepared=" + isAnyAdPrepared()
                + " allowFlow=" + allowAutoShowFlow);

        // Completions while the flow is closed or offline are only logged and are not counted
        // toward completedInitialLoads.
        if (!allowAutoShowFlow) return;
        if (!hasInternetValidated()) return;

        // With cross as placeholder and a network ad now ready, the swap is posted and waits out
        // the remaining dwell. It fires only once the initial phase is done.
        if (crossPrimaryOnScreen && isAnyAdPrepared()) {
            main.post(() -> {
                if (!allowAutoShowFlow) return;
                if (!hasInternetValidated()) return;

                long elapsed = SystemClock.uptimeMillis() - crossShownAt;

                if (elapsed < CROSS_MIN_DWELL_MS) {
                    main.postDelayed(() -> {
                        if (!allowAutoShowFlow) return;
                        if (!hasInternetValidated()) return;
                        if (!isAnyAdPrepared()) return;
                        if (initialLoadsDone) showBestNetworkNow("cross_swap");
                    }, CROSS_MIN_DWELL_MS - elapsed);
                } else if (initialLoadsDone) {
                    showBestNetworkNow("cross_swap");
                }
            });
        }

        // After the initial phase, each completion re-evaluates the screen. With nothing ready it
        // falls back to cross and the timers; with an ad ready it resets the no-ads cycle and
        // shows it if a show is pending and the area is empty.
        if (!initialLoadPhase) {
            if (!isAnyAdPrepared()) {
                // showCrossViewOnly resets the no-ads state and cancels any pending reload, so the
                // reload must be scheduled after it, as here.
                if (isCrossAllowed() && enableCrossPromo) showCrossViewOnly("noPrepared");

                // No-ads central reload
                scheduleNoAdsCentralReload();
                scheduleRefreshIfNeeded();
            } else {
                resetNoAdsCentralReloadState();

                if (autoShowPending && !anyNetworkBannerVisible && !crossPrimaryOnScreen) {
                    showBestNetworkNow("load_ready");
                }

                scheduleRefreshIfNeeded();
            }

            return;
        }

        // A key that reports twice is counted once.
        if (!finishedKeys.add(key)) return;

        completedInitialLoads++;

        // The phase ends when the distinct completions reach the total. With a total of 3, the
        // third distinct key ends it and cancels the first-show timeout.
        if (completedInitialLoads >= totalInitialLoads) {
            initialLoadPhase = false;
            initialLoadsDone = true;

            if (firstShowTimeout != null) {
                main.removeCallbacks(firstShowTimeout);
                firstShowTimeout = null;
            }

            if (isAnyAdPrepared()) {
                showBestNetworkNow("initial_done");

                resetNoAdsCentralReloadState();

                scheduleRefreshIfNeeded();
                scheduleTopupTowardsStronger(lastShownStep);
            } else {
                if (isCrossAllowed() && enableCrossPromo) showCrossViewOnly("initial_done");

                // No-ads central reload
                noAdsConsecutiveReloadFails++;
                if (noAdsConsecutiveReloadFails >= 3) {
                    noAdsCurrentIntervalMs = NOADS_INTERVAL_RAISED_MS;
                }

                scheduleNoAdsCentralReload();
                scheduleRefreshIfNeeded();
            }
        }
    }

    // ========================= Best-network logic =====================

    private boolean showBestNetworkNow(String reason) {
        if (!ActivityChecks.isAlive(activity)) return false;
        if (!hasInternetValidated()) return false;
        if (!allowAutoShowFlow) return false;
        if (!isAnyAdPrepared()) return false;

        // Inside the guard window, the show is retried after 450 ms with a "_retry" suffix and
        // true is returned, so callers treat it as handled although the screen has not changed
        // yet.
        if (!beginSwapWindow()) {
            main.postDelayed(() -> {
                if (!ActivityChecks.isAlive(activity)) return;
                if (!allowAutoShowFlow) return;
                if (!hasInternetValidated()) return;
                if (!isAnyAdPrepared()) return;
                showBestNetworkNow(reason + "_retry");
            }, SWAP_GUARD_MS);

            return true;
        }

        // Cross is taken down before the pick; if no network step shows, the fallback below may
        // bring it back.
        cross.hideOnly();
        cross.stop();
        crossPrimaryOnScreen = false;

        // A pending debug step is tried before the pattern, and it is consumed unless it is
        // persistent.
        BannerManager.BannerStep forced = debugForcedFirst;
        if (forced != null) {
            if (!debugForcePersistent) debugForcedFirst = null;

            if (showStepNow(forced, reason + "_forced")) {
                lastShownStep = forced;
                scheduleRefreshIfNeeded();
                return true;
            }
        }

        BannerLogger.i("BEST_NETWORK patternSize=" + patternList.size()
                + " lp_ready=" + levelPlay.hasAnyReady()
                + " admobN_hasAny=" + admobNative.hasAny()
                + " admobB_hasAny=" + admobBanner.hasAnyReady()
                + " useLP=" + useLevelPlay);

        // The first enabled step wins. In [LEVELPLAY:0, NATIVE:*] with slot 0 not ready and a
        // native loaded, the native is shown.
        for (int i = 0; i < patternList.size(); i++) {
            BannerManager.BannerStep s = patternList.get(i);
            if (s.type == BannerType.CROSS_PROMO) continue;

            boolean enabled = isStepEnabled(s);
            BannerLogger.d("BEST_STEP[" + i + "] " + s + " enabled=" + enabled);

            if (!enabled) continue;

            if (showStepNow(s, reason)) {
                lastShownStep = s;
                scheduleRefreshIfNeeded();
                return true;
            }
        }

        // Reached when the prepared ad matches no enabled step. showCrossViewOnly and
        // scheduleNoAdsCentralReload both return early while any ad is prepared, so then only the
        // refresh timer is set.
        if (isCrossAllowed() && enableCrossPromo) {
            showCrossViewOnly("fallback_after_best");

            // No-ads central reload crosspromo
            scheduleNoAdsCentralReload();
            scheduleRefreshIfNeeded();
        }

        return false;
    }

    /**
     * Timestamp for the 18 s debounce in showBanner; init, hideBanner and debugSetForcedNext reset
     * it to 0.
     */
    private long lastShowAttemptUptime = 0L;

    private void tryShowByPattern(String reason) {
        if (!ActivityChecks.isAlive(activity)) return;
        if (!hasInternetValidated()) return;
        if (!allowAutoShowFlow) return;
        // An empty pattern shows nothing and arms no timers.
        if (patternList.isEmpty()) return;

        // When any network ad is ready, the pattern walk in showBestNetworkNow takes over.
        if (isAnyAdPrepared()) {
            showBestNetworkNow(reason);
            return;
        }

        if (preferNextShow != null) {
            BannerManager.BannerStep next = preferNextShow;
            preferNextShow = null;

            if (isStepEnabled(next)) {
                if (showStepNow(next, "preferNext")) {
                    lastShownStep = next;

                    if (testMode) scheduleTopupTowardsStronger(next);

                    scheduleRefreshIfNeeded();
                    return;
                }
            }
        }

        // The debug step is used only in test mode and, unless persistent, is cleared whether or
        // not it showed.
        BannerManager.BannerStep forced = debugForcedFirst;
        if (testMode && forced != null) {
            if (isStepEnabled(forced)) {
                if (showStepNow(forced, "debugForced")) {
                    lastShownStep = forced;

                    if (!debugForcePersistent) debugForcedFirst = null;

                    scheduleTopupTowardsStronger(forced);
                    scheduleRefreshIfNeeded();
                    return;
                } else {
                    if (!debugForcePersistent) debugForcedFirst = null;
                }
            } else {
                if (!debugForcePersistent) debugForcedFirst = null;
            }
        }

        boolean shown = false;
        int n = patternList.size();

        // idx starts at 0 and advances with i, so the walk visits each step once in pattern order;
        // the modulo never wraps within n iterations.
        for (int i = 0, idx = 0; i < n && !shown; i++) {
            BannerManager.BannerStep s = patternList.get(idx);
            idx = (idx + 1) % n;

            if (!isStepEnabled(s)) continue;

            shown = showStepNow(s, "patternLoop");

            if (shown) lastShownStep = s;
        }

        // On a miss, every step above ground that is not ready gets a staggered load, and cross
        // and the timers cover the wait.
        if (!shown) {
            if (isCrossAllowed() && enableCrossPromo) showCrossViewOnly("pattern_miss");

            scheduleTopupFromGround();

            // No-ads central reload fallback crosspromo
            scheduleNoAdsCentralReload();
            scheduleRefreshIfNeeded();
        }
    }

    /**
     * Maps a step to its adapter. A null index lets the adapter pick any ready slot of that
     * network.
     */
    private boolean showStepNow(BannerManager.BannerStep step, String reason) {
        switch (step.type) {
            case LEVELPLAY:
                return tryShowLevelPlayBanner(step.index, reason);

            case NATIVE:
                return tryShowAdmobNative(step.index, reason);

            case STANDARD:
                return tryShowAdmobBanner(step.index, reason);

            case CROSS_PROMO:
                return tryShowCrossPromo(reason);

            default:
                return false;
        }
    }

    /**
     * Enabled means the step could show now: its network is active and the slot, or any slot for a
     * wildcard, is ready. An out-of-range index is disabled.
     */
    private boolean isStepEnabled(@Nullable BannerManager.BannerStep s) {
        if (s == null) return false;

        switch (s.type) {
            case LEVELPLAY:
                if (!useLevelPlay) return false;

                if (s.index == null) {
                    return !adIds.levelPlayBanners.isEmpty() && levelPlay.hasAnyReady();
                }

                if (s.index < 0 || s.index >= adIds.levelPlayBanners.size()) return false;
                return levelPlay.isReady(s.index);

            case NATIVE:
                if (ruHardGate) return false;

                if (s.index == null) return !adIds.nativeBanners.isEmpty() && admobNative.hasAny();

                return s.index >= 0 && s.index < adIds.nativeBanners.size() && admobNative.get(s.index) != null;

            case STANDARD:
                if (ruHardGate) return false;
                if (!useStandardBanners) return false;

                if (s.index == null) return !adIds.standardBanners.isEmpty() && admobBanner.hasAnyReady();

                return s.index >= 0 && s.index < adIds.standardBanners.size() &&
                        admobBanner.get(s.index) != null && admobBanner.isReady(s.index);

            case CROSS_PROMO:
                // Cross counts only while no network ad is prepared, so a cross step never
                // outranks a ready network ad.
                return isCrossAllowed() && enableCrossPromo && !isAnyAdPrepared();

            default:
                return false;
        }
    }

    // ========================= Refresh & no-ads central reload =========================

    /**
     * Runnable of currently scheduled no-ads reload
     */
    @Nullable
    private Runnable noAdsReloadRunnable = null;

    /**
     * Refresh tick. The flag is cleared first because the tick is no longer pending. Offline or
     * with the flow closed it re-arms itself instead of stopping.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            logRefreshTick();
            refreshScheduled = false;

            if (!ActivityChecks.isAlive(activity)) return;

            if (!hasInternetValidated()) {
                scheduleRefreshIfNeeded();
                return;
            }

            if (!allowAutoShowFlow) {
                scheduleRefreshIfNeeded();
                return;
            }

            ensureRemoteConfigSynced();
            updateCrossCountryGate();

            // A ready network ad wins over cross, and the refresh mark makes the show send the
            // Refresh event.
            if (isAnyAdPrepared()) {
                markNextShowAsRefreshNetwork = true;
                showBestNetworkNow("refresh");
                return;
            }

            if (isCrossAllowed() && enableCrossPromo) {
                markNextShowAsRefreshCross = true;
                showCrossViewOnly("refresh");
                return;
            }

            scheduleNoAdsCentralReload();
            scheduleRefreshIfNeeded();
        }
    };

    /**
     * Always re-arms. Removing first keeps only one tick pending, so each call moves the next tick
     * to now plus refreshAfterMs; with 30000 ms, a call at t=10 s moves it to t=40 s.
     */
    private void scheduleRefreshIfNeeded() {
        main.removeCallbacks(refreshRunnable);
        refreshScheduled = true;
        main.postDelayed(refreshRunnable, refreshAfterMs);
        BannerLogger.d("REFRESH scheduled in " + refreshAfterMs + "ms");
    }

    private void cancelRefresh() {
        refreshScheduled = false;
        main.removeCallbacks(refreshRunnable);
    }

    private void cancelNoAdsReload() {
        if (noAdsReloadRunnable != null) {
            main.removeCallbacks(noAdsReloadRunnable);
            noAdsReloadRunnable = null;
        }
        noAdsReloadScheduled = false;
    }

    /**
     * Schedule a no-ads central reload: after noAdsCurrentIntervalMs,
     * re-run the full initial-load flow to attempt fetching an ad.
     * Only schedules if no ad is currently prepared.
     */
    private boolean scheduleNoAdsCentralReload() {
        // Nothing is scheduled while the flow is closed, offline, an ad is prepared, or a reload
        // is already pending.
        if (!allowAutoShowFlow) return false;
        if (!hasInternetValidated()) return false;

        if (isAnyAdPrepared()) return false;

        if (noAdsReloadScheduled) return false;

        cancelNoAdsReload();

        noAdsReloadScheduled = true;
        // The interval is captured now, so a raise decided later affects only the next scheduling.
        final long delay = noAdsCurrentIntervalMs;

        noAdsReloadRunnable = () -> {
            // The flags are cleared first so calls made from inside this runnable can schedule a
            // new reload.
            noAdsReloadScheduled = false;
            noAdsReloadRunnable = null;

            if (!ActivityChecks.isAlive(activity)) return;
            if (!allowAutoShowFlow) return;
            if (!hasInternetValidated()) {
                scheduleNoAdsCentralReload();
                return;
            }

            ensureRemoteConfigSynced();
            updateCrossCountryGate();

            // An ad became ready while waiting, so it is shown directly without a new load round.
            if (isAnyAdPrepared()) {
                resetNoAdsCentralReloadState();
                showBestNetworkNow("noads_reload_hit");
                scheduleRefreshIfNeeded();
                return;
            }

            // Restarts the initial phase as in showBanner, with autoShowPending set so the first
            // completion that finds an ad can show it.
            completedInitialLoads = 0;
            totalInitialLoads = computeExpectedInitialLoads();
            initialLoadPhase = totalInitialLoads > 0;
            initialLoadsDone = (totalInitialLoads == 0);

            finishedKeys.clear();
            autoShowPending = true;

            if (isCrossAllowed() && enableCrossPromo) {
                showCrossViewOnly("noads_reload");
            }

            kickoffLoads();

            // The follow-up calls scheduleNoAdsCentralReload only after the current interval, and
            // that call waits another interval. Without another trigger the next attempt comes two
            // intervals later, e.g. 60 s plus 60 s.
            if (!isAnyAdPrepared()) {
                noAdsConsecutiveReloadFails++;

                if (noAdsConsecutiveReloadFails >= 3) {
                    noAdsCurrentIntervalMs = NOADS_INTERVAL_RAISED_MS;
                }

                main.postDelayed(() -> {
                    if (!allowAutoShowFlow) return;
                    if (!ActivityChecks.isAlive(activity)) return;
                    if (noAdsReloadScheduled) return;
                    if (isAnyAdPrepared()) return;
                    scheduleNoAdsCentralReload();
                }, noAdsCurrentIntervalMs);

            } else {
                resetNoAdsCentralReloadState();
                showBestNetworkNow("noads_reload_ok");
                scheduleRefreshIfNeeded();
            }
        };

        main.postDelayed(noAdsReloadRunnable, delay);
        return true;
    }

    /**
     * Called on every network or cross show, so any successful show returns the cycle to the 60 s
     * base and drops the pending reload.
     */
    private void resetNoAdsCentralReloadState() {
        noAdsConsecutiveReloadFails = 0;
        noAdsCurrentIntervalMs = NOADS_INTERVAL_BASE_MS;
        noAdsReloadScheduled = false;
        cancelNoAdsReload();
    }

    // ========================= Stagger & topup ========================

    private void scheduleTopupTowardsStronger(@Nullable BannerManager.BannerStep started) {
        // Skipped when heap headroom is under 8 MiB.
        if (isMemoryCritical()) {
            BannerLogger.w("scheduleTopupTowardsStronger skipped — memory critical");
            return;
        }
        if (started == null) return;

        int startIdx = firstIndexOfInPattern(started.type, started.index);
        // A result of 0 or less means the shown step is first or not in the pattern, so there is
        // nothing stronger to load.
        if (startIdx <= 0) return;

        int staggerIdx = 0;

        for (int i = 0; i < startIdx; i++) {
            BannerManager.BannerStep s = patternList.get(i);
            // Only stronger steps that are not ready are loaded; each is tried at most once per
            // pattern generation.
            if (isStepEnabled(s)) continue;

            String key = patternGen + "|" + s.toString();
            if (topupScheduledKeys.contains(key)) continue;

            // The key is recorded before the type checks below, so a step those checks skip is
            // also not retried in this generation.
            topupScheduledKeys.add(key);

            long delayMs = staggerIdx * TOPUP_STAGGER_MS;

            switch (s.type) {
                case LEVELPLAY:
                    // Wildcard steps are skipped here, and LevelPlay loads bypass markScheduled. A
                    // continue inside the switch moves to the next step without advancing
                    // staggerIdx.
                    if (!useLevelPlay || s.index == null || s.index >= adIds.levelPlayBanners.size()) continue;
                    final int lp = s.index;
                    final String lpUnit = adIds.levelPlayBanners.get(lp);
                    scheduleLoad(() -> levelPlay.load(lp, lpUnit), delayMs);
                    break;

                case NATIVE:
                    if (ruHardGate) continue;
                    if (s.index == null || s.index >= adIds.nativeBanners.size()) continue;
                    final int nat = s.index;
                    final String natUnit = adIds.nativeBanners.get(nat);
                    scheduleLoad(() -> admobNative.load(nat, natUnit), delayMs);
                    break;

                case STANDARD:
                    if (ruHardGate) continue;
                    if (!useStandardBanners) continue;
                    if (s.index == null || s.index >= adIds.standardBanners.size()) continue;
                    final int std = s.index;
                    final String stdUnit = adIds.standardBanners.get(std);
                    scheduleLoad(() -> admobBanner.load(std, stdUnit, views.admobBannerView()), delayMs);
                    break;

                default:
                    continue;
            }

            // Only loads that were actually scheduled advance the stagger, so the delays stay 0,
            // 5.5, 11 s with no gaps.
            staggerIdx++;
        }
    }

    /**
     * Unlike the stronger top-up there is no dedupe key, so each pattern miss schedules the loads
     * again.
     */
    private void scheduleTopupFromGround() {
        if (isMemoryCritical()) {
            BannerLogger.w("scheduleTopupFromGround skipped — memory critical");
            return;
        }
        int staggerIdx = 0;

        for (int i = 0; i < patternList.size(); i++) {
            BannerManager.BannerStep s = patternList.get(i);

            if (s.type == BannerType.CROSS_PROMO) continue;
            if (isStepEnabled(s)) continue;

            // Example: in [LEVELPLAY:0, NATIVE:*, STANDARD:1] with nothing ready, LEVELPLAY:0
            // loads at once, NATIVE:* is skipped for its null index, and STANDARD:1 loads after
            // 5.5 s.
            long delayMs = staggerIdx * TOPUP_STAGGER_MS;

            switch (s.type) {
                case LEVELPLAY:
                    if (!useLevelPlay || s.index == null || s.index >= adIds.levelPlayBanners.size()) continue;
                    final int lp = s.index;
                    final String lpUnit = adIds.levelPlayBanners.get(lp);
                    scheduleLoad(() -> levelPlay.load(lp, lpUnit), delayMs);
                    break;

                case NATIVE:
                    if (ruHardGate) continue;
                    if (s.index == null || s.index >= adIds.nativeBanners.size()) continue;
                    final int nat = s.index;
                    final String natUnit = adIds.nativeBanners.get(nat);
                    scheduleLoad(() -> admobNative.load(nat, natUnit), delayMs);
                    break;

                case STANDARD:
                    if (ruHardGate) continue;
                    if (!useStandardBanners) continue;
                    if (s.index == null || s.index >= adIds.standardBanners.size()) continue;
                    final int std = s.index;
                    final String stdUnit = adIds.standardBanners.get(std);
                    scheduleLoad(() -> admobBanner.load(std, stdUnit, views.admobBannerView()), delayMs);
                    break;

                default:
                    continue;
            }

            staggerIdx++;
        }
    }

    // ========================= Analytics & visibility =================

    private void trySendBannerAnalyticsOnShow(boolean isCrossPromo) {
        // The refresh mark wins over the first-show event. A first-ever show made as a refresh
        // sends the Refresh event and leaves hasEverShown false, so a later normal show still
        // sends the First event.
        if (isCrossPromo) {
            if (markNextShowAsRefreshCross) {
                sendAnalytics(EV_CROSS_REFRESH);
            } else if (!hasEverShownCrossBanner) {
                sendAnalytics(EV_CROSS_FIRST);
                hasEverShownCrossBanner = true;
            }

            markNextShowAsRefreshCross = false;
        } else {
            if (markNextShowAsRefreshNetwork) {
                sendAnalytics(EV_BANNER_REFRESH);
            } else if (!hasEverShownNetworkBanner) {
                sendAnalytics(EV_BANNER_FIRST);
                hasEverShownNetworkBanner = true;
            }

            markNextShowAsRefreshNetwork = false;
        }
    }

    /**
     * Values are trimmed; the format and unit are later read by report() for revenue attribution.
     */
    private void setCurrentShownMeta(@Nullable String format, @Nullable String network, @Nullable String unitId) {
        currentShownAdFormat = format == null ? null : format.trim();
        currentShownNetwork = network == null ? null : network.trim();
        currentShownAdUnitId = unitId != null ? unitId.trim() : null;
    }

    // ========================= Show adapters ==========================

    private void showCrossViewOnly(String reason) {
        // Cross is never shown while any network ad is prepared.
        if (!isCrossAllowed()) return;
        if (!ActivityChecks.isAlive(activity)) return;
        if (!allowAutoShowFlow) return;
        if (isAnyAdPrepared()) return;

        // Inside the guard window it retries after 450 ms; nested retries grow the reason, e.g.
        // "refresh_retry_retry".
        if (!beginSwapWindow()) {
            main.postDelayed(() -> showCrossViewOnly(reason + "_retry"), SWAP_GUARD_MS);
            return;
        }

        anyNetworkBannerVisible = false;
        crossPrimaryOnScreen = true;
        crossShownAt = SystemClock.uptimeMillis();

        notifyVisible(true);

        // No-ads central reload
        resetNoAdsCentralReloadState();

        // The refresh timer keeps checking whether a network ad can replace the cross banner.
        scheduleRefreshIfNeeded();

        trySendBannerAnalyticsOnShow(true);

        hideAllSlotsInternal(!forceCross);
        // Set after the slots are hidden, which clears the shown meta.
        setCurrentShownMeta("banner", "CrossPromo", null);

        applyAdAreaHeight(AD_AREA_DEFAULT_DP);

        // Started only after the slots are cleared and the meta set, so the cross view is the only
        // content left.
        cross.startAndShow();
        closeBanner(false);
    }

    /**
     * Invoked by the cross controller. It acts only while cross is the on-screen primary and the
     * flow is open.
     */
    private void onCrossHeartbeat() {
        if (!ActivityChecks.isAlive(activity)) return;
        if (!isCrossAllowed()) return;
        if (!crossPrimaryOnScreen) return;
        if (!allowAutoShowFlow) return;

        long now = SystemClock.uptimeMillis();

        if (now - lastHeartbeatSwapTs < HEARTBEAT_SWAP_DEBOUNCE_MS) return;

        // The timestamp is updated before the dwell check, so a beat inside the dwell still uses
        // up the 2 s window. With cross shown at 0, beats at 1 s (dwell) and 2 s (debounce) do
        // nothing, and a beat at 3 s swaps if an ad is ready.
        lastHeartbeatSwapTs = now;

        if (SystemClock.uptimeMillis() - crossShownAt < CROSS_MIN_DWELL_MS) return;

        if (isAnyAdPrepared()) showBestNetworkNow("cross_heartbeat");
    }

    private boolean tryShowCrossPromo(String reason) {
        if (!isCrossAllowed()) return false;
        if (!enableCrossPromo) return false;
        if (!allowAutoShowFlow) return false;
        if (isAnyAdPrepared()) return false;

        // A busy swap window counts as handled, so the pattern walk stops without showing
        // anything.
        if (!beginSwapWindow()) return true;

        // An active cross is rotated and shown again; once a cross banner has ever been shown,
        // this counts as a refresh for analytics.
        if (cross.isActive()) {
            if (!markNextShowAsRefreshCross && hasEverShownCrossBanner) markNextShowAsRefreshCross = true;

            cross.rotateNow();
            showCrossViewOnly("cross_active:" + reason);
            return true;
        }

        // A new cross start also restarts the initial loads so a network ad can replace it.
        showCrossViewOnly("cross_start:" + reason);
        kickoffReloadAfterCross();
        scheduleRefreshIfNeeded();

        logShow(reason, new BannerManager.BannerStep(BannerType.CROSS_PROMO, null));
        return true;
    }

    /**
     * Same restart as in showBanner. Its timeout has no cross fallback because cross is already on
     * screen.
     */
    private void kickoffReloadAfterCross() {
        completedInitialLoads = 0;
        totalInitialLoads = computeExpectedInitialLoads();

        initialLoadPhase = totalInitialLoads > 0;
        initialLoadsDone = (totalInitialLoads == 0);
        finishedKeys.clear();

        if (!initialLoadsDone) {
            if (firstShowTimeout != null) main.removeCallbacks(firstShowTimeout);

            firstShowTimeout = () -> {
                if (!allowAutoShowFlow) return;
                if (!hasInternetValidated()) return;

                initialLoadPhase = false;
                initialLoadsDone = true;

                if (!showBestNetworkNow("cross_reload_timeout")) {
                    // No-ads central reload after cross timeout
                    scheduleNoAdsCentralReload();
                    scheduleRefreshIfNeeded();
                }
            };

            main.postDelayed(firstShowTimeout, firstShowMaxWaitMs);
        }

        kickoffLoads();
    }

    // ===================== Level Play / Native / Standard =============

    private void hideAllSlotsInternal(boolean closeButtonToo) {
        // Empties all three network containers and hides their dividers. It also clears the
        // current meta and reports not visible, including when called on the way to a cross or
        // network show.
        if (currentShownKey != null) logHide("hideAllSlotsInternal(" + closeButtonToo + ")", currentShownKey);

        ViewGroup ironContainer = views.ironSourceBannerView();
        if (ironContainer != null) {
            ironContainer.removeAllViews();
            ironContainer.setVisibility(View.GONE);
        }

        ViewGroup adm = views.admobBannerView();
        if (adm != null) {
            adm.removeAllViews();
            adm.setVisibility(View.GONE);
        }

        ViewGroup nat = views.nativeBanner();
        if (nat != null) {
            nat.removeAllViews();
            nat.setVisibility(View.GONE);
        }

        View divAdmob = views.dividerAdmob();
        if (divAdmob != null) divAdmob.setVisibility(View.GONE);

        View divNative = views.dividerNativeAdmob();
        if (divNative != null) divNative.setVisibility(View.GONE);

        View divIron = views.dividerIronSource();
        if (divIron != null) divIron.setVisibility(View.GONE);

        if (closeButtonToo) closeBanner(false);

        currentShownView = null;
        currentShownKey = null;
        setCurrentShownMeta(null, null, null);

        anyNetworkBannerVisible = false;
        notifyVisible(false);
    }

    /**
     * Tries the requested index if ready, otherwise the first ready entry in the loader's snapshot
     * order.
     */
    private boolean tryShowLevelPlayBanner(@Nullable Integer idx, String reason) {
        if (!useLevelPlay || adIds.levelPlayBanners.isEmpty()) return false;

        LevelPlayBannerAdView ad = null;
        Integer chosenIdx = null;

        if (idx != null && levelPlay.isReady(idx)) {
            ad = levelPlay.get(idx);
            if (ad != null) chosenIdx = idx;
        }

        if (ad == null) {
            for (Map.Entry<Integer, LevelPlayBannerAdView> e : levelPlay.snapshot().entrySet()) {
                if (levelPlay.isReady(e.getKey()) && e.getValue() != null) {
                    ad = e.getValue();
                    chosenIdx = e.getKey();
                    break;
                }
            }
        }

        if (ad == null || chosenIdx == null) return false;

        ViewGroup container = views.ironSourceBannerView();
        ViewGroup buttonHolder = views.bottomBannerContainer();
        // A missing container fails before anything is hidden, so the current banner stays.
        if (container == null) return false;

        hideAllSlotsInternal(!forceCross);

        applyAdAreaHeight(AD_AREA_DEFAULT_DP);

        View divIron = views.dividerIronSource();
        if (divIron != null) divIron.setVisibility(View.VISIBLE);

        // A view can have only one parent, so the ad is detached from any other group before it is
        // added here.
        if (ad.getParent() != container) {
            if (ad.getParent() instanceof ViewGroup) ((ViewGroup) ad.getParent()).removeView(ad);

            container.addView(ad);
        }

        if (buttonHolder != null) buttonHolder.setVisibility(View.VISIBLE);

        container.setVisibility(View.VISIBLE);

        trySendBannerAnalyticsOnShow(false);

        anyNetworkBannerVisible = true;
        crossPrimaryOnScreen = false;
        notifyVisible(true);

        // No-ads central reload
        resetNoAdsCentralReloadState();

        currentShownView = ad;
        // The key records the slot actually shown, which can differ from the requested idx.
        currentShownKey = "LP_BANNER:" + chosenIdx;

        String unit = null;
        if (chosenIdx >= 0 && chosenIdx < adIds.levelPlayBanners.size()) {
            unit = adIds.levelPlayBanners.get(chosenIdx);
        }
        setCurrentShownMeta("banner", "LevelPlay", unit);

        cross.stop();
        closeBanner(false);

        logShow(reason, new BannerManager.BannerStep(BannerType.LEVELPLAY, chosenIdx));
        return true;
    }

    /**
     * For natives, readiness is just a non-null ad for the slot; there is no separate ready check.
     */
    private boolean tryShowAdmobNative(@Nullable Integer idx, String reason) {
        if (ruHardGate) return false;
        if (adIds.nativeBanners.isEmpty()) return false;

        NativeAd ad = null;
        Integer chosenIdx = null;

        if (idx != null) {
            ad = admobNative.get(idx);
            if (ad != null) chosenIdx = idx;
        }

        if (ad == null) {
            for (Map.Entry<Integer, NativeAd> e : admobNative.snapshot().entrySet()) {
                if (e.getValue() != null) {
                    ad = e.getValue();
                    chosenIdx = e.getKey();
                    break;
                }
            }
        }

        if (ad == null) return false;

        View container = null;

        NativeAdView adView;

        // A fresh ad view is inflated on each show. The Error catch covers OutOfMemoryError, and
        // either failure lets the pattern walk try the next step.
        try {
            adView = (NativeAdView) activity.getLayoutInflater()
                    .inflate(R.layout.admob_native_banner, null);
        } catch (Error oom) {
            BannerLogger.w("tryShowAdmobNative OOM inflate — skipping to next pattern step");
            return false;
        } catch (Throwable t) {
            BannerLogger.w("tryShowAdmobNative inflate err: " + t.getMessage());
            return false;
        }

        String unit = null;
        if (chosenIdx != null && chosenIdx >= 0 && chosenIdx < adIds.nativeBanners.size()) {
            unit = adIds.nativeBanners.get(chosenIdx);
        }

        try {
            ad.setAdEventCallback(new NativeAdEventCallback() {
                @Override public void onAdImpression() {}
                @Override public void onAdClicked() { GoogleAdManager.noteOwnLeave(); }
                @Override public void onAdShowedFullScreenContent() {}
                @Override public void onAdDismissedFullScreenContent() {}
                @Override
                public void onAdPaid(@NonNull AdValue adValue) {
                    try {
                        // Paid values arrive in micros: 1,250,000 becomes 1.25. Only positive
                        // amounts are reported.
                        double value = adValue.getValueMicros() / 1_000_000.0;
                        String currency = adValue.getCurrencyCode();
                        if (value > 0) BannerOrchestrator.this.report("AdMob", currency, value);
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}

        // A populate failure is ignored and the view is still attached.
        try {
            NativeAdViewPopulator.populate(ad, adView);
        } catch (Throwable ignored) {
        }

        container = views.nativeBanner();
        ViewGroup buttonHolder = views.bottomBannerContainer();
        if (container == null) return false;

        hideAllSlotsInternal(!forceCross);

        applyAdAreaHeight(AD_AREA_DEFAULT_DP);

        View divNative = views.dividerNativeAdmob();
        if (divNative != null) divNative.setVisibility(View.VISIBLE);

        try {
            ((ViewGroup) container).addView(adView);
        } catch (Throwable ignored) {
        }

        if (buttonHolder != null) buttonHolder.setVisibility(View.VISIBLE);

        container.setVisibility(View.VISIBLE);

        trySendBannerAnalyticsOnShow(false);

        anyNetworkBannerVisible = true;
        crossPrimaryOnScreen = false;
        notifyVisible(true);

        // No-ads central reload
        resetNoAdsCentralReloadState();

        currentShownView = adView;
        // Unlike the other adapters, this key has no index; the unit in the meta still comes from
        // chosenIdx.
        currentShownKey = "ADMOB_NATIVE";
        setCurrentShownMeta("native_banner", "AdMob", unit);

        cross.stop();
        closeBanner(false);

        logShow(reason, new BannerManager.BannerStep(BannerType.NATIVE, chosenIdx));
        return true;
    }

    /**
     * Without a requested ready index, slots are scanned from 0 and the first ready one is shown.
     */
    private boolean tryShowAdmobBanner(@Nullable Integer idx, String reason) {
        if (ruHardGate) return false;
        if (!useStandardBanners || adIds.standardBanners.isEmpty()) return false;

        Integer chosenIdx = null;

        if (idx != null && admobBanner.isReady(idx)) chosenIdx = idx;

        if (chosenIdx == null) {
            for (int i = 0; i < adIds.standardBanners.size(); i++) {
                if (admobBanner.isReady(i)) {
                    chosenIdx = i;
                    break;
                }
            }
        }

        if (chosenIdx == null) return false;

        BannerAd bannerAd = admobBanner.getBannerAd(chosenIdx);
        if (bannerAd == null) return false;

        View view;

        try {
            // getView can throw or return null; either case fails this step so the walk moves on.
            view = bannerAd.getView(activity);
        } catch (Throwable t) {
            BannerLogger.w("tryShowAdmobBanner getView failed: " + t);
            return false;
        }

        if (view == null) return false;

        // Copied into a final local so the key, unit lookup and log below use the chosen slot.
        final int shownIdx = chosenIdx;
        try {
            bannerAd.setAdEventCallback(new BannerAdEventCallback() {
                @Override public void onAdImpression() {}
                @Override public void onAdClicked() { GoogleAdManager.noteOwnLeave(); }
                @Override public void onAdShowedFullScreenContent() {}
                @Override public void onAdDismissedFullScreenContent() {}
                @Override
                public void onAdPaid(@NonNull AdValue adValue) {
                    try {
                        double value = adValue.getValueMicros() / 1_000_000.0;
                        String currency = adValue.getCurrencyCode();
                        if (value > 0) BannerOrchestrator.this.report("AdMob", currency, value);
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}

        ViewGroup container = views.admobBannerView();
        ViewGroup buttonHolder = views.bottomBannerContainer();
        if (container == null) return false;

        hideAllSlotsInternal(!forceCross);

        applyAdAreaHeight(AD_AREA_STANDARD_DP);

        View divAdmob = views.dividerAdmob();
        if (divAdmob != null) divAdmob.setVisibility(View.VISIBLE);

        // Detached from any previous parent before adding, since Android allows only one parent
        // per view.
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);

        container.addView(view);

        if (buttonHolder != null) buttonHolder.setVisibility(View.VISIBLE);

        container.setVisibility(View.VISIBLE);

        trySendBannerAnalyticsOnShow(false);

        anyNetworkBannerVisible = true;
        crossPrimaryOnScreen = false;
        notifyVisible(true);

        // No-ads central reload
        resetNoAdsCentralReloadState();

        currentShownView = view;
        currentShownKey = "ADMOB_STD:" + shownIdx;

        String unit = null;
        if (shownIdx >= 0 && shownIdx < adIds.standardBanners.size()) {
            unit = adIds.standardBanners.get(shownIdx);
        }
        setCurrentShownMeta("banner", "AdMob", unit);

        cross.stop();
        closeBanner(false);

        logShow(reason, new BannerManager.BannerStep(BannerType.STANDARD, shownIdx));
        return true;
    }

    // ========================= Vendor callbacks =======================

    @Override
    public void onFinished(String key, boolean ok) {
        // Posted to the main handler, so counting and showing run on the main thread whatever
        // thread the loader reports from.
        BannerLogger.d("LOAD cb RECV key=" + key + " success=" + ok);

        main.post(() -> onOneLoadFinished(key, ok));
    }

    // ========================= Revenue & analytics ====================

    @Override
    public void report(@Nullable String source, @Nullable String currency, double valueUsd) {
        // Non-positive values are dropped and a missing currency defaults to "USD".
        if (valueUsd <= 0) return;

        String cur = (currency == null || currency.isEmpty()) ? "USD" : currency;

        try {
            // The format comes from whatever is currently shown: "native_banner" becomes
            // "NATIVE_BANNER", and no meta gives "BANNER". The unit id is the current one as well.
            String adFormat = (currentShownAdFormat == null || currentShownAdFormat.isEmpty())
                    ? "BANNER"
                    : currentShownAdFormat.toUpperCase(Locale.US);

            String network = resolvePlatformName(source);

            FirebaseRevenueReporter.reportAdImpression(
                    activity.getApplicationContext(),
                    network,
                    source,
                    adFormat,
                    currentShownAdUnitId,
                    cur,
                    valueUsd
            );
        } catch (Throwable ignored) {
        }
    }

    /**
     * Case-insensitive match: "ironSource" or "levelplay_x" gives "LevelPlay", "AdMob" or "google"
     * gives "AdMob", and other sources are returned unchanged.
     */
    private static String resolvePlatformName(@Nullable String source) {
        if (source == null) return "unknown";

        String s = source.toLowerCase(Locale.US);

        if (s.contains("levelplay") || s.contains("ironsource") || s.contains("iron_source")) {
            return "LevelPlay";
        }

        if (s.contains("admob") || s.contains("google")) {
            return "AdMob";
        }

        return source;
    }

    private void sendAnalytics(String eventName) {
        GameAnalytics.addDesignEvent(eventName);
        BannerLogger.i("Analytics " + eventName);
    }

    // ========================= Utilities ==============================

    /**
     * True when the active network has validated internet access.
     * Errors and a missing connectivity service are treated as online.
     */
    private boolean hasInternetValidated() {
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;

            Network network = cm.getActiveNetwork();
            // No active network or no capabilities counts as offline. Both INTERNET and VALIDATED
            // are required, so a network that has not passed validation is treated as offline.
            if (network == null) return false;

            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps == null) return false;

            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Throwable ignored) {
        }
        return true;
    }

    private static String safeStr(@Nullable String s) {
        return (s == null) ? "" : s.trim();
    }

    private static String joinCountries(@Nullable List<String> list) {
        // Null entries are skipped, so ["ru", null, "by"] becomes "ru,by"; a null or empty list
        // becomes "".
        if (list == null || list.isEmpty()) return "";

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < list.size(); i++) {
            String code = list.get(i);
            if (code == null) continue;

            if (sb.length() > 0) sb.append(",");

            sb.append(code);
        }

        return sb.toString();
    }

    private static String[] parseCountryList(@Nullable String raw) {
        if (raw == null) return new String[0];

        // Semicolons and pipes also act as separators. " ru; by|" becomes ["RU", "BY"], with blank
        // parts dropped.
        String s = raw.replace(";", ",").replace("|", ",");
        String[] parts = s.split(",");
        List<String> out = new ArrayList<>();

        for (String p : parts) {
            if (p == null) continue;

            String t = p.trim().toUpperCase(Locale.US);
            if (t.length() == 0) continue;

            out.add(t);
        }

        return out.toArray(new String[0]);
    }

    /**
     * At most one first-show timeout is pending; starting a new initial phase replaces it, and
     * completing the phase cancels it.
     */
    @Nullable
    private Runnable firstShowTimeout = null;

    // ========================= Ad area ================================

    /**
     * Ad area height hook; currently does nothing.
     */
    private void applyAdAreaHeight(int heightDp) {
    }

    /**
     * Close hook; currently does nothing.
     */
    private void closeBanner(boolean immediate) {
    }

    /**
     * Test/debug — snapshot pattern
     */
    List<BannerManager.BannerStep> debugGetPatternList() {
        // Returns a copy, so callers cannot change the live pattern.
        return new ArrayList<>(patternList);
    }

    /**
     * Test/debug — true if step is ready
     */
    boolean debugIsLoaded(BannerManager.BannerStep s) {
        // Same readiness tests as isStepEnabled, but the use flags and the "RU" gate are ignored.
        if (s == null) return false;

        try {
            switch (s.type) {
                case LEVELPLAY:
                    return (s.index == null) ? levelPlay.hasAnyReady() : levelPlay.isReady(s.index);

                case NATIVE:
                    return (s.index == null) ? admobNative.hasAny() : (admobNative.get(s.index) != null);

                case STANDARD:
                    return (s.index == null) ? admobBanner.hasAnyReady() : admobBanner.isReady(s.index);

                default:
                    return false;
            }
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Test/debug — start loading step immediately
     */
    void debugForceLoad(BannerManager.BannerStep s) {
        // Starts loads directly on the main handler, bypassing flags, gates, loadToken and the
        // scheduled marks. An index past the end is logged, and other errors are swallowed.
        if (s == null || !ActivityChecks.isAlive(activity)) return;

        main.post(() -> {
            try {
                switch (s.type) {
                    case LEVELPLAY:
                        if (s.index == null) {
                            for (int i = 0; i < adIds.levelPlayBanners.size(); i++) {
                                levelPlay.load(i, adIds.levelPlayBanners.get(i));
                            }
                        } else if (s.index < adIds.levelPlayBanners.size()) {
                            levelPlay.load(s.index, adIds.levelPlayBanners.get(s.index));
                        } else {
                            BannerLogger.w("debugForceLoad: LEVELPLAY index=" + s.index
                                    + " out of range size=" + adIds.levelPlayBanners.size());
                        }
                        break;

                    case NATIVE:
                        if (s.index == null) {
                            for (int i = 0; i < adIds.nativeBanners.size(); i++) {
                                admobNative.load(i, adIds.nativeBanners.get(i));
                            }
                        } else if (s.index < adIds.nativeBanners.size()) {
                            admobNative.load(s.index, adIds.nativeBanners.get(s.index));
                        } else {
                            BannerLogger.w("debugForceLoad: NATIVE index=" + s.index + " out of range");
                        }
                        break;

                    case STANDARD:
                        if (s.index == null) {
                            for (int i = 0; i < adIds.standardBanners.size(); i++) {
                                admobBanner.load(i, adIds.standardBanners.get(i), views.admobBannerView());
                            }
                        } else if (s.index < adIds.standardBanners.size()) {
                            admobBanner.load(s.index, adIds.standardBanners.get(s.index), views.admobBannerView());
                        } else {
                            BannerLogger.w("debugForceLoad: STANDARD index=" + s.index + " out of range");
                        }
                        break;

                    default:
                        break;
                }
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * Test/debug — attach loaded step to UI immediately
     */
    boolean debugForceShowStep(BannerManager.BannerStep s) {
        // Attaches the step's view directly. It skips the guard window, analytics and the no-ads
        // reset, and a null index means slot 0.
        if (s == null || !ActivityChecks.isAlive(activity)) return false;

        try {
            hideAllSlotsInternal(true);

            cross.hideOnly();
            cross.stop();

            crossPrimaryOnScreen = false;

            switch (s.type) {
                case LEVELPLAY: {
                    int idx = (s.index != null) ? s.index : 0;

                    if (!levelPlay.isReady(idx)) return false;
                    LevelPlayBannerAdView ad = levelPlay.get(idx);
                    if (ad == null) return false;

                    ViewGroup container = views.ironSourceBannerView();
                    ViewGroup buttonHolder = views.bottomBannerContainer();
                    if (container == null) return false;

                    if (ad.getParent() != container) {
                        if (ad.getParent() instanceof ViewGroup) ((ViewGroup) ad.getParent()).removeView(ad);

                        container.addView(ad);
                    }

                    container.setVisibility(View.VISIBLE);

                    if (buttonHolder != null) buttonHolder.setVisibility(View.VISIBLE);

                    currentShownView = ad;
                    currentShownKey = "LP_BANNER:" + idx;

                    String unit = (idx < adIds.levelPlayBanners.size()) ? adIds.levelPlayBanners.get(idx) : null;
                    setCurrentShownMeta("banner", "LevelPlay", unit);

                    anyNetworkBannerVisible = true;

                    notifyVisible(true);

                    closeBanner(false);

                    logShow("debugForce", s);
                    return true;
                }

                case NATIVE: {
                    int idx = (s.index != null) ? s.index : 0;

                    NativeAd ad = admobNative.get(idx);
                    if (ad == null) return false;

                    NativeAdView adView;

                    try {
                        adView = (NativeAdView) activity.getLayoutInflater()
                                .inflate(R.layout.admob_native_banner, null);
                    } catch (Error oom) {
                        BannerLogger.w("debugForceShowStep NATIVE OOM inflate");
                        return false;
                    } catch (Throwable t) {
                        return false;
                    }

                    try {
                        NativeAdViewPopulator.populate(ad, adView);
                    } catch (Throwable ignored) {
                    }

                    ViewGroup container = views.nativeBanner();
                    ViewGroup buttonHolder = views.bottomBannerContainer();
                    if (container == null) return false;

                    container.addView(adView);
                    container.setVisibility(View.VISIBLE);

                    if (buttonHolder != null) buttonHolder.setVisibility(View.VISIBLE);

                    currentShownView = adView;
                    // Here the native key carries the index, unlike in tryShowAdmobNative.
                    currentShownKey = "ADMOB_NATIVE:" + idx;

                    String unit = (idx < adIds.nativeBanners.size()) ? adIds.nativeBanners.get(idx) : null;
                    setCurrentShownMeta("native_banner", "AdMob", unit);

                    anyNetworkBannerVisible = true;

                    notifyVisible(true);

                    closeBanner(false);

                    logShow("debugForce", s);
                    return true;
                }

                case STANDARD: {
                    int idx = (s.index != null) ? s.index : 0;

                    if (!admobBanner.isReady(idx)) return false;

                    BannerAd bannerAd = admobBanner.getBannerAd(idx);
                    if (bannerAd == null) return false;

                    View view;

                    try {
                        view = bannerAd.getView(activity);
                    } catch (Throwable t) {
                        return false;
                    }

                    if (view == null) return false;

                    ViewGroup container = views.admobBannerView();
                    ViewGroup buttonHolder = views.bottomBannerContainer();
                    if (container == null) return false;

                    if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);

                    container.addView(view);

                    container.setVisibility(View.VISIBLE);

                    if (buttonHolder != null) buttonHolder.setVisibility(View.VISIBLE);

                    currentShownView = view;
                    currentShownKey = "ADMOB_STD:" + idx;

                    String unit = (idx < adIds.standardBanners.size()) ? adIds.standardBanners.get(idx) : null;
                    setCurrentShownMeta("banner", "AdMob", unit);

                    anyNetworkBannerVisible = true;

                    notifyVisible(true);

                    closeBanner(false);

                    logShow("debugForce", s);
                    return true;
                }

                default:
                    return false;
            }
        } catch (Throwable t) {
            BannerLogger.w("debugForceShowStep error", t);
            return false;
        }
    }

    /**
     * Sets both the preferred and the one-shot forced step, opens the flow and clears the debounce
     * so the next showBanner is not held back.
     */
    void debugSetForcedNext(@Nullable BannerManager.BannerStep s) {
        if (s == null) return;

        preferNextShow = s;
        debugForcedFirst = s;
        debugForcePersistent = false;

        allowAutoShowFlow = true;
        lastShowAttemptUptime = 0L;

        main.post(() -> {
            if (!ActivityChecks.isAlive(activity)) return;

            if (debugForceShowStep(s)) return;

            final int[] attempts = {0};
            final Runnable[] retry = new Runnable[1];

            retry[0] = () -> {
                if (!ActivityChecks.isAlive(activity)) return;

                attempts[0]++;

                if (debugForceShowStep(s)) return;

                // If the direct show fails, it retries every 500 ms for up to 24 attempts, about
                // 12 s, stopping at the first success.
                if (attempts[0] < 24) main.postDelayed(retry[0], 500L);
            };

            main.postDelayed(retry[0], 500L);
        });
    }

    boolean debugIsAnyBannerVisible() {
        // True when either a network banner or the cross banner is the current primary.
        return anyNetworkBannerVisible || crossPrimaryOnScreen;
    }

    @Nullable String debugCurrentShownKey() {
        return currentShownKey;
    }

    @Nullable String debugCurrentNetwork() {
        return currentShownNetwork;
    }

    @Nullable String debugCurrentFormat() {
        return currentShownAdFormat;
    }

    @Nullable String debugCurrentUnitId() {
        return currentShownAdUnitId;
    }

    @Nullable
    View debugGetViewForStep(BannerManager.BannerStep s) {
        if (s == null) return null;

        try {
            switch (s.type) {
                case LEVELPLAY: {
                    int idx = (s.index != null) ? s.index : 0;
                    return levelPlay.get(idx);
                }

                case NATIVE: {
                    int idx = (s.index != null) ? s.index : 0;
                    NativeAd ad = admobNative.get(idx);
                    if (ad == null) return null;

                    try {
                        // A new native view is inflated on each call and is not attached anywhere.
                        NativeAdView adView = (NativeAdView) LayoutInflater.from(activity)
                                .inflate(R.layout.admob_native_banner, null, false);
                        NativeAdViewPopulator.populate(ad, adView);
                        return adView;
                    } catch (Error oom) {
                        BannerLogger.w("debugGetViewForStep NATIVE OOM inflate");
                        return null;
                    } catch (Throwable t) {
                        return null;
                    }
                }

                case STANDARD: {
                    int idx = (s.index != null) ? s.index : 0;
                    BannerAd bannerAd = admobBanner.getBannerAd(idx);
                    if (bannerAd == null) return null;

                    try {
                        return bannerAd.getView(activity);
                    } catch (Throwable t) {
                        return null;
                    }
                }

                default:
                    return null;
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Lists the loaders holding ready ads regardless of flags or gates, e.g. "LevelPlay
     * AdMobBanner", or "none".
     */
    String debugLoadedSummary() {
        StringBuilder sb = new StringBuilder();

        if (levelPlay.hasAnyReady()) sb.append("LevelPlay ");
        if (admobNative.hasAny()) sb.append("AdMobNative ");
        if (admobBanner.hasAnyReady()) sb.append("AdMobBanner ");

        return sb.length() > 0 ? sb.toString().trim() : "none";
    }
}
