/*
 * Reports whether an activity can still be used: it must be non-null, not finishing and not
 * destroyed.
 */
package com.torvetro.gunsounds.ads.utils;

import android.app.Activity;

public final class ActivityChecks {
    private ActivityChecks() {}
    public static boolean isAlive(Activity a) {
        return a != null && !a.isFinishing() && !isDestroyedCompat(a);
    }
    private static boolean isDestroyedCompat(Activity a) {
        return a.isDestroyed();
    }
}
