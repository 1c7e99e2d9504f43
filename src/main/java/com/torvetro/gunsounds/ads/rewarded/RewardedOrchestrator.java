/*
 * Coordinates one rewarded-ad attempt at a time across LevelPlay, AdMob, a native rewarded
 * provider and a cross-promo provider. showRewarded syncs remote config and country gates, claims
 * the `showing` flag, then walks the step pattern until a provider accepts a show. Provider
 * callbacks (shown, reward, closed, failed) and the open-guard abort all run through the `winner`
 * reference, so the first REAL or CROSS claim owns the attempt and later callbacks from the other
 * side are ignored. The attempt ends when `showing` is cleared, after which loads are re-primed on
 * a staggered schedule and the cached availability is recomputed. A separate debug path shows one
 * chosen type and index, and reports back by polling.
 */
package com.torvetro.gunsounds.ads.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.gameanalytics.sdk.GameAnalytics;
import com.torvetro.gunsounds.ads.AdIds;
import com.torvetro.gunsounds.ads.crosspromo.CrossPromoRewardedManager;
import com.torvetro.gunsounds.ads.interfaces.IAds;
import com.torvetro.gunsounds.ads.model.RewardedType;
import com.torvetro.gunsounds.ads.remoteconfig.RemoteRewardedConfig;
import com.torvetro.gunsounds.ads.utils.ActivityChecks;
import com.torvetro.gunsounds.ads.utils.FirebaseRevenueReporter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import util.CountryChecker;

final class RewardedOrchestrator implements RewardedPaidReporter {

    /**
     * Sets the manager first because updateCrossCountryGate treats a null manager as "not blocked"
     * and skips the country lookup. Cross enablement is then re-evaluated.
     */
    void setCrossRewarded(CrossPromoRewardedManager mgr) {
        ui.runOnMain(() -> {
            crossMgr = mgr;
            cross.setManager(mgr);
            updateCrossCountryGate();
            refreshCrossEnabled();
        });
    }

    /**
     * Any version reported by RemoteRewardedConfig other than -1 now counts as new, so the next
     * ensureRemoteConfigSynced reloads every remote field and the pattern, and resets the cursor.
     */
    void onRemoteConfigUpdated() {
        lastSeenRemoteVersion = -1L;
    }

    /**
     * Reloads every LevelPlay slot from the current contents of the shared levelPlayRewarded list,
     * so ids changed by updateAdIds are picked up.
     */
    void triggerLevelPlayReload() {
        ui.runOnMain(() -> levelPlay.forceReloadAllSlots(adIds.levelPlayRewarded));
    }

    void onForeground() {
        ui.runOnMain(() -> {
            levelPlay.onForeground();
            admob.onForeground();
        });
    }

    /**
     * Only the two real networks are retried here. The native and cross-promo providers are left
     * as they are.
     */
    void retryFailedRewardedNow() {
        ui.runOnMain(() -> {
            levelPlay.retryFailedNow();
            admob.retryFailedNow();
        });
    }

    /**
     * Returns a copy, so callers can neither change the live pattern nor see it change under them.
     */
    List<RewardedManager.RewardedStep> getPatternList() {
        return new java.util.ArrayList<>(patternList);
    }

    /**
     * Spacing added after each posted load in primeLoadsStaggered. The total delay grows by the
     * step's own amount, so later steps wait for all earlier ones.
     */
    private static final long PRIME_DELAY_LEVELPLAY_MS = 500L;
    private static final long PRIME_DELAY_ADMOB_MS = 1_000L;

    /**
     * Minimum uptime gap between remote-config syncs in a non-forced recomputeAvailability. A
     * forced recompute ignores it.
     */
    private static final long RC_SYNC_MIN_MS = 10_000L;
    /**
     * Off the main thread, isRewardedAdAvailable posts a recompute only if the last one is at
     * least this old. Example: last compute at 10_000, a call at 10_500 posts nothing, a call at
     * 10_900 posts one.
     */
    private static final long AVAIL_RECOMPUTE_MIN_MS = 900L;
    /**
     * Passed to RewardedUiGate together with LOAD_MUTE_EXTRA_MS. The open guard it arms ends in
     * onAbort when no side has won.
     */
    private static final long OPEN_GUARD_MS = 12_000L;
    private static final long PRIME_DELAY_NATIVE_MS = 500L;
    private static final long LOAD_MUTE_EXTRA_MS = 1_200L;

    /**
     * Which side owns the current attempt. It starts as NONE and moves only through tryWin's
     * compare-and-set, so exactly one of REAL or CROSS can claim an attempt until it is reset.
     */
    private enum AttemptWin {NONE, REAL, CROSS}

    /**
     * Carries the staggered load runnables. destroy clears every message on this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Held weakly so the orchestrator does not keep the activity reachable. Most entry points bail
     * out when ActivityChecks reports it dead.
     */
    private final WeakReference<Activity> activityRef;
    private final AdIds adIds;
    private final IAds iAds;

    /**
     * Build-time switches, combined with the remote flags in refreshProvidersEnabled. A false
     * value here keeps a network off whatever remote config says.
     */
    private final boolean buildAllowLevelPlay;
    private final boolean buildAllowAdmob;
    private final boolean buildAllowNative;

    private final RewardedUiGate ui;

    private final LevelPlayRewardedProvider levelPlay;
    private final AdmobRewardedProvider admob;
    private final NativeRewardedProvider nativeP;
    private final CrossPromoRewardedProvider cross;
    /**
     * A null value means no manager, and updateCrossCountryGate then clears the country block.
     */
    private volatile CrossPromoRewardedManager crossMgr;

    private final AtomicBoolean inited = new AtomicBoolean(false);
    /**
     * True from the compare-and-set in a show until a close, failure, abort or debug clean-up
     * clears it. While true, shouldDeferLoads suspends all priming.
     */
    private final AtomicBoolean showing = new AtomicBoolean(false);

    /**
     * Ensures iAds.onVideoRewarded fires at most once per attempt, even if both a reward and a
     * close-with-reward arrive. It is reset when an attempt starts.
     */
    private final AtomicBoolean rewardGranted = new AtomicBoolean(false);
    private final AtomicReference<AttemptWin> winner = new AtomicReference<>(AttemptWin.NONE);

    /**
     * Copy-on-write because show and prime take snapshot copies while ensureRemoteConfigSynced and
     * onCountryResolved replace or strip the contents.
     */
    private final CopyOnWriteArrayList<RewardedManager.RewardedStep> patternList = new CopyOnWriteArrayList<>();
    /**
     * Only advanced in ROUND_ROBIN mode. It is reset to 0 whenever the pattern or ad ids change,
     * so an index from an old list is never reused.
     */
    private volatile int patternCursor = 0;
    private volatile RewardedManager.CursorMode cursorMode = RewardedConfigDefaults.CURSOR_MODE;

    /**
     * Last remote-config version applied. ensureRemoteConfigSynced reloads only when the reported
     * version differs from this.
     */
    private volatile long lastSeenRemoteVersion = -1L;

    /**
     * Defaults until the first sync: only LevelPlay is allowed.
     */
    private volatile boolean rcAllowLevelPlay = true;
    private volatile boolean rcAllowAdmob = false;
    private volatile boolean rcAllowNative = false;

    private volatile boolean rcCrossEnabled = false;
    private volatile int rcCrossMaxShows = RewardedConfigDefaults.CROSS_MAX_SHOWS;

    /**
     * Country codes kept trimmed and upper-cased, as produced by toCountries.
     */
    private volatile String[] crossBlockedCountries = toCountries(RewardedConfigDefaults.CROSS_BLOCKED_COUNTRIES);
    private volatile boolean crossBlockedByCountry = false;

    /**
     * Cross shows counted in this session. It is reset by initInternal and destroy, and raised by
     * onShownCross.
     */
    private int sessionCrossShownCount = 0;

    /**
     * Cached result of the last availability computation. isRewardedAdAvailable returns it
     * directly when true.
     */
    private final AtomicBoolean availSnapshot = new AtomicBoolean(false);
    private final AtomicLong lastAvailComputeUptime = new AtomicLong(0L);
    /**
     * Uptime of the last remote sync done by recomputeAvailability, used against RC_SYNC_MIN_MS.
     */
    private volatile long lastRcSyncUptime = 0L;

    /**
     * Set when CountryChecker reports the user in "RU". While true, AdMob and native are disabled,
     * their id lists are cleared, their pattern steps are removed, and their readiness is ignored.
     */
    private volatile boolean ruHardGate = false;

    // Debug: pending callbacks
    private volatile Runnable debugPendingOnShown = null;

    /**
     * Wires all four providers to this orchestrator. The real networks share the shown, closed and
     * failed handlers, receive a reward callback tagged with the network name, and get `this` as
     * the revenue reporter and onAdReady as the readiness hook.
     */
    RewardedOrchestrator(
            Activity activity,
            AdIds adIds,
            IAds iAds,
            boolean buildAllowLevelPlay,
            boolean buildAllowAdmob,
            boolean buildAllowNative
    ) {
        this.activityRef = new WeakReference<>(activity);
        this.adIds = adIds;
        this.iAds = iAds;

        this.buildAllowLevelPlay = buildAllowLevelPlay;
        this.buildAllowAdmob = buildAllowAdmob;
        this.buildAllowNative = buildAllowNative;

        this.ui = new RewardedUiGate(activity, OPEN_GUARD_MS, LOAD_MUTE_EXTRA_MS);

        this.levelPlay = new LevelPlayRewardedProvider(
                activity,
                false,
                this::onShownReal,
                this::onClosedReal,
                this::onFailedReal,
                () -> onRewardReal("LevelPlay"),
                this,
                this::onAdReady
        );

        this.admob = new AdmobRewardedProvider(
                activity,
                adIds,
                false,
                this::onShownReal,
                this::onClosedReal,
                this::onFailedReal,
                () -> onRewardReal("AdMob"),
                this,
                this::onAdReady
        );

        // The native provider takes no close or fail handler. Its single completion callback
        // grants the reward and then closes the attempt as a REAL one.
        this.nativeP = new NativeRewardedProvider(
                activity,
                adIds,
                false,
                this::onShownReal,
                () -> {
                    onRewardReal("NativeFake");
                    onClosedReal();
                },
                this,
                this::onAdReady
        );

        this.cross = new CrossPromoRewardedProvider(
                activity,
                false,
                this::onShownCross,
                rewarded -> {
                    // The cross provider reports completion with a reward flag. The reward is
                    // granted only when the flag is true, while the close runs either way.
                    if (rewarded) onRewardCross();
                    onClosedCross();
                }
        );

        // Runs the country gate before building the fallback pattern, so under the RU gate the
        // fallback pattern is built without AdMob steps from the start.
        applyCountryHardGates();
        buildFallbackPattern();
    }

    /**
     * Queues initInternal through ui.runOnMain.
     */
    void init() {
        ui.runOnMain(this::initInternal);
    }

    private void initInternal() {
        Activity a = activityRef.get();
        if (!ActivityChecks.isAlive(a)) return;
        // One-shot per lifetime: only destroy sets `inited` back to false and allows a second
        // init.
        if (!inited.compareAndSet(false, true)) return;

        sessionCrossShownCount = 0;

        applyCountryHardGates();

        // Syncs remote config before gating and enabling, so the flags and pattern it loads are
        // what primeLoadsStaggered walks. Availability is then recomputed with force.
        ensureRemoteConfigSynced();
        updateCrossCountryGate();
        refreshProvidersEnabled();

        primeLoadsStaggered();
        recomputeAvailability(SystemClock.uptimeMillis(), true);
    }

    /**
     * Copies the new ids into the existing lists rather than replacing them. `adIds` is final and
     * the same object was handed to the AdMob and native providers at construction.
     */
    void updateAdIds(AdIds newAdIds, boolean reprime) {
        Activity a = activityRef.get();
        if (!ActivityChecks.isAlive(a)) return;

        ui.runOnMain(() -> {
            // Any throw during the copy is swallowed, and the rest of the update still runs.
            try {
                adIds.levelPlayRewarded.clear();
                adIds.levelPlayRewarded.addAll(newAdIds.levelPlayRewarded);

                adIds.standardRewarded.clear();
                adIds.standardRewarded.addAll(newAdIds.standardRewarded);

                adIds.nativeRewarded.clear();
                adIds.nativeRewarded.addAll(newAdIds.nativeRewarded);
            } catch (Throwable ignored) {
            }

            // Under the RU gate, the AdMob and native lists are emptied again after the copy, so
            // new ids cannot re-enable those networks.
            if (ruHardGate) {
                try {
                    adIds.standardRewarded.clear();
                } catch (Throwable ignored) {
                }
                try {
                    adIds.nativeRewarded.clear();
                } catch (Throwable ignored) {
                }
            }

            // The cursor restarts because step indices now point into the replaced lists.
            patternCursor = 0;

            if (reprime) primeLoadsStaggered();

            recomputeAvailability(SystemClock.uptimeMillis(), true);
        });
    }

    boolean isShowing() {
        return showing.get();
    }

    /**
     * On the main thread, recomputes synchronously. Elsewhere, it posts a throttled recompute and
     * reads the current snapshot. If the snapshot is false, it checks the real providers directly
     * and latches true on the first ready one. Cross readiness is counted only by
     * recomputeAvailability.
     */
    boolean isRewardedAdAvailable() {
        Activity a = activityRef.get();
        if (!ActivityChecks.isAlive(a)) return false;

        long now = SystemClock.uptimeMillis();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            recomputeAvailability(now, false);
        } else {
            if (now - lastAvailComputeUptime.get() >= AVAIL_RECOMPUTE_MIN_MS) {
                ui.runOnMain(() -> recomputeAvailability(SystemClock.uptimeMillis(), false));
            }
        }

        if (availSnapshot.get()) return true;

        boolean lp = levelPlay.hasAnyReady();
        boolean ad = !ruHardGate && admob.hasAnyReady();
        boolean nt = !ruHardGate && nativeP.hasAnyReady();
        boolean ready = lp || ad || nt;

        if (ready) {
            availSnapshot.set(true);
            return true;
        }

        return false;
    }

    /**
     * With a dead activity, the snapshot is forced to false. Otherwise remote config is synced at
     * most once per RC_SYNC_MIN_MS unless forced. Example: last sync at 5_000, a call at 12_000
     * skips it and a call at 15_000 runs it. The snapshot becomes the OR of the four providers,
     * with AdMob and native masked by the RU gate.
     */
    private void recomputeAvailability(long nowUptime, boolean force) {
        Activity a = activityRef.get();
        if (!ActivityChecks.isAlive(a)) {
            availSnapshot.set(false);
            lastAvailComputeUptime.set(nowUptime);
            return;
        }

        if (force || nowUptime - lastRcSyncUptime >= RC_SYNC_MIN_MS) {
            lastRcSyncUptime = nowUptime;
            ensureRemoteConfigSynced();
            updateCrossCountryGate();
            refreshProvidersEnabled();
        }

        boolean lp = levelPlay.hasAnyReady();
        boolean ad = !ruHardGate && admob.hasAnyReady();
        boolean nt = !ruHardGate && nativeP.hasAnyReady();
        boolean cr = cross.isEnabled() && cross.hasAnyReady();

        availSnapshot.set(lp || ad || nt || cr);
        lastAvailComputeUptime.set(nowUptime);
    }

    void showRewarded() {
        ui.runOnMain(this::showRewardedInternal);
    }

    /**
     * Syncs config before claiming `showing`, so a new remote pattern applies to this attempt. A
     * second call while an attempt is active returns silently at the compare-and-set.
     */
    private void showRewardedInternal() {
        Activity a = activityRef.get();
        if (!ActivityChecks.isAlive(a)) {
            return;
        }

        ensureRemoteConfigSynced();
        updateCrossCountryGate();
        refreshProvidersEnabled();

        if (!showing.compareAndSet(false, true)) return;

        winner.set(AttemptWin.NONE);
        rewardGranted.set(false);

        // Winner, reward flag, cross generation and show window are all reset before any step
        // runs. showStep later reads ui.getShowToken for this attempt.
        cross.bumpGen();
        ui.armShowWindow();

        recomputeAvailability(SystemClock.uptimeMillis(), true);

        // No inventory: `showing` is cleared before priming, because shouldDeferLoads refuses to
        // load while it is set. The caller is then told there is nothing to show.
        if (!availSnapshot.get()) {
            showing.set(false);
            ui.clearMute();
            primeLoadsStaggered();
            if (iAds != null) iAds.onNoFullscreenToShow();
            return;
        }

        // If no provider reports shown or rewarded in time, the guard calls onAbort, which does
        // nothing once a winner exists.
        ui.armOpenGuard(() -> onAbort("open-guard"));

        boolean shown = tryShowByPattern();
        // No step accepted the show, so the attempt is ended at once instead of waiting for the
        // guard.
        if (!shown) onAbort("not-shown");
    }

    /**
     * Each teardown is wrapped separately, so one throwing provider does not skip the others.
     * Clearing `inited` allows init to run again.
     */
    void destroy() {
        ui.runOnMain(() -> {
            try {
                levelPlay.destroy();
            } catch (Throwable ignored) {
            }
            try {
                admob.destroy();
            } catch (Throwable ignored) {
            }
            try {
                nativeP.destroy();
            } catch (Throwable ignored) {
            }
            try {
                cross.destroy();
            } catch (Throwable ignored) {
            }

            try {
                ui.destroy();
            } catch (Throwable ignored) {
            }

            // Drops staggered loads still queued on mainHandler, so none fire after teardown.
            mainHandler.removeCallbacksAndMessages(null);

            showing.set(false);
            rewardGranted.set(false);
            inited.set(false);
            winner.set(AttemptWin.NONE);

            sessionCrossShownCount = 0;
            availSnapshot.set(false);
            lastAvailComputeUptime.set(0L);
            lastRcSyncUptime = 0L;
        });
    }

    /**
     * Hooked into every real provider's readiness callback. The recompute is not forced, so it
     * also syncs remote config only when RC_SYNC_MIN_MS has passed.
     */
    private void onAdReady() {
        ui.runOnMain(() -> recomputeAvailability(SystemClock.uptimeMillis(), false));
    }

    private void onShownReal() {
        ui.runOnMain(() -> {
            // Ignored if CROSS already owns the attempt, or if REAL already claimed it, for
            // example through an earlier reward callback.
            if (!tryWin(AttemptWin.REAL)) return;

            cross.bumpGen();
            ui.cancelOpenGuard();

            // Delivers a debug onShown at most once, because the field is cleared before it runs.
            Runnable pending = debugPendingOnShown;
            debugPendingOnShown = null;
            debugSafeRun(pending);
        });
    }

    private void onShownCross() {
        ui.runOnMain(() -> {
            if (!tryWin(AttemptWin.CROSS)) return;

            // Counts the cross show and re-evaluates cross enablement through refreshCrossEnabled.
            incCrossShownSession();
            ui.cancelOpenGuard();
        });
    }

    private void onClosedReal() {
        ui.runOnMain(() -> {
            // Only the winning side may end the attempt. A close from a side that never won is
            // dropped.
            if (!isWinner(AttemptWin.REAL)) return;

            ui.cancelOpenGuard();
            showing.set(false);
            ui.clearMute();

            primeLoadsStaggered();
            recomputeAvailability(SystemClock.uptimeMillis(), false);
        });
    }

    private void onClosedCross() {
        ui.runOnMain(() -> {
            if (!isWinner(AttemptWin.CROSS)) return;

            ui.cancelOpenGuard();
            showing.set(false);
            ui.clearMute();

            primeLoadsStaggered();
            recomputeAvailability(SystemClock.uptimeMillis(), false);
        });
    }

    private void onFailedReal() {
        ui.runOnMain(() -> {
            // Dropped when no attempt is running or cross owns it. A failure after REAL has won,
            // or before anyone won, ends the attempt and reports no fullscreen.
            if (!showing.get()) return;
            if (isWinner(AttemptWin.CROSS)) return;

            ui.cancelOpenGuard();
            showing.set(false);
            ui.clearMute();

            primeLoadsStaggered();
            recomputeAvailability(SystemClock.uptimeMillis(), false);

            if (iAds != null) iAds.onNoFullscreenToShow();
        });
    }

    private void onRewardReal(String network) {
        ui.runOnMain(() -> {
            if (isWinner(AttemptWin.CROSS)) return;
            // A reward can arrive before the shown callback, so it may claim the win itself. If
            // CROSS already won, the reward is discarded.
            if (winner.get() == AttemptWin.NONE) {
                tryWin(AttemptWin.REAL);
            }
            if (!isWinner(AttemptWin.REAL)) return;

            // The compare-and-set guarantees a single onVideoRewarded per attempt, even when
            // several reward callbacks arrive.
            if (rewardGranted.compareAndSet(false, true)) {
                try {
                    if (iAds != null) iAds.onVideoRewarded();
                } catch (Throwable ignored) {
                }
            }
        });
    }

    private void onRewardCross() {
        ui.runOnMain(() -> {
            // Unlike onRewardReal there is no early exit on a REAL winner. The isWinner check
            // below rejects that case.
            if (winner.get() == AttemptWin.NONE) {
                tryWin(AttemptWin.CROSS);
            }
            if (!isWinner(AttemptWin.CROSS)) return;

            if (rewardGranted.compareAndSet(false, true)) {
                try {
                    if (iAds != null) iAds.onVideoRewarded();
                } catch (Throwable ignored) {
                }
            }
        });
    }

    private void onAbort(String reason) {
        ui.runOnMain(() -> {
            // An abort after any side has won is ignored. This lets a late open guard or a failed
            // step coexist with a show that did start.
            if (winner.get() != AttemptWin.NONE) return;

            ui.cancelOpenGuard();
            showing.set(false);
            ui.clearMute();

            primeLoadsStaggered();
            recomputeAvailability(SystemClock.uptimeMillis(), false);

            if (iAds != null) iAds.onNoFullscreenToShow();
        });
    }

    /**
     * Tries each step at most once per call, wrapping around from the start position. Example with
     * 3 steps in ROUND_ROBIN and a cursor of 2: positions 2, 0, 1 are tried. If position 0 shows,
     * the cursor becomes 1. In LINEAR mode it always starts at 0 and the cursor is left alone.
     */
    private boolean tryShowByPattern() {
        List<RewardedManager.RewardedStep> steps = new ArrayList<>(patternList);
        if (steps.isEmpty()) return false;

        final int n = steps.size();

        // LINEAR: uvek počinje od indexa 0 (fixni redosled)
        // ROUND_ROBIN: nastavlja od gde je stao (patternCursor)
        int startCursor = (cursorMode == RewardedManager.CursorMode.ROUND_ROBIN) ? (patternCursor % n) : 0;

        for (int k = 0; k < n; k++) {
            int pos = (startCursor + k) % n;
            RewardedManager.RewardedStep step = steps.get(pos);

            if (!isStepOperable(step)) continue;

            boolean shown = showStep(step);
            if (!shown) continue;

            // ROUND_ROBIN: sledeći put počinje od sledećeg koraka
            // LINEAR: restart radi uvek od pos=0 pri sledećem pozivu
            if (cursorMode == RewardedManager.CursorMode.ROUND_ROBIN) {
                patternCursor = (pos + 1) % n;
            }
            return true;
        }

        return false;
    }

    /**
     * Proverava da li korak moze odmah da se prikaze.
     */
    private boolean isStepOperable(RewardedManager.RewardedStep step) {
        if (step == null) return false;

        switch (step.type) {
            case LEVELPLAY:
                if (!levelPlay.isEnabled()) return false;
                if (step.index == null) return levelPlay.hasAnyReady();
                return step.index >= 0
                        && step.index < adIds.levelPlayRewarded.size()
                        && levelPlay.canAttempt(step.index);

            case VIDEO:
                // Under the RU gate, AdMob and native steps are rejected even if their provider
                // reports itself enabled.
                if (ruHardGate) return false;
                if (!admob.isEnabled()) return false;
                if (step.index == null) return admob.hasAnyReady();
                return step.index >= 0
                        && step.index < adIds.standardRewarded.size()
                        && admob.canAttempt(step.index);

            case NATIVE:
                if (ruHardGate) return false;
                if (!nativeP.isEnabled()) return false;
                if (step.index == null) return nativeP.hasAnyReady();
                return step.index >= 0
                        && step.index < adIds.nativeRewarded.size()
                        && nativeP.canAttempt(step.index);

            case CROSS_PROMO:
                return cross.isEnabled() && cross.hasAnyReady();

            default:
                return false;
        }
    }

    private boolean showStep(RewardedManager.RewardedStep step) {
        // Reads the token once and passes the step's index through as given, including null. Cross
        // always receives null.
        long gen = ui.getShowToken();

        switch (step.type) {
            case LEVELPLAY:
                return levelPlay.show(step.index, gen);
            case VIDEO:
                return admob.show(step.index, gen);
            case NATIVE:
                return nativeP.show(step.index, gen);
            case CROSS_PROMO:
                return cross.show(null, gen);
            default:
                return false;
        }
    }

    /**
     * Skipped entirely while a show runs or loads are muted. An empty pattern falls back to
     * primeFallbackDirect. Enabled checks happen when scheduling, and each posted runnable
     * re-checks deferral when it runs, since a show may have started meanwhile.
     */
    private void primeLoadsStaggered() {
        Activity a = activityRef.get();
        if (!ActivityChecks.isAlive(a)) return;
        if (shouldDeferLoads()) return;

        refreshProvidersEnabled();

        List<RewardedManager.RewardedStep> steps = new ArrayList<>(patternList);
        if (steps.isEmpty()) {
            primeFallbackDirect();
            return;
        }

        // Dedup keys: LevelPlay loads all slots once, while AdMob and native dedupe per index,
        // with "*" for null. Example: [LEVELPLAY, VIDEO 0, VIDEO 0, NATIVE null] posts the
        // LevelPlay load at 0 ms, VID:0 at 500 ms and NAT:* at 1500 ms, and skips the duplicate.
        Set<String> seen = new HashSet<>();
        long delay = 0L;

        for (RewardedManager.RewardedStep s : steps) {
            if (s == null || s.type == null) continue;

            switch (s.type) {
                case LEVELPLAY:
                    if (!levelPlay.isEnabled()) continue;
                    if (!seen.add("LP:ALL")) continue;
                    mainHandler.postDelayed(() -> {
                        if (!shouldDeferLoads()) levelPlay.loadAllIfNeeded(adIds.levelPlayRewarded);
                    }, delay);
                    delay += PRIME_DELAY_LEVELPLAY_MS;
                    break;

                case VIDEO:
                    if (ruHardGate) continue;
                    if (!admob.isEnabled()) continue;
                    if (!seen.add(s.index != null ? ("VID:" + s.index) : "VID:*")) continue;
                    final Integer vi = s.index;
                    mainHandler.postDelayed(() -> {
                        if (!shouldDeferLoads()) admob.loadIfNeeded(vi);
                    }, delay);
                    delay += PRIME_DELAY_ADMOB_MS;
                    break;

                case NATIVE:
                    if (ruHardGate) continue;
                    if (!nativeP.isEnabled()) continue;
                    if (!seen.add(s.index != null ? ("NAT:" + s.index) : "NAT:*")) continue;
                    final Integer ni = s.index;
                    mainHandler.postDelayed(() -> {
                        if (!shouldDeferLoads()) nativeP.loadIfNeeded(ni);
                    }, delay);
                    delay += PRIME_DELAY_NATIVE_MS;
                    break;

                case CROSS_PROMO:
                    if (!cross.isEnabled()) continue;
                    // Cross loads run immediately and add no delay.
                    cross.loadIfNeeded(null);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Fixed schedule used when the pattern is empty: LevelPlay at 0 ms, AdMob at 500 ms, native at
     * 1500 ms. Enablement and the RU gate are checked when each runs, not when it is posted.
     */
    private void primeFallbackDirect() {
        mainHandler.postDelayed(() -> {
            if (!shouldDeferLoads() && levelPlay.isEnabled()) {
                levelPlay.loadAllIfNeeded(adIds.levelPlayRewarded);
            }
        }, 0L);
        mainHandler.postDelayed(() -> {
            if (!shouldDeferLoads() && !ruHardGate && admob.isEnabled()) admob.loadIfNeeded(null);
        }, PRIME_DELAY_ADMOB_MS / 2);
        mainHandler.postDelayed(() -> {
            if (!shouldDeferLoads() && !ruHardGate && nativeP.isEnabled()) nativeP.loadIfNeeded(null);
        }, PRIME_DELAY_ADMOB_MS * 3 / 2);
        if (cross.isEnabled()) cross.loadIfNeeded(null);
    }

    /**
     * The mute deadline is compared with wall-clock time, while the availability throttles in this
     * class use uptime.
     */
    private boolean shouldDeferLoads() {
        return showing.get() || System.currentTimeMillis() < ui.getLoadMuteUntil();
    }

    /**
     * A lookup failure counts as "not RU". The gate can be switched off here as well as on, since
     * it is overwritten on each call. When it is on, the AdMob and native id lists are emptied.
     */
    private void applyCountryHardGates() {
        Activity a = activityRef.get();
        if (!ActivityChecks.isAlive(a)) return;

        boolean ru;
        try {
            ru = CountryChecker.isUserInAnyOf(a, "RU");
        } catch (Throwable t) {
            ru = false;
        }

        ruHardGate = ru;

        if (ruHardGate) {
            try {
                adIds.standardRewarded.clear();
            } catch (Throwable ignored) {
            }
            try {
                adIds.nativeRewarded.clear();
            } catch (Throwable ignored) {
            }
        }
    }

    private void ensureRemoteConfigSynced() {
        try {
            long v = RemoteRewardedConfig.getVersion();
            // Stored before reading the fields. A throw later in this body leaves the partially
            // applied state in place until the version changes or onRemoteConfigUpdated resets it.
            if (v == lastSeenRemoteVersion) return;
            lastSeenRemoteVersion = v;

            rcAllowLevelPlay = RemoteRewardedConfig.isAllowLevelPlay();
            rcAllowAdmob = RemoteRewardedConfig.isAllowAdmob();
            rcAllowNative = RemoteRewardedConfig.isAllowNative();

            List<String> cc = RemoteRewardedConfig.getCrossBlockedCountries();
            // A missing or empty remote list falls back to the default blocked countries, so the
            // list is never left empty by a blank remote value.
            crossBlockedCountries = (cc == null || cc.isEmpty())
                    ? toCountries(RewardedConfigDefaults.CROSS_BLOCKED_COUNTRIES)
                    : toCountries(cc);

            rcCrossEnabled = RemoteRewardedConfig.isCrossModeEnabledRemote();
            rcCrossMaxShows = RemoteRewardedConfig.getCrossMaxShows();
            // A negative max is clamped to 0, and isUnderCrossMaxLimit treats 0 as no cross shows
            // allowed.
            if (rcCrossMaxShows < 0) rcCrossMaxShows = 0;

            RewardedManager.CursorMode cm = RemoteRewardedConfig.getCursorMode();
            cursorMode = cm != null ? cm : RewardedConfigDefaults.CURSOR_MODE;

            List<RewardedManager.RewardedStep> rcPattern = RemoteRewardedConfig.getPattern();

            // The live pattern is replaced wholesale. A remote pattern with no steps uses the same
            // fallback as the constructor.
            patternList.clear();

            if (rcPattern != null && !rcPattern.isEmpty()) {
                patternList.addAll(rcPattern);
                StringBuilder sb = new StringBuilder();
                sb.append("RWD RC_PATTERN source=remote steps=");
                for (RewardedManager.RewardedStep st : patternList) {
                    sb.append(st).append(" ");
                }
                Log.i("RWD", sb.toString());
            } else {
                patternList.addAll(RewardedPattern.fallbackForSpecific(safeStr("gunSounds")));

                StringBuilder sb = new StringBuilder();
                sb.append("RWD RC_PATTERN source=fallback steps=");
                for (RewardedManager.RewardedStep st : patternList) {
                    sb.append(st).append(" ");
                }
                Log.i("RWD", sb.toString());
            }

            updateCrossCountryGate();
            refreshProvidersEnabled();

            // Re-applied after every reload, since a remote pattern can contain AdMob steps again.
            if (ruHardGate) {
                RewardedPattern.removeAdmobSteps(patternList);
            }

            patternCursor = 0;

        } catch (Throwable ignored) {
        }
    }

    /**
     * Each network is on only when both its build flag and remote flag are true. AdMob and native
     * are also forced off by the RU gate. Example: buildAllowAdmob true, rcAllowAdmob true, RU
     * gated gives AdMob off.
     */
    private void refreshProvidersEnabled() {
        boolean eLp = buildAllowLevelPlay && rcAllowLevelPlay;
        boolean eAd = !ruHardGate && buildAllowAdmob && rcAllowAdmob;
        boolean eNt = !ruHardGate && buildAllowNative && rcAllowNative;

        boolean eCr = isCrossAllowed();

        levelPlay.setEnabled(eLp);
        admob.setEnabled(eAd);
        nativeP.setEnabled(eNt);
        cross.setEnabled(eCr);
    }

    /**
     * Updates only the cross provider. It is used after a manager change and after each counted
     * cross show.
     */
    private void refreshCrossEnabled() {
        cross.setEnabled(isCrossAllowed());
    }

    /**
     * One-way: if the gate is already on, nothing happens. Otherwise the country is checked again,
     * and only a newly set gate disables the affected providers, strips their steps, resets the
     * cursor and recomputes availability.
     */
    void onCountryResolved() {
        ui.runOnMain(() -> {
            if (ruHardGate) return;

            applyCountryHardGates();
            if (!ruHardGate) return;

            refreshProvidersEnabled();

            RewardedPattern.removeAdmobSteps(patternList);

            patternCursor = 0;

            recomputeAvailability(SystemClock.uptimeMillis(), false);

            Log.i("RWD", "RU potvrdjen IP-om -> AdMob koraci uklonjeni");
        });
    }

    /**
     * No manager means not blocked. A dead activity keeps the previous value, and a checker
     * failure counts as not blocked.
     */
    private void updateCrossCountryGate() {
        if (crossMgr == null) {
            crossBlockedByCountry = false;
            return;
        }

        Activity a = activityRef.get();
        if (!ActivityChecks.isAlive(a)) return;

        boolean blocked;
        try {
            blocked = CountryChecker.isUserInAnyOf(a, crossBlockedCountries);
        } catch (Throwable t) {
            blocked = false;
        }

        crossBlockedByCountry = blocked;
    }

    private boolean isCrossAllowed() {
        return false;
    }

    private boolean isUnderCrossMaxLimit() {
        return rcCrossMaxShows > 0 && sessionCrossShownCount < rcCrossMaxShows;
    }

    /**
     * Saturates instead of wrapping: once the count is at Integer.MAX_VALUE, the increment
     * overflows negative and is clamped back to MAX_VALUE.
     */
    private void incCrossShownSession() {
        int newVal = sessionCrossShownCount + 1;
        if (newVal < 0) newVal = Integer.MAX_VALUE;
        sessionCrossShownCount = newVal;
        refreshCrossEnabled();
    }

    /**
     * Pattern used from construction until the first remote sync replaces it.
     */
    private void buildFallbackPattern() {
        patternList.clear();
        patternList.addAll(RewardedPattern.fallbackForSpecific(safeStr("gunSounds")));
        if (ruHardGate) RewardedPattern.removeAdmobSteps(patternList);
        patternCursor = 0;
    }

    /**
     * NONE or null never wins. Otherwise only the first caller since the last reset succeeds.
     */
    private boolean tryWin(AttemptWin w) {
        if (w == null || w == AttemptWin.NONE) return false;
        return winner.compareAndSet(AttemptWin.NONE, w);
    }

    private boolean isWinner(AttemptWin w) {
        return winner.get() == w;
    }

    /**
     * Forwarduje revenue event u FirebaseRevenueReporter.
     * Poziva se iz providera koji prosleduju this kao RewardedPaidReporter.
     */
    @Override
    public void onPaid(String network, String currencyCode, double value, String adUnitId) {
        // Non-positive values are dropped. A missing network becomes "unknown" and a missing
        // currency becomes "USD", and the value is passed on unchanged.
        if (value <= 0) return;

        final String n = (network != null && !network.isEmpty()) ? network : "unknown";
        final String c = (currencyCode != null && !currencyCode.isEmpty()) ? currencyCode : "USD";

        // The application context comes from the activity, so a revenue event arriving after the
        // activity is gone is dropped.
        Activity a = activityRef.get();
        if (!ActivityChecks.isAlive(a)) return;

        try {
            String platform = resolvePlatformName(n);
            FirebaseRevenueReporter.reportAdImpression(
                    a.getApplicationContext(),
                    platform,
                    n,
                    "REWARDED",
                    adUnitId,
                    c,
                    value
            );

        } catch (Throwable t) {
            // Non-fatal
        }
    }

    /**
     * Case-insensitive substring match. Example: "AdMob_Bidding" maps to "AdMob", "IronSource" to
     * "ironSource", and anything else, including the "unknown" passed by onPaid, to "unknown".
     */
    private static String resolvePlatformName(String network) {
        if (network == null) return "unknown";
        String lower = network.toLowerCase(java.util.Locale.US);
        if (lower.contains("admob") || lower.contains("google")) return "AdMob";
        if (lower.contains("levelplay") || lower.contains("ironsource")) return "ironSource";
        return "unknown";
    }

    // ═════════════════════════════════════════════════════════════
    //  DEBUG: Specific rewarded show by type + index
    // ═════════════════════════════════════════════════════════════

    void showDebugSpecific(
            RewardedType type,
            Integer index,
            Activity callerActivity,
            Runnable onRequested,
            Runnable onShown,
            Runnable onRewarded,
            Runnable onDismissed
    ) {
        // Everything below runs through ui.runOnMain. A dead activity reports onDismissed
        // immediately.
        ui.runOnMain(() -> {
            Activity a = activityRef.get();
            if (!ActivityChecks.isAlive(a)) {
                debugSafeRun(onDismissed);
                return;
            }

            // Provideri moraju biti enabled ovde — debug preskače normalne gejtove.
            switch (type) {
                case LEVELPLAY:
                    // Providers enabled here stay enabled until the next refreshProvidersEnabled
                    // resets them from the flags. Other types load nothing, so they never become
                    // ready and end in onDismissed at the deadline.
                    levelPlay.setEnabled(true);
                    levelPlay.loadAllIfNeeded(adIds.levelPlayRewarded);
                    break;
                case VIDEO:
                    admob.setEnabled(true);
                    admob.debugLoadIfNeeded(index);
                    break;
                case NATIVE:
                    nativeP.setEnabled(true);
                    nativeP.loadIfNeeded(index);
                    break;
                default:
                    break;
            }

            debugSafeRun(onRequested);

            // The 15 s wall-clock deadline covers both waiting for a load and waiting for another
            // attempt to finish. One-element arrays let the anonymous runnables update shared
            // state.
            final long deadline = System.currentTimeMillis() + 15_000L;
            final boolean[] done = {false};
            final long[] lastLoadRetry = {System.currentTimeMillis()};
            final android.os.Handler poll = new android.os.Handler(android.os.Looper.getMainLooper());

            // Polls every 400 ms. Example: a request at t=0 that is still not ready is reloaded at
            // the first poll after 2 s has passed, about t=2400 ms, and again roughly every 2.4 s
            // after that, until ready or 15 s.
            poll.post(new Runnable() {
                @Override
                public void run() {
                    if (done[0]) return;

                    // ── Provjeri da li je target iz type + index učitan ──────────────
                    boolean ready = debugIsAdLoaded(type, index);

                    if (!ready && System.currentTimeMillis() < deadline) {
                        // Ponovi load svake 2s dok se ne učita ili ne istekne rok.
                        if (System.currentTimeMillis() - lastLoadRetry[0] > 2_000L) {
                            lastLoadRetry[0] = System.currentTimeMillis();
                            switch (type) {
                                case LEVELPLAY:
                                    levelPlay.loadAllIfNeeded(adIds.levelPlayRewarded);
                                    break;
                                case VIDEO:
                                    admob.debugLoadIfNeeded(index);
                                    break;
                                case NATIVE:
                                    nativeP.setEnabled(true);
                                    nativeP.loadIfNeeded(index);
                                    break;
                                default:
                                    break;
                            }
                        }
                        poll.postDelayed(this, 400L);
                        return;
                    }

                    // Timeout bez load-a → odmah nazad
                    if (!ready) {
                        done[0] = true;
                        debugSafeRun(onDismissed);
                        return;
                    }

                    // Another attempt owns `showing`, so the poll retries every 500 ms until the
                    // deadline and otherwise gives up with onDismissed.
                    if (!showing.compareAndSet(false, true)) {
                        // Neki drugi pozivalac zauzeo — sačekaj dok se oslobodi
                        if (System.currentTimeMillis() < deadline) {
                            poll.postDelayed(this, 500L);
                        } else {
                            done[0] = true;
                            debugSafeRun(onDismissed);
                        }
                        return;
                    }

                    // Marked done before showing, so this poll never starts a second show.
                    done[0] = true;

                    // ── Pokreni show ────────────────────────────────────────────────
                    winner.set(AttemptWin.NONE);
                    rewardGranted.set(false);
                    cross.bumpGen();
                    ui.armShowWindow();

                    // The provider's shown callback reaches onShownReal, which runs this once REAL
                    // wins.
                    debugPendingOnShown = () -> debugSafeRun(onShown);

                    final long gen = ui.getShowToken();
                    boolean shown = false;
                    switch (type) {
                        case LEVELPLAY:
                            if (levelPlay.debugCanAttempt(index)) {
                                shown = levelPlay.show(index, gen);
                            }
                            break;
                        case VIDEO:
                            if (admob.debugCanAttempt(index)) {
                                shown = admob.debugShow(index, gen);
                            }
                            break;
                        case NATIVE:
                            // The native debug show claims the REAL win here directly and delivers
                            // the pending onShown itself after 400 ms.
                            if (nativeP.debugCanAttempt(index)) {
                                shown = nativeP.debugShow(index, callerActivity);
                                if (shown) {
                                    tryWin(AttemptWin.REAL);
                                    ui.cancelOpenGuard();
                                    new android.os.Handler(android.os.Looper.getMainLooper())
                                            .postDelayed(() -> {
                                                Runnable pending = debugPendingOnShown;
                                                debugPendingOnShown = null;
                                                debugSafeRun(pending);
                                            }, 400L);
                                }
                            }
                            break;
                        default:
                            shown = false;
                            break;
                    }

                    // Nothing was shown, so the attempt state is rolled back and the caller is
                    // dismissed.
                    if (!shown) {
                        debugPendingOnShown = null;
                        showing.set(false);
                        ui.clearMute();
                        debugSafeRun(onDismissed);
                        return;
                    }

                    // As in onAbort, the guard does nothing once a winner exists.
                    ui.armOpenGuard(() -> {
                        if (winner.get() != AttemptWin.NONE) return;
                        debugPendingOnShown = null;
                        showing.set(false);
                        ui.clearMute();
                        debugSafeRun(onDismissed);
                    });

                    // Polls `showing` every 200 ms. The first time it is false, whichever path
                    // cleared it, onRewarded fires if a reward was granted, followed by
                    // onDismissed.
                    final boolean[] dismissFired = {false};
                    final android.os.Handler dismissPoll = new android.os.Handler(android.os.Looper.getMainLooper());
                    dismissPoll.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (dismissFired[0]) return;
                            if (!showing.get()) {
                                dismissFired[0] = true;
                                debugPendingOnShown = null;
                                if (rewardGranted.get() && onRewarded != null) {
                                    debugSafeRun(onRewarded);
                                }
                                debugSafeRun(onDismissed);
                            } else {
                                dismissPoll.postDelayed(this, 200L);
                            }
                        }
                    }, 200L);
                }
            });
        });
    }

    /**
     * Provjerava učitanost na osnovu {@link RewardedType} i indexa.
     */
    boolean debugIsAdLoaded(RewardedType type, Integer index) {
        try {
            switch (type) {
                case LEVELPLAY:
                    return levelPlay.debugCanAttempt(index);
                case VIDEO:
                    return admob.debugCanAttempt(index);
                case NATIVE:
                    return nativeP.debugCanAttempt(index);
                default:
                    return false;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Null runnables are skipped and exceptions from caller callbacks are swallowed, so they
     * cannot break the show flow.
     */
    private static void debugSafeRun(Runnable r) {
        if (r == null) return;
        try {
            r.run();
        } catch (Throwable ignored) {
        }
    }

    private static final String TAG_ANALYTICS = "AdManagerAnalytics";

    private void sendAnalytics(String event) {
        sendAnalytics(event, null);
    }

    /**
     * A non-empty parameter is appended with an underscore. Example: "show" with "lp" sends
     * "show_lp". The event is logged whether or not GameAnalytics throws.
     */
    private void sendAnalytics(String event, String parameter) {
        if (parameter != null && !parameter.isEmpty()) event = event + "_" + parameter;
        try {
            GameAnalytics.addDesignEvent(event);
        } catch (Throwable t) {
            Log.w(TAG_ANALYTICS, "GA: " + t);
        }
        Log.e(TAG_ANALYTICS, "Rewarded: " + event);
    }

    /**
     * Null becomes the empty string, and anything else is trimmed.
     */
    private static String safeStr(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * A null list gives an empty array. Null and blank entries are skipped and the rest are
     * trimmed and upper-cased with Locale.US. Example: [" de ", null, ""] gives ["DE"].
     */
    private static String[] toCountries(List<String> list) {
        if (list == null) return new String[0];
        ArrayList<String> out = new ArrayList<>();
        for (String s : list) {
            if (s == null) continue;
            String t = s.trim().toUpperCase(Locale.US);
            if (!t.isEmpty()) out.add(t);
        }
        return out.toArray(new String[0]);
    }
}
