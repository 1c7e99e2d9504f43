/*
 * Coordinates every ad format for the game's current activity through one process-wide instance:
 * createAds builds the interstitial, rewarded, banner, exit-dialog, cross-promo and app-open
 * helpers, but most loading waits for a 10-second gate, user consent, LevelPlay init success or a
 * validated network. Each helper is initialised at most once per build through an AtomicBoolean
 * that is released on failure. Work posted to the main thread captures a session counter, which is
 * bumped when the activity changes and in onDestroy, so stale tasks drop themselves; the activity
 * is held only weakly. The lifecycle hooks re-attach the activity and decide on app-open ads after
 * a return from background. onDestroy tears everything down and resets the guards, so createAds
 * must be called again before ads load.
 */
package com.torvetro.gunsounds.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.ump.UserMessagingPlatform;
import com.torvetro.gunsounds.R;
import com.torvetro.gunsounds.ads.appopen.AppOpenAdManager;
import com.torvetro.gunsounds.ads.banner.BannerManager;
import com.torvetro.gunsounds.ads.crosspromo.CrossPromoBannerManager;
import com.torvetro.gunsounds.ads.crosspromo.CrossPromoInterstitialManager;
import com.torvetro.gunsounds.ads.crosspromo.CrossPromoRewardedManager;
import com.torvetro.gunsounds.ads.exitdialog.ExitAdsManager;
import com.torvetro.gunsounds.ads.interfaces.IAds;
import com.torvetro.gunsounds.ads.interstitial.InterstitialManager;
import com.torvetro.gunsounds.ads.nativelist.NativeListParallelLoader;
import com.torvetro.gunsounds.ads.remoteconfig.RemoteBannerConfig;
import com.torvetro.gunsounds.ads.remoteconfig.RemoteInterstitialConfig;
import com.torvetro.gunsounds.ads.rewarded.RewardedManager;
import com.torvetro.gunsounds.util.Ev;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import util.CountryChecker;

public final class GoogleAdManager {

    private static volatile GoogleAdManager INSTANCE;

    /**
     * Double-checked locking: the field is volatile so a second thread never sees a half-built
     * instance, and the synchronized block makes sure only one instance is created.
     */
    public static GoogleAdManager getInstance() {
        if (INSTANCE == null) {
            synchronized (GoogleAdManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new GoogleAdManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * These stay null until createAds builds them and go back to null in onDestroy. Readers copy
     * them into a local before use so a concurrent onDestroy cannot null them between the check
     * and the call.
     */
    private InterstitialManager interstitialManager;
    private BannerManager bannerManager;
    private RewardedManager rewardedManager;
    private NativeListParallelLoader nativeListManager;

    /**
     * Set true by LevelPlay's init-success callback. onDestroy does not clear it, so after a
     * rebuild startLevelPlayInit returns at once and the managers rely on their own reload
     * triggers.
     */
    public static volatile boolean levelPlayReady = false;
    private static final String TAG = "LoggingAdManager";

    // Ad loading is held back until this timestamp (0 = gate closed).
    private volatile long adLoadGateAtMs = 0L;
    /**
     * createAds uses this value both for the gate timestamp and for the delay of adLoadGateOpen,
     * so adLoadsAllowed turns true at the moment the gate task runs.
     */
    private static final long AD_LOAD_START_DELAY_MS = 10_000L;

    /**
     * Kept as a field so removeCallbacks can cancel exactly this instance when createAds re-arms
     * the gate.
     */
    private final Runnable adLoadGateOpen = this::onAdLoadGateOpen;

    private final AtomicBoolean exitAdsInitOnce = new AtomicBoolean(false);

    /**
     * Registered with CountryChecker in createAds and removed in onDestroy. Each call has its own
     * try, so a throw from the interstitial manager does not stop the rewarded manager from
     * hearing about the country.
     */
    private final Runnable ipCountryListener = () -> {
        try { if (interstitialManager != null) interstitialManager.onCountryResolved(); } catch (Throwable ignored) {}
        try { if (rewardedManager != null) rewardedManager.onCountryResolved(); } catch (Throwable ignored) {}
    };

    /**
     * Runs once the 10 s gate expires. While offline it returns early, and the network callback
     * later drives the same steps through onNetworkValidated. Each step is wrapped on its own so
     * one failing manager cannot block the rest. Interstitial and rewarded may already be
     * initialised, because their ensure methods ignore the gate; the once-flags make the repeat
     * calls no-ops.
     */
    private void onAdLoadGateOpen() {
        if (noConsent) return;
        Log.d(TAG, "Ucitavanje reklama krece (10 s od starta)");
        if (!hasInternet()) return;
        try { ensureExitAdsInited(); } catch (Throwable ignored) {}
        try { triggerBannerInitIfNeeded(); } catch (Throwable ignored) {}
        try { ensureInterstitialInited(); } catch (Throwable ignored) {}
        try { ensureRewardedInited(); } catch (Throwable ignored) {}
        try { ensureBannerInited(); } catch (Throwable ignored) {}
        try { if (appOpenAllowedHere()) appOpenAdManager.prefetch(); } catch (Throwable ignored) {}
        // If LevelPlay finished before the gate opened, its success callback skipped the banner
        // reload because adLoadsAllowed was still false, so the reload is done here instead.
        if (levelPlayReady) {
            if (interstitialManager != null) interstitialManager.triggerLevelPlayReload();
            if (bannerManager != null) bannerManager.triggerLevelPlayReload();
        }
        // showBanner records lastBannerPosition before returning on a closed gate, so a position
        // asked for during the first 10 s is shown now.
        if (lastBannerPosition != null) showBanner(lastBannerPosition);
    }

    /**
     * Filled from AdUnitsProvider in createAds. Banner creation and exit-ad init return without
     * doing anything while it is null.
     */
    private AdIds savedAdIds;

    private ExitAdsManager exitAdsManager;

    private CrossPromoInterstitialManager crossInt; private CrossPromoRewardedManager crossRewarded;

    /**
     * All delayed work goes through this handler, which lets onDestroy drop every pending task
     * with one removeCallbacksAndMessages(null).
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Run-once guards. Each is claimed with compareAndSet, set back to false when the guarded call
     * throws so a later attempt can retry, and cleared in onDestroy.
     */
    private final AtomicBoolean coreCreatedOnce = new AtomicBoolean(false);
    private final AtomicBoolean levelPlayInitOnce = new AtomicBoolean(false);
    private final AtomicBoolean networkCallbackRegistered = new AtomicBoolean(false);
    private final AtomicBoolean bannersInitOnce = new AtomicBoolean(false);
    /**
     * Becomes true only when triggerBannerInitIfNeeded's UI task has run. Banner visibility wiring
     * and cross-promo foregrounding wait for it.
     */
    private volatile boolean bannersInitTriggered = false;
    private final AtomicBoolean interstitialInitOnce = new AtomicBoolean(false);
    private final AtomicBoolean bannerInitOnce = new AtomicBoolean(false);
    private final AtomicBoolean rewardedInitOnce = new AtomicBoolean(false);
    private final AtomicBoolean nativeInitOnce = new AtomicBoolean(false);
    private final AtomicBoolean odeeoInitOnce = new AtomicBoolean(false);

    private final AtomicBoolean fullscreenOverlayActive = new AtomicBoolean(false);
    /**
     * Every posted task captures this value and returns if it has changed. attachActivity bumps it
     * when the activity differs and onDestroy always bumps it.
     */
    private final AtomicLong sessionId = new AtomicLong(0L);

    /**
     * Updated by the banner visibility listener. It decides whether the cross-promo banner is
     * paused or resumed, so the two banners do not show together.
     */
    private volatile boolean networkBannerVisible = false;

    /**
     * A banner request made while offline is parked in these fields and replayed by
     * onNetworkValidated after PENDING_BANNER_DELAY_MS.
     */
    private volatile String pendingBannerPosition;
    private Runnable pendingBannerRunnable;
    private final AtomicBoolean pendingBannerRequested = new AtomicBoolean(false);
    private static final long PENDING_BANNER_DELAY_MS = 10_000L;

    /**
     * Lets onNetworkValidated run once per validated connection. onLost clears it so the next
     * validation runs the init sequence again.
     */
    private final AtomicBoolean networkValidatedOnce = new AtomicBoolean(false);
    /**
     * Incremented on the UI thread when a native interstitial opens and set back to 0 on close
     * once it reaches 3.
     */
    private int audioAdsCounter = 0;

    /**
     * Looked up again in each attachActivity, so it always belongs to the current activity's
     * layout, or is null if that layout lacks it.
     */
    private View blackScreenOverlay;
    /**
     * attachActivity sets this to null on every attach, and setOverlayGifRunning does nothing
     * while it is null.
     */
    private ImageView loadingGifView;

    private AppOpenAdManager appOpenAdManager;

    private static final long APP_OPEN_MIN_BACKGROUND_MS = 60_000L;
    private static final long OWN_LEAVE_WINDOW_MS = 5_000L;
    private volatile boolean backgroundByOwnAd = false;
    private volatile boolean userLeaveHint = false;
    private volatile boolean backgroundByUser = false;
    private volatile long ownLeaveAtMs = 0L;
    /**
     * Call when the app goes to background. It records whether one of our own fullscreen ads
     * caused it, and whether it was a user leave: the leave hint must be set and noteOwnLeave must
     * not have stamped within 5 s. Example: noteOwnLeave at t and background at t+3 s gives
     * internalLeave true, so it does not count as a user leave. The hint is consumed here.
     */
    public void noteAppBackground() {
        boolean ownAd = false;
        try {
            ownAd = isAnyFullscreenShowing()
                    || (appOpenAdManager != null && appOpenAdManager.isShowing());
        } catch (Throwable ignored) {}
        backgroundByOwnAd = ownAd;
        boolean internalLeave = System.currentTimeMillis() - ownLeaveAtMs < OWN_LEAVE_WINDOW_MS;
        backgroundByUser = userLeaveHint && !internalLeave;
        userLeaveHint = false;
    }

    /**
     * Static so code outside this class can mark a leave the app itself starts. A failure to reach
     * the instance is swallowed.
     */
    public static void noteOwnLeave() {
        try { getInstance().ownLeaveAtMs = System.currentTimeMillis(); } catch (Throwable ignored) {}
    }
    public void noteUserLeaveHint() { userLeaveHint = true; }

    /**
     * App-open loads and shows on return need the 10 s gate as well as eligibility. The cold-start
     * path checks eligibility only.
     */
    private boolean appOpenAllowedHere() {
        return adLoadsAllowed() && appOpenEligible();
    }

    /**
     * An app-open ad needs a manager and fullscreen ads must be allowed, and the user must not be
     * placed in RU by CountryChecker. Without a live activity, or when the country check throws,
     * the country test is skipped and the ad counts as eligible.
     */
    private boolean appOpenEligible() {
        if (appOpenAdManager == null) return false;
        if (noFullscreenAdsNow()) return false;
        Activity act = getSafeActivity();
        if (act != null) {
            try { if (CountryChecker.isUserInAnyOf(act, "RU")) return false; }
            catch (Throwable ignored) {}
        }
        return true;
    }

    /**
     * True only between startColdStartAppOpen and either the first load callback or the 8 s
     * timeout. A load that finishes later is not shown at launch.
     */
    private volatile boolean coldStartAppOpenPending = false;
    private static final long APP_OPEN_COLD_START_WINDOW_MS = 8_000L;
    private final Runnable coldStartAppOpenTimeout = () -> {
        if (!coldStartAppOpenPending) return;
        coldStartAppOpenPending = false;
        try { Ev.log(this.appContext, "AppOpenColdNoAd", "timeout"); } catch (Throwable ignored) {}
    };

    /**
     * Arms the 8 s window before prefetching, so a load that finishes at once still finds the
     * pending flag set. Only eligibility and connectivity are checked, so this prefetch runs
     * during the 10 s gate that holds back other loads.
     */
    private void startColdStartAppOpen() {
        if (!appOpenEligible() || !hasInternet()) return;
        coldStartAppOpenPending = true;
        main.removeCallbacks(coldStartAppOpenTimeout);
        main.postDelayed(coldStartAppOpenTimeout, APP_OPEN_COLD_START_WINDOW_MS);
        appOpenAdManager.prefetch();
    }

    /**
     * Registered as the app-open manager's load callback, so it also fires for prefetches made on
     * a return or at the gate; without a pending cold start it does nothing. State is checked
     * again because the app may have gone to background, or another fullscreen ad may have opened,
     * while the ad loaded.
     */
    private void onAppOpenLoaded() {
        if (!coldStartAppOpenPending) return;
        coldStartAppOpenPending = false;
        main.removeCallbacks(coldStartAppOpenTimeout);
        Activity act = getSafeActivity();
        if (!isAlive(act)) return;
        if (SessionInfo.isInBackground()) return;
        if (isAnyFullscreenShowing()) return;
        if (!appOpenEligible()) return;
        try { Ev.log(appContext, "AppOpenShow", "cold"); } catch (Throwable ignored) {}
        try { appOpenAdManager.showIfAvailable(act); } catch (Throwable ignored) {}
    }

    /**
     * The background flags are read and cleared first, so each trip to background is judged once
     * even when a check below returns early.
     */
    private void maybeShowAppOpenOnReturn(Activity act) {
        long lastBg = SessionInfo.getLastBackgroundDurationMs();
        boolean ownAd = backgroundByOwnAd;
        boolean wasUser = backgroundByUser;
        backgroundByOwnAd = false;
        backgroundByUser = false;
        userLeaveHint = false;

        // A duration of zero or less means SessionInfo recorded no time in background, so there is
        // nothing to reward with an app-open ad.
        if (lastBg <= 0L) return;
        // Nor does a trip away shorter than a minute: the shortest bucket below is "1-3min".
        if (lastBg < APP_OPEN_MIN_BACKGROUND_MS) return;

        // Coming back from one of our own fullscreen ads does not count as reopening the app.
        if (ownAd) return;

        // Only leaves marked by noteAppBackground as user-initiated qualify.
        if (!wasUser) return;
        if (!appOpenAllowedHere() || !hasInternet()) return;
        // When no ad is loaded, the miss is logged with its time bucket and a prefetch is started
        // so the next return can show one.
        if (!appOpenAdManager.isReady()) {
            try { Ev.log(appContext, "AppOpenNoAd", bgBucket(lastBg)); } catch (Throwable ignored) {}
            appOpenAdManager.prefetch();
            return;
        }
        try { Ev.log(appContext, "AppOpenShow", bgBucket(lastBg)); } catch (Throwable ignored) {}
        try { appOpenAdManager.showIfAvailable(act); } catch (Throwable ignored) {}
    }

    /**
     * Sorts a background duration into bucket labels for Ev events. Example: 125000 ms is 125 s,
     * under 180, so "1-3min"; 600000 ms gives "3-15min"; 900000 ms gives "15-60min", because 900
     * is not under 900.
     */
    private static String bgBucket(long ms) {
        long s = ms / 1000L;
        if (s < 180L) return "1-3min";
        if (s < 900L) return "3-15min";
        if (s < 3600L) return "15-60min";
        return "60minplus";
    }

    /**
     * Null until handleBannerCountryResolved sees a non-empty IP country, then true only for RU.
     */
    private static volatile Boolean bannerCountryOk = null;
    /**
     * Counts lookups with an unknown country. It sets the retry backoff and stops retries after
     * the third.
     */
    private int bannerCountryTries = 0;

    /**
     * Only the remote banner switch is consulted here.
     */
    private boolean bannersAllowed() {
        if (!RemoteBannerConfig.isBannersEnabled()) return false;
        return true;
    }

    /**
     * Idempotent; createAds, remote config updates and country resolution may all call it. If
     * triggerBannerInitIfNeeded already ran while no manager existed, the wiring and init it
     * skipped are done here. On any exception the field goes back to null so a later call can try
     * again.
     */
    private void createBannerManagerIfAllowed(Activity activity) {
        if (bannerManager != null) return;
        if (!bannersAllowed()) return;
        if (!isAlive(activity)) return;
        AdIds ids = savedAdIds; if (ids == null) return;
        try {
            bannerManager = new BannerManager(activity, ids, proxyIAds, true,  true );
            bannerManager.setAutoShowEnabled(true);
            if (crossBanner != null) bannerManager.setCrossPromo(crossBanner);
            if (bannersInitTriggered) {
                wireBannerVisibilityListener();
                ensureBannerInited();
            }
            if (levelPlayReady && adLoadsAllowed()) bannerManager.triggerLevelPlayReload();
        } catch (Throwable t) {
            bannerManager = null;
            Log.e(TAG, "BannerManager init failed", t);
        }
    }

    private volatile String lastBannerPosition = null;

    /**
     * A null position becomes an empty string. The position is recorded before any early return,
     * so the gate opening, a remote config update or the exit dialog closing can replay it later.
     */
    public void showBanner(String position) {
        if (position == null) position = "";
        lastBannerPosition = position;
        if (noConsent) return;
        if (!bannersAllowed()) return;
        if (vipNoAds()) {
            BannerManager bm = bannerManager; if (bm != null) bm.hideBanner();
            return;
        }
        if (!adLoadsAllowed()) return;
        if (!hasInternet()) {
            // Remember the request; it is replayed once the network is validated.
            pendingBannerPosition = position;
            pendingBannerRequested.set(true);
            if (pendingBannerRunnable != null) main.removeCallbacks(pendingBannerRunnable);
            pendingBannerRunnable = null;
            return;
        }
        // Online: clear the parked request so a delayed replay cannot show a second banner later.
        pendingBannerRequested.set(false);
        pendingBannerPosition = null;
        if (pendingBannerRunnable != null) main.removeCallbacks(pendingBannerRunnable);
        pendingBannerRunnable = null;
        triggerBannerInitIfNeeded();
        ensureBannerInited();
        BannerManager bm = bannerManager; if (bm != null) bm.showBanner(position);
    }

    /**
     * Clearing lastBannerPosition stops the gate and remote config updates from showing the banner
     * again. The cross-promo banner is paused as well.
     */
    public void hideBanner() {
        lastBannerPosition = null;
        if (pendingBannerRunnable != null) main.removeCallbacks(pendingBannerRunnable);
        pendingBannerRunnable = null;
        pendingBannerRequested.set(false);
        pendingBannerPosition = null;
        BannerManager bm = bannerManager; if (bm != null) bm.hideBanner();
        CrossPromoBannerManager cb = crossBanner; if (cb != null) cb.onBackground();
    }

    /**
     * Recomputed from the UMP consent state on every createAds. Every init, show and LevelPlay
     * path returns early while it is true.
     */
    public static volatile boolean noConsent = false;

    public static volatile boolean npaMode = false;

    /**
     * Returns a new Bundle on each call, holding "npa" set to "1" only in npaMode and empty
     * otherwise, so a caller may change it freely.
     */
    public static Bundle npaExtras() {
        Bundle b = new Bundle();
        if (npaMode) b.putString("npa", "1");
        return b;
    }

    /**
     * Fullscreen ads are blocked without consent, for VIP users, and in the user's first session
     * unless remote config allows it. Only the first block is logged, because the static flag is
     * never cleared.
     */
    public static boolean noFullscreenAdsNow() {
        if (noConsent) return true;
        if (vipNoAds()) return true;
        logIntConfigOnce();
        boolean firstSessionBlock = SessionInfo.isFirstSession()
                && !RemoteInterstitialConfig.isShowFirstSession();
        if (firstSessionBlock && firstSessionBlockLogged.compareAndSet(false, true)) {
            Ev.log(instanceCtx(), "IntFirstSessionBlocked", "s" + SessionInfo.getSessionCount());
        }
        return firstSessionBlock;
    }

    private static final AtomicBoolean firstSessionBlockLogged = new AtomicBoolean(false);
    private static final AtomicBoolean intConfigLogged = new AtomicBoolean(false);

    /**
     * Does nothing while the remote config version is 0, then logs one summary per process.
     * Example: warmup 30000 ms, first cooldown 60000 ms, next cooldown 90000 ms and first session
     * allowed give "w30_cf60_cn90_fs1", and in a later session "next_w30_cf60_cn90_fs1".
     */
    private static void logIntConfigOnce() {
        if (RemoteInterstitialConfig.getVersion() == 0L) return;
        if (!intConfigLogged.compareAndSet(false, true)) return;
        String s = "w" + RemoteInterstitialConfig.getWarmupMs() / 1000L
                + "_cf" + RemoteInterstitialConfig.getCooldownFirstMs() / 1000L
                + "_cn" + RemoteInterstitialConfig.getCooldownNextMs() / 1000L
                + "_fs" + (RemoteInterstitialConfig.isShowFirstSession() ? 1 : 0);
        Ev.log(instanceCtx(), "IntConfig", s);
        Ev.log(instanceCtx(), "IntConfigSession",
                (SessionInfo.isFirstSession() ? "first_" : "next_") + s);
    }

    /**
     * Static helper for the static logging paths. It returns the current activity's application
     * context, or null when no activity is attached or lookup fails, and that null is passed on to
     * Ev.log.
     */
    private static Context instanceCtx() {
        try {
            Activity a = getInstance().getSafeActivity();
            return a != null ? a.getApplicationContext() : null;
        } catch (Throwable t) { return null; }
    }

    /**
     * Example: a session that started at 1000 ms, a warmup of 30000 ms and a current time of 20000
     * ms give 19000 < 30000, so the session is still in warmup.
     */
    public static boolean isInWarmup() {
        return System.currentTimeMillis() - SessionInfo.getSessionStartMs()
                < RemoteInterstitialConfig.getWarmupMs();
    }

    public boolean canShowInterstitialNow() {
        return !noFullscreenAdsNow() && !isInWarmup()
                && hasInternet() && isInterstitialAdAvailable();
    }

    /**
     * The managers only ever see proxyIAds. It forwards to externalIAds on the UI thread, so
     * attachActivity can swap the external callback without rebuilding the managers.
     */
    private IAds externalIAds;
    private IAds proxyIAds;

    private ConnectivityManager.NetworkCallback networkCallback;
    private WeakReference<Activity> activityRef;
    private Context appContext;
    private ConnectivityManager connectivityManager;

    /**
     * Holds the fallback timer of the latest start-interstitial request. A newer request cancels
     * the older request's timer.
     */
    private Runnable warmupFallback;
    private final Runnable levelPlayRetry = this::startLevelPlayInit;

    private Runnable overlayFailsafe;
    /**
     * The overlay hides itself after 4 s unless it is armed again. The mandatory start poll
     * re-arms it every 3 s to keep it visible.
     */
    private static final long OVERLAY_FAILSAFE_MS = 4_000L;
    private static final long INTERSTITIAL_WARMUP_TIMEOUT_MS = 6_500L;

    private GoogleAdManager() {}

    /**
     * The first call builds everything. Later calls, such as from another entry activity, only
     * re-attach, re-register the network callback and check connectivity, because coreCreatedOnce
     * is already claimed.
     */
    public void createAds(Activity activity, IAds externalIAdsCallback) {
        if (!isAlive(activity)) {
            Log.e(TAG, "createAds aborted — invalid activity");
            return;
        }
        // Every way into the game passes here, the reminder's notification too, not only the splash.
        noConsent = !UserMessagingPlatform.getConsentInformation(activity).canRequestAds();
        attachActivity(activity, externalIAdsCallback);
        if (!coreCreatedOnce.compareAndSet(false, true)) {
            registerNetworkCallback();
            checkValidatedAndMaybeInit();
            return;
        }
        ensureProxyIAds();
        Activity act = getSafeActivity();
        if (!isAlive(act)) return;
        // The gate timestamp is set before the gate task is posted, so nothing sees an open gate
        // early.
        adLoadGateAtMs = System.currentTimeMillis() + AD_LOAD_START_DELAY_MS;
        main.removeCallbacks(adLoadGateOpen);
        main.postDelayed(adLoadGateOpen, AD_LOAD_START_DELAY_MS);
        util.CountryChecker.addIpCountryListener(ipCountryListener);
        AdIds ids = AdUnitsProvider.getIds();
        savedAdIds = ids;
        try {
            // The loading-overlay callbacks let the interstitial manager show or hide the black
            // screen while it waits for an ad.
            interstitialManager = new InterstitialManager(act, ids, proxyIAds, true, true );
            interstitialManager.setLoadingOverlayCallbacks(
                    () -> setFullscreenOverlay(true),
                    () -> setFullscreenOverlay(false));

        } catch (Throwable t) { Log.e(TAG, "InterstitialManager init failed", t); }
        // Built after the interstitial manager so setCrossPromo can attach the cross-promo
        // interstitial to it.
        try { initCrossPromoInterstitial(act); } catch (Throwable ignored) {}
        // Interstitial init runs at once when online, since ensureInterstitialInited does not wait
        // for the 10 s gate.
        try { if (hasInternet()) ensureInterstitialInited(); } catch (Throwable ignored) {}
        createBannerManagerIfAllowed(act);
        resolveBannerCountry(act);
        // Only constructed here. Loading starts through ensureRewardedInited when the gate opens,
        // the network validates or LevelPlay succeeds.
        try { rewardedManager = new RewardedManager(act, ids, proxyIAds, true, false, false); }
        catch (Throwable t) { Log.e(TAG, "RewardedManager init failed", t); }
        startLevelPlayInit();
        try { initExitDialogAd(act, ids); } catch (Throwable ignored) {}
        // Units are passed in priority order. This must run before startColdStartAppOpen, which
        // needs the manager.
        try { initAppOpen(act.getApplication(), "YOUR_APP_OPEN_AD_UNIT_ID_1", "YOUR_APP_OPEN_AD_UNIT_ID_2"); } catch (Throwable ignored) {}
        try { startColdStartAppOpen(); } catch (Throwable ignored) {}
        registerNetworkCallback();
        checkValidatedAndMaybeInit();
    }

    /**
     * The session is bumped only when the activity changes, or when none was attached as after
     * onDestroy. Re-attaching the same activity from onStart or onResume therefore keeps pending
     * tasks alive.
     */
    public void attachActivity(Activity activity, IAds externalIAdsCallback) {
        if (!isAlive(activity)) return;
        Activity prev = getSafeActivity();
        if (prev == null || prev != activity) sessionId.incrementAndGet();
        this.activityRef = new WeakReference<>(activity);
        this.externalIAds = externalIAdsCallback;
        try { appContext = activity.getApplicationContext(); } catch (Throwable ignored) {}
        try {
            blackScreenOverlay = activity.findViewById(R.id.blackScreenOverlay);
        } catch (Throwable t) {
            blackScreenOverlay = null;
        }
        loadingGifView = null;
    }

    /**
     * Built once per createAds cycle; onDestroy nulls it. Forwarded calls go through
     * safeRunOnUiThread, so they are dropped when no live activity exists or the session changed.
     * A reward also extends the interstitial cooldown by 15 s. onNoFullscreenToShow starts banner
     * init, so banners begin once it is clear no fullscreen ad is coming.
     */
    private void ensureProxyIAds() {
        if (proxyIAds != null) return;
        proxyIAds = new IAds() {
            @Override public void onCrossPromoClose() { }

            @Override public void onCrossPromoOpen() { }

            @Override public void onVideoRewarded() { safeRunOnUiThread(() -> { if (externalIAds != null) externalIAds.onVideoRewarded(); }); extendInterstitialCooldown(15_000L); }

            @Override public void onNativeInterstitialOpen() { safeRunOnUiThread(() -> { audioAdsCounter++; if (externalIAds != null) externalIAds.onNativeInterstitialOpen(); }); }

            @Override public void onNativeInterstitialClose() { safeRunOnUiThread(() -> { if (externalIAds != null) externalIAds.onNativeInterstitialClose(); });
                if (audioAdsCounter >= 3) { audioAdsCounter = 0; }
            }

            @Override public void onAudioAdShowed() { safeRunOnUiThread(() -> { if (externalIAds != null) externalIAds.onAudioAdShowed(); }); }

            @Override public void onAudioAdClosed() { safeRunOnUiThread(() -> { if (externalIAds != null) externalIAds.onAudioAdClosed(); }); }

            @Override
            public void onCloseBannerClicked() {
                safeRunOnUiThread(() -> { if (externalIAds != null) externalIAds.onCloseBannerClicked(); });
            }

            @Override
            public void onNoFullscreenToShow() {
                safeRunOnUiThread(() -> triggerBannerInitIfNeeded());
            }
        };
    }

    public InterstitialManager getInterstitialManager() { return interstitialManager; }
    public RewardedManager getRewardedManager() { return rewardedManager; }
    public BannerManager getBannerManager() { return bannerManager; }
    public AdIds getAdIds() { return savedAdIds; }

    /**
     * Counts as active when the flag is set, or when the overlay view itself is attached, visible
     * and more than 1% opaque, so an overlay shown by other code also blocks app-open ads. Any
     * exception yields false.
     */
    public boolean isFullscreenOverlayActive() {
        try {
            if (fullscreenOverlayActive.get()) return true;
            View v = blackScreenOverlay; if (v == null) return false;
            return v.isAttachedToWindow() && v.getVisibility() == View.VISIBLE && v.getAlpha() > 0.01f;

        } catch (Throwable t) { return false; }
    }

    public boolean isRewardedShowing() { return rewardedManager != null && rewardedManager.isShowing(); }

    /**
     * Only constructs the manager; loading waits for ensureExitAdsInited, which respects the 10 s
     * gate.
     */
    private void initExitDialogAd(Activity activity, AdIds ids) {
        exitAdsManager = new ExitAdsManager(activity);
    }

    /**
     * Unlike interstitial and rewarded, exit ads wait for the load gate. If init throws the flag
     * is released for the next gate, network or resume trigger.
     */
    private void ensureExitAdsInited() {
        ExitAdsManager m = exitAdsManager;
        if (m == null || savedAdIds == null) return;
        if (!adLoadsAllowed()) return;
        if (!exitAdsInitOnce.compareAndSet(false, true)) return;
        try { m.init(savedAdIds); } catch (Throwable ignored) { exitAdsInitOnce.set(false); }
    }

    /**
     * A gate of 0 means closed, as before createAds or after onDestroy. Example: createAds at
     * t=5000 ms sets 15000, so loads are allowed from t=15000 on.
     */
    private boolean adLoadsAllowed() {
        return adLoadGateAtMs > 0L && System.currentTimeMillis() >= adLoadGateAtMs;
    }

    private void initCrossPromoInterstitial(Activity activity) {
        crossInt = new com.torvetro.gunsounds.ads.crosspromo.CrossPromoInterstitialManager(activity)
                .withConfig(R.xml.cross_promo)
                .withLayout(R.layout.dialog_cross_promo)
                .load();
        if (interstitialManager != null) interstitialManager.setCrossPromo(crossInt);
    }

    private void initCrossPromoBanner(Activity activity) {
        // Rotates every 35 s, and its show gate only lets it appear while the network banner is
        // hidden.
        crossBanner = new CrossPromoBannerManager(activity)
                .withConfig(R.xml.cross_promo)
                .attachContainer(R.id.cross_promo_banner_bottom)
                .setIntervalMs(35_000L)
                .setShowGate(() -> !networkBannerVisible)
                .load();
    }

    /**
     * May be null; every use copies and null-checks it first.
     */
    private CrossPromoBannerManager crossBanner;

    private void initCrossPromoRewarded(Activity activity) {
        crossRewarded = new CrossPromoRewardedManager(activity)
                .withConfig(R.xml.cross_promo)
                .withLayout(R.layout.cross_rewarded_fullscreen)
                .load();
    }

    /**
     * Keeps the two banners apart: a visible network banner pauses cross-promo, and a hidden one
     * resumes it, but only after banner init was triggered.
     */
    private void wireBannerVisibilityListener() {
        BannerManager bm = bannerManager; if (bm == null) return;
        bm.setVisibilityListener(visible -> {
            networkBannerVisible = visible;
            if (visible) {
                CrossPromoBannerManager cb = crossBanner; if (cb != null) cb.onBackground();
            } else if (bannersInitTriggered) {
                CrossPromoBannerManager cb = crossBanner; if (cb != null) cb.onForeground();
            }
        });
    }

    /**
     * The once-flag is claimed on the calling thread and the work runs on the UI thread. If the
     * session changed or the activity died in between, the flag is released so a later call
     * retries. With no banner manager yet, bannersInitTriggered is still set, and
     * createBannerManagerIfAllowed finishes the wiring when the manager appears.
     */
    public void triggerBannerInitIfNeeded() {
        if (noConsent) return;
        if (!bannersInitOnce.compareAndSet(false, true)) return;
        final long currentSession = sessionId.get();
        safeRunOnUiThread(() -> {
            if (currentSession != sessionId.get()) {bannersInitOnce.set(false); return;}
            Activity act = getSafeActivity(); if (!isAlive(act)) {bannersInitOnce.set(false); return;} try {
                bannersInitTriggered = true;
                if (bannerManager != null) {
                    wireBannerVisibilityListener();
                    ensureBannerInited();
                }
            } catch (Throwable t) { bannersInitOnce.set(false); Log.e(TAG, "Banner init failed", t); }
        });
    }

    private void initNativeListOnUi(Activity activity) {
        ensureNativeListInited(activity);
    }

    /**
     * Only the first successful call takes effect. A manager without units is thrown away so a
     * later call can try again. The blocker stops app-open ads over our fullscreen ads, a
     * dismissal delays the next interstitial by 30 s, and the load callback drives the cold-start
     * show.
     */
    public void initAppOpen(Application app, String... unitIdsOrdered) {
        if (appOpenAdManager != null) return;
        AppOpenAdManager m = new AppOpenAdManager(app, java.util.Arrays.asList(unitIdsOrdered));
        if (!m.hasUnits()) return;
        appOpenAdManager = m;
        appOpenAdManager.setFullscreenBlocker(this::isAnyFullscreenShowing);
        appOpenAdManager.setOnDismissed(() -> extendInterstitialCooldown(30_000L));
        appOpenAdManager.setOnLoaded(this::onAppOpenLoaded);
    }

    /**
     * At 250 ms per poll, the 15 s limit allows about 60 checks.
     */
    private static final long START_INT_POLL_MS = 250L;

    private static final long START_INT_MAX_WAIT_MS = 15_000L;

    private static final long START_INT_OVERLAY_REARM_MS = 3_000L;

    private Runnable startIntPoll;

    public void showInterstitialStart(boolean force) {
        showInterstitialStartWithCallbacks(force, null, null);
    }

    /**
     * onAfterClosedOrFailed runs at most once. The delivered flag guards it because the ad's close
     * callback and the 6.5 s fallback timer can both fire; the timer is cancelled once the ad shows. The callback is also dropped if the
     * session changed in between. Banner init is triggered before the caller's callback runs.
     */
    public void showInterstitialStartWithCallbacks(boolean force, Runnable onAdShowed, Runnable onAfterClosedOrFailed) {
        // Shared by the close callback, the fail path and the fallback timer, so whichever fires
        // first delivers and the rest return.
        AtomicBoolean delivered = new AtomicBoolean(false);
        final long me = sessionId.get();
        Runnable safeCall = () -> {
            if (!delivered.compareAndSet(false, true)) return;
            safeRunOnUiThread(() -> { if (me != sessionId.get()) return; triggerBannerInitIfNeeded(); if (onAfterClosedOrFailed != null) onAfterClosedOrFailed.run(); });
        };
        // Offline: notify the proxy, which starts banner init, then deliver the caller's callback
        // at once.
        if (!hasInternet()) {
            safeRunOnUiThread(() -> { if (proxyIAds != null) proxyIAds.onNoFullscreenToShow(); });
            safeCall.run();
            return;
        }
        if (noFullscreenAdsNow()) {
            safeCall.run();
            return;
        }
        // Right after an app-open ad, no start interstitial is stacked on top; the caller just
        // continues.
        AppOpenAdManager aom = appOpenAdManager;
        if (aom != null && aom.wasJustShown()) {
            safeCall.run();
            return;
        }
        // A start request already waiting loses its timer; this request's timer replaces it.
        final Runnable prevFallback = warmupFallback;
        if (prevFallback != null) main.removeCallbacks(prevFallback);
        final Runnable fallback = () -> {
            if (me != sessionId.get()) return;
            safeCall.run();
            warmupFallback = null;
        };
        warmupFallback = fallback;
        main.postDelayed(fallback, INTERSTITIAL_WARMUP_TIMEOUT_MS);
        ensureInterstitialInited();
        InterstitialManager im = interstitialManager;
        if (im != null) {
            // The shown callback cancels only this request's timer. The closed-or-failed callback
            // cancels whichever timer is current, then delivers.
            im.showWithCallbacks(force, () -> { main.removeCallbacks(fallback); safeRunOnUiThread(() -> { if (me != sessionId.get()) return; if (onAdShowed != null) onAdShowed.run(); }); }, () -> { Runnable wf = warmupFallback; if (wf != null) main.removeCallbacks(wf); warmupFallback = null; safeCall.run(); });
        } else {
            Runnable wf = warmupFallback;
            if (wf != null) main.removeCallbacks(wf);
            warmupFallback = null;
            safeCall.run();
        }
    }

    /**
     * Fire-and-forget variant. Offline it only notifies the proxy and starts banner init; the
     * force flag goes to the manager.
     */
    public void showInterstitial(boolean force) {
        if (noFullscreenAdsNow()) return;
        if (!hasInternet()) { safeRunOnUiThread(() -> { if (proxyIAds != null) proxyIAds.onNoFullscreenToShow(); triggerBannerInitIfNeeded(); }); return; }
        ensureInterstitialInited();
        InterstitialManager im = interstitialManager; if (im != null) im.showInterstitial(force);
    }
    /**
     * Same once-only delivery as the start variant, but without the session check or fallback
     * timer; if the manager never reports close or failure, the callback never runs.
     */
    public void showInterstitialWithCallbacks(boolean force, Runnable onAdShowed, Runnable onAfterClosedOrFailed) {
        AtomicBoolean delivered = new AtomicBoolean(false);
        Runnable safeCall = () -> { if (!delivered.compareAndSet(false, true)) return; safeRunOnUiThread(() -> { if (onAfterClosedOrFailed != null) onAfterClosedOrFailed.run(); }); };
        if (noFullscreenAdsNow()) { safeCall.run(); return; }
        if (!hasInternet()) { safeRunOnUiThread(() -> { if (proxyIAds != null) proxyIAds.onNoFullscreenToShow(); triggerBannerInitIfNeeded(); safeCall.run(); }); return; }
        ensureInterstitialInited();
        InterstitialManager im = interstitialManager; if (im != null) im.showWithCallbacks(force, () -> safeRunOnUiThread(() -> { if (onAdShowed != null) onAdShowed.run(); }), safeCall); else safeCall.run();
    }
    /**
     * Same checks as showInterstitial, but hands over to the manager's resume path.
     */
    public void showInterstitialOnResume(boolean force) {
        if (noFullscreenAdsNow()) return;
        if (!hasInternet()) { safeRunOnUiThread(() -> { if (proxyIAds != null) proxyIAds.onNoFullscreenToShow(); triggerBannerInitIfNeeded(); }); return; }
        ensureInterstitialInited();
        InterstitialManager im = interstitialManager; if (im != null) im.showInterstitialFromResume(force);
    }
    /**
     * Runs on the UI thread. If an ad is ready it shows on the first poll with no overlay.
     * Otherwise the black overlay covers the wait and polling goes on until an ad appears, 15 s
     * pass, the session changes, the manager goes away or the app goes to background. Example: not
     * ready at click, ad available at 4.2 s, so the poll near 4.25 s shows it and logs "4s".
     */
    public void showStartInterstitialMandatory() {
        safeRunOnUiThread(() -> {
            if (noFullscreenAdsNow()) return;
            if (!hasInternet()) return;
            InterstitialManager im = interstitialManager; if (im == null) return;
            ensureInterstitialInited();
            if (im.isShowing() || isRewardedShowing()) return;
            AppOpenAdManager aom = appOpenAdManager; if (aom != null && aom.isShowing()) return;
            final long sid = sessionId.get();
            final long waitStartedAt = System.currentTimeMillis();
            final boolean readyAtClick = im.isInterstitialAdAvailable();
            // A poll left from an earlier call is cancelled so two polls never run at once.
            final Runnable prev = startIntPoll; if (prev != null) main.removeCallbacks(prev); if (!readyAtClick) setFullscreenOverlay(true);
            try { Ev.log(appContext, "StartInt", readyAtClick ? "ready" : "wait"); } catch (Throwable ignored) {}
            // Poll until the ad is ready or the wait times out, re-arming the overlay while waiting.
            startIntPoll = new Runnable() {
                long lastArm = waitStartedAt;
                @Override public void run() {
                    long now = System.currentTimeMillis();
                    // Only an overlay this call switched on is switched off here.
                    if (sid != sessionId.get() || interstitialManager == null || SessionInfo.isInBackground()) { startIntPoll = null; if (!readyAtClick) setFullscreenOverlay(false); return; }
                    if (interstitialManager.isInterstitialAdAvailable()) {
                        startIntPoll = null;
                        if (!readyAtClick) { try { Ev.log(appContext, "StartIntWaited", ((now - waitStartedAt) / 1000L) + "s"); } catch (Throwable ignored) {} }
                        // The overlay is not cleared on success; a later
                        // setFullscreenOverlay(false) or the 4 s failsafe hides it.
                        interstitialManager.showWithCallbacks(true, null, null);
                        return;
                    }
                    if (now - waitStartedAt >= START_INT_MAX_WAIT_MS) { startIntPoll = null; setFullscreenOverlay(false); try { Ev.log(appContext, "StartIntNoAd", "timeout"); } catch (Throwable ignored) {} return; }
                    if (now - lastArm >= START_INT_OVERLAY_REARM_MS) { lastArm = now; setFullscreenOverlay(true); }
                    main.postDelayed(this, START_INT_POLL_MS);
                }
            };
            startIntPoll.run();
        });
    }

    public boolean isInterstitialAdAvailable() { return interstitialManager != null && interstitialManager.isInterstitialAdAvailable(); }
    /**
     * Returns a new empty list when no native loader exists, never null.
     */
    public List<NativeAd> getNativeAdsList() { return nativeListManager != null ? nativeListManager.getNativeAdsList() : new ArrayList<>(); }

    public void notifyFullscreenClosed() { AppOpenAdManager m = appOpenAdManager; if (m != null) m.notifyFullscreenClosed();
    }

    /**
     * The same check serves as the app-open manager's blocker, so an app-open ad never covers an
     * interstitial, a rewarded ad or the loading overlay.
     */
    public boolean isAnyFullscreenShowing() {
        boolean inter = interstitialManager != null && interstitialManager.isShowing(); boolean reward = rewardedManager  != null && rewardedManager.isShowing(); return inter || reward || isFullscreenOverlayActive();
    }

    public boolean wasAppOpenJustShown() {
        AppOpenAdManager m = appOpenAdManager; return m != null && m.wasJustShown();
    }

    /**
     * Rewarded shows also wait for the 10 s gate. Every refusal notifies the proxy, which starts
     * banner init instead.
     */
    public void showRewarded() {
        if (noConsent || !adLoadsAllowed()) {
            safeRunOnUiThread(() -> { if (proxyIAds != null) proxyIAds.onNoFullscreenToShow(); });
            return;
        }
        if (!hasInternet()) {
            safeRunOnUiThread(() -> { if (proxyIAds != null) proxyIAds.onNoFullscreenToShow(); });
            return;
        }
        ensureRewardedInited();
        RewardedManager rm = rewardedManager; if (rm != null) rm.showRewarded();
    }

    public boolean isRewardedAdAvailable() { RewardedManager rm = rewardedManager; return rm != null && rm.isRewardedAdAvailable(); }

    /**
     * Called with 15 s after a reward and 30 s after an app-open dismissal, so an interstitial
     * does not follow straight after.
     */
    public void extendInterstitialCooldown(long ms) { InterstitialManager im = interstitialManager; if (im != null) im.extendCooldown(ms); }

    public boolean haveExitAd() { ExitAdsManager m = exitAdsManager; return m != null && m.hasLoadedExitAd(); }

    /**
     * Skipped while any fullscreen ad or the overlay is up. The exit UI runs through the
     * activity's runOnUiThread directly, without a session check.
     */
    public void showExitDialog() {
        Activity act = getSafeActivity();
        if (!isAlive(act)) return;
        if (isAnyFullscreenShowing()) return;
        if (vipNoAds()) { act.runOnUiThread(() -> { ExitAdsManager m = exitAdsManager; if (m != null) m.showExitWithoutAd(); }); return; }
        act.runOnUiThread(() -> { ExitAdsManager m = exitAdsManager; if (m != null) m.showExit(); });
    }

    public void showNoAdExitDialog() { showExitDialog(); }

    private volatile String bannerPosBeforeExit = null;
    /**
     * The position is saved before hideBanner clears lastBannerPosition.
     */
    public void onExitDialogShown() {
        String pos = lastBannerPosition; if (pos != null) bannerPosBeforeExit = pos;
        hideBanner();
    }
    /**
     * The saved banner comes back only if nothing else showed a banner while the dialog was open.
     */
    public void onExitDialogClosed() {
        String pos = bannerPosBeforeExit; bannerPosBeforeExit = null;
        if (pos != null && lastBannerPosition == null) showBanner(pos);
    }

    public boolean isExitNativeVisible() { ExitAdsManager m = exitAdsManager; return m != null && m.isNativeExitVisible(); }
    /**
     * Returns true when the exit-ad manager handled the back press.
     */
    public boolean onBackPressed() { ExitAdsManager m = exitAdsManager; return m != null && m.onBackPressed(); }

    /**
     * noteAppBackground and noteUserLeaveHint must have run when the app left, otherwise
     * maybeShowAppOpenOnReturn finds no user leave and shows nothing.
     */
    public void onStart(Activity activity) {
        if (!isAlive(activity)) return; attachActivity(activity, externalIAds);
        try { maybeShowAppOpenOnReturn(activity); } catch (Throwable ignored) {}
    }

    /**
     * Consecutive LevelPlay init failures. The success callback sets it back to 0.
     */
    private int levelPlayInitFails = 0;

    /**
     * The cross-promo banner follows the network banner's visibility. Helpers get their foreground
     * notice only after the gate. The final check catches a network that validated while no
     * callback was listening.
     */
    public void onResume(Activity activity) {
        if (!isAlive(activity)) return;
        attachActivity(activity, externalIAds);
        if (bannersInitTriggered) {
            CrossPromoBannerManager cb = crossBanner;
            if (cb != null) {
                if (networkBannerVisible) cb.onBackground();
                else cb.onForeground();
            }
        }
        if (adLoadsAllowed()) {
            try { RewardedManager rm = rewardedManager; if (rm != null) rm.onForeground(); } catch (Throwable ignored) {}
            try { ExitAdsManager em = exitAdsManager; if (em != null) em.onForeground(); } catch (Throwable ignored) {}
        }
        checkValidatedAndMaybeInit();
    }

    public void onStop() { }

    public void onPause(Activity activity) {
        if (!isAlive(activity)) return;
        CrossPromoBannerManager cb = crossBanner; if (cb != null) cb.onBackground();
    }

    /**
     * The network callback is unregistered first and the session is bumped, so nothing new is
     * queued and queued tasks drop themselves. The main handler is then emptied, the gate is
     * closed, each manager is destroyed in its own try, and all once-flags are reset so the next
     * createAds runs in full.
     */
    public void onDestroy() {
        unregisterNetworkCallback();
        sessionId.incrementAndGet();
        if (pendingBannerRunnable != null) main.removeCallbacks(pendingBannerRunnable);
        pendingBannerRunnable = null; pendingBannerRequested.set(false); pendingBannerPosition = null;
        if (overlayFailsafe != null) main.removeCallbacks(overlayFailsafe); overlayFailsafe = null;
        if (warmupFallback != null) main.removeCallbacks(warmupFallback); warmupFallback = null;
        main.removeCallbacksAndMessages(null);
        util.CountryChecker.removeIpCountryListener(ipCountryListener);
        adLoadGateAtMs = 0L; exitAdsInitOnce.set(false);
        coldStartAppOpenPending = false;
        try { InterstitialManager m = interstitialManager; if (m != null) m.destroy(); } catch (Throwable ignored) {} interstitialManager = null;
        try { BannerManager m =  bannerManager; if (m != null) m.destroy(); } catch (Throwable ignored) {} bannerManager = null;
        try { RewardedManager m = rewardedManager;  if (m != null) m.destroy(); } catch (Throwable ignored) {} rewardedManager = null;
        try { NativeListParallelLoader m = nativeListManager;  if (m != null) m.destroy(); } catch (Throwable ignored) {} nativeListManager= null;
        try { AppOpenAdManager m = appOpenAdManager;  if (m != null) m.destroy(); } catch (Throwable ignored) {} appOpenAdManager = null;
        try { ExitAdsManager m = exitAdsManager; if (m != null) m.destroy(); } catch (Throwable ignored) {} exitAdsManager = null;
        crossRewarded = null; externalIAds = null; proxyIAds = null;
        if (activityRef != null) activityRef.clear(); activityRef = null;
        bannersInitTriggered = false;
        coreCreatedOnce.set(false); main.removeCallbacks(levelPlayRetry);
        levelPlayInitOnce.set(false); networkCallbackRegistered.set(false); bannersInitOnce.set(false); interstitialInitOnce.set(false); bannerInitOnce.set(false); rewardedInitOnce.set(false); nativeInitOnce.set(false); odeeoInitOnce.set(false); networkValidatedOnce.set(false); fullscreenOverlayActive.set(false);
        blackScreenOverlay = null;
        loadingGifView = null;
        appContext = null; connectivityManager = null; networkCallback = null;
    }

    /**
     * Only consent is checked, not the gate, so the interstitial can start loading during the
     * first 10 s.
     */
    private void ensureInterstitialInited() {
        InterstitialManager m = interstitialManager;
        if (m == null || noConsent) return;
        if (!interstitialInitOnce.compareAndSet(false, true)) return;
        try { m.init(); } catch (Throwable ignored) { interstitialInitOnce.set(false); }
    }

    /**
     * Unlike interstitial and rewarded, banner loading also waits for the 10 s gate.
     */
    private void ensureBannerInited() {
        BannerManager m = bannerManager;
        if (m == null || noConsent || !adLoadsAllowed()) return;
        if (!bannerInitOnce.compareAndSet(false, true)) return;
        try { m.init(); } catch (Throwable ignored) { bannerInitOnce.set(false); }
    }

    private void ensureRewardedInited() {
        RewardedManager m = rewardedManager;
        if (m == null || noConsent) return;
        if (!rewardedInitOnce.compareAndSet(false, true)) return;
        try { m.init(); } catch (Throwable ignored) { rewardedInitOnce.set(false); }
    }

    private void ensureNativeListInited(Activity activity) {  }

    private void ensureOdeeoInited(Activity activity) {  }

    /**
     * Skipped without consent or after success. The once-flag stops parallel attempts and needs a
     * live activity, and any queued retry is cancelled before trying. On failure, from the
     * listener or a thrown exception, the flag is released and a backed-off retry is posted.
     */
    private void startLevelPlayInit() {
        if (noConsent || levelPlayReady) return; if (!levelPlayInitOnce.compareAndSet(false, true)) return;
        Activity act = getSafeActivity();
        if (!isAlive(act)) { levelPlayInitOnce.set(false); return; }
        main.removeCallbacks(levelPlayRetry);
        try {
            LevelPlay.init(
                    act,
                    new LevelPlayInitRequest.Builder("YOUR_LEVELPLAY_APP_KEY").build(),
                    new LevelPlayInitListener() {
                        @Override
                        public void onInitSuccess(LevelPlayConfiguration configuration) {
                            levelPlayReady = true; levelPlayInitFails = 0;
                            safeRunOnUiThread(() -> {
                                ensureInterstitialInited(); ensureRewardedInited(); ensureBannerInited();
                            });
                            // Posted so it runs after the init step queued just before it. The
                            // banner reload is skipped before the gate opens, and onAdLoadGateOpen
                            // does it then.
                            main.post(() -> {
                                if (interstitialManager != null) interstitialManager.triggerLevelPlayReload();
                                if (!adLoadsAllowed()) return;
                                if (bannerManager != null) bannerManager.triggerLevelPlayReload();
                            });
                        }
                        @Override
                        public void onInitFailed(LevelPlayInitError e) { levelPlayInitOnce.set(false); scheduleLevelPlayRetry(String.valueOf(e)); }
                    }
                );
        } catch (Throwable t) { levelPlayInitOnce.set(false); scheduleLevelPlayRetry(String.valueOf(t)); }
    }

    // Exponential backoff: 15 s, 30 s, 60 s, then capped at 120 s.
    private void scheduleLevelPlayRetry(String reason) {
        // levelPlayInitFails is incremented inside the expression, so the log shows the new count.
        // The count sent to Ev is capped at 5.
        long delay = Math.min(120_000L, 15_000L << Math.min(3, levelPlayInitFails++));
        Log.w(TAG, "LevelPlay init failed #" + levelPlayInitFails + " (" + reason + "), retry in " + (delay / 1000L) + " s");
        try { Ev.log(appContext, "LevelPlayInitFail", "n" + Math.min(levelPlayInitFails, 5)); } catch (Throwable ignored) {}
        main.removeCallbacks(levelPlayRetry);
        main.postDelayed(levelPlayRetry, delay);
    }

    /**
     * Runs the init sequence at most once per validated connection and always on the UI thread.
     * The network callback, createAds, onResume and notifyNetworkAvailable all funnel through
     * here.
     */
    private void checkValidatedAndMaybeInit() {
        if (noConsent) return; if (!hasInternet()) return; if (!networkValidatedOnce.compareAndSet(false, true)) return; safeRunOnUiThread(this::onNetworkValidated);
    }

    /**
     * The same steps as the gate opening, in the same order. Banner and exit-ad init still return
     * early until the gate is open.
     */
    private void onNetworkValidated() {
        try { startLevelPlayInit(); } catch (Throwable ignored) {}
        try { triggerBannerInitIfNeeded(); } catch (Throwable ignored) {}
        try { ensureInterstitialInited(); } catch (Throwable ignored) {}
        try { ensureRewardedInited(); } catch (Throwable ignored) {}
        try { ensureBannerInited(); } catch (Throwable ignored) {}
        try { ensureExitAdsInited(); } catch (Throwable ignored) {}
        try { if (appOpenAllowedHere()) appOpenAdManager.prefetch(); } catch (Throwable ignored) {}
        try { isAlive(getSafeActivity()); } catch (Throwable ignored) {}
        // A banner asked for while offline is replayed 10 s later. The replay checks the session,
        // gate, activity and network again, and clears the parked request only once it actually
        // shows.
        if (pendingBannerRequested.get()) {
            String pos = pendingBannerPosition != null ? pendingBannerPosition : ""; final long currentSession = sessionId.get();
            if (pendingBannerRunnable != null) main.removeCallbacks(pendingBannerRunnable);
            pendingBannerRunnable = () -> {
                if (currentSession != sessionId.get()) return;
                if (!adLoadsAllowed()) return;
                Activity a = getSafeActivity(); if (!isAlive(a)) return; if (!hasInternet()) return;
                triggerBannerInitIfNeeded(); ensureBannerInited(); if (bannerManager != null) bannerManager.showBanner(pos);
                pendingBannerRequested.set(false); pendingBannerPosition = null; pendingBannerRunnable = null;
            };
            main.postDelayed(pendingBannerRunnable, PENDING_BANNER_DELAY_MS);
        }
    }

    public void onRemoteInterstitialConfigUpdated() {
        try { InterstitialManager im = interstitialManager; if (im != null) im.onRemoteConfigUpdated(); } catch (Throwable ignored) {}
    }

    /**
     * Runs on the UI thread. Enabling creates the banner manager if missing and re-shows the last
     * position. Disabling hides the banner but keeps lastBannerPosition, so turning banners back
     * on restores it.
     */
    public void onRemoteBannerConfigUpdated() {
        safeRunOnUiThread(() -> {
            try {
                if (bannersAllowed()) {
                    createBannerManagerIfAllowed(getSafeActivity());
                    BannerManager bm = bannerManager;
                    if (bm != null) bm.onRemoteConfigUpdated();
                    if (lastBannerPosition != null) showBanner(lastBannerPosition);
                } else {
                    BannerManager bm = bannerManager;
                    if (bm != null) bm.hideBanner();
                }
            } catch (Throwable ignored) {}
        });
    }

    public void onRemoteRewardedConfigUpdated() {
        try { RewardedManager rm = rewardedManager; if (rm != null) rm.onRemoteConfigUpdated(); } catch (Throwable ignored) {}
    }

    private static boolean isAlive(Activity act) { return act != null && !act.isFinishing() && !act.isDestroyed(); }
    private Activity getSafeActivity() { WeakReference<Activity> r = activityRef; return r != null ? r.get() : null; }

    /**
     * Dropped at once without a live activity, and dropped on the UI thread if the session changed
     * meanwhile. Exceptions from the task are swallowed.
     */
    public void safeRunOnUiThread(Runnable r) {
        if (r == null) return; Activity act = getSafeActivity(); if (!isAlive(act)) return;
        final long current = sessionId.get();
        act.runOnUiThread(() -> { if (current != sessionId.get()) return; try { r.run(); } catch (Throwable ignored) {} });
    }

    public void safeSetVisibility(View v, int visibility) {
        if (v == null) return; Activity act = getSafeActivity(); if (!isAlive(act)) return;
        final long current = sessionId.get();
        act.runOnUiThread(() -> { if (current != sessionId.get()) return; try { v.setVisibility(visibility); } catch (Throwable ignored) {} });
    }

    /**
     * A negative delay is clamped to 0. Session and activity are checked when the task runs, not
     * when it is posted.
     */
    public void postDelayedSafe(Runnable r, long delayMs) {
        if (r == null) return; final long current = sessionId.get();
        main.postDelayed(() -> { if (current != sessionId.get()) return; if (!isAlive(getSafeActivity())) return; try { r.run(); } catch (Throwable ignored) {} }, Math.max(0, delayMs));
    }

    /**
     * Connectivity that cannot be checked counts as online: no context, no ConnectivityManager, or
     * an exception. With no active network or no capabilities the answer is false; otherwise the
     * network must report both INTERNET and VALIDATED.
     */
    private boolean hasInternet() {
        Context ctx = appContext; Activity a = getSafeActivity();
        if (ctx == null && isAlive(a)) ctx = a.getApplicationContext();
        if (ctx == null) return true;
        try {
            ConnectivityManager cm = connectivityManager;
            if (cm == null) { cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);  connectivityManager = cm; }
            if (cm == null) return true;
            Network net = cm.getActiveNetwork(); if (net == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(net); if (caps == null) return false;
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Throwable ignored) { return true; }
    }

    /**
     * Registered at most once per build. If a callback object already exists it returns with the
     * flag still set. Gaining a network or a capability change re-runs the validation check.
     * Losing one re-arms it and hides both banners.
     */
    private void registerNetworkCallback() {
        if (!networkCallbackRegistered.compareAndSet(false, true)) return;
        Context ctx = appContext; Activity a = getSafeActivity();
        if (ctx == null && isAlive(a)) ctx = a.getApplicationContext();
        if (ctx == null) { networkCallbackRegistered.set(false); return; }
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE); connectivityManager = cm; if (cm == null) { networkCallbackRegistered.set(false); return; } if (networkCallback != null) return;
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) { checkValidatedAndMaybeInit(); }
                @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) { checkValidatedAndMaybeInit(); }
                @Override public void onLost(Network network) {
                    networkValidatedOnce.set(false);
                    safeRunOnUiThread(() -> { if (bannerManager != null) bannerManager.hideBanner(); if (crossBanner  != null) crossBanner.onBackground(); });
                }
            };
            cm.registerDefaultNetworkCallback(networkCallback);
        } catch (Throwable ignored) { networkCallbackRegistered.set(false); }
    }

    /**
     * The callback field is cleared even if unregistering throws, so a later registration builds a
     * new one.
     */
    private void unregisterNetworkCallback() {
        try { ConnectivityManager cm = connectivityManager; if (cm != null && networkCallback != null) cm.unregisterNetworkCallback(networkCallback); } catch (Throwable ignored) {} networkCallback = null;
    }

    private void setOverlayGifRunning(boolean run) {
        ImageView gif = loadingGifView; if (gif == null) return;
        try { Drawable d = gif.getDrawable(); if (d instanceof Animatable) { if (run) ((Animatable) d).start(); else ((Animatable) d).stop(); } } catch (Throwable ignored) {}
    }

    /**
     * The flag changes right away while the view changes on the UI thread. Turning the overlay on
     * starts a 4 s failsafe that hides it if nobody turns it off; turning it off cancels the
     * failsafe. Example: switched on at t=0 and never off, it disappears at t=4 s.
     */
    private void setFullscreenOverlay(boolean active) {
        fullscreenOverlayActive.set(active);
        safeSetVisibility(blackScreenOverlay, active ? View.VISIBLE : View.GONE);
        safeRunOnUiThread(() -> setOverlayGifRunning(active));
        if (active) {
            if (overlayFailsafe != null) main.removeCallbacks(overlayFailsafe); final long current = sessionId.get();
            overlayFailsafe = () -> { if (current != sessionId.get()) return; fullscreenOverlayActive.set(false); safeSetVisibility(blackScreenOverlay, View.GONE); safeRunOnUiThread(() -> setOverlayGifRunning(false)); overlayFailsafe = null; };
            main.postDelayed(overlayFailsafe, OVERLAY_FAILSAFE_MS);
        } else {
            if (overlayFailsafe != null) main.removeCallbacks(overlayFailsafe); overlayFailsafe = null;
        }
    }

    public static boolean vipNoAds() {
        return false;
    }

    public void notifyNetworkAvailable() { checkValidatedAndMaybeInit(); }
    private void resolveBannerCountry(Activity activity) {  }

    // Banners are switched on only for the RU IP country; an unknown country is retried with backoff.
    private void handleBannerCountryResolved(Context ctx, Boolean inEu) {
        // Example: with RU resolved the banner manager is created and the last position shown.
        // With an unknown country, retries come after 60 s, 120 s and 240 s, then stop.
        String ipCountry = CountryChecker.getIpCountry();
        if (ipCountry != null && !ipCountry.isEmpty()) {
            boolean enabled = "RU".equals(ipCountry);
            bannerCountryOk = enabled;
            Log.d(TAG, "Banner country: IP=" + ipCountry + " -> baneri " + (enabled ? "UKLJUCENI" : "iskljuceni"));
            try { Ev.log(ctx, "BannerCountry", enabled ? "ru_on" : "off"); } catch (Throwable ignored) {}
            if (enabled) {
                createBannerManagerIfAllowed(getSafeActivity());
                if (lastBannerPosition != null) showBanner(lastBannerPosition);
            }
            return;
        }
        bannerCountryTries++;
        Log.d(TAG, "Banner country: IP nepoznat (pokusaj " + bannerCountryTries + ")");
        if (bannerCountryTries <= 3) {
            main.postDelayed(() -> resolveBannerCountry(getSafeActivity()), 60_000L << (bannerCountryTries - 1));
        }
    }

}
