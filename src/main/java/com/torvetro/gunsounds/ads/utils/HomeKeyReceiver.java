/*
 * Listens for the system broadcast sent when system dialogs close, and acts only when the reason
 * extra is the home key. A home press within 400 ms of the last handled one is dropped. The time
 * of that press is kept in a static AtomicLong that all instances in the process share. Otherwise
 * it sets Constants.onResumeFlag to true, and other reasons are only logged at verbose level.
 */
package com.torvetro.gunsounds.ads.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;

public final class HomeKeyReceiver extends BroadcastReceiver {

    private static final String ACTION_CLOSE_SYSTEM_DIALOGS = "android.intent.action.CLOSE_SYSTEM_DIALOGS";
    private static final String EXTRA_REASON = "reason";
    private static final String REASON_HOME = "homekey";
    private static final String REASON_RECENT_APPS = "recentapps";
    private static final String REASON_ASSIST = "assist";
    private static final String REASON_LOCK = "lock";
    private static final String REASON_GLOBAL_ACTIONS = "globalactions";
    private static final String REASON_DREAM = "dream";

    private static final long DEBOUNCE_MS = 400L;
    /**
     * Starts at 0, so the first home press always passes the debounce check.
     */
    private static final AtomicLong lastHandledAt = new AtomicLong(0L);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (!ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) return;

        String reason = intent.getStringExtra(EXTRA_REASON);
        if (reason == null) return;

        if (REASON_HOME.equals(reason)) {
            long now = System.currentTimeMillis();
            // Example: presses at 10,000 and 10,300 ms are 300 ms apart, which is under 400, so
            // the second is dropped and 10,000 stays stored.
            if (now - lastHandledAt.get() < DEBOUNCE_MS) return;
            lastHandledAt.set(now);

            Log.d("HomeKeyReceiver", "🏠 HOME pressed (reason=homekey)");
            try {
                Constants.onResumeFlag = true;
            } catch (Throwable t) {
                Log.w("HomeKeyReceiver", "Failed to set App flags", t);
            }
        } else {
            // The guard means the message string is built only when verbose logging is enabled for
            // this tag.
            if (Log.isLoggable("HomeKeyReceiver", Log.VERBOSE)) {
                Log.v("HomeKeyReceiver", "Ignored system dialogs close, reason=" + reason);
            }
        }
    }
}
