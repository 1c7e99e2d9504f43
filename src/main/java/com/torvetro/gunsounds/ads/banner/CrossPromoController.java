/*
 * Drives one CrossPromoBannerManager at a time for an activity. It starts the manager, shows its
 * banner view and the bottom container, and relays the manager's ticks to a heartbeat listener on
 * the main thread. It can also stop or detach the manager. Two flags, boundTick and active, record
 * whether this controller has set the tick callback and started the manager, so each step is done
 * once and undone only if it was done.
 */
package com.torvetro.gunsounds.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.torvetro.gunsounds.ads.crosspromo.CrossPromoBannerManager;
import com.torvetro.gunsounds.ads.utils.ActivityChecks;

public final class CrossPromoController {

    public interface HeartbeatListener { void onTick(); }

    private final Activity activity;
    private final BannerViewBindings views;
    private final Handler main = new Handler(Looper.getMainLooper());

    private @Nullable CrossPromoBannerManager cross;
    private @Nullable HeartbeatListener tick;
    private boolean boundTick = false;
    private boolean active = false;

    public CrossPromoController(Activity activity, BannerViewBindings views) {
        this.activity = activity;
        this.views = views;
    }

    public void setManager(@Nullable CrossPromoBannerManager manager) {
        // Passing the current manager again changes nothing. Any other value first runs stop(),
        // which still sees the old manager.
        if (this.cross == manager) return;
        stop();
        this.cross = manager;
        this.boundTick = false;
        this.active = false;

        ActivityChecks.isAlive(activity);
    }

    public boolean isAttached() {
        return cross != null;
    }

    public boolean isActive() {
        return active;
    }

    public void setHeartbeat(@Nullable HeartbeatListener listener) {
        this.tick = listener;
    }

    public boolean startAndShow() {
        if (!ActivityChecks.isAlive(activity)) return false;
        CrossPromoBannerManager m = cross;
        if (m == null) return false;

        try {
            if (!boundTick) {
                // The listener is read when each tick arrives, so setHeartbeat can change it later
                // without rebinding. Posting to the main looper runs onTick on the main thread.
                m.setOnTick(() -> main.post(() -> {
                    HeartbeatListener listener = tick;
                    if (listener != null) listener.onTick();
                }));
                boundTick = true;
            }
            if (!active) {
                m.start();
                active = true;
            }
            View v = m.getBannerView();
            // Without a view nothing is shown. stop() undoes the start and clears active, so the
            // next call runs start() again.
            if (v == null) {
                stop();
                return false;
            }

            v.setVisibility(View.VISIBLE);
            ViewGroup bottom = views.bottomBannerContainer();
            if (bottom != null) bottom.setVisibility(View.VISIBLE);
            return true;
        } catch (Throwable t) {
            BannerLogger.w("CROSS startAndShow error", t);
            stop();
            return false;
        }
    }

    /**
     * Hides only the manager's view; the bottom container and both flags stay as they are.
     */
    public void hideOnly() {
        try {
            CrossPromoBannerManager m = cross;
            if (m != null) {
                View v = m.getBannerView();
                if (v != null) v.setVisibility(View.GONE);
            }
        } catch (Throwable ignore) {}
    }

    public void rotateNow() {
        try {
            if (cross != null) cross.rotateNow();
        } catch (Throwable ignore) {}
    }

    public void stop() {
        try {
            // The tick callback is cleared only if this controller set it.
            if (cross != null && boundTick) cross.setOnTick(null);
        } catch (Throwable ignore) {}

        hideOnly();

        // The manager is stopped only if this controller started it.
        if (cross != null && active) {
            try {
                cross.stop();
            } catch (Throwable ignore) {}
        }
        active = false;
        boundTick = false;
    }

    /**
     * After detach, isAttached is false, and setManager must be called before startAndShow can
     * succeed again.
     */
    public void detach() {
        stop();
        try {
            if (cross != null) cross.detach();
        } catch (Throwable ignore) {}
        cross = null;
    }
}
