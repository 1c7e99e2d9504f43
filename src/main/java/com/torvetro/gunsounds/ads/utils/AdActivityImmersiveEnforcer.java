package com.torvetro.gunsounds.ads.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.WindowCompat;

/**
 * Fuerza modo inmersivo cuando aparece com.google.android.gms.ads.AdActivity.
 * - Mantiene content debajo de la status/nav bars (decorFitsSystemWindows = true)
 * - Oculta la status bar (IMMERSIVE_STICKY) para que el anuncio "grande" se perciba fullscreen.
 */
public class AdActivityImmersiveEnforcer implements Application.ActivityLifecycleCallbacks {

    /**
     * Matches the exact class name only, so subclasses do not match. Any failure counts as not
     * being an ad activity.
     */
    private static boolean isAdActivity(Activity a) {
        try { return a != null && "com.google.android.gms.ads.AdActivity".equals(a.getClass().getName()); }
        catch (Throwable t) { return false; }
    }

    private static void forceImmersive(final Activity a) {
        try {
            final View decor = a.getWindow().getDecorView();

            // Flags “sticky” que suelen respetarse en ads activities
            int base = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            int flags = base | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            // ORed with the current visibility, so flags the ad set itself are kept.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | flags);

            // Mantener contenido fuera de notch/barras
            WindowCompat.setDecorFitsSystemWindows(a.getWindow(), true);

            // Re-post por si algunos anuncios recalculan visibilidad
            decor.post(() -> {
                // Applied again on the next UI loop pass in case the ad resets visibility after
                // start or resume.
                try { decor.setSystemUiVisibility(decor.getSystemUiVisibility() | flags); }
                catch (Throwable ignored) {}
            });
        } catch (Throwable ignored) { /* no-op */ }
    }

    /**
     * Applied on both start and resume so immersive mode returns when the ad comes back to the
     * foreground. All other callbacks are no-ops.
     */
    @Override public void onActivityStarted(Activity activity) { if (isAdActivity(activity)) forceImmersive(activity); }
    @Override public void onActivityResumed(Activity activity) { if (isAdActivity(activity)) forceImmersive(activity); }
    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
