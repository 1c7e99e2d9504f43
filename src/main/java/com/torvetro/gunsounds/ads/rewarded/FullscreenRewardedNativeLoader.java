/*
 * Keeps native ads keyed by integer index, loading each through NativeAdLoader and showing one at
 * a time in a fullscreen dialog. Callers register unit ids against indexes with loadAdByIndex or
 * loadAds, and internalLoad skips an index that already has a request outstanding or an ad stored.
 * Load callbacks hop to the UI thread and compare a captured generation number, raised by bumpGen,
 * before storing anything, so stale ads are destroyed instead. Showing takes the ad out of
 * loadedAds, wires paid reporting, and destroys the ad when the dialog is dismissed; destroyAll
 * destroys stored ads and clears every map and queue.
 */
package com.torvetro.gunsounds.ads.rewarded;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.libraries.ads.mobile.sdk.common.AdChoicesPlacement;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.VideoOptions;
import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoader;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoaderCallback;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdRequest;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;
import com.torvetro.gunsounds.R;
import com.torvetro.gunsounds.ads.GoogleAdManager;
import com.torvetro.gunsounds.ads.utils.ActivityChecks;
import com.torvetro.gunsounds.ads.utils.FullscreenAdDialog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Loads AdMob Native ads with index tracking and shows them in a fullscreen dialog.
 * Inflation and request building are guarded against OOM.
 */
public final class FullscreenRewardedNativeLoader {

    private static final String TAG = "NativeRwdLoader";
    private final Activity activity;
    private final RewardedPaidReporter paid;

    /**
     * Two-way mapping between unit ids and indexes; a new registration overwrites by key without
     * removing the reverse entry, so registering A at 0 and then B at 0 leaves both A and B
     * resolving to 0.
     */
    private final Map<String, Integer> unitToIndex = new HashMap<>();
    private final Map<Integer, String> indexToUnit = new HashMap<>();
    /**
     * Ads ready to show, one per index; an entry leaves when shown, when a reload of that index
     * fails, or in destroyAll.
     */
    private final Map<Integer, NativeAd> loadedAds = new HashMap<>();
    /**
     * Indexes with a request outstanding; a callback stores its ad only if it can still remove its
     * index here, so clearing this set in bumpGen or destroyAll voids current requests.
     */
    private final Set<Integer> inflight = new HashSet<>();
    /**
     * Filled by loadAds and emptied by drainLoads within the same call.
     */
    private final Queue<Integer> pendingLoads = new ArrayDeque<>();
    /**
     * Each request captures this at start; a different value when its callback runs means bumpGen
     * happened in between.
     */
    private int gen;

    private AdDisplayListener listener;

    /**
     * Callback interface for ad events
     */
    public interface AdDisplayListener {
        /**
         * Called on the UI thread right after the ad is stored for the index.
         */
        void onAdLoaded(String unitId, int index);
        /**
         * Called only after the dialog's show call returned without throwing.
         */
        void onAdDisplayed(String unitId);
        void onAdClosed(String unitId);
    }

    /**
     * The activity given here is checked before every load and is the one callbacks post to; paid
     * may be null, in which case paid events are dropped.
     */
    public FullscreenRewardedNativeLoader(Activity activity, RewardedPaidReporter paid) {
        this.activity = activity;
        this.paid = paid;
    }

    /**
     * A new generation makes every pending load callback fail its generation check, so ads still
     * arriving are destroyed rather than stored. Already loaded ads in loadedAds are kept.
     */
    public void bumpGen() {
        gen++;
        // Clearing inflight lets the same indexes be requested again at once; from then on the
        // generation check rejects the old callbacks.
        inflight.clear();
        pendingLoads.clear();
    }

    public void setAdDisplayListener(AdDisplayListener listener) {
        this.listener = listener;
    }

    public void loadAdByIndex(int index, String unitId) {
        // Negative indexes and null or empty unit ids are ignored without registering anything.
        if (index < 0 || unitId == null || unitId.isEmpty()) return;
        indexToUnit.put(index, unitId);
        unitToIndex.put(unitId, index);
        // Loads at once rather than through the queue; internalLoad still skips an index in flight
        // or already loaded.
        internalLoad(index, unitId);
    }

    public void loadAds(List<String> nativeAdUnitIds) {
        if (nativeAdUnitIds == null) return;
        // List position becomes the index, so for [A, null, C] A maps to 0, C to 2, and index 1
        // stays unregistered.
        for (int i = 0; i < nativeAdUnitIds.size(); i++) {
            String unitId = nativeAdUnitIds.get(i);
            if (unitId == null || unitId.isEmpty()) continue;
            indexToUnit.put(i, unitId);
            unitToIndex.put(unitId, i);
            enqueueLoad(i);
        }
        // Every index is registered before any request starts.
        drainLoads();
    }

    public boolean hasAnyAdLoaded() {
        // Counts only ads stored by a successful callback and not yet shown or destroyed.
        return !loadedAds.isEmpty();
    }

    public boolean hasLoadedIndex(int idx) {
        return loadedAds.containsKey(idx);
    }

    /**
     * Returns null for a unit id never registered.
     */
    public Integer resolveIndexForUnitId(String unitId) {
        return unitToIndex.get(unitId);
    }

    public boolean showFirstAvailableAdInOrder(List<String> preferredUnitIds) {
        // Returns false for a null or empty list even when ads are loaded.
        if (preferredUnitIds == null || preferredUnitIds.isEmpty()) return false;

        for (String unitId : preferredUnitIds) {
            Integer idx = unitToIndex.get(unitId);
            if (idx != null && loadedAds.containsKey(idx)) {
                return showByIndex(idx);
            }
        }

        // Fallback picks any loaded ad in HashMap iteration order, not lowest index first.
        for (Map.Entry<Integer, NativeAd> entry : loadedAds.entrySet()) {
            if (entry.getValue() != null) return showByIndex(entry.getKey());
        }
        return false;
    }

    public boolean showFirstAvailableOnActivity(List<String> preferredUnitIds, Activity act) {
        if (preferredUnitIds == null || preferredUnitIds.isEmpty()) return false;

        // Same selection as showFirstAvailableAdInOrder, but the dialog opens on the given
        // activity.
        for (String unitId : preferredUnitIds) {
            Integer idx = unitToIndex.get(unitId);
            if (idx != null && loadedAds.containsKey(idx)) {
                return showByIndexOnActivity(idx, act);
            }
        }

        for (Map.Entry<Integer, NativeAd> entry : loadedAds.entrySet()) {
            if (entry.getValue() != null) {
                return showByIndexOnActivity(entry.getKey(), act);
            }
        }
        return false;
    }

    public boolean showByIndex(int idx) {
        // Uses the activity passed to the constructor.
        return showByIndexOnActivity(idx, activity);
    }

    /**
     * Show ad - inflation is guarded against OOM
     */
    public boolean showByIndexOnActivity(int idx, Activity targetActivity) {
        NativeAd nativeAd = loadedAds.get(idx);
        // Nothing is removed or inflated when idx has no stored ad, so a miss leaves state
        // unchanged.
        if (nativeAd == null) {
            return false;
        }

        // Captured once for the paid and listener callbacks; an unregistered index reports as
        // <unknown>.
        String adUnitId = indexToUnit.get(idx) != null ? indexToUnit.get(idx) : "<unknown>";
        View customView;

        try {
            // Inflated against the target activity; if inflation throws, the ad is still in
            // loadedAds and can be shown later.
            customView = LayoutInflater.from(targetActivity)
                    .inflate(R.layout.native_fullscreen_interstitial, null, false);
        } catch (Error oom) {
            Log.w(TAG, "OOM inflate idx=" + idx);
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "inflate error: " + t);
            return false;
        }
        // The shown ad leaves the map, so a second show cannot reach it and the index can load
        // again.
        loadedAds.remove(idx);

        // nav is null if the layout lacks this id, and populateAdView then returns without
        // registering the ad.
        NativeAdView nav = customView.findViewById(R.id.native_unified_ad_wrap);
        try {
            // Errors while filling views are swallowed so the dialog still opens.
            populateAdView(nativeAd, nav);
        } catch (Throwable t) {
            // Safety
        }

        // Bắn paid nếu SDK có cung cấp AdValue
        try {
            // Only onAdPaid does work here; the other events are ignored.
            nativeAd.setAdEventCallback(new NativeAdEventCallback() {
                @Override public void onAdImpression() { }
                @Override public void onAdClicked() { }
                @Override public void onAdShowedFullScreenContent() { }
                @Override public void onAdDismissedFullScreenContent() { }
                @Override public void onAdPaid(AdValue adValue) {
                    try {
                        // Micros become currency units: 1,250,000 micros gives 1.25.
                        double value = adValue.getValueMicros() / 1_000_000.0;
                        String currencyCode = adValue.getCurrencyCode();
                        // A null or empty currency code is reported as USD, and zero or negative
                        // values are not reported at all.
                        String currency = (currencyCode == null || currencyCode.isEmpty()) ? "USD" : currencyCode;
                        if (paid != null && value > 0.0) {
                            paid.onPaid("AdMob", currency, value, adUnitId);
                        }
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}

        FullscreenAdDialog dialog = new FullscreenAdDialog(targetActivity, customView);
        // Back press can dismiss the dialog and runs the same dismiss listener as the close
        // button.
        dialog.setCancelable(true);
        // A native ad is shown once. Dismissing destroys it; an ad loaded for the index meanwhile
        // stays. onAdClosed fires only after this cleanup.
        dialog.setOnDismissListener(d -> {
            try { nativeAd.destroy(); } catch (Throwable ignored) { }
            if (listener != null) {
                listener.onAdClosed(adUnitId);
            }
        });

        Window window = dialog.getWindow();
        if (window != null) {
            // A black, full-size window makes the ad cover the whole screen.
            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Without an x_button in the layout, only cancelling closes the dialog.
        View closeButton = customView.findViewById(R.id.x_button);
        if (closeButton != null) {
            closeButton.setOnClickListener(v -> {
                try { dialog.dismiss(); } catch (Throwable ignored) { }
            });
        }

        try {
            // If show throws, the ad is destroyed and false is returned, so onAdDisplayed is not
            // called.
            dialog.show();
        } catch (Throwable th) {
            try { nativeAd.destroy(); } catch (Throwable ignored) { }
            loadedAds.remove(idx);
            return false;
        }

        if (listener != null) {
            listener.onAdDisplayed(adUnitId);
        }
        return true;
    }

    public void destroyAll() {
        // Stored ads are destroyed before the maps are cleared; callbacks still outstanding find
        // their index gone from inflight and destroy their own ads.
        for (NativeAd ad : new ArrayList<>(loadedAds.values())) {
            try { ad.destroy(); } catch (Throwable ignored) { }
        }
        loadedAds.clear();
        inflight.clear();
        pendingLoads.clear();
        unitToIndex.clear();
        indexToUnit.clear();
    }

    private void enqueueLoad(int idx) {
        pendingLoads.offer(idx);
    }

    /**
     * Indexes whose unit id is no longer registered are dropped without loading.
     */
    private void drainLoads() {
        while (!pendingLoads.isEmpty()) {
            Integer idx = pendingLoads.poll();
            if (idx == null) continue;
            String unitId = indexToUnit.get(idx);
            if (unitId == null) continue;
            internalLoad(idx, unitId);
        }
    }

    /**
     * Internal load - request building is guarded against OOM
     */
    private void internalLoad(int idx, String unitId) {
        // A live activity is needed because both callbacks post back to it with runOnUiThread.
        if (!ActivityChecks.isAlive(activity)) return;
        // Captured before the duplicate checks and compared to gen in both callbacks.
        final int myGen = gen;
        // At most one request per index: skipped while one is outstanding or an ad is already
        // waiting to be shown.
        if (inflight.contains(idx)) return;
        if (loadedAds.containsKey(idx)) return;

        // Marked in flight before the request is built; each early exit below removes the mark so
        // the index can retry.
        inflight.add(idx);
        Log.d(TAG, "internalLoad[" + idx + "] START unitId=" + unitId);

        try {
            final NativeAdRequest request;
            try {
                // Native-only request carrying the extras from GoogleAdManager.npaExtras,
                // AdChoices at top left, and video that starts muted.
                request = new NativeAdRequest.Builder(
                        unitId,
                        Collections.singletonList(NativeAd.NativeAdType.NATIVE))
                        .setGoogleExtrasBundle(GoogleAdManager.npaExtras())
                        .setAdChoicesPlacement(AdChoicesPlacement.TOP_LEFT)
                        .setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build())
                        .build();
            } catch (Error oom) {
                inflight.remove(idx);
                Log.w(TAG, "OOM building NativeAdRequest idx=" + idx);
                return;
            }

            NativeAdLoader.load(request, new NativeAdLoaderCallback() {
                @Override public void onNativeAdLoaded(NativeAd ad) {
                    // Both callbacks move to the UI thread before touching loadedAds or inflight.
                    activity.runOnUiThread(() -> {
                        // The ad is kept only if the generation still matches and this request
                        // still owns its inflight entry; otherwise it is destroyed rather than
                        // left unreferenced.
                        if (myGen != gen || !inflight.remove(idx)) {
                            Log.d(TAG, "internalLoad[" + idx + "] DISCARD (bumpGen)");
                            try { ad.destroy(); } catch (Throwable ignored) {}
                            return;
                        }
                        // Any ad displaced from the same index is destroyed so only one per index
                        // stays alive.
                        NativeAd old = loadedAds.put(idx, ad);
                        if (old != null) {
                            try { old.destroy(); } catch (Throwable ignored) {}
                        }
                        Log.d(TAG, "internalLoad[" + idx + "] LOADED OK");
                        if (listener != null) {
                            listener.onAdLoaded(unitId, idx);
                        }
                    });
                }

                @Override public void onAdFailedToLoad(LoadAdError error) {
                    activity.runOnUiThread(() -> {
                        if (myGen != gen || !inflight.remove(idx)) return;
                        // A failed load also drops and destroys whatever ad is stored for the
                        // index.
                        NativeAd oldAd = loadedAds.remove(idx);
                        if (oldAd != null) { try { oldAd.destroy(); } catch (Throwable ignored) {} }
                        Log.d(TAG, "internalLoad[" + idx + "] FAILED code=" + error.getCode());
                    });
                }
            });

        } catch (Throwable t) {
            // Synchronous failures clear the inflight mark and any stored ad, as the failure
            // callback does.
            inflight.remove(idx);
            NativeAd oldAd = loadedAds.remove(idx);
            if (oldAd != null) { try { oldAd.destroy(); } catch (Throwable ignored) {} }
            Log.w(TAG, "internalLoad exception idx=" + idx + ": " + t);
        }
    }

    private void populateAdView(NativeAd nativeAd, NativeAdView adView) {
        // Each asset view is bound only if the layout holds a view of the expected type; assets
        // the ad lacks are hidden with GONE instead of showing leftover layout text.
        if (adView == null) return;

        View headlineRaw = adView.findViewById(R.id.ad_headline);
        if (headlineRaw instanceof TextView) {
            TextView headline = (TextView) headlineRaw;
            adView.setHeadlineView(headline);
            if (nativeAd.getHeadline() != null) {
                headline.setText(nativeAd.getHeadline());
                headline.setVisibility(View.VISIBLE);
            } else {
                headline.setVisibility(View.GONE);
            }
        }

        View bodyRaw = adView.findViewById(R.id.ad_body);
        if (bodyRaw instanceof TextView) {
            TextView body = (TextView) bodyRaw;
            adView.setBodyView(body);
            if (nativeAd.getBody() != null) {
                body.setText(nativeAd.getBody());
                body.setVisibility(View.VISIBLE);
            } else {
                body.setVisibility(View.GONE);
            }
        }

        View ctaRaw = adView.findViewById(R.id.ad_call_to_action);
        if (ctaRaw != null) {
            // The call-to-action view is registered whatever its type; only a TextView gets the
            // text.
            adView.setCallToActionView(ctaRaw);
            if (ctaRaw instanceof TextView) {
                TextView cta = (TextView) ctaRaw;
                if (nativeAd.getCallToAction() != null) {
                    cta.setText(nativeAd.getCallToAction());
                    ctaRaw.setVisibility(View.VISIBLE);
                } else {
                    ctaRaw.setVisibility(View.GONE);
                }
            } else {
                ctaRaw.setVisibility(nativeAd.getCallToAction() != null ? View.VISIBLE : View.GONE);
            }
        }

        View mediaRaw = adView.findViewById(R.id.media_view);
        // A media view of the wrong type is passed to registerNativeAd as null.
        MediaView mediaView = (mediaRaw instanceof MediaView) ? (MediaView) mediaRaw : null;

        View iconRaw = adView.findViewById(R.id.ad_icon);
        if (iconRaw instanceof ImageView) {
            ImageView iconImg = (ImageView) iconRaw;
            adView.setIconView(iconImg);
            if (nativeAd.getIcon() != null && nativeAd.getIcon().getDrawable() != null) {
                iconImg.setImageDrawable(nativeAd.getIcon().getDrawable());
                iconImg.setVisibility(View.VISIBLE);
            } else {
                iconImg.setVisibility(View.GONE);
            }
        }

        // Called last, once every asset view has been set on adView.
        adView.registerNativeAd(nativeAd, mediaView);
    }
}
