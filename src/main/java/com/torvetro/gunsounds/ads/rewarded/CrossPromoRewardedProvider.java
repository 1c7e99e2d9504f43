/*
 * Adapts a cross-promo manager to the rewarded provider contract and delegates readiness, loading
 * and display to it. An in-flight flag allows only one show at a time per instance. Each show
 * captures the current generation and its token, and the manager callbacks act only if both still
 * match. bumpGen and destroy advance the generation and release the flag, so callbacks from
 * earlier shows are ignored. Without a manager the provider reports itself as disabled and does
 * nothing.
 */
package com.torvetro.gunsounds.ads.rewarded;

import android.app.Activity;

import com.torvetro.gunsounds.ads.crosspromo.CrossPromoRewardedManager;
import com.torvetro.gunsounds.ads.model.RewardedType;
import com.torvetro.gunsounds.ads.utils.ActivityChecks;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Cross-promo as rewarded provider.
 *
 * <p>Readiness, loading and showing are delegated to CrossPromoRewardedManager.</p>
 */
final class CrossPromoRewardedProvider implements RewardedProvider {

    interface CallbackShown { void onShown(); }
    /**
     * The completed flag is passed through unchanged from the manager.
     */
    interface CallbackClosed { void onClosed(boolean completed); }

    private final Activity activity;

    private volatile boolean enabled;

    /**
     * Set by setManager and cleared by destroy; every entry point checks it for null first.
     */
    private volatile CrossPromoRewardedManager cross;

    private final CallbackShown onShown;
    private final CallbackClosed onClosed;

    /**
     * True from a successful claim in show until one of these clears it: the close callback, a
     * stale callback, a failed showNext, disabling, a null manager, or bumpGen.
     */
    private final AtomicBoolean inFlight = new AtomicBoolean(false);
    /**
     * Each show remembers this value, and any later bump marks that show's callbacks as stale.
     */
    private final AtomicLong gen = new AtomicLong(0);
    private final AtomicLong activeShowToken = new AtomicLong(0);

    CrossPromoRewardedProvider(
            Activity activity,
            boolean enabled,
            CallbackShown onShown,
            CallbackClosed onClosed
    ) {
        this.activity = activity;
        this.enabled = enabled;
        this.onShown = onShown;
        this.onClosed = onClosed;
    }

    void setEnabled(boolean flag) {
        this.enabled = flag;
        // Disabling releases the show lock, so a show that never closed cannot block shows after a
        // later enable.
        if (!this.enabled) inFlight.set(false);
    }

    void setManager(CrossPromoRewardedManager manager) {
        this.cross = manager;
        if (manager == null) inFlight.set(false);
    }

    void bumpGen() {
        gen.incrementAndGet();
        inFlight.set(false);
        activeShowToken.set(0L);
    }

    @Override
    public RewardedType type() {
        return RewardedType.CROSS_PROMO;
    }

    @Override
    public boolean isEnabled() {
        return enabled && cross != null;
    }

    @Override
    public boolean canAttempt(Integer unitIndex) {
        // The unit index is ignored and readiness comes from the manager; a manager that throws
        // counts as not ready.
        if (!enabled || cross == null) return false;
        if (!ActivityChecks.isAlive(activity)) return false;
        try {
            return cross.isReady();
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public boolean hasAnyReady() {
        return canAttempt(null);
    }

    @Override
    public boolean show(Integer unitIndex, long showToken) {
        if (!enabled || cross == null) return false;
        if (!ActivityChecks.isAlive(activity)) return false;

        boolean ok;
        try { ok = cross.isReady(); } catch (Throwable ignored) { ok = false; }
        if (!ok) return false;

        // Block only if a previous show is still running.
        if (!inFlight.compareAndSet(false, true)) return false;

        // Captured so the callbacks can tell whether bumpGen ran after this show started.
        final long ticket = gen.get();

        // Token ownership: only allow one show token to "win" per provider instance.
        activeShowToken.set(showToken);

        try {
            cross.setCallbacks(
                () -> {
                    // A stale callback only releases the in-flight flag and does not notify the
                    // owner.
                    if (gen.get() != ticket) {
                        inFlight.set(false);
                        return;
                    }
                    long active = activeShowToken.get();
                    if (active != showToken) {
                        inFlight.set(false);
                        return;
                    }
                    // A matching shown callback leaves the flag set, because only the close
                    // callback ends the show.
                    try { onShown.onShown(); } catch (Throwable ignored) {}
                },
                completed -> {
                    if (gen.get() != ticket) {
                        inFlight.set(false);
                        return;
                    }
                    long active = activeShowToken.get();
                    if (active != showToken) {
                        inFlight.set(false);
                        return;
                    }
                    try { onClosed.onClosed(completed); } catch (Throwable ignored) {}
                    inFlight.set(false);
                }
            );

            // If the manager shows nothing, the lock is released at once so the next attempt can
            // proceed.
            boolean shown = cross.showNext();
            if (!shown) inFlight.set(false);
            return shown;

        } catch (Throwable t) {
            inFlight.set(false);
            return false;
        }
    }

    @Override
    public void loadIfNeeded(Integer unitIndex) {
        if (!enabled || cross == null) return;
        try { cross.load(); } catch (Throwable ignored) {}
    }

    @Override
    public void loadAllIfNeeded(List<String> unitIds) {
        // The list is ignored, since the manager handles its own loading.
        loadIfNeeded(null);
    }

    @Override
    public void destroy() {
        // Invalidate callbacks from any earlier show.
        bumpGen();
        // The generation is bumped before the manager is dropped, so late callbacks from it see a
        // changed ticket.
        cross = null;
    }
}
