/*
 * Loads and shows one full-screen app-open ad, walking an ordered list of unit IDs until one
 * loads. prefetch starts a load chain at index 0, and loadFrom tries each unit in turn, moving on
 * after a failure or exception and keeping the first ad that loads along with its load time.
 * showIfAvailable gates a show behind throttles, an optional fullscreen blocker, a post-fullscreen
 * cooldown, expiry and a single-show flag. It then attaches callbacks whose dismiss and failure
 * paths clear the ad and prefetch again. State is kept in volatile fields and atomics because SDK
 * callbacks and main-thread posts both touch it.
 */
package com.torvetro.gunsounds.ads.appopen;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAd;
import com.google.android.libraries.ads.mobile.sdk.appopen.AppOpenAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.torvetro.gunsounds.ads.GoogleAdManager;
import com.torvetro.gunsounds.ads.SessionInfo;
import com.torvetro.gunsounds.ads.utils.ActivityChecks;
import com.torvetro.gunsounds.ads.utils.FirebaseRevenueReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/** App Open reklamını yükler ve gösterir. */
public final class AppOpenAdManager {
    private static final String TAG = "AppOpen";

    private final Application app;
    private volatile AppOpenAd appOpenAd;
    /**
     * Trimmed, non-blank IDs in priority order, filled only in the constructor; its size sets how
     * far a load chain can go.
     */
    private final List<String> adUnitIds = new ArrayList<>();
    /**
     * The unit that produced the current ad, reported with each paid event; it keeps the last
     * loaded unit after the ad is cleared.
     */
    private volatile String adUnitId = "";
    private volatile int loadIdx = 0;
    /**
     * Wall-clock time of the last successful load, or 0 when no ad is held; isAdAvailable measures
     * expiry from it.
     */
    private volatile long loadTimeMs = 0;
    /**
     * showing blocks overlapping shows, and loading stops prefetch from starting a second chain
     * while one runs. Both are reset on each end path; left true, they would block all later shows
     * or loads.
     */
    private final AtomicBoolean showing = new AtomicBoolean(false);
    private final AtomicBoolean loading = new AtomicBoolean(false);

    // Art arda gelen yükleme/gösterim çağrılarına karşı throttle.
    private static final long LOAD_THROTTLE_MS = 2000L;
    /**
     * A call within 2000 ms of the last accepted attempt returns with no effect. For example, a
     * prefetch 1500 ms after the previous one is dropped.
     */
    private static final long SHOW_THROTTLE_MS = 2000L;
    /**
     * Starting at 0 lets the first attempt pass, since the current time minus 0 far exceeds 2000.
     */
    private final AtomicLong lastLoadAttemptAtMs = new AtomicLong(0);
    private final AtomicLong lastShowAttemptAtMs = new AtomicLong(0);

    // Yüklenen reklamın geçerlilik süresi.
    private static final long AD_EXPIRY_MS = 235L * 60_000L; // 235 dk

    /**
     * Runs after an ad is dismissed, before the refill prefetch; it is not run when a show fails.
     */
    private volatile Runnable onDismissed;

    /** Son tam ekran reklamın kapandığı an. */
    private volatile long lastAnyFullscreenClosedAtMs = 0L;

    /** Bir yerin "az önce app open gösterilmiş mi" diye sorgulayabilmesi için. */
    private volatile long lastShownAtMs = 0L;

    /**
     * A closed fullscreen ad blocks app-open shows for 30 s, and a shown app-open keeps
     * wasJustShown true for 60 s.
     */
    private static final long POST_ANY_FULLSCREEN_COOLDOWN_MS = 30_000L; // 30 sn
    private static final long START_CHAIN_COOLDOWN_MS = 60_000L;

    /** Başka bir tam ekran açıkken gösterimi engellemek için opsiyonel blocker. */
    public interface FullscreenBlocker {
        boolean isAnyFullscreenShowing();
    }

    private volatile FullscreenBlocker fullscreenBlocker;

    public void setFullscreenBlocker(FullscreenBlocker b) {
        fullscreenBlocker = b;
    }

    public void setOnDismissed(Runnable r) {
        onDismissed = r;
    }

    private volatile Runnable onLoaded;

    /**
     * A null list yields no units. Each entry is trimmed and null or blank entries are dropped, so
     * hasUnits can be false even for a non-empty list.
     */
    public AppOpenAdManager(Application app, List<String> ids) {
        this.app = app;
        if (ids != null) {
            for (String s : ids) {
                if (s != null && !s.trim().isEmpty()) adUnitIds.add(s.trim());
            }
        }
    }

    /** Unit id yoksa reklam yüklenmez. */
    public boolean hasUnits() {
        return !adUnitIds.isEmpty();
    }

    public void setOnLoaded(Runnable r) { onLoaded = r; }

    /** Reklam elimizde ve gösterime hazır mı. */
    public boolean isReady() {
        return isAdAvailable();
    }

    /** Son tam ekran reklamın kapanış zamanını kaydeder. */
    public void notifyFullscreenClosed() {
        lastAnyFullscreenClosedAtMs = System.currentTimeMillis();
    }

    /** Az önce App Open gösterilmiş mi? (zincirleme reklam engeli için). */
    public boolean wasJustShown() {
        // lastShownAtMs starts at 0, so this is false until a show happens. Shown at T and asked
        // at T+45 s gives 45000 < 60000, so true; dismiss refreshes the stamp, so the window also
        // runs from the close.
        return (System.currentTimeMillis() - lastShownAtMs) < START_CHAIN_COOLDOWN_MS;
    }

    /** Reklam şu an gösteriliyor mu. */
    public boolean isShowing() {
        return showing.get();
    }

    /** Reklam yoksa ilk unit'ten başlayarak yüklemeyi başlatır. */
    public void prefetch() {
        // The throttle stamp is claimed before the availability check, so even a call that finds
        // an ad ready uses up the next 2 s of load attempts.
        if (adUnitIds.isEmpty()) return;

        // Arka plandayken load başlatma.
        if (SessionInfo.isInBackground()) return;

        long nowMs = System.currentTimeMillis();
        long prev = lastLoadAttemptAtMs.get();
        if (nowMs - prev < LOAD_THROTTLE_MS) {
            return;
        }
        // When several concurrent callers read the same prev, only one wins this compareAndSet and
        // the others return.
        if (!lastLoadAttemptAtMs.compareAndSet(prev, nowMs)) {
            return;
        }

        if (isAdAvailable()) {
            return;
        }
        // Only the caller that flips loading from false to true starts a chain; loadFrom clears it
        // when a unit loads or the list runs out.
        if (!loading.compareAndSet(false, true)) {
            return;
        }
        loadFrom(0);
    }

    private void loadFrom(int idx) {
        // Every unit has failed, so loading is released; the next accepted prefetch restarts from
        // index 0.
        if (idx >= adUnitIds.size()) {
            loading.set(false);
            return;
        }
        loadIdx = idx;
        final String unitId = adUnitIds.get(idx);
        try {
            // Each request carries GoogleAdManager.npaExtras as its Google extras bundle.
            AppOpenAd.load(
                    new AdRequest.Builder(unitId)
                            .setGoogleExtrasBundle(GoogleAdManager.npaExtras())
                            .build(),
                    new AdLoadCallback<AppOpenAd>() {
                        @Override
                        public void onAdLoaded(AppOpenAd ad) {
                            // Results are applied on the main thread, so isAdAvailable turns true
                            // only after this post runs, not when the SDK reports the load.
                            new Handler(Looper.getMainLooper())
                                    .post(
                                            () -> {
                                                appOpenAd = ad;
                                                adUnitId = unitId;
                                                loadTimeMs = System.currentTimeMillis();
                                                loading.set(false);
                                                try {
                                                    // A preliminary event callback, so paid events
                                                    // report revenue even before showIfAvailable
                                                    // installs its own callback.
                                                    ad.setAdEventCallback(
                                                            new AppOpenAdEventCallback() {
                                                                @Override
                                                                public void onAdImpression() {}

                                                                @Override
                                                                public void onAdClicked() {}

                                                                @Override
                                                                public void onAdShowedFullScreenContent() {}

                                                                @Override
                                                                public void onAdDismissedFullScreenContent() {}

                                                                @Override
                                                                public void onAdPaid(AdValue v) {
                                                                    try {
                                                                        // Micros are converted to currency units: 2,500
                                                                        // micros becomes 0.0025.
                                                                        double value =
                                                                                v.getValueMicros()
                                                                                        / 1_000_000d;
                                                                        String cur =
                                                                                v.getCurrencyCode();
                                                                        reportRevenue(
                                                                                "AdMob", cur, value);
                                                                    } catch (Throwable t) {
                                                                        Log.w(
                                                                                TAG,
                                                                                "PaidEvent error: "
                                                                                        + t);
                                                                    }
                                                                }
                                                            });
                                                } catch (Throwable t) {
                                                    Log.w(TAG, "setAdEventCallback error: " + t);
                                                }
                                                Log.d(TAG, "Loaded #" + (idx + 1));
                                                // onLoaded is read once into a local so a concurrent
                                                // setOnLoaded can't change it between the check and
                                                // the run; any exception it throws is swallowed.
                                                Runnable r = onLoaded;
                                                if (r != null) {
                                                    try {
                                                        r.run();
                                                    } catch (Throwable t) {
                                                    }
                                                }
                                            });
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            // A failure clears any held ad and queues the next unit on the main
                            // thread. Each call captures its own idx, so the chain moves 0, 1, 2
                            // and onward until one loads.
                            appOpenAd = null;
                            loadTimeMs = 0;
                            Log.w(TAG, "Load failed #" + (idx + 1) + ": " + error);
                            new Handler(Looper.getMainLooper()).post(() -> loadFrom(idx + 1));
                        }
                    });
        } catch (Throwable t) {
            // A load call that throws is handled like a load failure and moves on to the next
            // unit.
            appOpenAd = null;
            loadTimeMs = 0;
            Log.w(TAG, "Load threw #" + (idx + 1) + ": " + t);
            new Handler(Looper.getMainLooper()).post(() -> loadFrom(idx + 1));
        }
    }

    public void showIfAvailable(Activity activity) {
        // A dead activity returns before the throttle stamp is taken, so it doesn't use up the
        // next 2 s of show attempts.
        if (!ActivityChecks.isAlive(activity)) return;

        // Show throttle.
        long nowMs = System.currentTimeMillis();
        long prev = lastShowAttemptAtMs.get();
        if (nowMs - prev < SHOW_THROTTLE_MS) {
            return;
        }
        if (!lastShowAttemptAtMs.compareAndSet(prev, nowMs)) return;

        {
            // The blocker is read into a local once; if it is null, this check is skipped.
            FullscreenBlocker b = fullscreenBlocker;
            // Başka bir tam ekran açıksa gösterme.
            if (b != null && b.isAnyFullscreenShowing()) {
                Log.d(TAG, "Skip: other fullscreen active");
                return;
            }
        }
        // Nor straight after one closed: notifyFullscreenClosed starts a 30 s cooldown.
        if (nowMs - lastAnyFullscreenClosedAtMs < POST_ANY_FULLSCREEN_COOLDOWN_MS) return;
        // With no usable ad (none held, or older than 235 min), start a load and show nothing now;
        // a later call can show it.
        if (!isAdAvailable()) {
            prefetch();
            return;
        }

        // Aynı anda yalnız tek gösterim.
        if (!showing.compareAndSet(false, true)) {
            Log.d(TAG, "Already showing");
            return;
        }

        // The field is copied after the showing flag is won; a load-failure callback can null it
        // between the availability check and here.
        AppOpenAd ad = appOpenAd;
        if (ad == null) {
            // Edge case: aynı anda başka bir thread appOpenAd'i null yapmış olabilir.
            showing.set(false);
            prefetch();
            return;
        }

        try {
            // This replaces the load-time callback. Once show is called, its dismiss and failure
            // paths are the only places that reset showing.
            ad.setAdEventCallback(
                    new AppOpenAdEventCallback() {
                        @Override
                        public void onAdImpression() {}

                        @Override
                        public void onAdClicked() {}

                        @Override
                        public void onAdShowedFullScreenContent() {
                            lastShownAtMs = System.currentTimeMillis();
                            Log.d(TAG, "Shown");
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // On close, clear the ad so it can't be shown twice, release showing
                            // and start the 30 s post-fullscreen cooldown. Then run onDismissed
                            // and prefetch a replacement, which the 2 s load throttle may drop.
                            lastShownAtMs = System.currentTimeMillis();
                            appOpenAd = null;
                            loadTimeMs = 0;
                            showing.set(false);
                            notifyFullscreenClosed();
                            Runnable r = onDismissed;
                            if (r != null) {
                                try {
                                    r.run();
                                } catch (Throwable t) {
                                }
                            }
                            prefetch();
                            Log.d(TAG, "Dismissed");
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(FullScreenContentError error) {
                            appOpenAd = null;
                            loadTimeMs = 0;
                            showing.set(false);
                            notifyFullscreenClosed();
                            prefetch();
                            Log.w(TAG, "Show failed: " + error);
                        }

                        @Override
                        public void onAdPaid(AdValue v) {
                            try {
                                double value = v.getValueMicros() / 1_000_000d;
                                String cur = v.getCurrencyCode();
                                reportRevenue("AdMob", cur, value);
                            } catch (Throwable t) {
                                Log.w(TAG, "PaidEvent error: " + t);
                            }
                        }
                    });
        } catch (Throwable t) {
            // Same cleanup as a failed show: the ad is discarded, not kept for a retry.
            appOpenAd = null;
            loadTimeMs = 0;
            showing.set(false);
            notifyFullscreenClosed();
            prefetch();
            Log.w(TAG, "Callback set threw: " + t);
            return;
        }
        try {
            // show sits in its own try, after the callback is set, so a failure to set the
            // callback never reaches it.
            ad.show(activity);
        } catch (Throwable t) {
            // show destroy edilmiş/geçersiz activity ile çağrılırsa crash etmesin.
            appOpenAd = null;
            loadTimeMs = 0;
            showing.set(false);
            notifyFullscreenClosed();
            prefetch();
            Log.w(TAG, "Show threw: " + t);
        }
    }

    /**
     * Loaded at T and checked at T + 235 min (14,100,000 ms), this returns false. The expired ad
     * stays referenced until a new load, a show or destroy replaces or clears it.
     */
    private boolean isAdAvailable() {
        if (appOpenAd == null) return false;
        return (System.currentTimeMillis() - loadTimeMs) < AD_EXPIRY_MS;
    }

    /**
     * Resets ad, flags and throttle stamps so the next prefetch or show runs at once. Callbacks,
     * blocker, adUnitId and the cooldown timestamps are kept.
     */
    public void destroy() {
        appOpenAd = null;
        loadTimeMs = 0;
        showing.set(false);
        loading.set(false);
        lastLoadAttemptAtMs.set(0);
        lastShowAttemptAtMs.set(0);
    }

    /**
     * Sends one ad-impression revenue event tagged APP_OPEN with the current adUnitId; reporter
     * errors are swallowed so revenue logging can't break the ad flow.
     */
    private void reportRevenue(String network, String currency, double value) {
        try {
            FirebaseRevenueReporter.reportAdImpression(
                    app,
                    "AdMob",
                    network,
                    "APP_OPEN",
                    adUnitId,
                    currency,
                    value);
        } catch (Throwable ignored) {
        }
    }
}
