package com.torvetro.gunsounds.ads.interstitial;

import android.os.Handler;
import android.os.Looper;

/**
 * OverlayController — UI-only overlay management for Interstitial system
 *
 * <p><b>Responsibilities:</b></p>
 * <ul>
 *   <li>Manage overlay show/hide callbacks and timeouts</li>
 *   <li>Deferred hide scheduling</li>
 *   <li>Open-guard management for dropped onAdOpened scenarios</li>
 *   <li>Load-mute window (bloqueia carregamentos durante open)</li>
 * </ul>
 *
 * <p><b>Integration:</b></p>
 * <ul>
 *   <li>Exposes {@link #getLoadMuteUntil()} and {@link #getLastShowArmTs()}
 *       so the caller can decide whether loads are currently blocked</li>
 *   <li>If the overlay timeout task is not cleared in time, it runs after the configured timeout</li>
 * </ul>
 */
final class OverlayController {

    /**
     * All scheduled work goes through this one Handler, so destroy() can drop every pending post
     * in one call without touching other Handlers on the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Overlay callbacks (set via setCallbacks)
    private Runnable showOverlayCb;
    private Runnable hideOverlayCb;

    // Overlay timeout task (safety net — end-to-end overlay duration)
    private Runnable overlayTimeoutTask;

    // Open-guard task (plan B para casos raros de onAdOpened perdido)
    private Runnable openGuard;

    // Load-mute window
    private volatile long lastShowArmTs = 0L;
    private volatile long loadMuteUntil = 0L;

    // Configuration (injected once at construction)
    private final long openGuardMs;
    private final long overlayTimeoutMs;
    private final long overlayHideAfterShowMs;

    /**
     * @param openGuardMs            Delay before the open-guard task runs; also extends the load-mute window
     * @param overlayTimeoutMs       Safety-net timeout after which the overlay timeout task runs
     * @param overlayHideAfterShowMs Delay before hiding overlay in {@link #hideOverlaySmooth()}
     */
    OverlayController(long openGuardMs, long overlayTimeoutMs, long overlayHideAfterShowMs) {
        this.openGuardMs = openGuardMs;
        this.overlayTimeoutMs = overlayTimeoutMs;
        this.overlayHideAfterShowMs = overlayHideAfterShowMs;
    }

    /**
     * Define callbacks for overlay show/hide actions.
     */
    void setCallbacks(Runnable show, Runnable hide) {
        this.showOverlayCb = show;
        this.hideOverlayCb = hide;
    }

    /** Returns timestamp until which loads should be blocked. */
    long getLoadMuteUntil() {
        return loadMuteUntil;
    }

    /** Returns timestamp when overlay was last armed (show called). */
    long getLastShowArmTs() {
        return lastShowArmTs;
    }

    /**
     * Show overlay, then invoke onShowFail after the overlay timeout unless it is cleared first.
     * The load-mute window lasts openGuardMs plus an extra 1200ms.
     */
    void overlayShowWithTimeout(Runnable onShowFail) {
        lastShowArmTs = System.currentTimeMillis();
        // The mute window starts at the arm time. With openGuardMs 3000, a show armed at T blocks
        // loads until T + 4200.
        loadMuteUntil = lastShowArmTs + openGuardMs + 1200L;
        
        // Reading the callback into a local binds this post to the callback set at call time, even
        // if setCallbacks runs before the post executes.
        Runnable show = showOverlayCb;
        if (show != null) {
            mainHandler.post(() -> {
                try {
                    show.run();
                } catch (Throwable ignored) {
                }
            });
        }
        
        // Cancel first so at most one timeout is pending. A second show replaces the earlier
        // timeout instead of adding another.
        clearOverlayTimeout();
        overlayTimeoutTask = onShowFail;
        // This Runnable instance is the removal key: clearOverlayTimeout() cancels it by identity
        // through removeCallbacks.
        mainHandler.postDelayed(overlayTimeoutTask, overlayTimeoutMs);
    }

    /** Hide overlay immediately and clear any pending timeout. */
    void overlayHide() {
        // Cancelling before hiding keeps onShowFail from firing after a normal hide.
        clearOverlayTimeout();
        
        Runnable hide = hideOverlayCb;
        if (hide != null) {
            mainHandler.post(() -> {
                try {
                    hide.run();
                } catch (Throwable ignored) {
                }
            });
        }
    }

    /** Hide overlay after overlayHideAfterShowMs. */
    void hideOverlaySmooth() {
        // Any pending timeout stays armed until this delayed hide runs and clears it.
        postUI(overlayHideAfterShowMs, this::overlayHide);
    }

    /** Cancel pending overlay timeout task without hiding overlay. */
    void clearOverlayTimeout() {
        if (overlayTimeoutTask != null) {
            mainHandler.removeCallbacks(overlayTimeoutTask);
            overlayTimeoutTask = null;
        }
    }

    /**
     * Arm open-guard: schedules onFail after openGuardMs, replacing any pending guard.
     * This is just plan B in case onAdOpened is dropped.
     */
    void armOpenGuard(Runnable onFail) {
        cancelOpenGuard();
        openGuard = onFail;
        mainHandler.postDelayed(openGuard, openGuardMs);
    }

    /** Cancel pending open-guard task. */
    void cancelOpenGuard() {
        if (openGuard != null) {
            mainHandler.removeCallbacks(openGuard);
            openGuard = null;
        }
    }

    /** Clear load-mute window and cancel open-guard. */
    void unmuteLoadsAndCancelGuards() {
        cancelOpenGuard();
        // Zero puts the mute end in the past for any current time. lastShowArmTs is left
        // unchanged.
        loadMuteUntil = 0L;
    }

    // ---------------------------------------------------------------------
    // UI scheduling helpers
    // ---------------------------------------------------------------------

    /** Post UI task after the given delay (non-blocking). */
    void postUI(long delayMs, Runnable r) {
        if (r == null) return;
        mainHandler.postDelayed(() -> {
            try {
                r.run();
            } catch (Throwable ignored) {
            }
        }, Math.max(0L, delayMs));
    }

    /** Execute immediately if main thread, else post. */
    void runOnMain(Runnable r) {
        if (r == null) return;
        // On the main thread the task finishes before this method returns. From any other thread
        // it is only queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                r.run();
            } catch (Throwable ignored) {
            }
        } else {
            mainHandler.post(() -> {
                try {
                    r.run();
                } catch (Throwable ignored) {
                }
            });
        }
    }

    void destroy() {
        try { clearOverlayTimeout(); } catch (Throwable ignored) {}
        try { cancelOpenGuard(); } catch (Throwable ignored) {}
        // Removes every task this Handler posted, including queued show, hide and postUI work.
        try { mainHandler.removeCallbacksAndMessages(null); } catch (Throwable ignored) {}
    }
}
