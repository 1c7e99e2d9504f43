/*
 * Shows cross-promo interstitials as full-screen dialogs, one config item per show in round-robin
 * order. load parses interstitial items through CrossPromoConfigLoader and restores the cursor
 * from shared preferences when the stored checksum matches the item list. showNext inflates the
 * configured layout, binds the image, button and close actions by view name, and shows a
 * FullscreenAdDialog. The cursor is saved from the dialog's show listener, and onShown and
 * onClosed run from its show and dismiss listeners. Clicks send design events to GameAnalytics,
 * with a suffix when the show was tagged ON_RESUME.
 */
package com.torvetro.gunsounds.ads.crosspromo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gameanalytics.sdk.GameAnalytics;
import com.torvetro.gunsounds.R;
import com.torvetro.gunsounds.ads.crosspromo.model.CrossPromoItem;
import com.torvetro.gunsounds.ads.utils.FullscreenAdDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
Java manager for Cross-Promo Interstitial.
 */
public final class CrossPromoInterstitialManager {

    /**
     * This is the same preferences file the banner manager uses; the keys differ, so the two
     * cursors are stored separately.
     */
    private static final String PREFS_NAME = "cross_promo_prefs";

    private static final String KEY_INTER_CURSOR = "inter_cursor";

    private static final String KEY_INTER_CHECKSUM = "inter_cfg_checksum";

    /**
     * ON_RESUME adds an OnResume suffix to the analytics event names of a single show.
     */
    public enum Origin { DEFAULT, ON_RESUME }

    private final WeakReference<Activity> actRef;

    // Config
    private int xmlResId = 0;

    /**
     * While this is zero, showNext always returns false.
     */
    private int interstitialLayoutRes = 0;

    // State (from XML)
    private final List<CrossPromoItem> interstitialItems = new ArrayList<>();

    /**
     * Index of the next item; it advances in memory when picked and is saved once the dialog is
     * shown.
     */
    private int interstitialCursor = 0;

    private int cfgChecksum = 0;

    /**
     * Dialog currently tracked as visible; replaced on each show and cleared on dismissal.
     */
    private Dialog currentDialog;

    // Callbacks
    private Runnable onShown;

    private Runnable onClosed;

    // Origin for next show
    private Origin pendingOrigin = Origin.DEFAULT;

    public CrossPromoInterstitialManager(Activity activity) {
        this.actRef = new WeakReference<>(activity);
    }

    /**
        Set the XML resource for config parsing
     */
    public CrossPromoInterstitialManager withConfig(int xmlResId) {
        this.xmlResId = xmlResId;
        return this;
    }

    /**
        Set the layout resource for the interstitial dialog.
     */
    public CrossPromoInterstitialManager withLayout(int layoutRes) {
        this.interstitialLayoutRes = layoutRes;
        return this;
    }

    /**
        Set callbacks for when the interstitial is shown and closed.
     */
    public CrossPromoInterstitialManager setCallbacks(Runnable onShown, Runnable onClosed) {
        this.onShown = onShown;
        this.onClosed = onClosed;
        return this;
    }

    /**
        Optional origin tag so analytics can distinguish “onResume” vs default.
     */
    public CrossPromoInterstitialManager setOriginForNext(Origin origin) {
        // A null origin falls back to DEFAULT.
        this.pendingOrigin = (origin != null) ? origin : Origin.DEFAULT;
        return this;
    }

    /**
        Load configuration from XML and prepare state.
     */
    public CrossPromoInterstitialManager load() {
        Activity act = actRef.get();
        if (act == null) return this;

        interstitialItems.clear();
        // Banner items parsed alongside are discarded.
        List<CrossPromoItem> tmpBanner = new ArrayList<>(); // throwaway

        CrossPromoConfigLoader.parseXml(
                act.getApplicationContext(),
                xmlResId,
                interstitialItems,
                tmpBanner
        );
        cfgChecksum = computeChecksum(interstitialItems);

        Context app = act.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);

        // The MIN_VALUE default sends a first run with no stored state into the reset branch.
        int savedChecksum = prefs.getInt(KEY_INTER_CHECKSUM, Integer.MIN_VALUE);
        int savedCursor   = prefs.getInt(KEY_INTER_CURSOR, 0);

        // The saved cursor is kept only for an unchanged item list, clamped to its current size.
        if (savedChecksum == cfgChecksum) {
            interstitialCursor = clampCursor(savedCursor, interstitialItems.size());
        } else {
            interstitialCursor = 0;
            // Stores the new checksum so the next load restores the cursor instead of resetting
            // it.
            persistCursor(app);
        }
        return this;
    }

    /**
        Show the next available interstitial.
        Returns: true if a dialog was shown.
     */
    public boolean showNext() {
        Activity act = actRef.get();
        if (act == null || act.isFinishing() || act.isDestroyed()) return false;
        if (interstitialLayoutRes == 0) return false;
        if (interstitialItems.isEmpty()) return false;

        // The origin is consumed here, so it is reset even when a later check makes this call
        // return false.
        final Origin origin = pendingOrigin;
        pendingOrigin = Origin.DEFAULT; // consume

        int idx = pickNextIndex();
        if (idx < 0) return false;
        CrossPromoItem it = interstitialItems.get(idx);
        if (it == null) return false;

        // Decides the button label, and whether a click launches the app or opens the store.
        boolean installed = CrossPromoConfigLoader.isInstalled(act, it.packageName);

        View contentView;
        try {
            // With no parent given, the view is attached by the dialog instead.
            contentView = LayoutInflater.from(act).inflate(interstitialLayoutRes, null, false);
        } catch (Throwable t) {
            return false;
        }
        bindViewsAndActions(act, contentView, it, installed, origin);

        // Any previous dialog is closed before the new one takes its place.
        dismissIfShowing();

        Dialog dialog = new FullscreenAdDialog(act, contentView);

        // A back press dismisses the dialog, which still runs onClosed through the dismiss
        // listener.
        dialog.setCancelable(true);

        dialog.setOnShowListener(di -> {
            // The stored cursor is advanced here, only after the dialog is on screen; e.g. showing
            // index 1 of 3 items saves 2.
            advanceCursorAfterShown(act.getApplicationContext(), idx);
            if (onShown != null) { try { onShown.run(); } catch (Throwable ignore) {} }
        });
        dialog.setOnDismissListener(di -> {
            if (onClosed != null) { try { onClosed.run(); } catch (Throwable ignore) {} }
            // The dismissal is delivered later; by then a newer dialog may be the tracked one.
            if (currentDialog == dialog) currentDialog = null;
        });

        try {
            dialog.show();
            // The dialog is tracked only after show succeeds; a failed show returns false and
            // tracks nothing.
            currentDialog = dialog;
            return true;
        } catch (Throwable t) {
            currentDialog = null;
            return false;
        }
    }

    /**
     * Views are found by resource name, so a layout may omit any of them and the binding for that
     * view is skipped.
     */
    private void bindViewsAndActions(Activity act,
                                     View root,
                                     CrossPromoItem it,
                                     boolean installed,
                                     Origin origin) {

        final int id_bg    = CrossPromoConfigLoader.idByName(act, "cross_bg");
        final int id_close = CrossPromoConfigLoader.idByName(act, "close_x");
        final int id_img   = CrossPromoConfigLoader.idByName(act, "cross_click_image");
        final int id_btn   = CrossPromoConfigLoader.idByName(act, "cross_button");

        ImageView imgBg    = (id_bg    != 0) ? root.findViewById(id_bg)    : null;
        ImageView imgClose = (id_close != 0) ? root.findViewById(id_close) : null;
        ImageView imgClick = (id_img   != 0) ? root.findViewById(id_img)   : null;
        TextView  btn      = (id_btn   != 0) ? root.findViewById(id_btn)   : null;

        if (imgBg != null) imgBg.setImageResource(it.imageRes);

        if (btn != null) {
            try { btn.setText(installed ? act.getString(R.string.open_now) : act.getString(R.string.download_now)); }
            catch (Throwable ignore) {}
        }

        // An installed app is launched directly, and the store opens when it has no launch intent.
        // The event is sent and the dialog dismissed even if opening fails.
        View.OnClickListener primary = v -> {
            try {
                if (installed) {
                    if (!tryLaunchApp(act, it.packageName)) {
                        CrossPromoConfigLoader.openPlay(act, it.playUrl, it.packageName);
                    }
                } else {
                    CrossPromoConfigLoader.openPlay(act, it.playUrl, it.packageName);
                }
            } catch (Throwable ignore) {
            }
            sendAnalytics(withOrigin("crossClick", origin));
            safeDismiss();
        };

        if (imgClick != null) imgClick.setOnClickListener(primary);
        if (btn != null) btn.setOnClickListener(primary);

        // Closing sends its own event before dismissing.
        if (imgClose != null) imgClose.setOnClickListener(v -> {
            sendAnalytics(withOrigin("crossExitClick", origin));
            safeDismiss();
        });
    }

    /**
     * Returns false for a blank package, a missing launch intent or a failed start.
     */
    private static boolean tryLaunchApp(Activity act, String pkg) {
        if (pkg == null || pkg.trim().isEmpty()) return false;
        try {
            Intent i = act.getPackageManager().getLaunchIntentForPackage(pkg);
            if (i != null) {
                act.startActivity(i);
                return true;
            }
        } catch (Throwable ignore) {}
        return false;
    }

    /**
     * With 2 items, a cursor of 1 returns 1 and wraps the cursor to 0.
     */
    private int pickNextIndex() {
        int n = interstitialItems.size();
        if (n <= 0) return -1;
        int base = clampCursor(interstitialCursor, n);
        interstitialCursor = (base + 1) % n;
        return base;
    }

    /**
     * Sets the cursor from the index actually shown, then saves it together with the checksum.
     */
    private void advanceCursorAfterShown(Context app, int idxShown) {
        int n = interstitialItems.size();
        if (n <= 0) return;
        interstitialCursor = (idxShown + 1) % n;
        persistCursor(app);
    }

    private void persistCursor(Context app) {
        app.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE)
                .edit()
                .putInt(KEY_INTER_CHECKSUM, cfgChecksum)
                .putInt(KEY_INTER_CURSOR, clampCursor(interstitialCursor, interstitialItems.size()))
                .apply();
    }

    /**
     * Clearing the field before dismissing means the old dialog's late dismiss callback no longer
     * finds itself tracked.
     */
    private void dismissIfShowing() {
        Dialog d = currentDialog;
        currentDialog = null;
        if (d != null) {
            try { if (d.isShowing()) d.dismiss(); } catch (Throwable ignore) {}
        }
    }

    /**
     * Dismisses whatever dialog is tracked; onClosed then runs from its dismiss listener.
     */
    private void safeDismiss() {
        Dialog d = currentDialog;
        currentDialog = null;
        if (d != null) {
            try { d.dismiss(); } catch (Throwable ignore) {}
        }
    }

    // Utils

    private static int computeChecksum(List<CrossPromoItem> list) {
        // Same hash as in the banner manager: it depends on item order and on each item's package,
        // image id and store URL.
        int h = 112589;
        for (CrossPromoItem it : list) {
            h = h * 31 + (it.packageName != null ? it.packageName.hashCode() : 0);
            h = h * 31 + it.imageRes;
            h = h * 31 + (it.playUrl != null ? it.playUrl.hashCode() : 0);
        }
        return h;
    }

    /**
     * For example, crossClick with ON_RESUME gives crossClickOnResume, and with DEFAULT it stays
     * crossClick.
     */
    private static String withOrigin(String base, Origin origin) {
        String suffix = (origin == Origin.ON_RESUME) ? "OnResume" : "";
        return base + suffix;
    }

    /**
     * Sends a GameAnalytics design event and mirrors it to the error log.
     */
    private static void sendAnalytics(String event) {
        GameAnalytics.addDesignEvent(event);
        Log.e("AdManagerAnalytics", "Interstitial: " + event);
    }

    /**
     * A negative or out-of-range cursor, and any cursor for an empty list, becomes 0.
     */
    private static int clampCursor(int idx, int size) {
        if (size <= 0) return 0;
        if (idx < 0 || idx >= size) return 0;
        return idx;
    }
}
