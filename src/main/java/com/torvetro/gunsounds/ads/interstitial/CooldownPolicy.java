/*
 * Decides when the next interstitial may be shown, using a warmup window after session start and a
 * cooldown after the last ad. The cooldown has one length for the first session and another for
 * later ones. setCooldownMode picks which length applies, startCooldownNow stamps the last ad, and
 * nextAllowedAt and msUntilAllowed derive the wait from those two values.
 */
package com.torvetro.gunsounds.ads.interstitial;

import com.torvetro.gunsounds.ads.SessionInfo;

final class CooldownPolicy {

    private final long sessionStartMs;

    private volatile long warmupMs;
    private volatile long cooldownFirstSessionMs;
    private volatile long cooldownNextSessionsMs;

    private volatile long firstShowAllowedAtMs;
    private volatile long lastAdTime = 0L;
    private volatile long cooldownMs;
    /**
     * Starts as NEXT, so cooldownMs holds the later-session length until setCooldownMode(FIRST) is
     * called.
     */
    private volatile Mode mode = Mode.NEXT;

    enum Mode { FIRST, NEXT }

    CooldownPolicy(long sessionStartMs, long warmupMs, long cooldownFirstSessionMs, long cooldownNextSessionsMs) {
        this.sessionStartMs = sessionStartMs;
        this.warmupMs = warmupMs;
        this.cooldownFirstSessionMs = cooldownFirstSessionMs;
        this.cooldownNextSessionsMs = cooldownNextSessionsMs;
        this.firstShowAllowedAtMs = sessionStartMs + warmupMs;
        this.cooldownMs = cooldownNextSessionsMs;
    }

    void updateWarmup(long warmupMs) {
        this.warmupMs = warmupMs;
        this.firstShowAllowedAtMs = this.sessionStartMs + warmupMs;
    }

    void updateCooldowns(long cooldownFirstSessionMs, long cooldownNextSessionsMs) {
        this.cooldownFirstSessionMs = cooldownFirstSessionMs;
        this.cooldownNextSessionsMs = cooldownNextSessionsMs;
        this.cooldownMs = (mode == Mode.FIRST) ? this.cooldownFirstSessionMs : this.cooldownNextSessionsMs;
    }

    void setCooldownMode(Mode next) {
        // Null counts as NEXT. The new length applies at once, so a cooldown already running grows
        // or shrinks.
        this.mode = (next == null) ? Mode.NEXT : next;
        this.cooldownMs = (this.mode == Mode.FIRST) ? this.cooldownFirstSessionMs : this.cooldownNextSessionsMs;
    }

    void startCooldownNow() {
        lastAdTime = System.currentTimeMillis();
    }

    long nextAllowedAt() {
        return lastAdTime + cooldownMs;
    }

    long msUntilAllowed() {
        long now = System.currentTimeMillis();
        return Math.max(0, nextAllowedAt() - now);
    }

    boolean isWarmupActive() {
        // Warmup counts from the later of the constructor's start time and SessionInfo's start
        // time.
        long base = Math.max(sessionStartMs, SessionInfo.getSessionStartMs());
        return System.currentTimeMillis() < (base + warmupMs);
    }

    /**
     * Moves lastAdTime so the deadline is the later of the current deadline and now, plus extraMs.
     * Example: with a 30 s cooldown, an ad 10 s ago and 15 s extra, a deadline 20 s ahead becomes
     * 35 s ahead.
     */
    void extendCooldown(long extraMs) {
        if (extraMs <= 0) return;
        long now = System.currentTimeMillis();
        long current = Math.max(lastAdTime + cooldownMs, now);
        long desired = current + extraMs;
        this.lastAdTime = Math.max(0, desired - cooldownMs);
    }
}
