/*
 * Manages one AdMobNativeExitDialog found in the activity layout, using an ordered list of native
 * ad unit ids and loading the current one. A failure moves to the next id. After every id fails
 * once, a round is counted and a retry is scheduled with a doubling delay, and loading stops after
 * MAX_ROUNDS until CallInterstitial resets the count. The view's callbacks update isLoading and
 * loaded and are forwarded to InterstitialHelperInterface. Expiry reloads at once, or on the next
 * onForeground when SessionInfo reports the app in the background. State changes run on the main
 * thread.
 */
package com.torvetro.gunsounds.ads.exitdialog;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torvetro.gunsounds.R;
import com.torvetro.gunsounds.ads.SessionInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AdMobNativeExitDialogHelper {

    private static final String TAG = "NativeExitHelper";

    public interface InterstitialHelperInterface {
        void ImageUseInterstitialFinished();
        void InterstitialClosed();
        void OnNativeLoaded();
        void OnNativeOpened();
    }

    /**
     * A round is one pass in which every id failed once; after 3 rounds retries stop.
     */
    private static final int MAX_ROUNDS = 3;              // broj fill krugova bez uspeha
    /**
     * Delays double per round: round 1 waits 60 s and round 2 waits 120 s; round 3 stops instead
     * of waiting.
     */
    private static final long RETRY_BASE_MS = 60_000L;    // 1/2 min

    private final Handler main = new Handler(Looper.getMainLooper());
    private WeakReference<Activity> activityRef;

    private InterstitialHelperInterface callbacks;

    private AdMobNativeExitDialog nativeExitView;

    private final List<String> nativeIds = new ArrayList<>();
    private int currentIdx = 0;

    /**
     * Set by startLoadCurrent and cleared on load, failure or destroy. CallInterstitial,
     * onForeground and onAdExpired check it to avoid starting a second load.
     */
    private volatile boolean isLoading = false;
    private volatile boolean showed = false; // vizibilno
    private volatile boolean loaded = false;

    private int failsInRound = 0;
    private int rounds = 0;

    /**
     * A single instance, so removeCallbacks can cancel a pending retry. It loads whatever id is
     * current when it runs.
     */
    private final Runnable retryRunnable = () -> {
        Activity a = activityRef != null ? activityRef.get() : null;
        if (a != null && !a.isFinishing()) startLoadCurrent(a);
    };

    /**
     * When on, each close through the view's close path advances to the next id and loads it.
     */
    private boolean autoReloadOnClose = false;
    /**
     * Set when an ad expires in the background and consumed by the next onForeground.
     */
    private boolean reloadOnResume = false;

    public AdMobNativeExitDialogHelper(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public void setAutoReloadOnClose(boolean on) {
        this.autoReloadOnClose = on;
    }

    // -------------------- Public API --------------------

    public void setNativeIds(List<String> ids) {
        // Copies the list and restarts from the first id; null leaves it empty. Off the main
        // thread this is posted, so reads just after may still see the old list.
        runOnUi(() -> {
            nativeIds.clear();
            if (ids != null) nativeIds.addAll(ids);
            currentIdx = 0;
        });
    }

    public boolean hasAnyNativeId() {
        return !nativeIds.isEmpty();
    }

    public void setInterstitialHelperInterface(InterstitialHelperInterface cb) {
        this.callbacks = cb;
    }

    public void LoadAllInterstititalsOnStart() {
        runOnUi(this::loadOrBindViewAndStart);
    }

    /**
     * Pokušaj prikaza:
     * - ako je već učitan, prikaži odmah
     * - ako nije, i nismo loadovali -> kreni u load
     * Vraća true ako je odmah prikazan; inače false.
     */
    public boolean CallInterstitial(Activity activity, String activityName) {
        // The array lets the lambda write the result. Called off the main thread, the work is
        // posted and false is returned at once. If rounds are exhausted the counters reset, so
        // each exit attempt allows a fresh set of 3 rounds.
        final boolean[] result = {false};
        runOnUi(() -> {
            if (nativeExitView == null) bindView(activity);

            if (isAdReady()) {
                nativeExitView.showInterstitial();
                showed = true;
                result[0] = true;
            } else {
                if (rounds >= MAX_ROUNDS) { rounds = 0; failsInRound = 0; }
                if (!isLoading) startLoadCurrent(activity);
                result[0] = false;
            }
        });
        return result[0];
    }

    public void reloadNext() {
        runOnUi(() -> {
            if (nativeIds.isEmpty()) return;
            // Wraps around: with 3 ids, index 2 becomes 0.
            currentIdx = (currentIdx + 1) % nativeIds.size();
            Activity a = activityRef != null ? activityRef.get() : null;
            if (a != null && !a.isFinishing()) startLoadCurrent(a);
        });
    }

    public void closeAdmobNative() {
        runOnUi(() -> {
            if (nativeExitView != null && nativeExitView.isVisible()) {
                nativeExitView.closeInterstitial();
                showed = false;
            }
        });
    }

    public boolean isShowed() {
        // Read from the view's visibility, not from the showed field.
        return nativeExitView != null && nativeExitView.isVisible();
    }

    public boolean isLoading() { return isLoading; }

    public boolean isAdReady() {
        return nativeExitView != null && nativeExitView.isNativeAdLoaded();
    }

    public void onForeground() {
        runOnUi(() -> {
            // Runs once per expiry that happened in the background, and only when no load is
            // running.
            if (!reloadOnResume) return;
            reloadOnResume = false;
            Activity a = activityRef != null ? activityRef.get() : null;
            if (a != null && !a.isFinishing() && !isLoading) {
                startLoadCurrent(a);
            }
        });
    }

    public void onDestroy() {
        runOnUi(() -> {
            // Cancels the pending retry and destroys the view's ad. The view also drops its
            // listener, so no further callbacks reach this helper.
            main.removeCallbacks(retryRunnable);
            if (nativeExitView != null) {
                nativeExitView.onDestroy();
                nativeExitView = null;
            }
            activityRef = null;
            callbacks = null;
            isLoading = false;
            showed = false;
            loaded = false;
        });
    }

    /**
     * Decides from visibility right away and returns true to consume the back press; the close
     * itself may run later on the main thread.
     */
    public boolean onBackPressed() {
        if (nativeExitView != null && nativeExitView.isVisible()) {
            runOnUi(() -> {
                if (nativeExitView != null) {
                    nativeExitView.closeInterstitial();
                }
                showed = false;
                // ne reloadamo automatski
            });
            return true;
        }
        return false;
    }

    // -------------------- Internals --------------------

    private void loadOrBindViewAndStart() {
        Activity a = activityRef != null ? activityRef.get() : null;
        if (a == null || a.isFinishing()) return;
        bindView(a);
        startLoadCurrent(a);
    }

    /**
     * Idempotent. If R.id.native_exit_dialog is missing, the view stays null and later loads
     * return after one more lookup.
     */
    private void bindView(Activity activity) {
        if (nativeExitView != null) return;

        nativeExitView = activity.findViewById(R.id.native_exit_dialog);
        if (nativeExitView == null) {
            Log.w(TAG, "native_exit_dialog view not found in layout");
            return;
        }
        nativeExitView.bind(activity);

        nativeExitView.setAdMobNativeFullScreenInterface(new AdMobNativeExitDialog.AdMobNativeFullScreenInterface() {
            @Override
            public void onInterstitialLoaded() {
                // A successful fill resets both counters, so the next failure starts a fresh pass.
                isLoading = false;
                loaded = true;
                failsInRound = 0;
                rounds = 0; // reset posle uspešnog filla
                // A retry still pending from a failed round would reload and discard this ad.
                main.removeCallbacks(retryRunnable);
                if (callbacks != null) callbacks.OnNativeLoaded();
            }

            @Override
            public void onInterstitalShown() { }

            @Override
            public void onInterstitialFailedToLoad() {
                isLoading = false;
                loaded = false;
                // The failure is forwarded before moving on, so the listener hears about each
                // failed id.
                if (callbacks != null) callbacks.ImageUseInterstitialFinished();
                tryNextAfterFail();
            }

            @Override
            public void onInterstitialClosed() {
                showed = false;
                if (callbacks != null) callbacks.InterstitialClosed();
                if (autoReloadOnClose) {
                    reloadNext();
                }
            }

            @Override
            public void onAdExpired() {
                loaded = false;
                // Loading is deferred while the app is in the background; otherwise a reload
                // starts now unless one is running.
                if (SessionInfo.isInBackground()) {
                    reloadOnResume = true;
                } else {
                    Activity a = activityRef != null ? activityRef.get() : null;
                    if (a != null && !a.isFinishing() && !isLoading) {
                        startLoadCurrent(a);
                    }
                }
            }

            @Override
            public void onNativeOpened() {
                if (callbacks != null) callbacks.OnNativeOpened();
            }
        });
    }

    /**
     * Keeps currentIdx unchanged; rotation happens only in reloadNext and tryNextAfterFail.
     */
    private void startLoadCurrent(Activity activity) {
        if (nativeExitView == null) bindView(activity);
        if (nativeExitView == null) return;

        if (nativeIds.isEmpty()) {
            Log.d(TAG, "No native IDs configured for Exit.");
            return;
        }
        isLoading = true;
        loaded = false;

        nativeExitView.loadNativeAd(activity, nativeIds.get(currentIdx));
    }

    /**
     * Example with 2 ids: index 0 fails, so the index becomes 1 and failsInRound 1, which is below
     * 2, and it loads again. Index 1 fails, so the index is 0 and failsInRound 2, which ends round
     * 1, and a retry follows in 60 s. Round 2 waits 120 s, and round 3 stops.
     */
    private void tryNextAfterFail() {
        Activity a = activityRef != null ? activityRef.get() : null;
        if (a == null || a.isFinishing()) return;
        if (nativeIds.isEmpty()) return;

        currentIdx = (currentIdx + 1) % nativeIds.size();
        failsInRound++;

        if (failsInRound < nativeIds.size()) {
            startLoadCurrent(a);
            return;
        }

        failsInRound = 0;
        rounds++;

        if (rounds >= MAX_ROUNDS) {
            Log.w(TAG, "Exit native: " + rounds + " kruga bez fill-a, stajem do sledeceg izlaza");
            return;
        }

        // RETRY_BASE_MS shifted left by rounds−1: 60,000 << 1 = 120,000 ms for round 2.
        long delay = RETRY_BASE_MS << (rounds - 1);
        Log.d(TAG, "Exit native: krug " + rounds + " bez fill-a, novi pokusaj za " + (delay / 1000) + " s");

        main.removeCallbacks(retryRunnable);
        main.postDelayed(retryRunnable, delay);
    }

    /**
     * Same rule as the view: inline on the main thread, posted otherwise.
     */
    private void runOnUi(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else main.post(r);
    }
}
