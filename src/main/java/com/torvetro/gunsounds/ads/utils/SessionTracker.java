/*
 * Counts app launches in private preferences. During the first five launches it reports
 * session_started_N and then time_spent events at 3, 4 and 5 minutes after the timer starts.
 * onAppStart stores the application context that send needs for Firebase, so it has to run before
 * any event can reach Firebase. Timer state is static and guarded by LOCK. TICK reposts itself
 * every 60 seconds on a main-looper Handler until the tick after the 5-minute event ends the
 * chain.
 */
package com.torvetro.gunsounds.ads.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gameanalytics.sdk.GameAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;

public final class SessionTracker {

    private static final String PREF = "session_tracker_v1";

    private static final String KEY_COUNT = "session_count";


    private static final int MAX_SESSIONS = 5;
    private static final int MAX_MINUTES  = 15;

    /**
     * Bound to the main looper, so TICK runs on the UI thread whichever thread called onAppStart.
     */
    private static final Handler H = new Handler(Looper.getMainLooper());

    private static final Object LOCK = new Object();
    private static boolean timerStarted = false;
    private static int lastSentMinute = 0; // koliko minuta smo vec “otkucali” iz tajmera

    private static volatile Context appContext = null;

    /**
     * Trace: ticks 1 and 2 only advance lastSentMinute. Ticks 3 to 5 send time_spent_3min through
     * time_spent_5min. Tick 6 computes min 6, clears timerStarted and returns before reposting.
     */
    private static final Runnable TICK = new Runnable() {
        @Override public void run() {
            int min;
            synchronized (LOCK) {
                if (!timerStarted) return;
                min = lastSentMinute + 1;        // sledeća minuta
                if (min > MAX_MINUTES) {         // prešli smo 15 → stop
                    timerStarted = false;
                    return;
                }
                // šaljemo SAMO 3min,4min,5min
                if (min >= 3 && min <= 5) {
                    lastSentMinute = min;        // update stanje pod zaključavanjem
                } else if (min >= 3) {           // npr. 6min → prestaje posle 5min
                    timerStarted = false;
                    return;
                } else {
                    lastSentMinute = min;        // i dalje pomeraj do 3
                    min = -1;                    // ne šalji ništa ispod 3min
                }
            }
            // send runs after the lock is released, so analytics calls never hold LOCK.
            if (min != -1) {
                send("time_spent_" + min + "min");
            }
            // The chain continues only through this repost, so every early return above ends the
            // timer.
            H.postDelayed(this, 60_000);
        }
    };

    private SessionTracker() {}

    public static int onAppStart(Context ctx) {
        appContext = ctx.getApplicationContext();

        SharedPreferences sp = appContext.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // A first launch reads 0 and stores 1. The count keeps rising past 5; only the reporting
        // stops.
        int count = sp.getInt(KEY_COUNT, 0) + 1;
        sp.edit().putInt(KEY_COUNT, count).apply();

        // Dok smo u prvih 5 sesija:
        if (count <= MAX_SESSIONS) {
            // 1) session_started_X
            send("session_started_" + count);
            // 2) startuj time_spent tajmer (ako nije već počeo u ovoj sesiji)
            startTimeSpentTimer();
        }
        return count;
    }

    private static void startTimeSpentTimer() {
        synchronized (LOCK) {
            // Repeated calls while a chain is running do not start a second one. Once the chain
            // has ended, a later call restarts it from minute 0.
            if (timerStarted) return; // već radi
            timerStarted = true;
            lastSentMinute = 0; // nova sesija → brojimo od 0+1
        }
        H.postDelayed(TICK, 60_000);
    }

    private static void send(String event) {
        // Each analytics call is wrapped on its own, so one failing does not stop the other, and
        // no failure reaches the caller.
        try { GameAnalytics.addDesignEvent(event); } catch (Throwable ignored) {}
        try {
            Context context = appContext;
            if (context != null) {
                FirebaseAnalytics.getInstance(context).logEvent(event, new Bundle());
            }
        } catch (Throwable ignored) {}
        Log.e("sessionTracker", event);
    }
}
