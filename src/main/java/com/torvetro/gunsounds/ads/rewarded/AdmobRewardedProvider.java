/*
 * Loads, holds and shows AdMob rewarded ads, with one slot per index into the standardRewarded
 * unit id list. loadOneIfNeeded marks a slot as in flight and starts the request. The load
 * callbacks move to the UI thread and either store the ad or schedule a retry with a growing
 * delay. A retry that comes due while the session is in the background waits for onForeground.
 * show picks a loaded ad and records the caller's token for that slot, and every full-screen and
 * reward callback compares against that token so events from an earlier show are ignored. After a
 * close or a failed show the slot is reloaded, and destroy clears every map and pending timer.
 */
package com.torvetro.gunsounds.ads.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gameanalytics.sdk.GameAnalytics;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback;
import com.torvetro.gunsounds.ads.AdIds;
import com.torvetro.gunsounds.ads.GoogleAdManager;
import com.torvetro.gunsounds.ads.SessionInfo;
import com.torvetro.gunsounds.ads.model.RewardedType;
import com.torvetro.gunsounds.ads.utils.ActivityChecks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Internal AdMob rewarded ads provider.
 *
 * <ul>
 * <li>Unit ids are list-based (standardRewarded), keyed by index.</li>
 * <li>Ad reference lifecycle is owned here (ready/inflight/maps).</li>
 * <li>Callbacks only fire when the show token matches the active show call;
 * the reward is granted at most once per token (double-grant safety).</li>
 * <li>Rewarded availability/debug must equal "can execute now": ads != null,
 * never "load attempted" (inflight/lastLoad).</li>
 * </ul>
 */
final class AdmobRewardedProvider implements RewardedProvider {

    /**
     * Log tag used for retry scheduling messages.
     */
    private static final String TAG = "AdmobRewarded";

    // Retry delay per consecutive load failure; the last entry is reused.
    private static final long[] RETRY_BACKOFF_MS = new long[] {
            10_000L, 30_000L, 60_000L, 120_000L, 300_000L
    };

    /**
     * These hooks are supplied by the owner, and each call to one is wrapped in a try block that
     * swallows any Throwable, so a failing hook cannot break the ad callback flow.
     */
    interface CallbackShown {
        void onShown();
    }

        interface CallbackClosed {
        void onClosed();
    }

    interface CallbackFailed {
        void onFailed();
    }

    interface CallbackReward {
        void onReward();
    }

    /**
     * Fires on the UI thread after a regular (non-debug) load stores an ad; it may be null.
     */
    interface CallbackReady {
        void onReady();
    }

    private final Activity activity;
    private final AdIds adIds;

    /**
     * Volatile flag that gates the public load and show paths; the debug paths ignore it, and
     * debugShow can leave it set to true.
     */
    private volatile boolean enabled;

    private final CallbackShown onShown;
    private final CallbackClosed onClosed;
    private final CallbackFailed onFailed;
    private final CallbackReward onReward;

    private final RewardedPaidReporter paid;
    private final CallbackReady onReady;

    /**
     * Loaded ads waiting to be shown, keyed by unit index; a slot counts as ready only when it
     * holds an entry, and the entry is removed once its ad is shown, dismissed or fails to show.
     */
    private final Map<Integer, RewardedAd> ads = new ConcurrentHashMap<>();
    /**
     * Start time of the most recent load for each index, read by the minimum-interval gate in
     * loadOneIfNeeded.
     */
    private final Map<Integer, Long> lastLoad = new ConcurrentHashMap<>();
    /**
     * True while a load for that index is outstanding; load callbacks apply their result only
     * while it is still true, so clearing it in destroy discards late results.
     */
    private final Map<Integer, Boolean> inflight = new ConcurrentHashMap<>();
    /**
     * Token of the show that currently owns each index; callbacks from an ad shown under any other
     * token are treated as stale.
     */
    private final Map<Integer, Long> activeShowToken = new ConcurrentHashMap<>();
    /**
     * Token already rewarded for each index, so a repeated reward callback for the same show
     * grants only once.
     */
    private final Map<Integer, Long> rewardedToken = new ConcurrentHashMap<>();

    /**
     * Main-thread handler that runs the delayed retries.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Consecutive load failures per index; a successful regular load removes the entry, so the
     * keys are the indices that are still failing.
     */
    private final Map<Integer, Integer> failCount = new ConcurrentHashMap<>();
    /**
     * The single pending retry task per index, kept so it can be cancelled before a new one is
     * posted or when a retry runs early.
     */
    private final Map<Integer, Runnable> pendingRetry = new ConcurrentHashMap<>();
    /**
     * Indices whose retry came due while the session was in the background.
     */
    private final Set<Integer> retryOnResume = ConcurrentHashMap.newKeySet();

    AdmobRewardedProvider(
            Activity activity,
            AdIds adIds,
            boolean enabled,
            CallbackShown onShown,
            CallbackClosed onClosed,
            CallbackFailed onFailed,
            CallbackReward onReward,
            RewardedPaidReporter paidReporter,
            CallbackReady onReady) {

        this.activity = activity;
        this.adIds = adIds;
        this.enabled = enabled;

        this.onShown = onShown;
        this.onClosed = onClosed;
        this.onFailed = onFailed;
        this.onReward = onReward;
        this.paid = paidReporter;

        this.onReady = onReady;
    }

    void setEnabled(boolean flag) {
        enabled = flag;
    }

    // ---------------------------------------------------------------------
    // RewardedProvider API
    // ---------------------------------------------------------------------

    @Override
    public RewardedType type() {
        return RewardedType.VIDEO;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean canAttempt(Integer unitIndex) {
        // Readiness means an ad is already loaded, never that a load was started; while the
        // provider is disabled nothing can be attempted.
        if (!enabled)
            return false;

        // A given index checks only its own slot, with no fallback to other indices as show has.
        if (unitIndex != null) {
            return ads.get(unitIndex) != null;
        }

        // any index ready
        for (RewardedAd ad : new ArrayList<>(ads.values())) {
            if (ad != null)
                return true;
        }
        return false;
    }

    @Override
    public boolean hasAnyReady() {
        // Unlike canAttempt this ignores the enabled flag, so it can report a loaded ad while the
        // provider is disabled; it iterates a snapshot of the values.
        for (RewardedAd ad : new ArrayList<>(ads.values())) {
            if (ad != null)
                return true;
        }
        return false;
    }

    @Override
    public boolean show(Integer unitIndex, long showToken) {
        // Returns false without touching any state when disabled or when the activity is not
        // alive.
        if (!enabled || !ActivityChecks.isAlive(activity))
            return false;

        Integer idx = unitIndex;
        RewardedAd ad = null;

        if (idx != null) {
            ad = ads.get(idx);
        }
        // When the requested index is null or has no ad, the lowest index in list order with a
        // loaded ad is used; for example, a request for 2 with only 1 and 3 loaded shows index 1.
        if (ad == null) {
            // fallback: first ready
            for (int i = 0; i < adIds.standardRewarded.size(); i++) {
                RewardedAd a = ads.get(i);
                if (a != null) {
                    idx = i;
                    ad = a;
                    break;
                }
            }
        }

        if (ad == null || idx == null)
            return false;

        final int showIndex = idx;
        // Unit id passed to the revenue reporter; it is null if the index lies outside the list.
        final String finalUnitId = (showIndex >= 0 && showIndex < adIds.standardRewarded.size())
                ? adIds.standardRewarded.get(showIndex)
                : null;

        // Claiming the token before the callbacks are attached means any event still coming from
        // an earlier show on this index fails the token check.
        activeShowToken.put(showIndex, showToken);
        // reset reward-once per show
        rewardedToken.remove(showIndex);

        // Each callback first checks that this show still owns the index; a stale event just drops
        // the slot and its token without notifying the owner.
        ad.setAdEventCallback(new RewardedAdEventCallback() {
            @Override public void onAdShowedFullScreenContent() {
                Long active = activeShowToken.get(showIndex);
                if (active == null || !active.equals(showToken)) {
                    // stale: fully cleanup
                    ads.remove(showIndex);
                    activeShowToken.remove(showIndex);
                    return;
                }
                // consume reference early (prevents re-use)
                ads.remove(showIndex);
                try { onShown.onShown(); } catch (Throwable t) {}
            }

            @Override public void onAdDismissedFullScreenContent() {
                Long active = activeShowToken.get(showIndex);
                if (active == null || !active.equals(showToken)) {
                    ads.remove(showIndex);
                    activeShowToken.remove(showIndex);
                    return;
                }
                ads.remove(showIndex);
                activeShowToken.remove(showIndex);
                try { onClosed.onClosed(); } catch (Throwable t) {}
                // The slot is refilled right after close so the next show has an ad; the reload
                // still goes through the enabled and alive checks.
                loadIfNeeded(showIndex);
            }

            @Override public void onAdFailedToShowFullScreenContent(FullScreenContentError fullScreenContentError) {
                Long active = activeShowToken.get(showIndex);
                if (active == null || !active.equals(showToken)) {
                    ads.remove(showIndex);
                    activeShowToken.remove(showIndex);
                    return;
                }
                ads.remove(showIndex);
                activeShowToken.remove(showIndex);
                // The reward record is cleared as well, so a failed show leaves nothing behind for
                // its token.
                rewardedToken.remove(showIndex);
                try { onFailed.onFailed(); } catch (Throwable t) {}
                loadIfNeeded(showIndex);
            }

            @Override public void onAdPaid(AdValue adValue) {
                try {
                    // Revenue arrives in micros, so 2500 micros becomes 0.0025. A missing or empty
                    // currency is reported as USD, and zero or negative values are not reported.
                    double value = adValue.getValueMicros() / 1e6;
                    String currency = adValue.getCurrencyCode();
                    if (currency == null || currency.isEmpty()) currency = "USD";
                    if (paid != null && value > 0) {
                        paid.onPaid("AdMob", currency, value, finalUnitId);
                    }
                } catch (Throwable t) {}
            }

            @Override public void onAdClicked() {}
            @Override public void onAdImpression() {}
        });

        try {
            // The reward listener repeats the token check, then grants only if this token is not
            // already recorded, so duplicate reward events for one show call onReward once and
            // send one analytics event.
            ad.show(activity, rewardItem -> {
                Long active = activeShowToken.get(showIndex);
                if (active == null || !active.equals(showToken))
                    return; // stale
                Long already = rewardedToken.get(showIndex);
                if (already != null && already.equals(showToken))
                    return;
                rewardedToken.put(showIndex, showToken);
                try { onReward.onReward(); } catch (Throwable t) {}
                sendAnalytics("RewardedGranted", "AdMob");
            });
            return true;
        } catch (Throwable t) {
            activeShowToken.remove(showIndex);
            rewardedToken.remove(showIndex);
            return false;
        }
    }

    @Override
    public void loadIfNeeded(Integer unitIndex) {
        // A null index loads every slot in the list and a given index loads only that slot, in
        // both cases with no minimum interval.
        if (!enabled || !ActivityChecks.isAlive(activity))
            return;

        if (unitIndex == null) {
            for (int i = 0; i < adIds.standardRewarded.size(); i++) {
                loadOneIfNeeded(i, 0L);
            }
        } else {
            loadOneIfNeeded(unitIndex, 0L);
        }
    }

    @Override
    public void loadAllIfNeeded(List<String> unitIds) {
        // Only the size of unitIds is used: indices from 0 up to that size are loaded against
        // standardRewarded, and any index past that list is skipped by loadOneIfNeeded.
        if (!enabled || unitIds == null)
            return;
        for (int i = 0; i < unitIds.size(); i++) {
            loadOneIfNeeded(i, 0L);
        }
    }

    /**
     * Starts at most one load per index. It skips when disabled, when the activity is gone, when
     * the index is out of range, when the unit id is null or empty, when an ad is already held, or
     * when a load is outstanding.
     */
    private void loadOneIfNeeded(int idx, long minIntervalMs) {
        if (!enabled || !ActivityChecks.isAlive(activity))
            return;
        if (idx < 0 || idx >= adIds.standardRewarded.size())
            return;

        String unitId = adIds.standardRewarded.get(idx);
        if (unitId == null || unitId.isEmpty())
            return;

        if (ads.get(idx) != null)
            return;
        if (Boolean.TRUE.equals(inflight.get(idx)))
            return;

        // Every caller here passes 0, so this gate only skips if the clock has moved backwards
        // since the last load.
        long now = System.currentTimeMillis();
        long last = lastLoad.get(idx) == null ? 0L : lastLoad.get(idx);
        if (now - last < minIntervalMs)
            return;

        // Marking the slot in flight before the request prevents a second load for this index
        // until a callback or the catch block clears the flag.
        inflight.put(idx, true);
        lastLoad.put(idx, now);

        try {
            AdRequest request = new AdRequest.Builder(unitId)
                    .setGoogleExtrasBundle(GoogleAdManager.npaExtras())
                    .build();

            RewardedAd.load(request, new AdLoadCallback<RewardedAd>() {
                @Override
                public void onAdLoaded(RewardedAd loadedAd) {
                    // Load results are applied on the UI thread, where show and the retry handler
                    // also run. A result for a load that destroy() cleared is dropped.
                    activity.runOnUiThread(() -> {
                        if (!Boolean.TRUE.equals(inflight.get(idx))) return;
                        inflight.put(idx, false);
                        ads.put(idx, loadedAd);
                        // Success resets the failure count, so the next failure backs off from the
                        // first delay again.
                        failCount.remove(idx);
                        try {
                            if (onReady != null)
                                onReady.onReady();
                        } catch (Throwable ignored) {
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    activity.runOnUiThread(() -> {
                        if (!Boolean.TRUE.equals(inflight.get(idx))) return;
                        inflight.put(idx, false);
                        ads.remove(idx);
                        // Once the provider is disabled or the activity is gone, no retry is
                        // scheduled and the failure count is left unchanged.
                        if (!ActivityChecks.isAlive(activity) || !enabled)
                            return;
                        scheduleRetry(idx);
                    });
                }
            });
        } catch (Throwable t) {
            // A synchronous failure only frees the slot for later loads; no retry is scheduled and
            // the failure count is unchanged.
            inflight.put(idx, false);
            ads.remove(idx);
        }
    }

    /**
     * Same readiness test as canAttempt, but without the enabled check.
     */
    boolean debugCanAttempt(Integer unitIndex) {
        if (unitIndex != null) {
            return ads.get(unitIndex) != null;
        }
        for (RewardedAd ad : new ArrayList<>(ads.values())) {
            if (ad != null)
                return true;
        }
        return false;
    }

    void debugLoadIfNeeded(Integer unitIndex) {
        if (!ActivityChecks.isAlive(activity))
            return;
        if (unitIndex == null) {
            for (int i = 0; i < adIds.standardRewarded.size(); i++) {
                debugLoadOne(i);
            }
        } else {
            debugLoadOne(unitIndex);
        }
    }

    /**
     * Load path that ignores the enabled flag; it does not count failures, schedule retries or
     * fire onReady.
     */
    private void debugLoadOne(int idx) {
        if (!ActivityChecks.isAlive(activity))
            return;
        if (idx < 0 || idx >= adIds.standardRewarded.size())
            return;

        String unitId = adIds.standardRewarded.get(idx);
        if (unitId == null || unitId.isEmpty())
            return;

        if (ads.containsKey(idx))
            return;
        if (Boolean.TRUE.equals(inflight.get(idx)))
            return;

        inflight.put(idx, true);
        lastLoad.put(idx, System.currentTimeMillis());

        try {
            AdRequest request = new AdRequest.Builder(unitId)
                    .setGoogleExtrasBundle(GoogleAdManager.npaExtras())
                    .build();

            RewardedAd.load(request, new AdLoadCallback<RewardedAd>() {
                @Override
                public void onAdLoaded(RewardedAd ad) {
                    activity.runOnUiThread(() -> {
                        if (!Boolean.TRUE.equals(inflight.get(idx))) return;
                        inflight.put(idx, false);
                        if (ad != null) {
                            ads.put(idx, ad);
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    // This failure handler applies even when the in-flight flag has already been
                    // cleared.
                    activity.runOnUiThread(() -> {
                        inflight.put(idx, false);
                        ads.remove(idx);
                    });
                }
            });
        } catch (Throwable t) {
            inflight.put(idx, false);
            ads.remove(idx);
        }
    }

    boolean debugShow(Integer unitIndex, long showToken) {
        if (!ActivityChecks.isAlive(activity))
            return false;
        // The flag is forced on for the show and restored only if the show fails, so after a
        // successful debug show the provider stays enabled.
        boolean prev = enabled;
        enabled = true; // debug bypass
        boolean ok = show(unitIndex, showToken);
        if (!ok)
            enabled = prev;
        return ok;
    }

    /**
     * Drains the parked indices; each one is removed before its retry so that retryNow can park it
     * again if the session is still in the background.
     */
    void onForeground() {
        if (retryOnResume.isEmpty())
            return;
        for (Integer idx : new ArrayList<>(retryOnResume)) {
            retryOnResume.remove(idx);
            retryNow(idx);
        }
    }

    /**
     * Retries at once every failing index that has neither an ad nor an outstanding load.
     */
    void retryFailedNow() {
        for (Integer idx : new ArrayList<>(failCount.keySet())) {
            if (ads.get(idx) == null && !Boolean.TRUE.equals(inflight.get(idx))) {
                retryNow(idx);
            }
        }
    }

    private void scheduleRetry(int idx) {
        // The count is incremented first and then clamped to the table, so failure 1 waits 10 s,
        // failure 3 waits 60 s, and failure 7 uses the last entry, 300 s.
        int count = failCount.merge(idx, 1, Integer::sum);
        long delay = RETRY_BACKOFF_MS[Math.min(count, RETRY_BACKOFF_MS.length) - 1];

        // Replacing any pending task keeps at most one scheduled retry per index.
        Runnable prev = pendingRetry.remove(idx);
        if (prev != null)
            main.removeCallbacks(prev);

        Runnable task = () -> {
            pendingRetry.remove(idx);
            retryNow(idx);
        };

        pendingRetry.put(idx, task);
        main.postDelayed(task, delay);

        Log.w(TAG, "RETRY idx=" + idx + " za " + (delay / 1000) + " s (neuspeh #" + count + ")");
    }

    private void retryNow(int idx) {
        // An immediate retry cancels the timed one so the same index is not loaded twice.
        Runnable t = pendingRetry.remove(idx);
        if (t != null)
            main.removeCallbacks(t);

        if (!enabled || !ActivityChecks.isAlive(activity))
            return;

        // No load is started in the background; the index waits in retryOnResume until
        // onForeground.
        if (SessionInfo.isInBackground()) {
            retryOnResume.add(idx);
            return;
        }

        loadOneIfNeeded(idx, 0L);
    }

    @Override
    public void destroy() {
        // A null token removes every callback and message posted to this handler, so no scheduled
        // retry runs after destroy.
        main.removeCallbacksAndMessages(null);
        failCount.clear();
        pendingRetry.clear();
        retryOnResume.clear();

        ads.clear();
        // Clearing inflight makes regular load callbacks that arrive later discard their result.
        inflight.clear();
        lastLoad.clear();
        activeShowToken.clear();
        rewardedToken.clear();
    }

    /**
     * The event name is eventName, plus an underscore and adType when adType is non-empty, for
     * example RewardedGranted_AdMob; analytics errors are logged rather than thrown.
     */
    private void sendAnalytics(String eventName, String adType) {
        String name = eventName;
        if (adType != null && !adType.isEmpty()) {
            name = name + "_" + adType;
        }
        try {
            GameAnalytics.addDesignEvent(name);
        } catch (Throwable t) {
            Log.w("AdManagerAnalytics", "GA event error: " + t);
        }
        Log.e("AdManagerAnalytics", "Rewarded: " + name);
    }
}
