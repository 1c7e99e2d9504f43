/*
 * Decides, on each request, whether an interstitial may be shown and which source shows it,
 * walking a configurable pattern of LevelPlay, AdMob, native and cross-promo steps. A request
 * passes liveness, mute, warmup, network and cooldown gates, claims the showing flag, bumps an
 * attempt token and schedules the first usable step behind a loading lead, guarded by open and
 * overlay timeouts. Provider callbacks, cross-promo callbacks and the timeouts race for one winner
 * per attempt, and only the winner finishes it, restarts cooldown and re-primes loads. Remote
 * config is resynced by version, and the "RU" country gate strips AdMob and native units.
 */
package com.torvetro.gunsounds.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.gameanalytics.sdk.GameAnalytics;
import com.torvetro.gunsounds.AppClass;
import com.torvetro.gunsounds.ads.AdIds;
import com.torvetro.gunsounds.ads.SessionInfo;
import com.torvetro.gunsounds.ads.crosspromo.CrossPromoInterstitialManager;
import com.torvetro.gunsounds.ads.interfaces.IAds;
import com.torvetro.gunsounds.ads.model.InterstitialType;
import com.torvetro.gunsounds.ads.remoteconfig.RemoteInterstitialConfig;
import com.torvetro.gunsounds.ads.utils.ActivityChecks;
import com.torvetro.gunsounds.ads.utils.FirebaseRevenueReporter;
import com.torvetro.gunsounds.ads.utils.GARevenueReporter;
import com.torvetro.gunsounds.util.Ev;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import util.CountryChecker;
import util.NetworkMonitor;

/**
 * Provider callbacks and delayed runnables touch the shared state below, so cross-thread fields
 * are atomic or volatile, and the callbacks hop onto the main thread through overlay.runOnMain or
 * postUI before they act.
 */
final class InterstitialOrchestrator {

    /**
     * If showing is still set this long after the overlay last armed a show, the next
     * showInterstitial call resets the attempt as failed instead of only returning. For example,
     * 7000 ms since arm exceeds 6800 and triggers the reset.
     */
    private static final long STUCK_SHOWING_BREAK_MS = 6800;

    // ====== Delays
    private static final long PRIME_DELAY_LEVELPLAY_MS = 500;
    /**
     * Spacing added after each loadable step when primeAllInitialStaggered schedules loads, picked
     * per step type by microDelayFor.
     */
    private static final long PRIME_DELAY_STANDARD_MS  = 1000;
    private static final long PRIME_DELAY_NATIVE_MS    = 500;
    private static final long PRIME_DELAY_XP_MS        = 80;

    /**
     * The first three values are handed to OverlayController. LOADING_LEAD_MS delays every real
     * show after it is scheduled, and the throttle values are passed to the providers'
     * loadIfNeeded calls.
     */
    private static final long OPEN_GUARD_MS                = 6_000;
    private static final long LOADING_LEAD_MS              = 1_500L;
    private static final long TOPUP_THROTTLE_MS           = 4_000L;
    private static final long NATIVE_INDEX_THROTTLE_MS    = 2_500L;
    private static final long NATIVE_TOPUP_THROTTLE_MS    = 2_500L;
    private static final long OVERLAY_TIMEOUT_MS           = 4_000L;
    private static final long OVERLAY_HIDE_AFTER_SHOW_MS   = 40L;
    /**
     * backoffFor returns this for a null step and for cross-promo steps, since only the three real
     * types have their own throttle.
     */
    private static final int  STRONGER_BACKOFF_MS_DEFAULT  = 2000;

    private static final String KEY_FIRST_ENTRY_DONE = "first_entry_done";
    private static final String PREFS_NAME_GLOBAL = "interstitial_mgr_prefs";

    private static final String EV_INT_SHOWN     = "IntShowSuccessfully";
    private static final String EV_CROSS_INT_SHOWN = "CrossIntShownSuccessfully";
    private static final String EV_XPROMO_CLOSED = "InterstitialClosedCross";

    // ===== Cross-promo sessions gate
    private static final long  CROSS_PROMO_NO_ADS_DELAY_MS = 3 * 60 * 1000L;
    /**
     * Cross-promo is allowed only once 180000 ms (3 × 60 × 1000) have passed since this
     * orchestrator was built. It is also allowed only while fewer than this many cross shows
     * happened this session. tryShowCrossPromo additionally checks the remote max-shows limit.
     */
    private static final int   CROSS_PROMO_MAX_PER_SESSION = 1;

    // ===== Dependencies
    private final Activity    activity;
    /**
     * Private application-context preferences; only markFirstEntryDone writes to them.
     */
    private final SharedPreferences prefs;
    private final AdIds       adIds;
    private final IAds        iAds;
    /**
     * Build-time allowances; isAllowLevelPlayEffective and isAllowStandardEffective AND them with
     * the remote gates.
     */
    private final boolean     buildAllowLevelPlay;
    private final boolean     buildAllowStandard;

    // ===== Overlay (externo)
    private Runnable showOverlayCb, hideOverlayCb;

    // ===== Podkomponente
    private final OverlayController        overlay;
    /**
     * Owns warmup and cooldown timing, measured from sessionStartMs; its windows are replaced on
     * every remote-config sync.
     */
    private final CooldownPolicy           cooldown;
    private final LevelPlayProvider        levelPlayProvider;
    private final AdmobInterstitialProvider admobInterstitialProvider;
    private final NativeInterstitialProvider nativeInterstitialProvider;

    // ===== RC gates
    private volatile boolean rcAllowLevelPlay = true;
    /**
     * Both stay true until the first remote sync writes them; they gate loading and showing of
     * their providers.
     */
    private volatile boolean rcAllowStandard  = true;

    // ===== Pattern
    private final CopyOnWriteArrayList<InterstitialManager.InterstitialStep> patternList = new CopyOnWriteArrayList<>();
    /**
     * In ROUND_ROBIN mode, the start index is moved to one past the step that was scheduled. It is
     * reset to 0 whenever the pattern or the ad ID lists change.
     */
    private final AtomicInteger patternCursor = new AtomicInteger(0);
    private volatile InterstitialManager.CursorMode cursorMode = InterstitialConfigDefaults.CURSOR_MODE;

    // ===== Showing state & attempt lifecycle
    private final AtomicBoolean showing = new AtomicBoolean(false);
    /**
     * Claimed by compare-and-set in tryShowCrossPromo so only one cross show can be in flight. It
     * is released on failure, on close, or when a real ad wins.
     */
    private final AtomicBoolean crossInFlight = new AtomicBoolean(false);
    /**
     * Incremented once per attempt. Delayed runnables capture the value and bail through
     * isAttemptAlive if it has changed, so a late timer from an earlier attempt cannot act on the
     * current one.
     */
    private final AtomicLong    attemptToken    = new AtomicLong(0);
    /**
     * The first of REAL or CROSS to move this away from NONE owns the attempt. Later shown or
     * timeout paths see a non-NONE value and stand down; it is reset to NONE at the start of each
     * attempt.
     */
    private final AtomicReference<AttemptWin> attemptWinner = new AtomicReference<>(AttemptWin.NONE);

    /**
     * Set only after a provider's show call returned true, so onRealFailed can ignore failures
     * from units other than the one being shown.
     */
    private volatile InterstitialType inShowType = null;
    private volatile Integer          inShowIdx  = null;

    // ===== Cross promo state
    private CrossPromoInterstitialManager crossPromo;
    /**
     * Starts from the defaults, normalized through joinCountries and parseCountryList, and is
     * replaced on every remote sync.
     */
    private String[] crossPromoBlockedCountries = parseCountryList(joinCountries(InterstitialConfigDefaults.CROSS_BLOCKED_COUNTRIES));
    private volatile boolean crossPromoBlockedByCountry = false;

    // ===== Session
    private final long sessionStartMs = System.currentTimeMillis();
    /**
     * Incremented by beginTrackedAttempt; once it passes 3, failed or non-shown attempts also
     * start the cooldown.
     */
    private volatile int sessionAdAttemptIndex = 0;
    private volatile int sessionRealAdsShown    = 0;
    private volatile int sessionCrossShownCount = 0;

    // ===== One shot per attempt
    private final AtomicBoolean attemptActive     = new AtomicBoolean(false);
    /**
     * Together these make sure each tracked attempt sends exactly one result event, whichever path
     * ends it first.
     */
    private final AtomicBoolean attemptResultSent = new AtomicBoolean(false);
    private final AtomicBoolean firstEntryHandled  = new AtomicBoolean(false);

    // ===== RC cross gates
    private volatile boolean rcCrossModeEnabled = true;
    /**
     * Remote cross-promo gates: a negative minimum disables eligibility, and a negative maximum is
     * clamped to zero shows.
     */
    private volatile int     rcCrossMinRealAds  = InterstitialConfigDefaults.CROSS_MIN_REAL_ADS;
    private volatile int     rcCrossMaxShows    = InterstitialConfigDefaults.CROSS_MAX_SHOWS;

    /**
     * -1 never matches a real version, so resetting to it forces the next ensureRemoteConfigSynced
     * to reapply everything.
     */
    private volatile long lastSeenRemoteVersion = -1L;

    // ===== Native tracking
    private final Set<Integer> nativeReady = ConcurrentHashMap.newKeySet();

    /**
     * Which kind of show claimed the current attempt; NONE means it is still open.
     */
    private enum AttemptWin { NONE, REAL, CROSS }

    // ===== RU hard gate
    private volatile boolean ruHardGate = false;

    // ===== Internal: origin/source za attempt
    private enum AttemptSource { DEFAULT, ON_RESUME }
    /**
     * If a resume-triggered call is stopped by an early gate, this stays ON_RESUME. It then labels
     * the next attempt that reaches consumeAttemptSource.
     */
    private volatile AttemptSource nextAttemptSource = AttemptSource.DEFAULT;    // setuje se u showInterstitialFromResume
    private volatile AttemptSource currentAttemptSource = AttemptSource.DEFAULT; // setuje se u showInterstitial
    /**
     * Read and reset by onRealShown to suffix the success event; forced to DEFAULT when the
     * attempt starts on a cross-promo step.
     */
    private volatile AttemptSource pendingSuccessSource = AttemptSource.DEFAULT;

    /**
     * applyCountryHardGates runs before the providers are built, so they are created after the
     * AdMob and native ID lists have been cleared under the "RU" gate. Each provider receives its
     * gate, the load-deferral check and the shown, closed, failed and revenue callbacks as method
     * references; the native provider also gets the shared nativeReady set.
     */
    InterstitialOrchestrator(Activity a, AdIds ids, IAds iAds, boolean allowLP, boolean allowStd) {
        this.activity = a;
        this.adIds = ids;
        this.iAds = iAds;
        this.buildAllowLevelPlay = allowLP;
        this.buildAllowStandard  = allowStd;

        this.prefs = a.getApplicationContext().getSharedPreferences(PREFS_NAME_GLOBAL, Context.MODE_PRIVATE);

        this.overlay = new OverlayController(OPEN_GUARD_MS, OVERLAY_TIMEOUT_MS, OVERLAY_HIDE_AFTER_SHOW_MS);
        this.cooldown = new CooldownPolicy(sessionStartMs, InterstitialConfigDefaults.WARMUP_MS,
                InterstitialConfigDefaults.COOLDOWN_FIRST_SESSION_MS, InterstitialConfigDefaults.COOLDOWN_NEXT_SESSIONS_MS);

        applyCountryHardGates(); // RU check pre inicijala

        this.levelPlayProvider = new LevelPlayProvider(
                a, ids,
                this::isAllowLevelPlayEffective,
                this::shouldDeferLoads,
                this::onRealShown,
                this::onRealClosed,
                this::onRealFailed,
                this::reportRevenue);

        this.admobInterstitialProvider = new AdmobInterstitialProvider(
                a, ids,
                this::isAllowStandardEffective,
                this::shouldDeferLoads,
                this::onRealShown,
                this::onRealClosed,
                this::onRealFailed,
                this::reportRevenue);

        this.nativeInterstitialProvider = new NativeInterstitialProvider(
                a, ids, nativeReady,
                this::shouldDeferLoads,
                this::onNativeShown,
                this::onNativeClosed,
                this::onNativeFailed,
                this::reportRevenue);
    }

    // ====== Public API
    void setLoadingOverlayCallbacks(Runnable show, Runnable hide) {
        // Kept here only so destroy can drop them; OverlayController is what actually invokes
        // them.
        this.showOverlayCb = show;
        this.hideOverlayCb = hide;
        overlay.setCallbacks(show, hide);
    }
    /**
     * The country gate reports not-blocked while no cross-promo manager is set, so it is
     * recomputed here. If the new manager is blocked, any in-flight flag is cleared.
     */
    void setCrossPromo(CrossPromoInterstitialManager cp) {
        this.crossPromo = cp;
        updateCrossCountryGate();
        if (crossPromoBlockedByCountry) {
            try { crossInFlight.set(false); } catch (Throwable ignore) {}
        }
    }

    /**
     * Resetting the seen version makes the sync below reapply the config even if the version
     * number has not changed. The sync runs on the main thread, and errors are swallowed.
     */
    void onRemoteConfigUpdated() {
        lastSeenRemoteVersion = -1;
        overlay.runOnMain(() -> { try { ensureRemoteConfigSynced(); } catch (Throwable ignore) {} });
    }

    /**
     * Returns a copy, so callers cannot change the live pattern.
     */
    List<InterstitialManager.InterstitialStep> getPatternList(){ return new ArrayList<>(patternList); }
    void setCursorMode(InterstitialManager.CursorMode mode){ this.cursorMode = mode==null? InterstitialConfigDefaults.CURSOR_MODE : mode; }

    /**
     * Does nothing if the activity is gone. The country gate runs before the remote sync, so a
     * synced pattern already has AdMob steps removed under the "RU" gate. Initial loads are primed
     * 800 ms later.
     */
    void init() {
        if (!ActivityChecks.isAlive(activity)) return;
        sessionCrossShownCount = 0;
        applyCountryHardGates();
        ensureRemoteConfigSynced();
        ensureCooldownModeInitialized();
        updateCrossCountryGate();
        overlay.postUI(800, this::primeAllInitialStaggered);
    }

    /**
     * On the main thread, the existing ID lists are emptied and refilled in place rather than
     * replaced, since adIds is final. The "RU" gate then empties AdMob and native again. LevelPlay
     * and AdMob providers are trimmed to the new counts, and the cursor restarts at 0.
     */
    void updateAdIds(AdIds newIds, boolean isRelease) {
        overlay.runOnMain(() -> {
            try {
                adIds.levelPlayInterstitials.clear();
                adIds.levelPlayInterstitials.addAll(newIds.levelPlayInterstitials);

                adIds.nativeInterstitials.clear();
                adIds.nativeInterstitials.addAll(newIds.nativeInterstitials);

                adIds.standardInterstitials.clear();
                adIds.standardInterstitials.addAll(newIds.standardInterstitials);
            } catch (Throwable ignore) {}

            if (ruHardGate) {
                try { adIds.nativeInterstitials.clear(); } catch (Throwable ignore) {}
                try { adIds.standardInterstitials.clear(); } catch (Throwable ignore) {}
            }

            try { levelPlayProvider.trimToSize(adIds.levelPlayInterstitials.size()); } catch (Throwable ignore) {}
            try { admobInterstitialProvider.trimToSize(adIds.standardInterstitials.size()); } catch (Throwable ignore) {}

            patternCursor.set(0);
        });
    }

    /**
     * Marks the next attempt as resume-originated; showInterstitial consumes the mark once it
     * passes its gates.
     */
    void showInterstitialFromResume(boolean force){
        nextAttemptSource = AttemptSource.ON_RESUME;
        showInterstitial(force);
    }

    /**
     * Runs on the main thread and stores one-shot callbacks for this attempt. If showInterstitial
     * returns without showing set, because it was gated or ended synchronously, the dismissed
     * callback fires immediately.
     */
    void showWithCallbacks(boolean force, Runnable onShown, Runnable onDismissed){
        overlay.runOnMain(() -> {
            tempOnShown = onShown;
            tempOnDismissed = onDismissed;
            showInterstitial(force);
            if (!showing.get()) fireTempOnDismissed();
        });
    }

    /**
     * Each runs at most once and is nulled by fireTempOnShown or fireTempOnDismissed.
     */
    private volatile Runnable tempOnShown, tempOnDismissed;

    /**
     * Starts one attempt and always returns at once; real shows happen later on posted runnables.
     * force skips only the load-mute and cooldown checks, while warmup and the internet check
     * still apply.
     */
    void showInterstitial(boolean force) {
        if (!ActivityChecks.isAlive(activity)) return;
        ensureCooldownModeInitialized();
        updateCrossCountryGate();

        // An already-running attempt blocks a new one. A stuck one is reset, but this call still
        // returns, so the caller must ask again.
        if (showing.get()) {
            long sinceArm = System.currentTimeMillis() - overlay.getLastShowArmTs();
            if (sinceArm > STUCK_SHOWING_BREAK_MS) {
                forceResetShowing("stuck > " + sinceArm + "ms");
            }
            return;
        }

        if (!force && System.currentTimeMillis() < overlay.getLoadMuteUntil()) return;
        ensureRemoteConfigSynced();
        if (isWarmupActive()) return;
        if (!hasInternetNow()) return;

        long msLeft = cooldown.msUntilAllowed();
        if (!force && msLeft > 0) return;

        // Claiming showing by compare-and-set stops a concurrent caller that passed the same gates
        // from starting a second attempt.
        if (!showing.compareAndSet(false, true)) return;

        // Clears leftovers of the previous attempt before the new token is issued, so no old
        // winner, in-show unit or cross callback carries over.
        attemptWinner.set(AttemptWin.NONE);
        clearInShow();
        crossInFlight.set(false);
        cancelCrossCallbacksSilent();

        overlay.unmuteLoadsAndCancelGuards();
        overlay.cancelOpenGuard();
        overlay.clearOverlayTimeout();
        final long token = attemptToken.incrementAndGet();

        // A snapshot keeps the loop stable if a remote sync rewrites patternList meanwhile. An
        // empty pattern ends here before beginTrackedAttempt, so it sends no attempt or result
        // events.
        final List<InterstitialManager.InterstitialStep> localPattern = new ArrayList<>(patternList);
        if (localPattern.isEmpty()) {
            showing.set(false);
            overlay.overlayHide();
            fireTempOnDismissed();
            if (iAds != null) iAds.onNoFullscreenToShow();
            return;
        }

        // Counting and the attempt event happen only once the pattern is known to be non-empty.
        beginTrackedAttempt();
        // kopiraj source za ovaj attempt
        currentAttemptSource = consumeAttemptSource();

        // -1 means no step is currently enabled. The outcome is derived from network,
        // configuration and load state, reported once, and loads are re-primed after 300 ms.
        int startIdx = findFirstEnabledStepIndex(localPattern);
        if (startIdx == -1) {
            AttemptOutcome out = resolveFinalOutcomeWhenNoneShown();
            trySendResultOnce(out);
            maybeStartCooldownForNonShownAttempt(out);
            showing.set(false);
            overlay.overlayHide();
            overlay.unmuteLoadsAndCancelGuards();
            fireTempOnDismissed();
            if (iAds != null) iAds.onNoFullscreenToShow();
            overlay.postUI(300, this::primeAllInitialStaggered);
            return;
        }

        // Origin success eventa vazi samo kad je prvi korak prava reklama
        if (localPattern.get(startIdx).type == InterstitialType.CROSS_PROMO) {
            // The resume suffix on the success event applies only when the first chosen step is a
            // real ad.
            pendingSuccessSource = AttemptSource.DEFAULT;
        } else {
            pendingSuccessSource = currentAttemptSource;
        }

        // If no show claims the attempt within the overlay timeout, the attempt aborts, continuing
        // from the step before the cursor. Each tryShow step clears this timeout when it schedules
        // a show.
        overlay.overlayShowWithTimeout(() -> {
            if (!isAttemptAlive(token)) return;
            if (attemptWinner.get() != AttemptWin.NONE) return;
            onShowAbort("overlay-timeout");
        });

        // Walks every index once, starting at startIdx and wrapping around. For example, with L =
        // 3 and startIdx = 1, it tries 1, 2, then 0.
        final int L = localPattern.size();
        for (int i = 0; i < L; i++) {
            int gIdx = (startIdx + i) % localPattern.size();
            final InterstitialManager.InterstitialStep step = localPattern.get(gIdx);
            if (!isStepEnabled(step)) continue;
            if (tryShowStep(step, gIdx, token)) {
                // For example, with L = 3 and gIdx = 2, the cursor becomes 0, so the next attempt
                // starts at the first step.
                if (cursorMode == InterstitialManager.CursorMode.ROUND_ROBIN)
                    patternCursor.set((gIdx+1)%localPattern.size());
                return;
            }
        }

        // Reached when no step could be scheduled. Cross-promo gets a final try flagged as after a
        // real attempt; otherwise the attempt ends as no-fill.
        if (isCrossPromoAllowed()) {
            if (!tryShowCrossPromo(true, token)) abortAttemptNoFill(token);
        } else {
            abortAttemptNoFill(token);
        }
    }

    /**
     * natReady reflects the native provider and lpReady reflects LevelPlay. xp is cross-promo
     * eligibility, not load state.
     */
    boolean isInterstitialAdAvailable() {
        // Under the "RU" gate, native and AdMob readiness is masked, while LevelPlay readiness
        // still counts.
        boolean natReady = !ruHardGate && nativeInterstitialProvider.hasAnyLoaded();
        boolean adReady = !ruHardGate && admobInterstitialProvider.hasAnyLoaded();
        boolean lpReady = levelPlayProvider.hasAnyLoaded();
        boolean xp = false; try { xp = isCrossPromoAllowed(); } catch (Throwable ignored) {}
        return natReady || adReady || lpReady || xp;
    }

    void extendCooldown(long extraMs) { cooldown.extendCooldown(extraMs); }
    /**
     * Runs on the main thread; passes a null index and a zero throttle to loadIfNeeded, and only
     * when LevelPlay is allowed.
     */
    void triggerLevelPlayReload() {
        overlay.runOnMain(() -> {
            if (!ActivityChecks.isAlive(activity)) return;
            if (isAllowLevelPlayEffective()) levelPlayProvider.loadIfNeeded(null, 0L);
        });
    }
    boolean isShowing() { return showing.get(); }

    /**
     * Shows a given provider unit directly, bypassing every gate, the attempt token and winner
     * logic. A CROSS_PROMO type matches no case, so ok stays false and onFailedMain runs.
     */
    void showDebugSpecific(
            InterstitialType type, Integer index, Activity act,
            Runnable onBeforeShowMain, Runnable onShownMain, Runnable onFailedMain) {
        overlay.runOnMain(() -> {
            if (onBeforeShowMain != null) try { onBeforeShowMain.run(); } catch (Throwable ignored) {}
            boolean ok = false;
            switch (type) {
                case LEVELPLAY: ok = levelPlayProvider.debugShow(index); break;
                case STANDARD:  ok = admobInterstitialProvider.debugShow(index); break;
                case NATIVE:    ok = nativeInterstitialProvider.debugShow(index, act); break;
            }
            if (ok && onShownMain != null) try { onShownMain.run(); } catch (Throwable ignored) {}
            if (!ok && onFailedMain != null) try { onFailedMain.run(); } catch (Throwable ignored) {}
        });
    }

    /**
     * CROSS_PROMO falls to the default and reports false.
     */
    boolean debugIsAdLoaded(InterstitialType type, Integer index) {
        switch (type) {
            case LEVELPLAY: return levelPlayProvider.debugCanAttempt(index);
            case STANDARD:  return admobInterstitialProvider.debugCanAttempt(index);
            case NATIVE:    return nativeInterstitialProvider.debugIsLoaded(index);
            default:        return false;
        }
    }

    /**
     * On the main thread, guards and timeouts are cancelled before the providers are torn down.
     * Each step has its own try, so one failure does not skip the rest, and then all attempt and
     * session state is reset.
     */
    void destroy() {
        overlay.runOnMain(() -> {
            try { overlay.cancelOpenGuard(); } catch (Throwable ignore) {}
            try { overlay.clearOverlayTimeout(); } catch (Throwable ignore) {}
            try { overlay.unmuteLoadsAndCancelGuards(); } catch (Throwable ignore) {}

            try { nativeInterstitialProvider.destroy(); } catch (Throwable ignore) {}
            try { levelPlayProvider.destroy(); } catch (Throwable ignore) {}
            try { admobInterstitialProvider.destroy(); } catch (Throwable ignore) {}
            try { overlay.destroy(); } catch (Throwable ignore) {}

            showing.set(false);
            crossInFlight.set(false);
            nativeReady.clear();
            attemptActive.set(false);
            attemptResultSent.set(false);
            tempOnShown = null; tempOnDismissed = null;

            showOverlayCb = null; hideOverlayCb = null;

            attemptWinner.set(AttemptWin.NONE);
            sessionCrossShownCount = 0;
            cancelCrossCallbacksSilent();
        });
    }

    // ======================== Internal helpers ========================

    private void applyCountryHardGates() {
        // A failed country lookup counts as not "RU". Lists cleared here are refilled only by a
        // later updateAdIds, which clears them again while the gate holds.
        boolean ru = false;
        try { ru = CountryChecker.isUserInAnyOf(activity, "RU"); } catch (Throwable ignore) {}
        ruHardGate = ru;
        if (ruHardGate) {
            try { adIds.nativeInterstitials.clear(); } catch (Throwable ignore) {}
            try { adIds.standardInterstitials.clear(); } catch (Throwable ignore) {}
            try { nativeReady.clear(); } catch (Throwable ignore) {}
        }
    }

    /**
     * LevelPlay is not subject to the "RU" gate, while the AdMob check below is.
     */
    private boolean isAllowLevelPlayEffective(){ return buildAllowLevelPlay && rcAllowLevelPlay; }
    private boolean isAllowStandardEffective(){ return !ruHardGate && buildAllowStandard && rcAllowStandard; }

    /**
     * An attempt is alive only while showing is set and no newer attempt has been issued.
     */
    private boolean isAttemptAlive(long token){ return showing.get() && attemptToken.get()==token; }

    // ====== Source helpers
    private AttemptSource consumeAttemptSource(){
        // Read-and-reset, so a resume mark applies to exactly one attempt.
        AttemptSource s = nextAttemptSource;
        nextAttemptSource = AttemptSource.DEFAULT;
        return s;
    }
    /**
     * For example, "InterstitialShowSuccessfully" with ON_RESUME becomes
     * "InterstitialShowSuccessfullyOnResume".
     */
    private String withOrigin(String base, AttemptSource s){
        return (s==AttemptSource.ON_RESUME) ? base+"OnResume" : base;
    }

    /**
     * Applies the remote config only when its version differs from the last one seen. Cooldown
     * windows come first, then the cross country list, cross and provider gates, the cursor mode,
     * and finally the pattern. An empty remote pattern falls back to the built-in one; the cursor
     * is reset because indices may have moved.
     */
    private void ensureRemoteConfigSynced() {
        try {
            long v = RemoteInterstitialConfig.getVersion();
            if (v == lastSeenRemoteVersion) return;
            lastSeenRemoteVersion = v;

            cooldown.updateWarmup(RemoteInterstitialConfig.getWarmupMs());
            cooldown.updateCooldowns(
                    RemoteInterstitialConfig.getCooldownFirstMs(),
                    RemoteInterstitialConfig.getCooldownNextMs()
            );
            recomputeCooldownMsFromSessionType();

            List<String> xpCountries = RemoteInterstitialConfig.getCrossBlockedCountries();
            if (xpCountries != null && !xpCountries.isEmpty()) {
                crossPromoBlockedCountries = parseCountryList(joinCountries(xpCountries));
            } else {
                crossPromoBlockedCountries = parseCountryList(joinCountries(InterstitialConfigDefaults.CROSS_BLOCKED_COUNTRIES));
            }
            updateCrossCountryGate();

            rcCrossModeEnabled = RemoteInterstitialConfig.isCrossModeEnabledRemote();
            rcCrossMinRealAds  = RemoteInterstitialConfig.getCrossMinRealAds();
            rcCrossMaxShows    = RemoteInterstitialConfig.getCrossMaxShows();

            rcAllowLevelPlay = RemoteInterstitialConfig.isAllowLevelPlayRemote();
            rcAllowStandard  = RemoteInterstitialConfig.isAllowStandardRemote();

            InterstitialManager.CursorMode cm = RemoteInterstitialConfig.getCursorMode();
            this.cursorMode = (cm==null? InterstitialConfigDefaults.CURSOR_MODE : cm);

            List<InterstitialManager.InterstitialStep> rcPattern = RemoteInterstitialConfig.getPattern();
            patternList.clear();

            if (rcPattern != null && !rcPattern.isEmpty()) {
                patternList.addAll(rcPattern);
                StringBuilder dbg = new StringBuilder("INT RC_PATTERN source=remote steps=");
                for (InterstitialManager.InterstitialStep s : patternList) dbg.append(s).append(" ");
                Log.i("INT", dbg.toString());
            } else {
                patternList.addAll(InterstitialPattern.fallbackForSpecific(safeStr("gunSounds")));
                StringBuilder dbg = new StringBuilder("INT RC_PATTERN source=fallback steps=");
                for (InterstitialManager.InterstitialStep s : patternList) dbg.append(s).append(" ");
                Log.i("INT", dbg.toString());
            }

            // Runs after either source fills the list, so the fallback pattern is stripped under
            // the "RU" gate too.
            if (ruHardGate) InterstitialPattern.removeAdmobSteps(patternList);
            patternCursor.set(0);
        } catch (Throwable ignore) {}
    }

    /**
     * Switches cooldown between first-session and later-session windows according to SessionInfo.
     */
    private void recomputeCooldownMsFromSessionType() {
        boolean first = SessionInfo.isFirstSession();
        cooldown.setCooldownMode(first? CooldownPolicy.Mode.FIRST : CooldownPolicy.Mode.NEXT);
    }

    /**
     * A one-way upgrade: once the gate is set this returns immediately. Pattern steps are stripped
     * only when the re-check newly finds "RU".
     */
    void onCountryResolved() {
        overlay.runOnMain(() -> {
            if (ruHardGate) return;
            applyCountryHardGates();
            if (!ruHardGate) return;

            InterstitialPattern.removeAdmobSteps(patternList);
            patternCursor.set(0);
            Log.i("INT", "RU potvrdjen IP-om -> AdMob koraci uklonjeni");
        });
    }

    /**
     * With no cross-promo manager, or if the lookup throws, cross-promo is treated as not blocked.
     */
    private void updateCrossCountryGate() {
        if (crossPromo == null) { crossPromoBlockedByCountry = false; return; }
        boolean blocked = false;
        try { blocked = CountryChecker.isUserInAnyOf(activity, crossPromoBlockedCountries); } catch (Throwable ignore) {}
        crossPromoBlockedByCountry = blocked;
    }

    private boolean isCrossModeEnabled(){ return rcCrossModeEnabled; }
    /**
     * For example, with a minimum of 2, cross-promo becomes eligible after the second real ad
     * shown this session.
     */
    private boolean isCrossPromoEligible(){ return rcCrossMinRealAds>=0 && sessionRealAdsShown>=rcCrossMinRealAds; }
    private int getCrossMaxAllowed(){ return Math.max(0, rcCrossMaxShows); }
    private boolean canShowCrossPromoByLimit(){ return sessionCrossShownCount < getCrossMaxAllowed(); }
    private void markCrossShown(){ sessionCrossShownCount++; }

    /**
     * Does not include eligibility or the remote limit; tryShowCrossPromo checks those after
     * claiming the in-flight flag.
     */
    private boolean isCrossPromoAllowed() {
        return crossPromo != null
                && isCrossModeEnabled()
                && !crossPromoBlockedByCountry
                && isCrossPromoSessionTimeOk()
                && sessionCrossShownCount < CROSS_PROMO_MAX_PER_SESSION;
    }
    private boolean isCrossPromoSessionTimeOk() {
        long delta = System.currentTimeMillis() - sessionStartMs;
        return delta >= CROSS_PROMO_NO_ADS_DELAY_MS;
    }

    /**
     * Passed to every provider as its deferral check, so loads are held back while an ad is
     * showing or loads are muted.
     */
    private boolean shouldDeferLoads() {
        return showing.get() || System.currentTimeMillis() < overlay.getLoadMuteUntil();
    }

    /**
     * A null step, or a type with no case, gets 150 ms.
     */
    private long microDelayFor(InterstitialManager.InterstitialStep step) {
        if (step == null) return 150;
        switch (step.type) {
            case LEVELPLAY: return PRIME_DELAY_LEVELPLAY_MS;
            case STANDARD:  return PRIME_DELAY_STANDARD_MS;
            case NATIVE:    return PRIME_DELAY_NATIVE_MS;
            case CROSS_PROMO: return PRIME_DELAY_XP_MS;
        }
        return 150;
    }

    /**
     * Runs on every init and showInterstitial call, so the cooldown mode follows SessionInfo each
     * time rather than only once.
     */
    private void ensureCooldownModeInitialized() {
        firstEntryHandled.set(true);
        boolean first = SessionInfo.isFirstSession();
        cooldown.setCooldownMode(first? CooldownPolicy.Mode.FIRST : CooldownPolicy.Mode.NEXT);
    }

    /**
     * Writes the flag only if it is not already set; apply writes asynchronously.
     */
    private void markFirstEntryDone() {
        try {
            if (!prefs.getBoolean(KEY_FIRST_ENTRY_DONE, false)) {
                prefs.edit().putBoolean(KEY_FIRST_ENTRY_DONE, true).apply();
            }
        } catch (Throwable ignore) {}
    }

    private boolean isWarmupActive(){ return cooldown.isWarmupActive(); }

    /**
     * In ROUND_ROBIN mode, the cursor is reduced modulo the current size. For example, cursor 5
     * with L = 3 starts at 2 and checks 2, 0, 1. Other modes always start from 0.
     */
    private int findFirstEnabledStepIndex(List<InterstitialManager.InterstitialStep> list) {
        final int L = list.size(); if (L==0) return -1;
        int cursor = (cursorMode==InterstitialManager.CursorMode.ROUND_ROBIN) ? (patternCursor.get()%L) : 0;
        int chosen = -1;
        for (int i=0;i<L;i++){
            int gIdx=(cursor+i)%L;
            if (isStepEnabled(list.get(gIdx))) { chosen=gIdx; break; }
        }
        return chosen;
    }

    /**
     * Tells only whether a load could be requested (allowed and some units configured); the step
     * index is not checked. Cross-promo is never loadable.
     */
    private boolean isStepLoadable(InterstitialManager.InterstitialStep step) {
        if (step == null) return false;
        switch (step.type) {
            case LEVELPLAY:
                return isAllowLevelPlayEffective() && !adIds.levelPlayInterstitials.isEmpty();
            case STANDARD:
                return !ruHardGate && isAllowStandardEffective() && !adIds.standardInterstitials.isEmpty();
            case NATIVE:
                return !ruHardGate && !adIds.nativeInterstitials.isEmpty();
            case CROSS_PROMO:
                return false;
        }
        return false;
    }

    /**
     * A null index means any loaded native unit will do, and an out-of-range index is refused. A
     * tracked ready index short-circuits; otherwise the provider decides, and any exception counts
     * as not ready.
     */
    private boolean isNativeReadyForShow(Integer idx){
        if (ruHardGate) return false;
        if (idx == null) return !adIds.nativeInterstitials.isEmpty() && nativeInterstitialProvider.hasAnyLoaded();
        if (idx < 0 || idx >= adIds.nativeInterstitials.size()) return false;
        if (nativeReady.contains(idx)) return true;
        try { return nativeInterstitialProvider.canAttempt(idx); } catch (Throwable ignore) { return false; }
    }

    /**
     * LevelPlay and AdMob steps are checked only against configuration (allowed and index in
     * range), while native steps require readiness. Load state for the first two is checked later
     * by canAttempt in the tryShow methods.
     */
    private boolean isStepEnabled(InterstitialManager.InterstitialStep step) {
        if (step == null) return false;
        switch (step.type) {
            case LEVELPLAY: {
                if (!isAllowLevelPlayEffective()) return false;
                if (step.index == null) return !adIds.levelPlayInterstitials.isEmpty();
                return step.index >= 0 && step.index < adIds.levelPlayInterstitials.size();
            }
            case STANDARD: {
                if (!isAllowStandardEffective()) return false;
                if (step.index == null) return !adIds.standardInterstitials.isEmpty();
                return step.index >= 0 && step.index < adIds.standardInterstitials.size();
            }
            case NATIVE: return isNativeReadyForShow(step.index);
            case CROSS_PROMO: return isCrossPromoAllowed();
        }
        return false;
    }

    /**
     * Cross-promo steps from the pattern pass false for afterRealAttempt, unlike the
     * end-of-pattern fallback.
     */
    private boolean tryShowStep(InterstitialManager.InterstitialStep step, int gIdx, long token) {
        if (step == null) return false;
        switch (step.type) {
            case LEVELPLAY: return tryShowLevelPlay(step, gIdx, token);
            case STANDARD:  return tryShowStandard(step, gIdx, token);
            case NATIVE:    return tryShowNative(step, gIdx, token);
            case CROSS_PROMO: return tryShowCrossPromo(false, token);
        }
        return false;
    }

    /**
     * Returns true as soon as the show is scheduled, before anything appears. After the loading
     * lead, the runnable re-checks token, winner and activity. If show fails, the pattern
     * continues past gIdx before aborting. The overlay timeout is cleared because the open guard
     * armed after a successful show takes over.
     */
    private boolean tryShowLevelPlay(InterstitialManager.InterstitialStep step, int gIdx, long token) {
        if (!levelPlayProvider.canAttempt(step.index)) return false;

        overlay.clearOverlayTimeout();
        overlay.postUI(LOADING_LEAD_MS, () -> {
            if (!isAttemptAlive(token)) return;
            if (attemptWinner.get() != AttemptWin.NONE) return;
            if (!ActivityChecks.isAlive(activity)) { onShowAbortFrom(gIdx, "Activity dead at LevelPlay show time"); return; }
            boolean shown = levelPlayProvider.show(step.index);
            if (shown) {
                markInShow(InterstitialType.LEVELPLAY, step.index);
                overlay.armOpenGuard(() -> { if (isAttemptAlive(token) && attemptWinner.get()==AttemptWin.NONE) onOpenGuardTimeout("LevelPlay"); });
            } else if (!continuePatternFrom(gIdx, token)) onShowAbortFrom(gIdx, "LevelPlay not ready at show time");
        });
        return true;
    }

    /**
     * Same flow as the LevelPlay path, with the "RU" gate also checked before scheduling.
     */
    private boolean tryShowStandard(InterstitialManager.InterstitialStep step, int gIdx, long token) {
        if (ruHardGate) return false;
        if (!admobInterstitialProvider.canAttempt(step.index)) return false;

        overlay.clearOverlayTimeout();
        overlay.postUI(LOADING_LEAD_MS, () -> {
            if (!isAttemptAlive(token)) return;
            if (attemptWinner.get() != AttemptWin.NONE) return;
            if (!ActivityChecks.isAlive(activity)) { onShowAbortFrom(gIdx, "Activity dead at AdMob show time"); return; }
            boolean ok = admobInterstitialProvider.show(step.index);
            if (ok) {
                markInShow(InterstitialType.STANDARD, step.index);
                overlay.armOpenGuard(() -> { if (isAttemptAlive(token) && attemptWinner.get()==AttemptWin.NONE) onOpenGuardTimeout("AdMob"); });
            } else if (!continuePatternFrom(gIdx, token)) onShowAbortFrom(gIdx, "AdMob not ready at show time");
        });
        return true;
    }

    /**
     * Same flow as the LevelPlay path. The guard label distinguishes a wildcard native step from
     * an indexed one.
     */
    private boolean tryShowNative(InterstitialManager.InterstitialStep step, int gIdx, long token) {
        if (ruHardGate) return false;
        if (!nativeInterstitialProvider.canAttempt(step.index)) return false;

        overlay.clearOverlayTimeout();
        overlay.postUI(LOADING_LEAD_MS, () -> {
            if (!isAttemptAlive(token)) return;
            if (attemptWinner.get()!=AttemptWin.NONE) return;
            if (!ActivityChecks.isAlive(activity)) { onShowAbortFrom(gIdx, "Activity dead at Native show time"); return; }
            boolean shown = nativeInterstitialProvider.show(step.index);
            if (shown) {
                markInShow(InterstitialType.NATIVE, step.index);
                overlay.armOpenGuard(() -> { if (isAttemptAlive(token) && attemptWinner.get()==AttemptWin.NONE)
                    onOpenGuardTimeout(step.index==null? "Native" : "NativeIdx"); });
            } else if (!continuePatternFrom(gIdx, token)) onShowAbortFrom(gIdx, "Native lost availability, no fallback");
        });
        return true;
    }

    /**
     * Claims the attempt as REAL, so a late provider shown callback loses tryWin and is ignored.
     * The attempt is then ended as failed and loads are re-primed after 800 ms.
     */
    private void onOpenGuardTimeout(String where) {
        if (!tryWin(AttemptWin.REAL)) return;
        // GA fail evt
        trySendResultOnce(AttemptOutcome.FAILED);
        maybeStartCooldownForFailedAttempt();
        overlay.overlayHide();
        showing.set(false);
        overlay.unmuteLoadsAndCancelGuards();
        fireTempOnDismissed();
        if (iAds!=null) iAds.onNoFullscreenToShow();
        overlay.postUI(800, this::primeAllInitialStaggered);
    }

    /**
     * Tries the other L − 1 steps after fromIdx, skipping fromIdx itself. For example, with
     * fromIdx = 1 and L = 4, it tries 2, 3, then 0.
     */
    private boolean continuePatternFrom(int fromIdx, long token) {
        if (!isAttemptAlive(token)) return false;
        if (attemptWinner.get() != AttemptWin.NONE) return false;

        final List<InterstitialManager.InterstitialStep> local = new ArrayList<>(patternList);
        final int L = local.size(); if (L==0) return false;

        for (int i=fromIdx+1;i<fromIdx+1+ (L-1);i++){
            int g = i%L;
            InterstitialManager.InterstitialStep s = local.get(g);
            if (!isStepEnabled(s)) continue;
            if (tryShowStep(s,g,token)){
                if (cursorMode==InterstitialManager.CursorMode.ROUND_ROBIN)
                    patternCursor.set((g+1)%L);
                return true;
            }
        }
        return false;
    }

    /**
     * An exact type and index match is preferred. Otherwise a step of that type with a null index
     * matches any specific index. -1 makes topUpStrongerByPattern re-prime everything.
     */
    private int findPatternIndexOf(InterstitialType type, Integer index){
        final List<InterstitialManager.InterstitialStep> l = new ArrayList<>(patternList);
        for (int i=0;i<l.size();i++){
            InterstitialManager.InterstitialStep s = l.get(i);
            if (s==null || s.type!=type) continue;
            if (s.index==null && index==null) return i;
            if (s.index!=null && index!=null && s.index.equals(index)) return i;
        }
        for (int i=0;i<l.size();i++){
            InterstitialManager.InterstitialStep s = l.get(i);
            if (s!=null && s.type==type && s.index==null && index!=null) return i;
        }
        return -1;
    }

    /**
     * For example, LevelPlay and AdMob give 4000, native gives 2500, and cross-promo or null gives
     * 2000.
     */
    private int backoffFor(InterstitialManager.InterstitialStep step) {
        if (step==null) return STRONGER_BACKOFF_MS_DEFAULT;
        switch (step.type) {
            case LEVELPLAY:
            case STANDARD:   return (int)TOPUP_THROTTLE_MS;
            case NATIVE:     return (int)NATIVE_TOPUP_THROTTLE_MS;
        }
        return STRONGER_BACKOFF_MS_DEFAULT;
    }

    /**
     * Stacks the load delays. For example, a pattern of LevelPlay, AdMob, cross-promo and native
     * posts loads at 0, 500 and 1520 ms, and the cross step adds only 20. Each runnable re-checks
     * deferral when it runs.
     */
    private void primeAllInitialStaggered() {
        if (shouldDeferLoads()) return;
        final List<InterstitialManager.InterstitialStep> local = new ArrayList<>(patternList);
        long acc = 0;
        for (InterstitialManager.InterstitialStep step : local) {
            if (!isStepLoadable(step)) { acc += 20; continue; }
            overlay.postUI(acc, () -> {
                if (shouldDeferLoads()) return;
                try { loadStepIfNeeded(step); } catch (Throwable ignore) {}
            });
            acc += microDelayFor(step);
        }
    }

    /**
     * Reloads around the step that just closed or failed: that step itself, then every earlier
     * step with accumulated backoffs, then the step after it. An empty pattern makes idx -1, so
     * nothing is posted.
     */
    private void topUpStrongerByPattern(int relIdx) {
        if (!ActivityChecks.isAlive(activity)) return;
        if (relIdx < 0) { primeAllInitialStaggered(); return; }
        final List<InterstitialManager.InterstitialStep> local = new ArrayList<>(patternList);
        final int L = local.size();
        int idx = Math.min(relIdx, L - 1);

        try {
            if (idx >= 0) {
                final InterstitialManager.InterstitialStep cur = local.get(idx);
                if (isStepLoadable(cur)) {
                    // Every value backoffFor returns is at least 2000, so half of it exceeds 160
                    // and the delay is always 160 ms.
                    int backoff = Math.min(160, backoffFor(cur) / 2);
                    overlay.postUI(backoff, () -> {
                        try { if (!shouldDeferLoads()) loadStepIfNeeded(cur); } catch (Throwable ignore) {}
                    });
                }
            }
            int acc = 0;
            for (int i = 0; i < idx && i < L; i++) {
                final InterstitialManager.InterstitialStep step = local.get(i);
                if (!isStepLoadable(step)) continue;
                overlay.postUI(acc, () -> { try { if (!shouldDeferLoads()) loadStepIfNeeded(step);} catch (Throwable ignore) {} });
                acc += backoffFor(step);
            }
            // Uses relIdx + 1 rather than idx + 1. With L = 3 and relIdx = 2, nothing follows and
            // no extra load is posted.
            int j = relIdx + 1;
            if (j < L) {
                final InterstitialManager.InterstitialStep next = local.get(j);
                if (isStepLoadable(next)) {
                    overlay.postUI(Math.max(acc, backoffFor(next)),
                            () -> { try { if (!shouldDeferLoads()) loadStepIfNeeded(next);} catch (Throwable ignore) {} });
                }
            }
        } catch (Throwable ignore) {}
    }

    /**
     * Re-checks deferral and the gates at run time, since it usually runs from a delayed runnable.
     */
    private void loadStepIfNeeded(InterstitialManager.InterstitialStep step) {
        if (step == null) return;
        if (shouldDeferLoads()) return;
        switch (step.type) {
            case LEVELPLAY:
                if (isAllowLevelPlayEffective()) levelPlayProvider.loadIfNeeded(step.index, TOPUP_THROTTLE_MS);
                break;
            case STANDARD:
                if (!ruHardGate && isAllowStandardEffective()) admobInterstitialProvider.loadIfNeeded(step.index, TOPUP_THROTTLE_MS);
                break;
            case NATIVE:
                if (!ruHardGate) nativeInterstitialProvider.loadIfNeeded(step.index, NATIVE_INDEX_THROTTLE_MS, NATIVE_TOPUP_THROTTLE_MS);
                break;
            case CROSS_PROMO: break;
        }
    }

    /**
     * Aborts from the step before the cursor. For example, cursor 0 with L = 3 gives 2, so
     * continuing tries 0 and then 1.
     */
    private void onShowAbort(String reason) {
        final List<InterstitialManager.InterstitialStep> local = new ArrayList<>(patternList);
        int L = local.size();
        int fromIdx = (L==0)?0:((patternCursor.get()-1+L)%L);
        onShowAbortFrom(fromIdx, reason);
    }

    /**
     * Uses the current token, not one captured earlier. If another step can be scheduled, the
     * attempt continues; otherwise it ends with the derived outcome and loads are re-primed after
     * 800 ms.
     */
    private void onShowAbortFrom(int fromIdx, String reason) {
        if (attemptWinner.get() != AttemptWin.NONE) return;
        overlay.cancelOpenGuard();
        overlay.clearOverlayTimeout();

        boolean handled = false;
        try { handled = continuePatternFrom(fromIdx, attemptToken.get()); } catch (Throwable ignore) {}
        if (handled) return;

        AttemptOutcome outcome = resolveFinalOutcomeWhenNoneShown();
        trySendResultOnce(outcome);
        maybeStartCooldownForNonShownAttempt(outcome);

        overlay.overlayHide();
        showing.set(false);
        fireTempOnDismissed();
        overlay.unmuteLoadsAndCancelGuards();
        if (iAds!=null) iAds.onNoFullscreenToShow();
        overlay.postUI(800, this::primeAllInitialStaggered);
    }

    /**
     * Ignores whether tryWin succeeded. The result event is sent only if the attempt has not
     * reported yet, and loads are re-primed sooner, after 250 ms.
     */
    private void forceResetShowing(String reason){
        overlay.cancelOpenGuard();
        overlay.clearOverlayTimeout();

        tryWin(AttemptWin.REAL);

        trySendResultOnce(AttemptOutcome.FAILED);
        maybeStartCooldownForFailedAttempt();

        overlay.overlayHide();
        showing.set(false);
        fireTempOnDismissed();
        overlay.unmuteLoadsAndCancelGuards();
        overlay.postUI(250, this::primeAllInitialStaggered);
    }

    /**
     * Ends an attempt in which nothing could be scheduled, reporting the outcome derived from
     * network, configuration and load state.
     */
    private void abortAttemptNoFill(long token) {
        AttemptOutcome outcome = resolveFinalOutcomeWhenNoneShown();
        trySendResultOnce(outcome);
        maybeStartCooldownForNonShownAttempt(outcome);

        overlay.overlayHide();
        showing.set(false);
        overlay.unmuteLoadsAndCancelGuards();
        if (iAds!=null) iAds.onNoFullscreenToShow();
        overlay.postUI(800, this::primeAllInitialStaggered);
    }

    /**
     * The cheap checks run before the in-flight flag is claimed. The country gate is then
     * recomputed, and eligibility and the session limit are checked; each refusal releases the
     * flag. The callbacks are installed and the open guard is armed before showNext, so a show
     * that never opens still ends the attempt.
     */
    private boolean tryShowCrossPromo(boolean afterRealAttempt, long token) {
        if (!isAttemptAlive(token)) return false;
        if (attemptWinner.get() != AttemptWin.NONE) return false;
        if (!isCrossPromoAllowed()) return false;
        if (!crossInFlight.compareAndSet(false, true)) return false;

        updateCrossCountryGate();
        if (crossPromoBlockedByCountry) { crossInFlight.set(false); return false; }
        if (!isCrossModeEnabled())      { crossInFlight.set(false); return false; }
        if (!isCrossPromoEligible())    { crossInFlight.set(false); return false; }
        if (!canShowCrossPromoByLimit()){ crossInFlight.set(false); return false; }

        CrossPromoInterstitialManager xp = crossPromo;
        if (xp == null) { crossInFlight.set(false); return false; }

        try {
            xp.setOriginForNext(currentAttemptSource == AttemptSource.ON_RESUME
                    ? CrossPromoInterstitialManager.Origin.ON_RESUME
                    : CrossPromoInterstitialManager.Origin.DEFAULT);
        } catch (Throwable ignore) {}

        try {
            crossPromo.setCallbacks(
                    () -> overlay.runOnMain(() -> {
                        // Shown callback: ignores stale attempts and loses to a real ad or guard
                        // timeout that already claimed the attempt; as winner, it reports the
                        // attempt as cross-promo.
                        if (!isAttemptAlive(token)) { crossInFlight.set(false); return; }
                        if (!tryWin(AttemptWin.CROSS)) { crossInFlight.set(false); return; }

                        overlay.cancelOpenGuard();
                        markCrossShown();
                        overlay.hideOverlaySmooth();
                        trySendResultOnce(AttemptOutcome.CROSS_PROMO); // Cross je kraj attempta

                        fireTempOnShown();
                        if (iAds!=null) iAds.onNativeInterstitialOpen();
                    }),
                    () -> overlay.runOnMain(() -> {
                        // Close callback: skipped only if a real ad won. It restarts cooldown and
                        // ends the attempt.
                        if (attemptWinner.get()==AttemptWin.REAL) { crossInFlight.set(false); return; }
                        overlay.cancelOpenGuard();
                        overlay.overlayHide();
                        showing.set(false);
                        cooldown.startCooldownNow();
                        overlay.unmuteLoadsAndCancelGuards();
                        trySendResultOnce(AttemptOutcome.CROSS_PROMO);
                        fireTempOnDismissed();
                        if (iAds!=null) iAds.onNativeInterstitialClose();
                        overlay.postUI(800, this::primeAllInitialStaggered);
                        crossInFlight.set(false);
                    })
            );

            boolean ok = false;
            try {
                overlay.clearOverlayTimeout();
                overlay.armOpenGuard(() -> {
                    if (isAttemptAlive(token) && attemptWinner.get() == AttemptWin.NONE)
                        onOpenGuardTimeout("CrossPromo");
                });
                ok = crossPromo.showNext();
            } catch (Throwable ignore) {}

            if (ok) return true;

            // showNext returned false or threw, so the guard, flag and callbacks are undone and
            // the caller falls through to no-fill.
            overlay.cancelOpenGuard();
            crossInFlight.set(false);
            cancelCrossCallbacksSilent();
            return false;

        } catch (Throwable ignore) {
            overlay.cancelOpenGuard();
            crossInFlight.set(false);
            cancelCrossCallbacksSilent();
            return false;
        }
    }

    // ===== Real callbacks =====

    private void onRealShown(InterstitialType type, Integer index) {
        // Loses to a cross show or guard timeout that already claimed the attempt. As winner, it
        // detaches cross-promo, sends the success event with its origin, and counts the real show
        // toward cross eligibility.
        overlay.runOnMain(() -> {
            if (!tryWin(AttemptWin.REAL)) return;
            cancelCrossInFlight();
            overlay.cancelOpenGuard();

            // GA: success event (sa OnResume sufiksom po potrebi)
            sendAnalytics(withOrigin("InterstitialShowSuccessfully", pendingSuccessSource));
            pendingSuccessSource = AttemptSource.DEFAULT; // reset posle slanja

            overlay.hideOverlaySmooth();
            if (iAds!=null) iAds.onNativeInterstitialOpen();

            sessionRealAdsShown++;
            markFirstEntryDone();
            trySendResultOnce(AttemptOutcome.SHOWN);

            fireTempOnShown();
        });
    }

    private void onRealClosed(InterstitialType type, Integer index) {
        overlay.runOnMain(() -> {
            // Only the REAL winner ends the attempt. Cooldown restarts on close, and loads are
            // topped up around the closed ad's pattern position.
            if (!isWinner(AttemptWin.REAL)) return;
            overlay.cancelOpenGuard();
            if (iAds!=null) iAds.onNativeInterstitialClose();

            overlay.overlayHide();
            showing.set(false);
            cooldown.startCooldownNow();
            overlay.unmuteLoadsAndCancelGuards();

            int relIdx = findPatternIndexOf(type, index);
            topUpStrongerByPattern(relIdx);

            fireTempOnDismissed();
        });
    }

    private void onRealFailed(InterstitialType type, Integer index) {
        overlay.runOnMain(() -> {
            // Ignored once the result is reported, once either side has won, or when the failure
            // comes from a different unit than the one being shown.
            if (!attemptActive.get()) return;
            if (isWinner(AttemptWin.CROSS)) return;
            if (isWinner(AttemptWin.REAL)) return;
            if (!isFailureOfInShow(type, index)) return;

            clearInShow();
            overlay.cancelOpenGuard();
            trySendResultOnce(AttemptOutcome.FAILED);
            maybeStartCooldownForFailedAttempt();

            overlay.overlayHide();
            showing.set(false);
            overlay.unmuteLoadsAndCancelGuards();

            int relIdx = findPatternIndexOf(type, index);
            topUpStrongerByPattern(relIdx);

            fireTempOnDismissed();
            if (iAds!=null) iAds.onNoFullscreenToShow();
        });
    }

    private void onNativeShown(Integer index, String unitId) {
        // Dispatches the show first, then drops the index from nativeReady so isNativeReadyForShow
        // stops treating it as ready.
        onRealShown(InterstitialType.NATIVE, index);
        if (index!=null) nativeReady.remove(index);
    }
    private void onNativeClosed(Integer index, String unitId) {
        // Removes the index before dispatching, unlike the shown path.
        if (index!=null) nativeReady.remove(index);
        onRealClosed(InterstitialType.NATIVE, index);
    }
    private void onNativeFailed(Integer index, String unitId) {
        if (index!=null) nativeReady.remove(index);
        onRealFailed(InterstitialType.NATIVE, index);
    }

    private void reportRevenue(String adPlatform, String adCurrency, double adValue) {
        // Each reporter has its own try, so a failure in one does not skip the other.
        try { GARevenueReporter.reportRevenueInt(activity, adCurrency, adValue); } catch (Throwable ignore) {}
        try {
            String network = resolvePlatformName(adPlatform);
            FirebaseRevenueReporter.reportAdImpression(
                    activity.getApplicationContext(),
                    network,
                    adPlatform,
                    "INTERSTITIAL",
                    null,
                    adCurrency,
                    adValue);
        } catch (Throwable ignore) {}
    }

    private static String resolvePlatformName(String adPlatform) {
        // For example, "IronSource_Mediation" maps to "LevelPlay" and "google_admob" to "AdMob".
        // Any other non-null name also maps to "LevelPlay", and null maps to "unknown".
        if (adPlatform == null) return "unknown";
        String normalized = adPlatform.toLowerCase(Locale.US);
        if (normalized.contains("levelplay") || normalized.contains("ironsource") || normalized.contains("iron_source")) {
            return "LevelPlay";
        }
        if (normalized.contains("admob") || normalized.contains("google")) {
            return "AdMob";
        }
        return "LevelPlay";
    }

    // ===== Helpers/flags =====

    private boolean hasInternetNow() {
        // A failed check counts as offline.
        try { return NetworkMonitor.isOnline(activity); }
        catch (Throwable ignore) { return false; }
    }

    /**
     * For example, 90500 ms since start gives 90.5.
     */
    private float sessionSecondsNow() {
        long delta = System.currentTimeMillis() - sessionStartMs;
        return delta / 1000f;
    }

    private boolean isAnyAdConfigured() {
        // Counts configured and allowed units, not loaded ones.
        boolean hasLP = !adIds.levelPlayInterstitials.isEmpty() && isAllowLevelPlayEffective();
        boolean hasAd = !ruHardGate && !adIds.standardInterstitials.isEmpty() && isAllowStandardEffective();
        boolean hasNative = !ruHardGate && !adIds.nativeInterstitials.isEmpty();
        return hasLP || hasAd || hasNative;
    }

    private boolean isAnyRealAdReadyNow() {
        // Native also counts as ready when nativeReady holds any index.
        boolean lpReady = levelPlayProvider.hasAnyLoaded();
        boolean adReady = !ruHardGate && admobInterstitialProvider.hasAnyLoaded();
        boolean natReady = !ruHardGate && (nativeInterstitialProvider.hasAnyLoaded() || !nativeReady.isEmpty());
        return lpReady || adReady || natReady;
    }

    private AttemptOutcome resolveFinalOutcomeWhenNoneShown() {
        // Checked in order: offline gives NO_INTERNET, nothing configured gives NO_FILL, something
        // loaded but not shown gives FAILED, and otherwise NOT_READY.
        if (!hasInternetNow()) return AttemptOutcome.NO_INTERNET;
        if (!isAnyAdConfigured()) return AttemptOutcome.NO_FILL;
        return isAnyRealAdReadyNow() ? AttemptOutcome.FAILED : AttemptOutcome.NOT_READY;
    }

    private void trySendResultOnce(AttemptOutcome out) {
        // Also closes the attempt, so callbacks arriving afterwards, such as onRealFailed, find
        // attemptActive false.
        if (!attemptActive.get()) return;
        if (!attemptResultSent.compareAndSet(false, true)) return;
        sendResultEvent(out);
        attemptActive.set(false);
    }

    private void maybeStartCooldownForFailedAttempt() {
        // Applies only from the fourth attempt of the session on.
        if (sessionAdAttemptIndex > 3) cooldown.startCooldownNow();
    }

    private void maybeStartCooldownForNonShownAttempt(AttemptOutcome out) {
        // SHOWN and CROSS_PROMO never start cooldown here; their close paths handle it.
        if (out == AttemptOutcome.SHOWN || out == AttemptOutcome.CROSS_PROMO) return;
        if (sessionAdAttemptIndex > 3) cooldown.startCooldownNow();
    }

    // ===== GA events =====
    private void beginTrackedAttempt() {
        // Re-opens result reporting and counts the attempt before its events are sent.
        attemptActive.set(true);
        attemptResultSent.set(false);
        sessionAdAttemptIndex++;
        sendAttemptEvent();
    }

    private void sendAttemptEvent() {
        final String hasNet = String.valueOf(hasInternetNow());
        // For example, the fourth attempt sends "interstitial_attempt:ad_index:4".
        try { GameAnalytics.addDesignEvent("interstitial_attempt:ad_index:" + sessionAdAttemptIndex); } catch (Throwable ignore) {}
        try { GameAnalytics.addDesignEvent("interstitial_attempt:session_time:" + sessionSecondsNow()); } catch (Throwable ignore) {}
        try { GameAnalytics.addDesignEvent("interstitial_attempt:has_internet:" + hasNet); } catch (Throwable ignore) {}
        try { GameAnalytics.addDesignEvent("interstitial_attempt:position:" + positionKey()); } catch (Throwable ignore) {}
    }

    private String positionKey(){ return Ev.gaPart(AppClass.intPosition); }

    private void sendResultEvent(AttemptOutcome out) {
        final String outcome = mapOutcomeToKey(out);
        final String hasNet = String.valueOf(hasInternetNow());
        final String isCross = String.valueOf(out == AttemptOutcome.CROSS_PROMO);
        // Each dimension is sent as its own design event under the outcome key, plus a separate
        // cross-promo flag.
        try { GameAnalytics.addDesignEvent("interstitial_result:" + outcome + ":ad_index:" + sessionAdAttemptIndex); } catch (Throwable ignore) {}
        try { GameAnalytics.addDesignEvent("interstitial_result:" + outcome + ":session_time:" + sessionSecondsNow()); } catch (Throwable ignore) {}
        try { GameAnalytics.addDesignEvent("interstitial_result:" + outcome + ":has_internet:" + hasNet); } catch (Throwable ignore) {}
        try { GameAnalytics.addDesignEvent("interstitial_result:" + outcome + ":position:" + positionKey()); } catch (Throwable ignore) {}
        try { GameAnalytics.addDesignEvent("interstitial_result:cross_promo:" + isCross); } catch (Throwable ignore) {}
    }

    private void sendAnalytics(String event) {
        try { GameAnalytics.addDesignEvent(event); } catch (Throwable ignore) {}
    }

    private String mapOutcomeToKey(AttemptOutcome o) {
        // A null outcome is reported as "not_ready".
        if (o == null) return "not_ready";
        switch (o) {
            case SHOWN:       return "shown";
            case NO_FILL:     return "no_fill";
            case NOT_READY:   return "not_ready";
            case NO_INTERNET: return "no_internet";
            case CROSS_PROMO: return "cross_promo";
            case FAILED:
            default:          return "failed";
        }
    }

    // ===== outcomes enum
    private enum AttemptOutcome { SHOWN, NO_FILL, NOT_READY, NO_INTERNET, CROSS_PROMO, FAILED }

    // Callback helper
    private void fireTempOnShown(){
        // Clears the callback even if it threw, so it can never run twice.
        try { if (tempOnShown!=null) tempOnShown.run(); } catch (Throwable ignore) {}
        tempOnShown = null;
    }
    private void fireTempOnDismissed(){
        try { if (tempOnDismissed!=null) tempOnDismissed.run(); } catch (Throwable ignore) {}
        tempOnDismissed = null;
    }

    // Winner helpers
    private boolean tryWin(AttemptWin who) {
        // Only the first claim per attempt succeeds; NONE or null never wins.
        if (who==null || who==AttemptWin.NONE) return false;
        return attemptWinner.compareAndSet(AttemptWin.NONE, who);
    }
    private boolean isWinner(AttemptWin who) { return attemptWinner.get()==who; }

    // InShow helpers
    private void markInShow(InterstitialType type, Integer idx){ inShowIdx = idx; inShowType = type; }
    private void clearInShow(){ inShowType = null; inShowIdx = null; }
    /**
     * A null index on either side counts as a match, so a wildcard show accepts any index of the
     * same type.
     */
    private boolean isFailureOfInShow(InterstitialType type, Integer idx){
        if (inShowType == null || inShowType != type) return false;
        return (inShowIdx == null || idx == null || inShowIdx.equals(idx));
    }

    // Cross helpers
    private void cancelCrossInFlight() {
        // Called when a real ad wins, so a pending cross-promo show can no longer claim the
        // attempt.
        try { crossInFlight.set(false); } catch (Throwable ignore) {}
        cancelCrossCallbacksSilent();
    }
    private void cancelCrossCallbacksSilent() {
        // Detaches both cross-promo callbacks so a late cross event cannot touch this attempt.
        try { if (crossPromo != null) crossPromo.setCallbacks(null, null); } catch (Throwable ignore) {}
    }

    // ===== String helpers
    private static String safeStr(String s){ return s==null ? "" : s.trim(); }

    /**
     * Skips null items. For example, "RU", null, "BY" gives "RU,BY", and an empty or null list
     * gives "".
     */
    private static String joinCountries(List<String> list){
        if (list == null || list.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String item : list) {
            if (item == null) continue;
            if (sb.length() > 0) sb.append(",");
            sb.append(item);
        }
        return sb.toString();
    }

    private static String[] parseCountryList(String s){
        // Treats ";" and "|" like commas, trims each part, upper-cases it and drops empty ones.
        // For example, " ru; by|" gives RU and BY.
        if (s == null) return new String[0];
        String normalized = s.replace(";", ",").replace("|", ",");
        String[] parts = normalized.split(",");
        List<String> out = new ArrayList<>();
        for (String p : parts) {
            if (p == null) continue;
            String c = p.trim().toUpperCase(Locale.US);
            if (!c.isEmpty()) out.add(c);
        }
        return out.toArray(new String[0]);
    }
}
