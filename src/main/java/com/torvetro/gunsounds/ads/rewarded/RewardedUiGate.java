/*
 * Keeps the timing state around one rewarded show on the main looper: a load-mute deadline, a show
 * token that changes on each arming, and at most one delayed open-guard callback. destroy clears
 * all of these together.
 */
package com.torvetro.gunsounds.ads.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** UI gate pequeño: bandera de “loadGuard” y “openGuard”, token de show, y cancelación. */
final class RewardedUiGate {
    private final Activity activity;
    private final long openGuardMs;
    private final long loadMuteExtraMs;

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile long loadMuteUntil = 0L;
    private volatile long showToken = 0L;
    private long tokenCounter = 1L;
    private Runnable openGuard;

    RewardedUiGate(Activity activity, long openGuardMs, long loadMuteExtraMs) {
        this.activity = activity;
        this.openGuardMs = openGuardMs;
        this.loadMuteExtraMs = loadMuteExtraMs;
    }

    long getLoadMuteUntil() { return loadMuteUntil; }
    long getShowToken() { return showToken; }

    void armShowWindow() {
        // Example: with openGuardMs 3000 and loadMuteExtraMs 2000, the mute lasts until five
        // seconds from now; tokenCounter starts at 1, so the first token is 2.
        loadMuteUntil = System.currentTimeMillis() + openGuardMs + loadMuteExtraMs;
        showToken = ++tokenCounter;
    }

    void clearMute() { loadMuteUntil = 0L; }

    void armOpenGuard(Runnable cb) {
        // Removing the previous runnable first means re-arming restarts the delay instead of
        // leaving two callbacks pending.
        cancelOpenGuard();
        openGuard = cb;
        main.postDelayed(cb, openGuardMs);
    }

    void cancelOpenGuard() {
        if (openGuard != null) {
            main.removeCallbacks(openGuard);
            openGuard = null;
        }
    }

    void runOnMain(Runnable r) {
        if (r == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Runs inline when already on the main thread, otherwise posts; exceptions from r are
            // swallowed on both paths.
            try { r.run(); } catch (Throwable ignore) {}
        } else {
            main.post(() -> { try { r.run(); } catch (Throwable ignore) {} });
        }
    }

    void destroy() {
        cancelOpenGuard();
        // Also drops every post from runOnMain that has not run yet.
        main.removeCallbacksAndMessages(null);
        clearMute();
    }
}
