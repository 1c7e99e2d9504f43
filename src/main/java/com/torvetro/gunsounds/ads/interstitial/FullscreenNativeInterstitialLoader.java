/*
 * Loads native ads into numbered slots and shows a ready one full-screen inside a dialog built
 * from a layout. loadAdByIndex and loadAds record the unit id and index in both directions, then
 * call internalLoad, which skips an index that already has a request in flight. Results come back
 * on the UI thread of the constructor's activity and fill loadedAds. Showing takes the ad out of
 * that map, binds it to the inflated view, wires revenue reporting to its paid event and destroys
 * it on dismissal. The optional listener is told of loads, failures, displays and closes.
 */
package com.torvetro.gunsounds.ads.interstitial;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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
import com.torvetro.gunsounds.ads.utils.FirebaseRevenueReporter;
import com.torvetro.gunsounds.ads.utils.FullscreenAdDialog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Đấu thẳng vào NativeView XML
 */
public final class FullscreenNativeInterstitialLoader {

    /**
     * Revenue arrives in whole currency units, already divided down from micros by the paid-event
     * handler, and the network argument is the literal "AdMob".
     */
    public interface RevenueReporter { void report(String network, String currencyCode, double revenue); }
    /**
     * Load callbacks carry both unit id and index; display and close carry only the unit id, which
     * is "<unknown>" when the shown index has no mapping.
     */
    public interface AdDisplayListener {
        void onAdLoaded(String unitId, int index);
        void onAdFailedToLoad(String unitId, int index);
        void onAdDisplayed(String unitId);
        void onAdClosed(String unitId);
    }

    private final Activity activity;
    private final RevenueReporter revenueReporter;
    /**
     * Volatile so a listener set on one thread is seen by callbacks running on the UI thread; each
     * use re-reads it, and null means no notification.
     */
    private volatile AdDisplayListener listener;

    /**
     * Entries here and in indexToUnit are only added or overwritten; nothing removes them,
     * including destroyAllAds, so an index stays resolvable after its ad is gone.
     */
    private final Map<String, Integer> unitToIndex = new ConcurrentHashMap<>();
    private final Map<Integer, String> indexToUnit = new ConcurrentHashMap<>();
    /**
     * At most one ad per index. An entry leaves when its dialog is about to show, when a load for
     * that index fails, or when a newer ad for the index replaces it.
     */
    private final Map<Integer, NativeAd> loadedAds = new ConcurrentHashMap<>();
    /**
     * Holds indexes with a request outstanding; cleared on success, failure, a synchronous
     * exception or destroyAllAds.
     */
    private final Set<Integer> inflight = ConcurrentHashMap.newKeySet();
    /**
     * Filled by loadAds and emptied by drainLoads within the same call.
     */
    private final Queue<Integer> pendingLoads = new ArrayDeque<>();

    /**
     * The activity is the default show host, the thread that load callbacks are posted to, and the
     * source of the application context for fallback revenue; a null reporter sends revenue
     * through the fallback path.
     */
    public FullscreenNativeInterstitialLoader(Activity activity, RevenueReporter reporter) {
        this.activity = activity;
        this.revenueReporter = reporter;
    }

    public void setAdDisplayListener(AdDisplayListener l) { this.listener = l; }

    /**
     * A negative index, a null id or an empty id is ignored without a log or event; the mapping is
     * stored before the request so callbacks and shows can resolve the unit id.
     */
    public void loadAdByIndex(int index, String unitId) {
        if (index < 0 || unitId == null || unitId.isEmpty()) return;
        indexToUnit.put(index, unitId);
        unitToIndex.put(unitId, index);
        internalLoad(index, unitId);
    }

    /**
     * Indexes are list positions, so ["a", null, "b"] maps a to 0 and b to 2 and leaves index 1
     * alone; a duplicated id loads under both positions while unitToIndex keeps the later one.
     */
    public void loadAds(List<String> adUnitIds) {
        if (adUnitIds == null) return;
        for (int i = 0; i < adUnitIds.size(); i++) {
            String id = adUnitIds.get(i);
            if (id == null || id.isEmpty()) continue;
            indexToUnit.put(i, id);
            unitToIndex.put(id, i);
            enqueueLoad(i, id);
        }
        // Loading starts only after every mapping from the list is recorded.
        drainLoads();
    }

    /**
     * Needs a mapping from an earlier loadAdByIndex or loadAds; an unknown id only logs a warning.
     */
    public void loadAd(String adUnitId) {
        Integer idx = unitToIndex.get(adUnitId);
        if (idx == null) {
            Log.w("NativeLoader", "loadAd() unknown unitId mapping: " + adUnitId);
            return;
        }
        internalLoad(idx, adUnitId);
    }

    /**
     * Counts only ads not yet taken for display, since showing removes the entry.
     */
    public boolean hasAnyAdLoaded() { return !loadedAds.isEmpty(); }
    public boolean hasLoadedIndex(int index) { return loadedAds.containsKey(index); }
    public Integer resolveIndexForUnitId(String unitId) { return unitToIndex.get(unitId); }

    /**
     * The first pass follows the caller's order and skips ids with no mapping or no ready ad. If
     * none match, the lowest ready index is shown instead: with order [b, a] and only index 4
     * ready, index 4 is shown. The result is that of the first attempted show; a failed show does
     * not try the next candidate.
     */
    public boolean showFirstAvailableAdInOrder(List<String> orderedAdUnitIds) {
        if (orderedAdUnitIds == null || orderedAdUnitIds.isEmpty()) return false;
        for (String id : orderedAdUnitIds) {
            Integer idx = unitToIndex.get(id);
            if (idx != null && loadedAds.containsKey(idx)) {
                return showByIndex(idx);
            }
        }
        // The TreeMap copy orders ready ads by ascending index and iterates over a snapshot rather
        // than the live map.
        for (Map.Entry<Integer, NativeAd> e : new TreeMap<>(loadedAds).entrySet()) {
            if (e.getValue() != null) return showByIndex(e.getKey());
        }
        return false;
    }

    /**
     * Uses the activity given to the constructor as the dialog host.
     */
    public boolean showByIndex(int index) {
        return showByIndexOnActivity(index, activity);
    }

    /**
     * The host may differ from the loading activity. Returns false when no ad is ready for the
     * index or inflation fails, and in both cases the map is left as it was, so the ad can still
     * be shown later.
     */
    public boolean showByIndexOnActivity(int index, Activity host) {
        NativeAd nativeAd = loadedAds.get(index);
        if (nativeAd == null) return false;
        // The label is passed to onAdDisplayed and onAdClosed when the index has no stored unit
        // id.
        final String unitId = indexToUnit.get(index) != null ? indexToUnit.get(index) : "<unknown>";

        View interstitialView;
        try {
            // Inflated without a parent; the dialog receives the root view.
            interstitialView = LayoutInflater.from(host).inflate(R.layout.native_fullscreen_interstitial, null, false);
        } catch (Error err) {
            Log.w("NativeLoader", "showByIndexOnActivity OOM inflate idx=" + index);
            return false;
        } catch (Throwable t) {
            Log.w("NativeLoader", "showByIndexOnActivity inflate error: " + t);
            return false;
        }
        // The shown ad leaves the map, so a second show or a reload of this index cannot reach it.
        loadedAds.remove(index);

        // If the layout lacks this id, adView is null and populateAdView returns without binding
        // anything.
        final NativeAdView adView = interstitialView.findViewById(R.id.native_unified_ad_wrap);

        // A binding failure is only logged; the dialog is still shown.
        try { populateAdView(nativeAd, adView); }
        catch (Throwable t) { Log.w("NativeLoader", "populateAdView error: " + t); }
        try {
            nativeAd.setAdEventCallback(new NativeAdEventCallback() {
                public void onAdPaid(AdValue adValue) {
                    try {
                        // Micros become whole units, so 2_500_000 micros reports 2.5; zero or
                        // negative amounts are not reported.
                        double rev = adValue.getValueMicros() / 1_000_000d;
                        String cur = adValue.getCurrencyCode();
                        if (rev <= 0) return;
                        if (revenueReporter != null) {
                            revenueReporter.report("AdMob", cur, rev);
                        } else {
                            reportRevenueFallback("AdMob", cur, rev);
                        }
                    } catch (Throwable t) { Log.w("reportRevenue", "Native onPaidEvent error: " + t); }
                }
                // These events are received but do nothing here.
                public void onAdImpression() {}
                public void onAdShowedFullScreenContent() {}
                public void onAdDismissedFullScreenContent() {}
                public void onAdClicked() {}
            });
        } catch (Throwable t) { Log.w("reportRevenue", "setAdEventCallback error: " + t); }

        final FullscreenAdDialog dialog = new FullscreenAdDialog(host, interstitialView);
        dialog.setCancelable(true);
        // Dismissal destroys the ad; an ad loaded for the index meanwhile stays. No reload starts
        // here; callers must request one.
        dialog.setOnDismissListener(d -> {
            try { nativeAd.destroy(); } catch (Throwable ignore) {}
            if (listener != null) listener.onAdClosed(unitId);
        });

        // The close button is optional in the layout; when present it dismisses through the same
        // dismiss listener, so the ad is destroyed and onAdClosed fires.
        View xBtn = interstitialView.findViewById(R.id.x_button);
        if (xBtn != null) xBtn.setOnClickListener(v -> { try { dialog.dismiss(); } catch (Throwable ignore) {} });

        // If show throws, the ad is destroyed and not put back, the caller gets false, and the
        // listener hears nothing.
        try {
            dialog.show();
        } catch (Throwable t) {
            Log.w("NativeLoader", "Show error: " + t);
            try { nativeAd.destroy(); } catch (Throwable ignore) {}
            loadedAds.remove(index);
            return false;
        }

        // onAdDisplayed fires only after show returned without throwing.
        if (listener != null) listener.onAdDisplayed(unitId);
        return true;
    }

    /**
     * Destroys only ads still waiting in the map; an ad already in a dialog was removed at show
     * time and is destroyed on dismissal. Clearing inflight lets later loads for the same indexes
     * start at once, and the id mappings are kept.
     */
    public void destroyAllAds() {
        for (NativeAd ad : new ArrayList<>(loadedAds.values())) {
            try { ad.destroy(); } catch (Throwable ignore) {}
        }
        loadedAds.clear();
        inflight.clear();
        pendingLoads.clear();
    }

    /**
     * Applies the same checks as loadAdByIndex but queues only the index; the unit id is looked up
     * again when the queue drains.
     */
    private void enqueueLoad(int index, String unitId) {
        if (index < 0 || unitId == null || unitId.isEmpty()) return;
        pendingLoads.offer(index);
    }

    /**
     * Uses the mapping current at drain time and skips indexes that have none.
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
     * A call for an index already in inflight returns without a request or listener event, so
     * repeated calls while a load is pending are absorbed.
     */
    private void internalLoad(final int index, String unitId) {
        if (inflight.contains(index)) return;
        inflight.add(index);

        try {
            final NativeAdRequest request;
            try {
                // Requests only the NATIVE type, puts the AdChoices badge top-left and starts
                // video muted.
                request = new NativeAdRequest.Builder(unitId, Collections.singletonList(NativeAd.NativeAdType.NATIVE))
                        .setGoogleExtrasBundle(GoogleAdManager.npaExtras())
                        .setAdChoicesPlacement(AdChoicesPlacement.TOP_LEFT)
                        .setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build())
                        .build();
            } catch (Error err) {
                inflight.remove(index);
                if (listener != null) listener.onAdFailedToLoad(unitId, index);
                Log.w("NativeLoader", "internalLoad OOM building NativeAdRequest idx=" + index);
                return;
            }

            NativeAdLoader.load(request, new NativeAdLoaderCallback() {
                @Override public void onNativeAdLoaded(NativeAd nativeAd) {
                    // Both callbacks move onto the UI thread before touching the map, destroying
                    // ads or calling the listener.
                    activity.runOnUiThread(() -> {
                        inflight.remove(index);
                        // The replaced ad is destroyed because nothing else holds it once it
                        // leaves the map.
                        NativeAd old = loadedAds.put(index, nativeAd);
                        if (old != null) {
                            try { old.destroy(); } catch (Throwable ignore) {}
                        }
                        if (listener != null) listener.onAdLoaded(unitId, index);
                        Log.d("NativeLoader", "✅ Native loaded idx=" + index + " id=" + unitId);
                    });
                }
                // The error code and message only reach the log; the listener receives the unit id
                // and index.
                @Override public void onAdFailedToLoad(LoadAdError adError) {
                    activity.runOnUiThread(() -> {
                        inflight.remove(index);
                        NativeAd removed = loadedAds.remove(index);
                        if (removed != null) { try { removed.destroy(); } catch (Throwable ignore) {} }
                        if (listener != null) listener.onAdFailedToLoad(unitId, index);
                        Log.w("NativeLoader", "❌ Native fail idx=" + index + " code=" + adError.getCode() + " msg=" + adError.getMessage());
                    });
                }
            });

            Log.d("NativeLoader", "⏫ Native request idx=" + index + " id=" + unitId);
        } catch (Throwable t) {
            inflight.remove(index);
            NativeAd removed = loadedAds.remove(index);
            if (removed != null) { try { removed.destroy(); } catch (Throwable ignore) {} }
            if (listener != null) listener.onAdFailedToLoad(unitId, index);
            Log.w("NativeLoader", "Native load exception idx=" + index + " id=" + unitId + " err=" + t);
        }
    }

    /**
     * Each asset view is bound only if it exists with the expected type; a missing headline, body
     * or call-to-action text hides its view. registerNativeAd comes last so the asset views
     * registered above are in place, and it gets a null media view when the layout has no
     * MediaView.
     */
    private void populateAdView(NativeAd nativeAd, NativeAdView nativeAdView) {
        if (nativeAdView == null) return;

        View h = nativeAdView.findViewById(R.id.ad_headline);
        if (h instanceof TextView) {
            TextView aheadlineView = (TextView) h;
            nativeAdView.setHeadlineView(aheadlineView);
            if (nativeAd.getHeadline() != null) { aheadlineView.setText(nativeAd.getHeadline()); aheadlineView.setVisibility(View.VISIBLE); }
            else aheadlineView.setVisibility(View.GONE);
        }

        View b = nativeAdView.findViewById(R.id.ad_body);
        if (b instanceof TextView) {
            TextView abodyView = (TextView) b;
            nativeAdView.setBodyView(abodyView);
            if (nativeAd.getBody() != null) { abodyView.setText(nativeAd.getBody()); abodyView.setVisibility(View.VISIBLE); }
            else abodyView.setVisibility(View.GONE);
        }

        View cta = nativeAdView.findViewById(R.id.ad_call_to_action);
        if (cta != null) {
            nativeAdView.setCallToActionView(cta);
            if (cta instanceof TextView) {
                TextView ctaView = (TextView) cta;
                if (nativeAd.getCallToAction() != null) { ctaView.setText(nativeAd.getCallToAction()); ctaView.setVisibility(View.VISIBLE); }
                else ctaView.setVisibility(View.GONE);
            } else cta.setVisibility(nativeAd.getCallToAction() != null ? View.VISIBLE : View.GONE);
        }

        View mediaTmp = nativeAdView.findViewById(R.id.media_view);
        MediaView mediaView = (mediaTmp instanceof MediaView) ? (MediaView) mediaTmp : null;

        View icon = nativeAdView.findViewById(R.id.ad_icon);
        if (icon instanceof ImageView) {
            ImageView iconView = (ImageView) icon;
            nativeAdView.setIconView(iconView);
            // The icon is shown only when both the icon and its drawable are non-null.
            if (nativeAd.getIcon() != null && nativeAd.getIcon().getDrawable() != null) {
                iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
                iconView.setVisibility(View.VISIBLE);
            } else iconView.setVisibility(View.GONE);
        }

        nativeAdView.registerNativeAd(nativeAd, mediaView);
    }

    /**
     * A null or empty currency falls back to "USD". A failure from the Firebase call is logged,
     * and the debug line is written either way.
     */
    private void reportRevenueFallback(String network, String currency, double revenue) {
        String cur = (currency == null || currency.isEmpty()) ? "USD" : currency;
        try {
            FirebaseRevenueReporter.reportAdImpression(
                    activity.getApplicationContext(),
                    "AdMob", network, "INTERSTITIAL", null, cur, revenue
            );
        } catch (Throwable t) {
            Log.w("reportRevenue", "Native Firebase revenue error: " + t);
        }
        Log.d("reportRevenue", "Native revenue (fallback) -> net=" + network + ", cur=" + cur + ", rev=" + revenue);
    }
}
