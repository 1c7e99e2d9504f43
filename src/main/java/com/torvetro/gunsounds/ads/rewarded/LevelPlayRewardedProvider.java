package com.torvetro.gunsounds.ads.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gameanalytics.sdk.GameAnalytics;
import com.torvetro.gunsounds.ads.GoogleAdManager;
import com.torvetro.gunsounds.ads.SessionInfo;
import com.torvetro.gunsounds.ads.model.RewardedType;
import com.torvetro.gunsounds.ads.utils.ActivityChecks;
import com.torvetro.gunsounds.util.Ev;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.rewarded.LevelPlayReward;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * RewardedProvider implementacija za Unity LevelPlay Rewarded.
 * <p>
 * Semantika:
 * - Jedan slot po unit ID-u.
 * - show(index, token):
 *     - ako index != null => koristi TAJ slot
 *     - ako index == null => koristi PRVI READY direktno
 * - canAttempt(index):
 *     - sa konkretnim indexom => gleda samo taj slot
 *     - bez indexa => true ako BILO KOJI slot ima ready
 * - Vodi ready/inflight flagove; podržava retry backoff.
 */
final class LevelPlayRewardedProvider implements RewardedProvider {

    // ===== Callback-ovi koje Orchestrator dostavlja =====
    interface CallbackShown { void onShown(); }
    interface CallbackClosed { void onClosed(); }
    interface CallbackFailed { void onFailed(); }
    interface CallbackReward { void onReward(); }
    interface CallbackReady  { void onReady();  }

    // ===== Core state =====
    private final Activity activity;
    private final CallbackShown onShown;
    private final CallbackClosed onClosed;
    private final CallbackFailed onFailed;
    private final CallbackReward onReward;
    private final CallbackReady  onReady;
    private final RewardedPaidReporter paid;

    /** Uključenost providera. */
    private volatile boolean enabled;

    /** index -> oglas (slot po UID-u). */
    private final Map<Integer, LevelPlayRewardedAd> ads = new ConcurrentHashMap<>();

    /** index -> inflight flag (true dok je load u toku). */
    private final Map<Integer, Boolean> inflight = new ConcurrentHashMap<>();

    /** index -> READY flag (true posle onAdLoaded). */
    private final Map<Integer, Boolean> ready = new ConcurrentHashMap<>();

    /** index -> activeShowToken (token najnovijeg Show-a). */
    private final Map<Integer, Long> activeShowToken = new ConcurrentHashMap<>();

    /** index -> displayedToken (token koji je odmah proslijeđen u onAdDisplayed). */
    private final Map<Integer, Long> displayedToken = new ConcurrentHashMap<>();

    /** index -> rewardedToken (da sprečimo duplu nagradu istog Show-a). */
    private final Map<Integer, Long> rewardedToken = new ConcurrentHashMap<>();

    // ===== Retry state (za load fail) =====
    private final Handler main = new Handler(Looper.getMainLooper());

    /** index -> broj uzastopnih load-faila (reset na uspeh). */
    private final Map<Integer, Integer> failCount = new ConcurrentHashMap<>();

    /** index -> pending retry Runnable. */
    private final Map<Integer, Runnable> pendingRetry = new ConcurrentHashMap<>();

    /** indexi čiji retry čeka povratak u foreground. */
    private final Set<Integer> retryOnResume = ConcurrentHashMap.newKeySet();

    /** Backoff raspored (ms) za 10s, 30s, 60s, 120s, 300s; zadnji se ponavlja. */
    private static final long[] RETRY_BACKOFF_MS = { 10_000L, 30_000L, 60_000L, 120_000L, 300_000L };

    // ===== Ctor / lifecycle =====

    LevelPlayRewardedProvider(Activity activity,
                              boolean enabledNow,
                              CallbackShown onShown,
                              CallbackClosed onClosed,
                              CallbackFailed onFailed,
                              CallbackReward onReward,
                              RewardedPaidReporter paid,
                              CallbackReady onReady) {
        this.activity = activity;
        this.enabled = enabledNow;
        this.onShown = onShown;
        this.onClosed = onClosed;
        this.onFailed = onFailed;
        this.onReward = onReward;
        this.paid = paid;
        this.onReady = onReady;
    }

    /** Ažuriranje enabled flaga. */
    void setEnabled(boolean value) {
        // Turning this off does not cancel scheduled retries. retryNow checks the flag when a
        // retry fires and drops it if still off.
        this.enabled = value;
    }

    @Override
    public RewardedType type() { return RewardedType.LEVELPLAY; }

    @Override
    public boolean isEnabled() { return enabled; }

    /**
     * canAttempt:
     * - sa indexom: TAČNO se gleda ready[index] (bez rotacije).
     * - bez indexa: true ako BILO KOJI slot READY.
     */
    @Override
    public boolean canAttempt(Integer index) {
        // Requires both the enabled flag and a live activity, unlike hasAnyReady.
        if (!enabled || !ActivityChecks.isAlive(activity)) return false;

        if (index != null) {
            // TAČKAST provjera bez rotacije
            return Boolean.TRUE.equals(ready.get(index));
        } else {
            // "Bilo koji" ready
            for (Map.Entry<Integer, Boolean> e : ready.entrySet()) {
                if (Boolean.TRUE.equals(e.getValue())) return true;
            }
            return false;
        }
    }

    /** True ako bilo koji slot ima ready, bez obzira na activity i enabled. */
    @Override
    public boolean hasAnyReady() {
        // Ignores the enabled flag and activity state, so this can be true while canAttempt(null)
        // is false.
        for (Boolean flag : ready.values()) {
            if (Boolean.TRUE.equals(flag)) return true;
        }
        return false;
    }
    /**
     * show:
     * - sa indexom: radi pokaz TAČNO za taj slot (ako je READY); inače vraća false (BEZ re-load-a).
     * - bez indexa: uzmi PRVI READY redom iz ads mape. (provider ne rotira).
     */
    @Override
    public boolean show(Integer index, long showToken) {
        if (!enabled || !ActivityChecks.isAlive(activity)) return false;

        LevelPlayRewardedAd selected = null;
        Integer selectedIdx = null;

        if (index != null) {
            // TAČAN index: ako READY, pokaži; inače NE radi pokaz i NE zakazuj load.
            if (Boolean.TRUE.equals(ready.get(index))) {
                selected = ads.get(index);
                selectedIdx = index;
            }
            // A slot that is not ready just fails here; no load is scheduled.
            if (selected == null || selectedIdx == null) return false;
        } else {
            // "bilo koji READY" (bez rotacije)
            for (Map.Entry<Integer, LevelPlayRewardedAd> e : new ArrayList<>(ads.entrySet())) {
                if (Boolean.TRUE.equals(ready.get(e.getKey()))) {
                    selected = e.getValue();
                    selectedIdx = e.getKey();
                    break;
                }
            }
            if (selected == null || selectedIdx == null) return false;
        }

        final int i = selectedIdx;
        // The new token replaces any older one. Clearing the displayed and rewarded tokens stops a
        // previous show's marks from blocking this show's display and reward.
        activeShowToken.put(i, showToken);
        displayedToken.remove(i);
        rewardedToken.remove(i);

        try {
            selected.showAd(activity);
            return true;
        } catch (Throwable t) {
            // Without the active token, a late onAdDisplayed for this attempt is ignored.
            activeShowToken.remove(i);
            Log.w("LPRewarded", "showAd exception idx=" + i + ": " + t);
            return false;
        }
    }

    /** Load za traženi indeks, ili za sve postojeće slotove ako index nije zadat. */
    @Override
    public void loadIfNeeded(Integer index) {
        if (!enabled || !ActivityChecks.isAlive(activity)) return;
        // Loads are skipped until GoogleAdManager.levelPlayReady is set. Nothing here repeats them
        // afterwards, so callers must ask again.
        if (!GoogleAdManager.levelPlayReady) return;

        if (index != null) {
            ensureSlot(index);
        } else {
            for (Integer i : new ArrayList<>(ads.keySet())) ensureSlot(i);
        }
    }

    /**
     * Ako slot postoji → ensureSlot; ako ne postoji → createSlotIfAbsent.
     */
    @Override
    public void loadAllIfNeeded(List<String> units) {
        if (!enabled || units == null || !ActivityChecks.isAlive(activity)) return;
        if (!GoogleAdManager.levelPlayReady) return;

        // Idempotentno: za svaki unit napravi slot ako ga nema; ako postoji, dopuni load ako treba
        for (int i = 0; i < units.size(); i++) {
            // The slot index is the position in units. An existing slot keeps the unit ID it was
            // created with, even if the list now has a different ID at that position.
            createSlotIfAbsent(i, units.get(i));
        }
    }

    /**
     * Forsiraj reload za sve slotove iz liste; slot koji ne postoji se kreira.
     */
    void forceReloadAllSlots(List<String> units) {
        if (!enabled || units == null || !ActivityChecks.isAlive(activity)) return;

        for (int i = 0; i < units.size(); i++) {
            String uid = units.get(i);
            // Null or empty IDs are skipped but still take up their index, so later positions stay
            // aligned.
            if (uid == null || uid.isEmpty()) continue;

            LevelPlayRewardedAd existing = ads.get(i);
            if (existing != null) {
                // Reloads even a ready slot or one already loading. ready is cleared first so the
                // slot is not offered while the new load runs.
                inflight.put(i, true);
                ready.put(i, false);     // napravi čist start
                try { existing.loadAd(); } catch (Throwable ignored) { inflight.put(i, false); }
            } else {
                createSlotIfAbsent(i, uid);
            }
        }
    }

    /* ===== Foreground resume logika za odložene retry-je ===== */

    void onForeground() {
        if (retryOnResume.isEmpty()) return;
        // Works on a copy, so a slot that retryNow puts back because the app is still in the
        // background stays for the next resume.
        for (Integer idx : new ArrayList<>(retryOnResume)) {
            retryOnResume.remove(idx);
            retryNow(idx);
        }
    }

    /** Odmah pokušaj reload samo za slotove koji su pali. */
    void retryFailedNow() {
        for (Integer idx : new ArrayList<>(ads.keySet())) {
            // Only slots that are neither ready nor loading and have failed since their last
            // success qualify. failCount is removed on every successful load.
            if (!Boolean.TRUE.equals(ready.get(idx)) && !Boolean.TRUE.equals(inflight.get(idx))) {
                if (failCount.containsKey(idx)) retryNow(idx);
            }
        }
    }

    /**
     * Keeps at most one delayed retry per slot. A newer failure replaces the pending retry instead
     * of adding another.
     */
    private void scheduleRetry(int idx) {
        int fails = failCount.merge(idx, 1, Integer::sum);
        // fails starts at 1, so the index is never negative. For example, the 1st failure waits 10
        // s, the 3rd waits 60 s, and the 7th uses min(7, 5) - 1 = 4, which is 300 s.
        long delay = RETRY_BACKOFF_MS[Math.min(fails, RETRY_BACKOFF_MS.length) - 1];

        // očisti prethodni scheduled retry ako postoji
        Runnable prev = pendingRetry.remove(idx);
        if (prev != null) main.removeCallbacks(prev);

        Runnable r = () -> {
            pendingRetry.remove(idx);
            retryNow(idx);
        };
        pendingRetry.put(idx, r);
        main.postDelayed(r, delay);
        Log.w("LPRewarded", "RETRY idx=" + idx + " za " + (delay/1000) + " s (neuspeh #" + fails + ")");
    }

    private void retryNow(int idx) {
        // Cancels any scheduled retry so a manual or resume retry is not followed by a second
        // load. If the checks below fail, the retry is dropped, not rescheduled.
        Runnable prev = pendingRetry.remove(idx);
        if (prev != null) main.removeCallbacks(prev);

        if (!enabled || !ActivityChecks.isAlive(activity)) return;
        if (!GoogleAdManager.levelPlayReady) return;

        // Loads are deferred while in the background. The set holds at most one entry per slot.
        if (SessionInfo.isInBackground()) {
            retryOnResume.add(idx);
            return;
        }
        ensureSlot(idx);
    }

    /** Destroy: clear state & retry-je. */
    @Override
    public void destroy() {
        // The handler belongs to this instance, so this cancels only its own pending retries.
        main.removeCallbacksAndMessages(null);
        failCount.clear();
        pendingRetry.clear();
        retryOnResume.clear();

        ads.clear();
        inflight.clear();
        ready.clear();
        activeShowToken.clear();
        displayedToken.clear();
        rewardedToken.clear();
    }

    // ===== Helpers =====

    /** Loadaj slot ako nije već u LOAD stanju ili READY. */
    private void ensureSlot(int index) {
        LevelPlayRewardedAd ad = ads.get(index);
        if (ad == null) return;

        // Preskoči ako je već ready
        if (Boolean.TRUE.equals(ready.get(index))) return;

        // Preskoči ako je već krenuo load
        if (Boolean.TRUE.equals(inflight.get(index))) return;

        // inflight is set before loadAd so a second call cannot start a parallel load. It is reset
        // if loadAd throws, since no callback will follow.
        inflight.put(index, true);
        try {
            ad.loadAd();
        } catch (Throwable t) {
            inflight.put(index, false);
        }
    }

    /**
     * Kreira slot ako ne postoji, uz postavljanje Listener-a, pa zakaže load.
     * Ako slot već postoji, samo obezbedi ensureSlot().
     */
    void createSlotIfAbsent(int index, String adUnitId) {
        if (!ActivityChecks.isAlive(activity)) return;
        if (adUnitId == null || adUnitId.isEmpty()) return;

        // An existing slot is never rebuilt, and the new adUnitId is ignored.
        if (ads.containsKey(index)) {
            ensureSlot(index);
            return;
        }

        LevelPlayRewardedAd ad = new LevelPlayRewardedAd(adUnitId);

        ad.setListener(new LevelPlayRewardedAdListener() {
            @Override public void onAdLoaded(LevelPlayAdInfo adInfo) {
                // A successful load resets the backoff, so the next failure waits 10 s again.
                inflight.put(index, false);
                ready.put(index, true);

                // uspeh → reset faila i zabeleži koliko je bilo pokušaja
                Integer prev = failCount.remove(index);
                if (prev != null) {
                    // The slot number is 1-based and the count is capped; for index 0, eight
                    // failures are logged as "slot1_n5".
                    try { Ev.log(activity, "LPRewRetryOk", "slot" + (index + 1) + "_n" + Math.min(prev, 5)); } catch (Throwable ignore) {}
                }

                Log.d("LPRewarded", "LOADED idx=" + index + (prev != null ? (" (posle " + prev + " neuspeha)") : ""));

                // onReady is optional. The other callbacks are called without a null check but
                // inside try/catch.
                try { if (onReady != null) onReady.onReady(); } catch (Throwable ignore) {}
            }

            @Override public void onAdLoadFailed(LevelPlayAdError error) {
                inflight.put(index, false);
                ready.put(index, false);
                Log.w("LPRewarded", "LOAD_FAILED idx=" + index + " code=" + error.getErrorCode());
                scheduleRetry(index);
            }

            @Override public void onAdDisplayed(LevelPlayAdInfo adInfo) {
                Long tokenForThis = activeShowToken.get(index);
                // Only a display that follows show() in this provider counts. A missing or 0 token
                // means no onShown, no paid event and, later, no reward, so callers must pass a
                // nonzero showToken.
                if (tokenForThis == null || tokenForThis == 0L) return;

                displayedToken.put(index, tokenForThis);
                // The shown ad is spent, so the slot is no longer offered. It reloads on close or
                // display failure.
                ready.put(index, false);

                // Paid event (best-effort)
                try {
                    if (paid != null) {
                        double usd = adInfo.getRevenue(); // USD
                        // Only positive revenue is reported.
                        if (usd > 0) {
                            paid.onPaid("LevelPlay", "USD", usd, adUnitId);
                        }
                    }
                } catch (Throwable ignore) {}

                try { onShown.onShown(); } catch (Throwable ignore) {}
            }

            @Override public void onAdDisplayFailed(LevelPlayAdError adError, LevelPlayAdInfo adInfo) {
                // Clearing the tokens makes any late display or reward callback for this attempt a
                // no-op.
                activeShowToken.remove(index);
                displayedToken.remove(index);
                rewardedToken.remove(index);

                try { onFailed.onFailed(); } catch (Throwable ignore) {}

                // Odmah refreshuj ovaj slot
                inflight.put(index, true);
                try { ad.loadAd(); } catch (Throwable t) { inflight.put(index, false); }
            }

            // The displayed and reward tokens stay until the next show, so a reward callback
            // arriving after close is still granted, once.
            @Override public void onAdClosed(LevelPlayAdInfo adInfo) {
                activeShowToken.remove(index);

                try { onClosed.onClosed(); } catch (Throwable ignore) {}

                // Odmah učitaj sledeći oglas za ovaj slot
                inflight.put(index, true);
                try { ad.loadAd(); } catch (Throwable t) { inflight.put(index, false); }
            }

            @Override public void onAdRewarded(LevelPlayReward reward, LevelPlayAdInfo adInfo) {
                Long tokenDisplayed = displayedToken.get(index);
                if (tokenDisplayed == null || tokenDisplayed == 0L) return;

                // A second onAdRewarded for the same show is ignored, so the reward is granted at
                // most once per show.
                if (tokenDisplayed.equals(rewardedToken.get(index))) return;
                rewardedToken.put(index, tokenDisplayed);

                try { onReward.onReward(); } catch (Throwable ignore) {}
                sendAnalytics("RewardedGranted", "LevelPlay");
            }

            @Override public void onAdClicked(LevelPlayAdInfo adInfo) { }
            @Override public void onAdInfoChanged(LevelPlayAdInfo adInfo) { }
        });

        // The slot is registered before loading so the listener callbacks and ensureSlot find it.
        ads.put(index, ad);
        inflight.put(index, true);
        try {
            ad.loadAd();
        } catch (Throwable t) {
            inflight.put(index, false);
        }
    }
    /**
     * Gives the same answer as canAttempt, but without the enabled and activity checks.
     */
    boolean debugCanAttempt(Integer idx) {
        if (idx != null) {
            return Boolean.TRUE.equals(ready.get(idx));
        }
        for (Boolean g : ready.values()) if (Boolean.TRUE.equals(g)) return true;
        return false;
    }


    /** Minimalni analytics pomoćnik – send u GA + log. */
    private void sendAnalytics(String event, String extra) {
        String finalEvent = event;
        // For example, ("RewardedGranted", "LevelPlay") sends "RewardedGranted_LevelPlay".
        if (extra != null && !extra.isEmpty()) finalEvent = finalEvent + "_" + extra;
        try { GameAnalytics.addDesignEvent(finalEvent); } catch (Throwable ignored) {}
        Log.e("AdManagerAnalytics", "Rewarded: " + finalEvent);
    }
}
