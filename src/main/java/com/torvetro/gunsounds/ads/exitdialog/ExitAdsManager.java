/*
 * Chooses and shows an exit dialog: a native ad through AdMobNativeExitDialogHelper, a
 * medium-rectangle banner inside a reusable dialog, or a dialog with no ad. The manager keeps an
 * ordered pattern of steps. On each showExit it walks that pattern from the start or from a saved
 * cursor, skips steps that are not enabled, and stops at the first step that shows something, with
 * the no-ad dialog as the last resort. init must run first: it stores the ad unit ids, creates the
 * native helper, sizes the banner slot lists and schedules a delayed banner preload. Work on the
 * shared lists and dialogs goes through the main thread, and destroy sets a flag that pending
 * loads and later calls check before acting.
 */
package com.torvetro.gunsounds.ads.exitdialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.torvetro.gunsounds.R;
import com.torvetro.gunsounds.ads.AdIds;
import com.torvetro.gunsounds.ads.GoogleAdManager;
import com.torvetro.gunsounds.ads.model.ExitType;
import com.torvetro.gunsounds.ads.utils.Constants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the Activity only through a weak reference, so the manager does not keep it alive. Every
 * entry point that shows UI returns early when that reference is cleared, the activity is
 * finishing, or destroy has run.
 */
public final class ExitAdsManager {

    private static final String TAG = "ExitAdsManager";

    // ---------------- Config ----------------
    public static final class ExitStep {
        public final ExitType type;
        /**
         * For BANNER a null index means the first loaded banner; NATIVE steps never consult the
         * index at all.
         */
        public final Integer index; // null => any

        public ExitStep(ExitType type, Integer index) {
            this.type = type;
            this.index = index;
        }

        public static ExitStep any(ExitType type) {
            return new ExitStep(type, null);
        }

        public static ExitStep of(ExitType type, int index) {
            return new ExitStep(type, index);
        }

        @Override
        public String toString() {
            // Renders the type plus the slot: BANNER with index 1 gives "BANNER:1", and a null
            // index gives "NATIVE:*".
            return type + (index == null ? ":*" : (":" + index));
        }
    }

    /**
     * Only ROUND_ROBIN reads or writes cursor; in the other mode each show starts at step zero and
     * the cursor is left untouched.
     */
    public enum CursorMode {
        /** Every showExit() starts from the first step. */
        RESTART_EACH_SHOW,
        /** Continue from next step each time. */
        ROUND_ROBIN
    }

    // ---------------- State ----------------
    private final WeakReference<Activity> activityRef;
    /**
     * Bound to the main looper, so posted work such as the banner preload and the load callbacks
     * runs on the UI thread, where the lists and dialogs are touched.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Ordered steps tried by showExit; the constructor fills a default order and setPattern
     * replaces it wholesale.
     */
    private final List<ExitStep> pattern = new ArrayList<>();
    private CursorMode cursorMode = CursorMode.RESTART_EACH_SHOW;
    /**
     * Index of the next step to try in ROUND_ROBIN mode; the modulo in showExit keeps it below the
     * pattern size.
     */
    private int cursor = 0;

    // Native
    private AdMobNativeExitDialogHelper nativeHelper;
    private volatile boolean nativeLoaded = false;
    private final List<String> nativeExitIds = new ArrayList<>();

    // Banner
    private final List<String> bannerExitIds = new ArrayList<>();
    /**
     * These three lists run parallel to bannerExitIds after init: slot i holds the ad, its view
     * and its loaded flag for bannerExitIds.get(i), and starts as null, null and false.
     */
    private final List<BannerAd> bannerAds = new ArrayList<>();
    private final List<View> bannerViews = new ArrayList<>();
    private final List<Boolean> bannerLoaded = new ArrayList<>();

    // Dialogs
    private Dialog bannerDialog;
    /**
     * Both dialogs are built lazily on first use and then reused, so their button listeners keep
     * the activity captured when they were created.
     */
    private Dialog noAdDialog;

    // Lifecycle
    private volatile boolean destroyed = false;

    /**
     * The default order tries the native ad twice, then banner slots 0 and 1, then falls back to
     * the no-ad dialog, which always succeeds.
     */
    public ExitAdsManager(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
        // default pattern (can override)
        pattern.add(ExitStep.of(ExitType.NATIVE, 0));
        pattern.add(ExitStep.of(ExitType.NATIVE, 1));
        pattern.add(ExitStep.of(ExitType.BANNER, 0));
        pattern.add(ExitStep.of(ExitType.BANNER, 1));
        pattern.add(ExitStep.any(ExitType.NOAD));
    }

    // ---------------- Public API ----------------

    /** Override pattern. Example: setPattern(List.of(NATIVE:*, BANNER:1, NOAD)) */
    public void setPattern(List<ExitStep> steps) {
        // Runs on the calling thread, not through runOnUi. steps must not be null or addAll
        // throws, and an empty list makes showExit go straight to the no-ad dialog.
        pattern.clear();
        pattern.addAll(steps);
        // Resetting keeps ROUND_ROBIN from resuming at a position that belonged to the old
        // pattern.
        cursor = 0;
    }

    public List<ExitStep> getPattern() {
        // Returns a copy, so callers cannot reorder the internal list without going through
        // setPattern.
        return new ArrayList<>(pattern);
    }

    public void setCursorMode(CursorMode mode) {
        // A null mode falls back to RESTART_EACH_SHOW rather than being stored.
        this.cursorMode = (mode == null) ? CursorMode.RESTART_EACH_SHOW : mode;
    }

    /** Init/pre-load ads with the given ids. */
    public void init(AdIds adIds) {
        runOnUi(() -> {
            Activity a = activityRef.get();
            // Bails out when the activity is gone or finishing, leaving the ids and slots
            // unchanged.
            if (a == null || a.isFinishing() || destroyed) return;

            // Native
            nativeLoaded = false;
            nativeExitIds.clear();
            nativeExitIds.addAll(validIds(adIds.nativeExitAds));
            // The helper is created only once per manager; later inits just push the new ids and
            // trigger a reload.
            ensureNativeHelper(a);
            nativeHelper.setNativeIds(nativeExitIds);
            nativeHelper.LoadAllInterstititalsOnStart();

            // Banner
            bannerExitIds.clear();
            bannerExitIds.addAll(validIds(adIds.bannerExitAds));
            // Old banner ads are destroyed before the slot lists are rebuilt, so their views are
            // released.
            destroyAllBanners();
            bannerAds.clear();
            bannerViews.clear();
            bannerLoaded.clear();
            // One empty slot per id keeps the lists index-aligned; for example, two ids give
            // [null, null], [null, null] and [false, false]. The preload posted after the loop
            // runs 1200 ms later. Repeated inits may post several preloads, which preloadBannerAt
            // tolerates by skipping filled slots.
            for (int i = 0; i < bannerExitIds.size(); i++) {
                bannerAds.add(null);
                bannerViews.add(null);
                bannerLoaded.add(false);
            }
            // delayed preload
            ui.postDelayed(this::preloadAllBanners, 1200);
        });
    }

    /** Update ids; re-inits when forceReload is set. */
    public void updateIds(AdIds adIds, boolean forceReload) {
        runOnUi(() -> {
            // Replaces the id lists without touching loaded banners or slot sizes; the native
            // helper, if it exists, gets the new ids at once.
            nativeExitIds.clear();
            nativeExitIds.addAll(validIds(adIds.nativeExitAds));
            if (nativeHelper != null) {
                nativeHelper.setNativeIds(nativeExitIds);
            }
            bannerExitIds.clear();
            bannerExitIds.addAll(validIds(adIds.bannerExitAds));
            // init calls runOnUi again, which runs inline here because this block is already on
            // the main thread; it destroys the current banners and schedules a fresh preload.
            if (forceReload) {
                // re-init then let preload run next
                init(adIds);
            }
        });
    }

    /**
     * Trims each entry and drops nulls, blanks and the literal "xxx"; a null list yields an empty
     * list. Example: [" id1 ", null, "", "xxx"] becomes ["id1"].
     */
    private static List<String> validIds(List<String> in) {
        List<String> out = new ArrayList<>();
        if (in == null) return out;
        for (String s : in) {
            if (s == null) continue;
            String t = s.trim();
            if (t.isEmpty() || "xxx".equals(t)) continue;
            out.add(t);
        }
        return out;
    }

    /** Main API: show according to pattern + cursor. */
    public void showExit() {
        runOnUi(() -> {
            Activity a = activityRef.get();
            if (a == null || a.isFinishing() || destroyed) return;

            // Reported before any step is chosen, so the no-ad fallback also counts as a shown
            // exit.
            notifyExitShown();

            if (pattern.isEmpty()) {
                showNoAd();
                return;
            }

            // Example: five steps in ROUND_ROBIN with cursor 3 try indices 3, 4, 0, 1, 2 in that
            // order; if index 3 shows, cursor becomes 4.
            int startAt = (cursorMode == CursorMode.ROUND_ROBIN) ? cursor : 0;
            int size = pattern.size();

            for (int step = 0; step < size; step++) {
                int idx = (startAt + step) % size;
                ExitStep s = pattern.get(idx);

                // A step that is not enabled is skipped without changing the cursor. A NOAD step
                // always succeeds, so any steps after it are not reached in that pass.
                if (!isStepEnabled(s)) continue;
                if (tryShow(s)) {
                    if (cursorMode == CursorMode.ROUND_ROBIN) {
                        cursor = (idx + 1) % size;
                    }
                    return; // shown
                }
            }
            // nothing found
            showNoAd();
        });
    }

    /** Explicit NO_AD dialog (escape hatch). */
    public void showExitWithoutAd() {
        runOnUi(() -> {
            Activity a = activityRef.get();
            if (a == null || a.isFinishing() || destroyed) return;
            // Bypasses both the pattern and the cursor.
            notifyExitShown();
            showNoAd();
        });
    }

    /** Any loaded ad available? */
    public boolean hasLoadedExitAd() {
        // Reads state directly rather than through runOnUi; any single loaded banner slot is
        // enough, whatever the pattern contains.
        if (nativeHelper != null && nativeHelper.isAdReady()) return true;
        for (int i = 0; i < bannerLoaded.size(); i++) {
            if (Boolean.TRUE.equals(bannerLoaded.get(i))) return true;
        }
        return false;
    }

    /** Call on Activity.onDestroy() */
    public void destroy() {
        // Set before posting, so preloads and load callbacks already queued see it and discard
        // their work.
        destroyed = true;
        runOnUi(() -> {
            if (nativeHelper != null) {
                try {
                    nativeHelper.onDestroy();
                } catch (Throwable ignored) {
                }
                nativeHelper = null;
            }
            destroyAllBanners();
            // Dismissing a showing dialog fires its dismiss listener, which reports the exit as
            // closed.
            safeDismiss(bannerDialog);
            bannerDialog = null;
            safeDismiss(noAdDialog);
            noAdDialog = null;
        });
    }

    // ---------------- Native ----------------

    private void ensureNativeHelper(Activity a) {
        if (nativeHelper != null) return;
        nativeHelper = new AdMobNativeExitDialogHelper(a);
        // The helper reloads by itself after its dialog closes.
        nativeHelper.setAutoReloadOnClose(true);
        nativeHelper.setInterstitialHelperInterface(new AdMobNativeExitDialogHelper.InterstitialHelperInterface() {
            @Override
            public void InterstitialClosed() {
                // Closing the native exit reports the exit as closed, just as the dismiss
                // listeners of the banner and no-ad dialogs do.
                notifyExitClosed();
            }

            @Override
            public void OnNativeLoaded() {
                nativeLoaded = true;
                Log.d(TAG, "✅ Native exit loaded");
            }

            @Override
            public void ImageUseInterstitialFinished() {
            }

            @Override
            public void OnNativeOpened() {
            }
        });
    }

    /** Handle back press while native exit is visible. Returns true if consumed. */
    public boolean onBackPressed() {
        // The array lets the lambda hand back a result. It is filled before the return only when
        // called on the main thread, because runOnUi then runs the lambda inline; from any other
        // thread this returns false.
        final boolean[] closed = {false};
        runOnUi(() -> {
            if (nativeHelper != null) {
                closed[0] = nativeHelper.onBackPressed();
            }
        });
        return closed[0];
    }

    public boolean isNativeExitVisible() {
        // Same pattern as onBackPressed: the result is only meaningful when called on the main
        // thread.
        final boolean[] visible = {false};
        runOnUi(() -> {
            if (nativeHelper != null) {
                visible[0] = nativeHelper.isShowed();
            }
        });
        return visible[0];
    }

    // ---------------- Internals ----------------

    private boolean isStepEnabled(ExitStep s) {
        // Checks configuration, not load state. A BANNER step with an index is enabled whenever
        // that index lies within bannerExitIds, even if its ad has not loaded yet; tryShow then
        // reports the failure.
        switch (s.type) {
            case NATIVE:
                // The step's index is not consulted here, so NATIVE:0 and NATIVE:1 test the same
                // helper.
                return nativeHelper != null && !nativeExitIds.isEmpty();
            case BANNER:
                if (bannerExitIds.isEmpty()) return false;
                if (s.index == null) return true;
                return s.index >= 0 && s.index < bannerExitIds.size();
            case NOAD:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns true only when something was displayed, which is what ends the loop in showExit.
     */
    private boolean tryShow(ExitStep s) {
        switch (s.type) {
            case NATIVE:
                return tryShowNative();
            case BANNER:
                return tryShowBanner(s.index);
            case NOAD:
                showNoAd();
                return true;
            default:
                return false;
        }
    }

    /**
     * Does nothing before init has created the native helper or after destroy.
     */
    public void onForeground() {
        runOnUi(() -> {
            if (nativeHelper != null && !destroyed) {
                nativeHelper.onForeground();
            }
        });
    }

    private boolean tryShowNative() {
        // Reached from showExit on the main thread, so runOnUi below runs inline and shown[0]
        // holds the helper's real result.
        if (nativeHelper == null || !nativeHelper.isAdReady()) return false;
        Activity a = activityRef.get();
        if (a == null || a.isFinishing() || destroyed) return false;

        final boolean[] shown = {false};
        runOnUi(() -> {
            shown[0] = nativeHelper.CallInterstitial(a, "unused");
        });
        return shown[0];
    }

    private void preloadAllBanners() {
        Activity a = activityRef.get();
        if (a == null || a.isFinishing() || destroyed) return;
        // Starts one independent load per id; slots are matched to ids by position.
        for (int i = 0; i < bannerExitIds.size(); i++) {
            preloadBannerAt(a, i, bannerExitIds.get(i));
        }
    }

    private void preloadBannerAt(Activity a, int index, String adUnitId) {
        // A slot that already holds an ad is left alone, so repeated preloads don't load it twice.
        // Ids added by updateIds without forceReload have no slot until the next init.
        if (index >= bannerAds.size() || bannerAds.get(index) != null) return; // already loaded

        BannerAdRequest request;
        try {
            // Each slot requests a medium rectangle carrying the extras from
            // GoogleAdManager.npaExtras. A build failure leaves the slot empty, so a later preload
            // tries again.
            request = new BannerAdRequest.Builder(adUnitId, AdSize.MEDIUM_RECTANGLE)
                    .setGoogleExtrasBundle(GoogleAdManager.npaExtras())
                    .build();
        } catch (Throwable t) {
            Log.w(TAG, "❌ Exit banner #" + index + " request build failed: " + t);
            return;
        }

        BannerAd.load(request, new AdLoadCallback<BannerAd>() {
            @Override public void onAdLoaded(BannerAd ad) {
                // A load can finish after destroy(), or after init rebuilt the slots for other ids
                // or already filled this one; such an ad is destroyed here instead of being stored.
                ui.post(() -> {
                    // These checks run on the main thread, so they see the same lists that
                    // showExit reads. The id comparison catches a slot that now belongs to a
                    // different id after init replaced the ids.
                    if (destroyed || index >= bannerAds.size() || bannerAds.get(index) != null
                            || index >= bannerExitIds.size() || !adUnitId.equals(bannerExitIds.get(index))) {
                        try {
                            ad.destroy();
                        } catch (Throwable ignored) {
                        }
                        return;
                    }
                    // All three parallel entries are set together, so tryShowBanner sees a view
                    // only when its loaded flag is true.
                    bannerAds.set(index, ad);
                    bannerViews.set(index, ad.getView());
                    bannerLoaded.set(index, true);
                    Log.d(TAG, "✅ Exit banner #" + index + " loaded");
                    ad.setAdEventCallback(new BannerAdEventCallback() {
                        @Override public void onAdClicked() {
                            com.torvetro.gunsounds.ads.GoogleAdManager.noteOwnLeave();
                        }
                        @Override public void onAdImpression() { }
                        @Override public void onAdShowedFullScreenContent() { }
                        @Override public void onAdDismissedFullScreenContent() { }
                    });
                });
            }

            @Override public void onAdFailedToLoad(LoadAdError adError) {
                ui.post(() -> {
                    // The guard covers slot lists cleared by destroy or by a re-init. The ad slot
                    // stays null, so the next preload retries this id.
                    if (index < bannerLoaded.size()) {
                        bannerLoaded.set(index, false);
                    }
                    Log.w(TAG, "❌ Exit banner #" + index + " failed: " + adError);
                });
            }
        });
    }

    private boolean tryShowBanner(Integer index) {
        // Works on views and flags only; with no slots, as before init or after destroy, nothing
        // is shown.
        if (bannerViews.isEmpty()) return false;

        if (index != null) {
            if (index < 0 || index >= bannerViews.size()) return false;
            // An explicit index shows only that slot, even if another slot is loaded.
            return showBannerDialog(bannerViews.get(index), bannerLoaded.get(index));
        }

        // With a null index the first loaded slot wins; for example, flags [false, true] show slot
        // 1.
        for (int i = 0; i < bannerViews.size(); i++) {
            if (Boolean.TRUE.equals(bannerLoaded.get(i))) {
                if (showBannerDialog(bannerViews.get(i), true)) return true;
            }
        }
        return false;
    }

    private boolean showBannerDialog(View adView, boolean loaded) {
        // Returns false without creating the dialog when the view is missing or not loaded.
        if (adView == null || !loaded) return false;
        Activity a = activityRef.get();
        if (a == null || a.isFinishing() || destroyed) return false;

        if (bannerDialog == null) {
            // Built once as a fullscreen translucent dialog with a transparent window background,
            // so only the layout's content is visible.
            bannerDialog = new Dialog(a, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            bannerDialog.setContentView(R.layout.custom_exit_dialog);
            Window w = bannerDialog.getWindow();
            if (w != null) {
                w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                w.setGravity(Gravity.CENTER);
            }
            // Back closes it but a touch outside does not; every dismissal reports the exit as
            // closed.
            bannerDialog.setCancelable(true);
            bannerDialog.setOnDismissListener(d -> notifyExitClosed());
            bannerDialog.setCanceledOnTouchOutside(false);

            View quit = bannerDialog.findViewById(R.id.button1);
            View moreApps = bannerDialog.findViewById(R.id.button2);
            View appExit = bannerDialog.findViewById(R.id.button3);
            if (quit != null)
                quit.setOnClickListener(v -> {
                    // Quit dismisses first, sets the shared resume flag, then finishes all
                    // activities in the task and moves the task to the background.
                    safeDismiss(bannerDialog);
                    Constants.onResumeFlag = true;
                    a.finishAffinity();
                    a.moveTaskToBack(true);
                });
            if (moreApps != null)
                moreApps.setOnClickListener(v -> {
                    try {
                        // Opens a store developer page with ACTION_VIEW; when no app handles the
                        // intent, the exception is ignored and the dialog still closes.
                        a.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/developer?id=SampleStudio")));
                    } catch (ActivityNotFoundException ignored) {
                    }
                    safeDismiss(bannerDialog);
                });
            // The third button only dismisses, leaving the app running.
            if (appExit != null)
                appExit.setOnClickListener(v -> safeDismiss(bannerDialog));
        }

        LinearLayout container = bannerDialog.findViewById(R.id.top_lin);
        if (container != null) {
            // A View can have only one parent, so the ad is detached from any earlier container
            // before being added; otherwise addView throws.
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            container.removeAllViews();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are in pixels: 20 px below the ad.
            lp.setMargins(0, 0, 0, 20);
            container.addView(adView, lp);
        }
        // A dialog that is already showing is not shown again; its content is swapped in place.
        if (!bannerDialog.isShowing()) bannerDialog.show();
        return true;
    }

    private void showNoAd() {
        Activity a = activityRef.get();
        if (a == null || a.isFinishing() || destroyed) return;

        // Same construction and buttons as the banner dialog, but using the no-ad layout and no ad
        // view.
        if (noAdDialog == null) {
            noAdDialog = new Dialog(a, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            noAdDialog.setContentView(R.layout.no_ad_exit_dialog);
            Window w = noAdDialog.getWindow();
            if (w != null) {
                w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                w.setGravity(Gravity.CENTER);
            }
            noAdDialog.setCancelable(true);
            noAdDialog.setOnDismissListener(d -> notifyExitClosed());
            noAdDialog.setCanceledOnTouchOutside(false);

            View quit = noAdDialog.findViewById(R.id.button1);
            View moreApps = noAdDialog.findViewById(R.id.button2);
            View appExit = noAdDialog.findViewById(R.id.button3);
            if (quit != null)
                quit.setOnClickListener(v -> {
                    safeDismiss(noAdDialog);
                    Constants.onResumeFlag = true;
                    a.finishAffinity();
                    a.moveTaskToBack(true);
                });
            if (moreApps != null)
                moreApps.setOnClickListener(v -> {
                    try {
                        a.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/developer?id=SampleStudio")));
                    } catch (ActivityNotFoundException ignored) {
                    }
                    safeDismiss(noAdDialog);
                });
            if (appExit != null)
                appExit.setOnClickListener(v -> safeDismiss(noAdDialog));
        }
        // Reached both from a NOAD step and as the final fallback, so a repeat call while the
        // dialog is showing does nothing more.
        if (!noAdDialog.isShowing()) noAdDialog.show();
    }

    private void destroyAllBanners() {
        // Each destroy is guarded, so one failing ad does not stop the rest; all three lists end
        // empty and therefore stay the same length.
        for (int i = 0; i < bannerAds.size(); i++) {
            BannerAd ad = bannerAds.get(i);
            if (ad != null) {
                try {
                    ad.destroy();
                } catch (Throwable ignored) {
                }
            }
        }
        bannerAds.clear();
        bannerViews.clear();
        bannerLoaded.clear();
    }

    // ---------------- Utils ----------------

    private void runOnUi(Runnable r) {
        // Runs inline on the main thread, so callers there get synchronous effects; from other
        // threads the work is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else ui.post(r);
    }

    /** Tells GoogleAdManager that the exit dialog is shown / closed. */
    private void notifyExitShown() {
        // Failures inside GoogleAdManager are swallowed, so reporting never blocks showing or
        // closing a dialog.
        try { com.torvetro.gunsounds.ads.GoogleAdManager.getInstance().onExitDialogShown(); } catch (Throwable ignored) {}
    }
    private void notifyExitClosed() {
        try { com.torvetro.gunsounds.ads.GoogleAdManager.getInstance().onExitDialogClosed(); } catch (Throwable ignored) {}
    }

    private void safeDismiss(Dialog d) {
        try {
            // Tolerates null and hidden dialogs and swallows any error from dismiss.
            if (d != null && d.isShowing()) d.dismiss();
        } catch (Throwable ignored) {
        }
    }
}
