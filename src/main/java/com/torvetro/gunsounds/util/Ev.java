package com.torvetro.gunsounds.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gameanalytics.sdk.GameAnalytics;
import com.gameanalytics.sdk.state.GAState;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Single analytics entry point. Every event fires to BOTH Firebase Analytics and
 * GameAnalytics. GA events sent before the SDK session has started are queued
 * and replayed once it is ready, so the earliest events are not lost.
 *
 * Call sites use the single {@link #log(Context, String, String)} method; every
 * call names one weapon bucket (the "MostUsedWeapons" parameter).
 */
public final class Ev {

    /**
     * Stored in SharedPreferences, so queued events survive a restart and are replayed on a later
     * launch.
     */
    private static final String PREFS = "ev_ga_pending";     // GA offline queue ("\n"-joined)
    private static final int MAX_PENDING = 100;              // cap so the queue can't grow unbounded

    private static volatile boolean gaReady = false;
    /**
     * Starts true so the first send after startup also flushes events queued in an earlier run.
     */
    private static volatile boolean hasPending = true;

    private Ev() {}

    /** Record an event with one weapon-bucket parameter. */
    public static void log(Context ctx, String event, String weaponBucket) {
        String w = gaPart(weaponBucket);
        // Firebase: sanitized event name with the weapon bucket as param.
        if (ctx != null) {
            try {
                Bundle b = new Bundle();
                b.putString("MostUsedWeapons", w);
                FirebaseAnalytics.getInstance(ctx.getApplicationContext()).logEvent(fbName(event), b);
            } catch (Throwable ignored) {}
        }
        // The GA event is "event:bucket". Both parts go through gaPart, which turns any ':' into
        // '_', so the colon only ever separates the two parts.
        ga(ctx, gaPart(event) + ":" + w);
    }

    /** True once GA has been initialized and its session has started. */
    private static boolean gaSessionOn() {
        if (!gaReady) return false;
        try {
            return GAState.isInitialized() && GAState.sessionIsStarted();
        } catch (Throwable t) {
            return true; // state not readable — call normally, don't queue forever
        }
    }

    /** Raw GameAnalytics event (already combined/sanitized); queued until the SDK session starts. */
    public static void ga(Context ctx, String event) {
        if (gaSessionOn()) {
            // Flushing before this event keeps the earlier queued events ahead of it.
            if (hasPending && ctx != null) flush(ctx);
            try { GameAnalytics.addDesignEvent(event); } catch (Throwable ignored) {}
            Log.d("Ev", "GA " + event);
            return;
        }
        if (ctx == null) return;
        hasPending = true;
        try {
            SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            synchronized (Ev.class) {
                String joined = sp.getString("q", "");
                int count = joined.isEmpty() ? 0 : joined.split("\n").length;
                // When the queue is full, the new event is dropped and the older ones are kept.
                if (count >= MAX_PENDING) return;
                sp.edit().putString("q", joined.isEmpty() ? event : joined + "\n" + event).apply();
            }
            Log.d("Ev", "GA queued " + event);
        } catch (Throwable ignored) {}
    }

    /** Marks GA as initialized. The session may start later, so retry (every 2 s, up to 60 tries)
     * until the session is actually up before flushing the queued events. */
    public static void onGaInitialized(Context ctx) {
        gaReady = true;
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();
        final Handler h = new Handler(Looper.getMainLooper());
        // The first check runs after 2 s. After 60 misses, events stay queued until the next ga
        // call finds the session up.
        h.postDelayed(new Runnable() {
            int tries = 0;
            @Override public void run() {
                if (gaSessionOn()) { flush(app); return; }
                if (++tries < 60) h.postDelayed(this, 2000); // ~2 min
            }
        }, 2000);
    }

    private static void flush(Context ctx) {
        try {
            SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String q;
            synchronized (Ev.class) {
                q = sp.getString("q", "");
                // The read and the remove share one lock with the enqueue, so no event added in
                // between is cleared unsent.
                sp.edit().remove("q").apply();
                hasPending = false;
            }
            if (q.isEmpty()) return;
            for (String e : q.split("\n")) {
                if (!e.isEmpty()) { try { GameAnalytics.addDesignEvent(e); } catch (Throwable ignored) {} }
            }
            Log.d("Ev", "GA flushed " + q.split("\n").length);
        } catch (Throwable ignored) {}
    }

    public static String gaPart(String s) {
        if (s == null) return "none";
        // Symbols are spelled out before the catch-all below would turn them into '_', e.g. "<5%"
        // becomes "under5pct".
        String x = s.replace("&", "-").replace("+", "plus").replace("<", "under").replace(">", "over").replace("%", "pct");
        x = x.replaceAll("[^A-Za-z0-9 \\-_.()!?]", "_").trim();
        // Trimmed again in case the cut leaves a trailing space.
        if (x.length() > 64) x = x.substring(0, 64).trim();
        return x.isEmpty() ? "none" : x;
    }

    /** Firebase accepts ASCII letters/digits/underscore, max 40 chars, starting with a letter. */
    public static String fbName(String s) {
        // For example, "Fire Shot!" becomes "Fire_Shot_" here, then "Fire_Shot" after the edge
        // trim.
        String x = (s == null ? "" : s).replaceAll("[^A-Za-z0-9_]", "_").replaceAll("_+", "_");
        x = x.replaceAll("^_+|_+$", "");
        // "9mm" becomes "e_9mm", and empty input becomes "e_".
        if (x.isEmpty() || !Character.isLetter(x.charAt(0))) x = "e_" + x;
        // Cut after prefixing, so the prefix can't push the name past 40.
        if (x.length() > 40) x = x.substring(0, 40);
        return x;
    }
}
