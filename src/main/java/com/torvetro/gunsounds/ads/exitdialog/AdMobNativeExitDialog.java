/*
 * A full-screen overlay that loads one AdMob native ad, fills headline, body, call-to-action and
 * icon views, and offers close, exit and more-apps buttons. loadNativeAd destroys any held ad and
 * requests a new one, and the loader callback stores the result and calls populateNativeAdView,
 * which sets adLoaded and reports onInterstitialLoaded. showInterstitial works only after that.
 * Loading, showing and closing stop or restart a 59-minute timer that clears adLoaded and reports
 * expiry. State changes run on the main looper through runOnUi or mainHandler, and paid events are
 * converted from micros and passed to FirebaseRevenueReporter.
 */
package com.torvetro.gunsounds.ads.exitdialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.torvetro.gunsounds.ads.utils.Constants;
import com.torvetro.gunsounds.ads.utils.FirebaseRevenueReporter;

import java.lang.ref.WeakReference;
import java.util.Collections;

public class AdMobNativeExitDialog extends RelativeLayout {

    private static final String TAG = "AdMobNativeExitDialog";

    /**
     * Receives load, show, failure, close and expiry events; each call made from this class
     * happens on the main thread.
     */
    public interface AdMobNativeFullScreenInterface {
        void onInterstitialLoaded();

        void onInterstitalShown();

        void onInterstitialFailedToLoad();

        void onInterstitialClosed();

        void onAdExpired();

        void onNativeOpened();
    }

    /**
     * Weak, so the view does not keep the activity alive. It is set by bind and loadNativeAd and
     * nulled by onDestroy. When it is empty, newly loaded ads are destroyed, the exit button only
     * closes, and the more-apps button opens nothing.
     */
    private WeakReference<Activity> activityRef;
    private AdMobNativeFullScreenInterface callbacks;
    /**
     * Ad currently owned by this view; it is destroyed when replaced, when cleared, and on
     * onDestroy.
     */
    private NativeAd nativeAd;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * True only from populateNativeAdView until expiry or clearAdInternal; it is the gate checked
     * by showInterstitial and isNativeAdLoaded.
     */
    private boolean adLoaded = false;
    private boolean shown = false;

    /**
     * 59 × 60,000 = 3,540,000 ms, counted from the last populate or show.
     */
    private long invalidateAfterMs = 59 * 60_000L; // 59 minuta
    private Runnable invalidateRunnable;

    /**
     * Set only by the exit button and never reset; while true, closeInterstitial skips
     * onInterstitialClosed.
     */
    private boolean exiting = false;

    private View mainWrapper;
    private NativeAdView nativeAdView;
    private TextView adHeadline, adBody, adCta;
    private ImageView adIcon;
    private MediaView mediaView;
    private View closeTapLabel;

    public AdMobNativeExitDialog(Context context) {
        super(context);
        init(context);
    }

    public AdMobNativeExitDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdMobNativeExitDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void bind(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public void setAdMobNativeFullScreenInterface(AdMobNativeFullScreenInterface cbs) {
        this.callbacks = cbs;
    }

    /**
     * Binds the activity right away, but the request itself is built on the main thread. A request
     * that fails to build is reported as a load failure and nothing is loaded.
     */
    public void loadNativeAd(Activity activity, String nativeId) {
        bind(activity);
        runOnUi(() -> {
            // Destroys and hides any previous ad before the new request, so showInterstitial
            // refuses while the load is in flight.
            clearAdInternal(/*destroyOnly=*/true);
            adLoaded = false;

            NativeAdRequest request;
            try {
                // Asks only for the NATIVE type, adds the extras bundle from
                // GoogleAdManager.npaExtras, and starts any video muted.
                request = new NativeAdRequest.Builder(
                        nativeId,
                        Collections.singletonList(NativeAd.NativeAdType.NATIVE)
                ).setGoogleExtrasBundle(GoogleAdManager.npaExtras())
                        .setVideoOptions(
                                new VideoOptions.Builder()
                                        .setStartMuted(true)
                                        .build()
                        ).build();
            } catch (Throwable t) {
                Log.w(TAG, "Failed to build NativeAdRequest: " + t);
                if (callbacks != null) callbacks.onInterstitialFailedToLoad();
                return;
            }

            NativeAdLoader.load(request, new NativeAdLoaderCallback() {
                @Override
                public void onNativeAdLoaded(NativeAd nativeAd) {
                    // Moves to the main thread before touching fields or views.
                    mainHandler.post(() -> {
                        Activity a = activityRef != null ? activityRef.get() : null;
                        // If the activity is gone or finishing, the fresh ad is destroyed and
                        // dropped, and no callback is fired.
                        if (a == null || a.isFinishing()) {
                            try { nativeAd.destroy(); } catch (Throwable ignored) {}
                            return;
                        }

                        // An ad from an earlier request still pending may already be held.
                        if (AdMobNativeExitDialog.this.nativeAd != null) {
                            try { AdMobNativeExitDialog.this.nativeAd.destroy(); } catch (Throwable ignored) {}
                        }
                        AdMobNativeExitDialog.this.nativeAd = nativeAd;

                        try {
                            AdMobNativeExitDialog.this.nativeAd.setAdEventCallback(new NativeAdEventCallback() {
                                @Override
                                public void onAdImpression() {
                                    // ne koristimo ovde
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // ne koristimo ovde
                                }

                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // ne koristimo ovde
                                }

                                @Override
                                public void onAdPaid(AdValue adValue) {
                                    // SDK vraća vrednost u mikro jedinicama valute → konvertuj u realne jedinice
                                    double value = adValue.getValueMicros() / 1_000_000.0;

                                    if (value <= 0) return; // nema smisla slati 0 ili <= 0

                                    String currency = adValue.getCurrencyCode();
                                    if (currency == null || currency.isEmpty()) {
                                        currency = "USD"; // fallback ako SDK ne pošalje currency
                                    }

                                    try {
                                        Activity ctx = null;
                                        if (activityRef != null) {
                                            ctx = activityRef.get();
                                        }

                                        // Prosledi u Firebase preko FirebaseRevenueReporter
                                        if (ctx != null) {
                                            FirebaseRevenueReporter.reportAdImpression(
                                                    ctx.getApplicationContext(),
                                                    "AdMob",                 // source
                                                    "AdMob",                 // network
                                                    "NATIVE_EXIT",           // placement
                                                    nativeId,                // ad unit
                                                    currency,
                                                    value
                                            );
                                        }
                                    } catch (Throwable t) {
                                        android.util.Log.w("AdMobNativeExitDialog", "Firebase revenue error: " + t);
                                    }
                                }

                                @Override
                                public void onAdClicked() {
                                    GoogleAdManager.noteOwnLeave();
                                }
                            });
                        } catch (Throwable t) {
                            // A failure to attach the event callback is only logged, and the ad is
                            // still shown without revenue or click reporting.
                            Log.w(TAG, "setAdEventCallback error: " + t);
                        }

                        // Called in every case where the ad was kept, so adLoaded and
                        // onInterstitialLoaded follow even without an event callback.
                        populateNativeAdView();
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    mainHandler.post(() -> {
                        // No ad is kept on failure; the listener decides whether to try another
                        // unit.
                        Log.w(TAG, "Native load failed: " + loadAdError);
                        if (callbacks != null) callbacks.onInterstitialFailedToLoad();
                    });
                }
            });

            // Runs right after the request is issued, before any result arrives, so the old ad's
            // expiry cannot fire during the load; populateNativeAdView starts a fresh timer.
            stopInvalidationTimer();
        });
    }

    public void showInterstitial() {
        runOnUi(() -> {
            // Does nothing unless an unexpired ad is populated; the caller gets no signal beyond
            // the log.
            if (!adLoaded) { Log.d(TAG, "showInterstitial: not loaded"); return; }
            closeTapLabel.setVisibility(View.VISIBLE);
            if (callbacks != null) callbacks.onInterstitalShown();
            setVisibility(View.VISIBLE);
            shown = true;
            // Restarts the 59-minute window at show time. If it runs out while visible, adLoaded
            // is cleared but onAdExpired is not sent.
            startInvalidationTimer();
        });
    }

    public void closeInterstitial() {
        runOnUi(() -> {
            // After a close no expiry timer is pending until the next load or show.
            stopInvalidationTimer();
            closeTapLabel.setVisibility(View.GONE);
            if (callbacks != null) {
                // The exit button sets exiting first, so leaving the app does not trigger the
                // listener's close handling.
                if (!exiting) {
                    callbacks.onInterstitialClosed();
                }
            }
            setVisibility(View.GONE);
            shown = false;
        });
    }

    public boolean isVisible() { return getVisibility() == View.VISIBLE; }
    public boolean isNativeAdLoaded() { return adLoaded; }

    /**
     * Destroys the ad and drops the listener and activity. A loader result that arrives later
     * finds no activity and destroys its ad.
     */
    public void onDestroy() {
        runOnUi(() -> {
            stopInvalidationTimer();
            clearAdInternal(/*destroyOnly=*/true);
            callbacks = null;
            activityRef = null;
        });
    }

    /**
     * Inflates the layout into this view, keeps the asset views, wires the buttons, and starts
     * hidden.
     */
    private void init(Context context) {
        View root = inflate(context, R.layout.admob_native_exit_dialog, this);
        mainWrapper = root.findViewById(R.id.main_view_wrapper);
        // Returning true consumes every touch on the wrapper, so touches do not fall through to
        // views beneath the overlay.
        mainWrapper.setOnTouchListener((v, e) -> true);

        nativeAdView = root.findViewById(R.id.native_unified_ad_wrap);
        adHeadline = root.findViewById(R.id.ad_headline);
        adBody = root.findViewById(R.id.ad_body);
        adCta = root.findViewById(R.id.ad_call_to_action);
        adIcon = root.findViewById(R.id.ad_icon);
        mediaView = root.findViewById(R.id.media_view);
        closeTapLabel = root.findViewById(R.id.tap_to_continue_label);

        // marquee:
        adHeadline.setSelected(true);
        adBody.setSelected(true);
        adCta.setSelected(true);

        Button btnClose = root.findViewById(R.id.cancel_btn);
        Button btnExit = root.findViewById(R.id.exit_btn);
        Button btnMore = root.findViewById(R.id.more_btn);

        btnClose.setOnClickListener(v -> closeInterstitial());

        // The order matters: exiting suppresses the close callback, then Constants.onResumeFlag is
        // set, the activity finishes, and System.exit(0) ends the process. With no activity the
        // button only closes the dialog.
        btnExit.setOnClickListener(v -> {
            Activity a = activityRef != null ? activityRef.get() : null;
            if (a != null) {
                exiting = true;
                closeInterstitial();
                Constants.onResumeFlag = true;
                a.finish();
                System.exit(0);
            } else {
                closeInterstitial();
            }
        });

        // Opens the developer page on the Play Store; a missing handler is ignored, and the dialog
        // closes either way.
        btnMore.setOnClickListener(v -> {
            Activity a = activityRef != null ? activityRef.get() : null;
            if (a != null) {
                try {
                    Intent iMore = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/developer?id=SampleStudio"));
                    a.startActivity(iMore);
                } catch (ActivityNotFoundException ignored) { }
            }
            closeInterstitial();
        });

        closeTapLabel.setOnClickListener(v -> closeInterstitial());

        setVisibility(View.GONE);
    }

    /**
     * Re-posts itself when called off the main thread and returns quietly with no ad or view.
     * Asset views are assigned before the text is set and before the ad is registered with the
     * media view.
     */
    private void populateNativeAdView() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUi(this::populateNativeAdView);
            return;
        }
        if (nativeAd == null || nativeAdView == null) return;

        nativeAdView.setHeadlineView(adHeadline);
        nativeAdView.setBodyView(adBody);
        nativeAdView.setCallToActionView(adCta);
        nativeAdView.setIconView(adIcon);

        adHeadline.setText(nativeAd.getHeadline());
        adBody.setText(nativeAd.getBody());
        adCta.setText(nativeAd.getCallToAction());

        // The icon slot is hidden when the ad has no icon or its drawable is null.
        if (nativeAd.getIcon() != null && nativeAd.getIcon().getDrawable() != null) {
            adIcon.setImageDrawable(nativeAd.getIcon().getDrawable());
            adIcon.setVisibility(View.VISIBLE);
        } else {
            adIcon.setVisibility(View.GONE);
        }

        nativeAdView.registerNativeAd(nativeAd, mediaView);

        // Only here does adLoaded become true, followed by the loaded callback and a new 59-minute
        // timer.
        adLoaded = true;
        if (callbacks != null) callbacks.onInterstitialLoaded();
        startInvalidationTimer();
    }

    /**
     * Both callers pass true; with false the reference would be dropped without destroy. Either
     * way the flags reset and the view hides.
     */
    private void clearAdInternal(boolean destroyOnly) {
        if (destroyOnly && nativeAd != null) {
            try { nativeAd.destroy(); } catch (Throwable ignored) {}
        }
        nativeAd = null;
        adLoaded = false;
        shown = false;
        setVisibility(View.GONE);
    }

    private void startInvalidationTimer() {
        // Cancels any earlier runnable, so at most one expiry is ever pending.
        stopInvalidationTimer();
        invalidateRunnable = () -> {
            adLoaded = false;
            Log.d(TAG, "Ad invalidated due to age");
            // When the dialog is visible, the ad stays on screen and the listener is not told.
            if (callbacks != null && !isVisible()) callbacks.onAdExpired();
        };
        mainHandler.postDelayed(invalidateRunnable, invalidateAfterMs);
    }

    private void stopInvalidationTimer() {
        if (invalidateRunnable != null) {
            mainHandler.removeCallbacks(invalidateRunnable);
            invalidateRunnable = null;
        }
    }

    /**
     * Runs inline on the main thread, so a caller there sees the effects before returning; from
     * any other thread the work is posted.
     */
    private void runOnUi(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else mainHandler.post(r);
    }
}
