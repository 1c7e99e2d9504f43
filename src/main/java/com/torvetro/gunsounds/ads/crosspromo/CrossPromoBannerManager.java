/*
 * Rotates cross-promo banner images inside a FrameLayout of the host activity. load parses banner
 * items from the XML config through CrossPromoConfigLoader. It restores a round-robin cursor from
 * shared preferences, but only when the stored checksum matches the parsed item list. start builds
 * one ImageView in the container, shows the next item at once and schedules rotateTask on a
 * main-thread Handler, which keeps reposting itself while running stays true. Each shown item
 * writes the cursor back to preferences, so rotation resumes across launches. The config id and
 * container id must be set before load and start, since both read them.
 */
package com.torvetro.gunsounds.ads.crosspromo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torvetro.gunsounds.ads.crosspromo.model.CrossPromoItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
Java manager for Cross-Promo Banner.
Reuses shared XML parser.
 */
public final class CrossPromoBannerManager {

    private static final String PREFS_NAME = "cross_promo_prefs";

    private static final String KEY_BANNER_CURSOR = "banner_cursor";

    private static final String KEY_BANNER_LAST_SHOWN = "banner_last_shown";

    private static final String KEY_BANNER_CHECKSUM = "banner_cfg_checksum";

    /**
     * Asked before each show; returning false hides the banner and stops rotation. If canShow
     * throws, gateAllows treats the call as allowing the show.
     */
    public interface ShowGate { boolean canShow(); }

    /**
     * Held weakly so the manager does not keep the activity alive; entry points return early once
     * it has been collected.
     */
    private final WeakReference<Activity> actRef;

    // Config
    private int xmlResId = 0;

    /**
     * Zero means no container: resolveContainer returns null and start then does nothing.
     */
    private int bannerContainerId = 0;

    /**
     * A lower bound is applied when scheduling: values below 1000 ms are raised, so 500 becomes
     * 1000.
     */
    private long bannerIntervalMs = 35_000L;

    // State
    private final List<CrossPromoItem> bannerItems = new ArrayList<>();

    /**
     * Created once by ensureBannerView and cleared by detach; showNext returns false while it is
     * null.
     */
    private ImageView bannerView;

    private int cfgChecksum = 0;

    /**
     * Index of the item to show next; pickNextIndex returns it and then advances it modulo the
     * item count.
     */
    private int bannerCursor = 0;

    /**
     * Index last displayed, or -1 when nothing has been shown for the current item list.
     */
    private int lastShownIdx = -1;

    private ShowGate showGate;

    /**
     * True while a rotateTask chain is active; rotateTask reposts itself only while this stays
     * true.
     */
    private boolean running = false;

    /**
     * Bound to the main looper so rotation and the view updates it makes run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Runnable onTick;

    public CrossPromoBannerManager(Activity activity) {
        this.actRef = new WeakReference<>(activity);
    }

    /**
        Set the XML resource for config parsing
     */
    public CrossPromoBannerManager withConfig(int xmlResId) {
        this.xmlResId = xmlResId;
        return this;
    }

    /**
        Set the container ID for the banner view.
     */
    public CrossPromoBannerManager attachContainer(int bannerContainerId) {
        this.bannerContainerId = bannerContainerId;
        return this;
    }

    /**
        Set the interval for rotating banners.
     */
    public CrossPromoBannerManager setIntervalMs(long ms) {
        this.bannerIntervalMs = ms;
        return this;
    }

    /**
        Set a tick callback for each rotation step.
     */
    public CrossPromoBannerManager setOnTick(Runnable r) {
        this.onTick = r;
        return this;
    }

    /**
        Set a gate to control when banners can be shown.
     */
    public CrossPromoBannerManager setShowGate(ShowGate gate) {
        this.showGate = gate;
        return this;
    }

    /**
        Call this when the app is resumed (foreground).
     */
    public void onForeground() {
        // Skipping start while running avoids an extra immediate banner on each resume.
        if (!running) start();
    }

    /**
        Call this when the app is paused (background).
     */
    public void onBackground() { stop(); }

    /**
        Get the View used for the banner.
     */
    public View getBannerView() { return bannerView; }

    /**
        Load configuration from XML and prepare state.
     */
    public CrossPromoBannerManager load() {
        Activity act = actRef.get();
        if (act == null) return this;

        // Parse config
        bannerItems.clear();
        // parseXml needs an interstitial list as well; whatever lands in it is discarded here.
        List<CrossPromoItem> tmpInter = new ArrayList<>(); // throwaway
        CrossPromoConfigLoader.parseXml(
                act.getApplicationContext(),
                xmlResId,
                tmpInter,
                bannerItems
        );
        // Fingerprint of the parsed list, compared below with the one stored by the previous run.
        cfgChecksum = computeChecksum(bannerItems);

        // Load state
        Context app = act.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);

        // The Integer.MIN_VALUE default sends a first run with no stored state into the reset
        // branch, unless the checksum happens to equal that value.
        int savedChecksum = prefs.getInt(KEY_BANNER_CHECKSUM, Integer.MIN_VALUE);
        int savedCursor   = prefs.getInt(KEY_BANNER_CURSOR, 0);
        int savedLast     = prefs.getInt(KEY_BANNER_LAST_SHOWN, -1);

        // Stored indices are reused only for an unchanged list, and clamping still guards them,
        // e.g. a stored cursor of 7 with 3 items becomes 0.
        if (savedChecksum == cfgChecksum) {
            bannerCursor   = clampIndex(savedCursor, bannerItems.size());
            lastShownIdx   = clampLastShown(savedLast, bannerItems.size());
        } else {
            // The list changed: restart from the first item and store the new checksum so the next
            // load matches.
            bannerCursor   = 0;
            lastShownIdx   = -1;
            persistState(app);
        }

        return this;
    }

    /**
        Start showing banners.
     */
    public void start() {
        Activity act = actRef.get();
        if (act == null) return;

        FrameLayout container = resolveContainer(act);
        if (container == null) return;

        // A closed gate hides the container and cancels any scheduled rotation.
        if (!gateAllows()) {
            stop();
            container.setVisibility(View.GONE);
            return;
        }

        // Must come before showNext, which does nothing without a view.
        ensureBannerView(act, container);

        // Shows one item immediately instead of waiting a full interval.
        boolean shown = showNext(act);
        fireTick();

        if (shown) {
            container.setVisibility(View.VISIBLE);
            // Only a start that finds running false schedules rotateTask; a later start while
            // running just shows the next item.
            if (!running) {
                running = true;
                // Removing first keeps at most one pending rotateTask.
                handler.removeCallbacks(rotateTask);
                handler.postDelayed(rotateTask, Math.max(1_000L, bannerIntervalMs));
            }
        } else {
            // Empty list, closed gate or null item: hide the container and stop.
            container.setVisibility(View.GONE);
            stop();
        }
    }

    /**
        Stop showing banners. Can be restarted with start().
     */
    public void stop() {
        running = false;
        // Cancels the pending rotation; the container's visibility is left unchanged.
        handler.removeCallbacks(rotateTask);
    }

    /**
        Detach banner and clean up.
     */
    public void detach() {
        stop();
        Activity act = actRef.get();
        if (act == null || bannerContainerId == 0) {
            bannerView = null;
            return;
        }
        FrameLayout container = resolveContainer(act);
        // Removing all children also drops the ImageView, so the next start creates a fresh one.
        if (container != null) container.removeAllViews();
        bannerView = null;
    }

    /**
        Force an immediate rotation to the next banner.
     */
    public void rotateNow() {
        Activity act = actRef.get();
        // Shows the next item without touching the schedule and without firing the tick, so the
        // next timed rotation still follows one interval after the previous one.
        if (act == null || act.isFinishing() || act.isDestroyed()) return;
        showNext(act);
    }

    /**
     * Each run shows one item and fires the tick. It reposts itself from finally, so an exception
     * thrown by showNext does not end the chain while running stays true.
     */
    private final Runnable rotateTask = new Runnable() {
        @Override public void run() {
            try {
                Activity act = actRef.get();
                // A collected or finishing activity ends the chain without touching any views.
                if (act == null || act.isFinishing() || act.isDestroyed()) {
                    running = false;
                    return;
                }
                boolean ok = showNext(act);
                fireTick();

                if (!ok) {
                    // If we cannot show anything, stop.
                    FrameLayout container = resolveContainer(act);
                    if (container != null) container.setVisibility(View.GONE);
                    running = false;
                }
            } finally {
                if (running) {
                    handler.postDelayed(this, Math.max(1_000L, bannerIntervalMs));
                }
            }
        }
    };

    /**
     * Returns null when no id was attached or when the activity's view tree has no view with that
     * id.
     */
    private FrameLayout resolveContainer(Activity act) {
        if (bannerContainerId == 0) return null;
        return act.findViewById(bannerContainerId);
    }

    private void ensureBannerView(Activity act, FrameLayout container) {
        // An existing view is reused, so repeated starts do not rebuild it.
        if (bannerView != null) return;

        ImageView iv = new ImageView(act);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setAdjustViewBounds(true);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        iv.setLayoutParams(lp);

        // The container is emptied first so it holds only the banner image.
        container.removeAllViews();
        container.addView(iv);
        bannerView = iv;
    }

    private boolean showNext(Activity act) {
        if (bannerView == null) return false;
        if (!gateAllows()) return false;

        int idx = pickNextIndex();
        if (idx < 0) {
            // Nothing available
            clearBanner();
            return false;
        }

        CrossPromoItem it = bannerItems.get(idx);
        if (it == null) {
            clearBanner();
            return false;
        }

        applyImage(act, it);
        // pickNextIndex has already advanced the cursor; both indices are written to preferences
        // for every shown item.
        lastShownIdx = idx;
        persistState(act.getApplicationContext());
        return true;
    }

    private void clearBanner() {
        if (bannerView == null) return;
        // Only the image is hidden; callers hide the container when they stop.
        bannerView.setVisibility(View.GONE);
        bannerView.setOnClickListener(null);
    }

    private void applyImage(Activity act, CrossPromoItem item) {
        if (bannerView == null) return;

        bannerView.setImageResource(item.imageRes);
        bannerView.setVisibility(View.VISIBLE);

        // The listener captures this activity and item; any failure while opening the store is
        // swallowed.
        bannerView.setOnClickListener(v -> {
            try {
                CrossPromoConfigLoader.openPlay(act, item.playUrl, item.packageName);
            } catch (Throwable ignore) {
            }
        });
    }

    private int pickNextIndex() {
        int n = bannerItems.size();
        if (n <= 0) return -1;

        // Round robin using bannerCursor
        int base = clampIndex(bannerCursor, n);
        bannerCursor = (base + 1) % n;
        return base;
    }

    private boolean gateAllows() {
        // With no gate, showing is allowed; a gate that throws also counts as allowing it.
        try { return showGate == null || showGate.canShow(); }
        catch (Throwable ignore) { return true; }
    }

    private void fireTick() {
        if (onTick != null) {
            // Exceptions from the callback are dropped so rotation continues.
            try { onTick.run(); } catch (Throwable ignore) {}
        }
    }

    /**
     * Writes the checksum together with the clamped indices; apply makes the write asynchronous.
     */
    private void persistState(Context app) {
        app.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE)
                .edit()
                .putInt(KEY_BANNER_CHECKSUM, cfgChecksum)
                .putInt(KEY_BANNER_CURSOR, clampIndex(bannerCursor, bannerItems.size()))
                .putInt(KEY_BANNER_LAST_SHOWN, clampLastShown(lastShownIdx, bannerItems.size()))
                .apply();
    }

    /**
     * Order-sensitive hash with multiplier 31 over each item's package name, image id and store
     * URL. Reordering items or changing any of these fields changes the result and resets the
     * saved cursor on the next load. An empty list yields the starting value 112589.
     */
    private static int computeChecksum(List<CrossPromoItem> list) {
        int h = 112589;
        for (CrossPromoItem it : list) {
            h = h * 31 + (it.packageName != null ? it.packageName.hashCode() : 0);
            h = h * 31 + it.imageRes;
            h = h * 31 + (it.playUrl != null ? it.playUrl.hashCode() : 0);
        }
        return h;
    }

    /**
     * Any out-of-range index, and any index for an empty list, maps to 0, e.g. clampIndex(-1, 4)
     * is 0 and clampIndex(2, 4) is 2.
     */
    private static int clampIndex(int idx, int size) {
        if (size <= 0) return 0;
        if (idx < 0 || idx >= size) return 0;
        return idx;
    }

    /**
     * Works like clampIndex but maps invalid values to -1, meaning nothing has been shown.
     */
    private static int clampLastShown(int idx, int size) {
        if (size <= 0) return -1;
        if (idx < 0 || idx >= size) return -1;
        return idx;
    }
}
