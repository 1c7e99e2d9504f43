package com.torvetro.gunsounds.ads.nativelist;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.VideoOptions;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoader;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoaderCallback;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdRequest;
import com.torvetro.gunsounds.ads.GoogleAdManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * NativeListParallelLoader — Embedded native preload with Activity-lifecycle safety.
 *
 * <p>Carrega até 4 NativeAd em paralelo, rastreando os 4 slots como um grupo lógico.</p>
 *
 * <p><b>Lifecycle:</b> usa {@code WeakReference<Activity>}.
 * Antes de entregar o ad carregado e ao chamar {@code load()}, confirma que a Activity
 * ainda está viva — senão faz {@code destroy()} silencioso do ad e descarta.</p>
 *
 * <p><b>Stagger:</b> escalona o {@code load()} de cada slot em N ms.</p>
 */
public final class NativeListParallelLoader {

    private static final String TAG = "NativeListParallel";

    /** Número fixo de slots na lista. */
    private static final int SLOTS = 4;

    /** Intervalo padrão entre starts de load (ms). */
    private static final long DEFAULT_STAGGER_MS = 150L;

    /**
     * A weak reference, so a pending load never keeps the Activity alive. get() may return null
     * once it is collected.
     */
    private final WeakReference<Activity> activityRef;
    private final Handler main;

    /** Ad unit IDs por slot. */
    private final String[] adUnitIds = new String[SLOTS];

    /** NativeAds carregados (um por slot). */
    private final NativeAd[] ads = new NativeAd[SLOTS];

    /** Estado de carregamento por slot. */
    private final boolean[] loaded = new boolean[SLOTS];
    /** Se true, já há um load() em andamento para o slot. */
    private final boolean[] inflight = new boolean[SLOTS];

    // Lock coarse para proteger leitura/escrita do grupo
    private final Object lock = new Object();

    // Config
    private long staggerMs = DEFAULT_STAGGER_MS;

    // Lifecycle flag
    private volatile boolean destroyed = false;

    public NativeListParallelLoader(Activity activity, String adUnitId) {
        this.activityRef = new WeakReference<>(activity);
        this.main = new Handler(Looper.getMainLooper());
        // Every slot loads from the same ad unit
        Arrays.fill(adUnitIds, adUnitId);
    }

    /** Define o stagger entre starts de load (ms). */
    public void setStaggerMs(long ms) {
        // Negative values become 0, which starts all four slots at once. The value is read only
        // when init() posts, so changing it later does not move loads already scheduled.
        this.staggerMs = Math.max(0L, ms);
    }

    /** Inicializa loads (respeitando stagger). */
    public void init() {
        if (destroyed) return;
        for (int i = 0; i < SLOTS; i++) {
            final int idx = i;
            // With the default 150 ms, slots start at 0, 150, 300 and 450 ms.
            long delay = i * staggerMs;
            // Posting through main with this loader as token lets destroy() cancel starts that
            // have not run yet.
            main.postAtTime(() -> safeLoadOne(idx), this, SystemClock.uptimeMillis() + delay);
        }
    }

    /** Retorna a lista de NativeAds carregados (ordem por slot), sem nulls. */
    public List<NativeAd> getNativeAdsList() {
        synchronized (lock) {
            // A fresh list on each call. The ads stay in their slots and are still destroyed by
            // destroy(), so callers must not destroy them.
            List<NativeAd> out = new ArrayList<>(SLOTS);
            for (NativeAd ad : ads) {
                if (ad != null) out.add(ad);
            }
            return out;
        }
    }

    /** Return the first available ad and clear that slot (transfers ownership). */
    public NativeAd popFirst() {
        // The lowest slot index wins. Once popped, destroy() no longer reaches the ad, so the
        // caller must destroy it. The slot is not reloaded here. Returns null when every slot is
        // empty.
        synchronized (lock) {
            for (int i = 0; i < SLOTS; i++) {
                if (ads[i] != null) {
                    NativeAd out = ads[i];
                    ads[i] = null;
                    loaded[i] = false;
                    return out;
                }
            }
            return null;
        }
    }

    /** Check whether at least one ad is available. */
    public boolean hasAnyLoaded() {
        synchronized (lock) {
            for (NativeAd ad : ads) {
                if (ad != null) return true;
            }
            return false;
        }
    }

    /** Destroy all loaded ads and cancel pending starts. */
    public void destroy() {
        // Set before clearing pending starts, so a load result delivered later sees the flag and
        // disposes its ad. Results already queued are kept, so they still run.
        destroyed = true;
        main.removeCallbacksAndMessages(this);
        synchronized (lock) {
            for (int i = 0; i < SLOTS; i++) {
                safeDestroy(ads[i]);
                ads[i] = null;
                loaded[i] = false;
                inflight[i] = false;
            }
        }
    }

    /** Reload all slots (destroy + load em paralelo com stagger). */
    public void reloadAll() {
        destroy();
        // destroy() leaves the flag true. Clearing it here lets init() schedule again, and the
        // reset inflight flags let every slot start fresh.
        destroyed = false;
        init();
    }

    // ============================= Internals ============================

    private void safeLoadOne(int index) {
        if (destroyed) return;

        Activity a = activityRef.get();
        if (!isActivityAlive(a)) {
            Log.w(TAG, "Activity is not alive; abort load idx=" + index);
            return;
        }

        // Slots without a valid unit ID stop here without loading; as constructed, that is every
        // slot when the ad unit given is invalid.
        String unitId = adUnitIds[index];
        if (!isValidId(unitId)) {
            Log.d(TAG, "Ad unit invalid/empty for idx=" + index);
            return;
        }

        synchronized (lock) {
            // Check and set happen under one lock, so two starts for the same slot cannot both
            // pass.
            if (inflight[index]) return;          // já em curso
            inflight[index] = true;
        }

        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        // Build the ad request (OOM only in extreme cases)
        NativeAdRequest request;
        try {
            request = new NativeAdRequest.Builder(unitId, Collections.singletonList(NativeAd.NativeAdType.NATIVE))
                    .setGoogleExtrasBundle(GoogleAdManager.npaExtras())
                    .setVideoOptions(videoOptions)
                    .build();
        } catch (Error e) {
            Log.w(TAG, "OOM building NativeAdRequest idx=" + index);
            synchronized (lock) {
                inflight[index] = false;
            }
            return;
        }

        try {
            NativeAdLoader.load(request, new NativeAdLoaderCallback() {
                @Override
                public void onNativeAdLoaded(NativeAd nativeAd) {
                    // Delivery na main thread
                    main.post(() -> {
                        // Pre-deliver state check
                        synchronized (lock) {
                            // Cleared before the checks, so the slot can load again even when this
                            // ad is discarded.
                            inflight[index] = false;
                        }
                        if (destroyed) {
                            // If the loader was destroyed while this ad was in flight,
                            // don't attach the ad to our lists.
                            Log.d(TAG, "Destroyed before deliver; disposing idx=" + index);
                            safeDestroy(nativeAd);
                            return;
                        }

                        Activity live = activityRef.get();
                        if (!isActivityAlive(live)) {
                            Log.w(TAG, "Activity died post-load; destroying ad idx=" + index);
                            safeDestroy(nativeAd);
                            return;
                        }

                        // Store ad (replacing any previous)
                        synchronized (lock) {
                            // The ad being replaced is destroyed first, so overwriting a slot
                            // never drops an ad without destroy().
                            safeDestroy(ads[index]); // precaução
                            ads[index] = nativeAd;
                            loaded[index] = true;
                        }
                        Log.d(TAG, "Native loaded idx=" + index);
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError err) {
                    main.post(() -> {
                        synchronized (lock) {
                            loaded[index] = false;
                            // No retry is scheduled here. The slot stays idle until reloadAll() or
                            // init() runs again.
                            inflight[index] = false;
                        }
                        Log.w(TAG, "Failed idx=" + index + " code=" + err.getCode() + " msg=" + err.getMessage());
                    });
                }
            });
        } catch (Throwable t) {
            // A synchronous throw from load() means no callback will clear inflight, so it is
            // cleared here.
            Log.w(TAG, "NativeAdLoader.load exception idx=" + index + ": " + t);
            synchronized (lock) {
                inflight[index] = false;
            }
        }
    }

    // ============================= Helpers ==============================

    /** Check if an ad unit ID is acceptable (rejeita nulo, vazio, "x" e "xxx"). */
    private boolean isValidId(String id) {
        if (id == null) return false;
        String trimmed = id.trim();
        if (trimmed.isEmpty()) return false;
        // Compared after trimming and ignoring case: " X " and "xxx" are rejected, while "xx" is
        // accepted.
        if ("x".equalsIgnoreCase(trimmed) || "XXX".equalsIgnoreCase(trimmed)) return false;
        return true;
    }

    /** Checks de null, isFinishing e isDestroyed. */
    private static boolean isActivityAlive(Activity a) {
        if (a == null) return false;
        if (a.isFinishing()) return false;
        if (a.isDestroyed()) return false;
        return true;
    }

    /** Destroy de um NativeAd protegido; captura Throwable (aceita OOM). */
    private static void safeDestroy(NativeAd ad) {
        // Null is a no-op, so empty slots can be passed directly.
        if (ad == null) return;
        try {
            ad.destroy();
        } catch (Throwable t) {
            Log.w(TAG, "NativeAd.destroy() threw", t);
        }
    }
}
