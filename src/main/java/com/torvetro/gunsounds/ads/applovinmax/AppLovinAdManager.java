/*
 * Loads, shows and reloads AppLovin MAX ads for one Activity through a lazily created shared
 * instance: two interstitials, two native banners, and app-open, banner, rewarded, native
 * rewarded, exit-panel and on-resume ads. createAppLovinAds stores the activity and a callback,
 * finds the bottom banner container, schedules the interstitial and native banner loads, and
 * observes connectionFlag so those loads run again after a reconnect. The instance is itself the
 * listener for the full-screen and banner formats, so boolean loading and shown flags decide which
 * format a shared callback changes. Native formats use their own anonymous listeners and keep the
 * latest MaxAd so it can be destroyed when replaced. The show methods prefer the second
 * interstitial and the second native banner and report false when nothing is ready, while the
 * static adsTimer spaces interstitials by elapsed time.
 */
package com.torvetro.gunsounds.ads.applovinmax;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.applovin.sdk.AppLovinSdkUtils;
import com.torvetro.gunsounds.AppClass;
import com.torvetro.gunsounds.R;
import com.squareup.picasso.Picasso;

import java.util.concurrent.TimeUnit;

/**
 * Registered as the MaxAdListener, revenue listener and rewarded listener of every full-screen and
 * banner ad it creates, so all their callbacks arrive in the methods at the end of the class; the
 * boolean fields below are the only link between a callback and the format it concerns.
 */
public class AppLovinAdManager implements MaxAdListener, MaxAdViewAdListener, MaxRewardedAdListener, MaxAdRevenueListener {
    private static AppLovinAdManager singleton;
    /**
     * Activity from the last createAppLovinAds call; it is the context for every ad and loader,
     * the target of findViewById and runOnUiThread, and the LifecycleOwner in refresh.
     */
    private Activity mActivity;
    private MaxInterstitialAd interstitialAd2;
    private MaxInterstitialAd interstitialAd;
    private MaxAppOpenAd appOpenAd;
    private MaxAdView adView;
    private ConstraintLayout bannerView;
    private FrameLayout native_bottom_banner;
    private FrameLayout native_applovin_fullscreen_interstitial;
    private FrameLayout native_applovin_rewarded_interstitial;
    private MaxRewardedAd rewardedAd;
    /**
     * Consecutive load failures counted by onAdLoadFailed for all full-screen formats together;
     * any onAdLoaded sets it back to 0, and it sets the exponential back-off delay.
     */
    private int retryAttempt;
    /**
     * Failed loads of both native banners counted together; each failure of either one adds one,
     * retries stop once it reaches 4, and nothing in this class lowers it again.
     */
    private int retryAttemptNative = 0;
    /**
     * Shown flags are set when a show call hands an ad to the SDK; onAdHidden and
     * onAdDisplayFailed read them to know which ad to reload, then clear them.
     */
    private boolean rewardedShowed = false;
    private boolean appOpenShowed,intShowed, intShowed2, bannedShowed;
    private AppLovinMaxInterface iAppLovinAds;
    /**
     * Static LiveData that other code sets with connectivity state; refresh observes it to start
     * the loads again after a reconnect.
     */
    public static MutableLiveData<Boolean> connectionFlag = new MutableLiveData<>();
    /**
     * Lets refresh ignore the first value delivered after observing, because createAppLovinAds has
     * just started the loads itself.
     */
    boolean firstInit = true;
    /**
     * Each loading flag is set just before loadAd and cleared by onAdLoaded or onAdLoadFailed; the
     * matching loaded flag records the result.
     */
    boolean isAppOpenLoading = false, isAppOpenLoaded = false, isInterstitialLoading, isAppLovinIntLoaded;
    private boolean appLovinNativeInt1 = false, appLovinInt1;
    boolean isInterstitialLoading2, isNativeIntLoaded = false;
    private boolean isBannerLoading = false,isAppLovinBannerLoaded = false;
    private boolean appLovinNativeBanner1 = false, appLovinNativeBanner2 = false;
    boolean isAppLovinIntLoaded2, isNativeBannerLoaded = false, isNativeBannerLoaded2 = false;
    private boolean isRewardedLoading = false, appLovinRewarded1 = false, appLovinNativeRewarded1 = false, appLovinBanner1 = false;
    boolean isNativeRewardedLoaded = false;
    private boolean isExitAdLoaded;
    private FrameLayout native_applovin_exit_panel;
    private MaxNativeAdView nativeAdViewInt, nativeAdViewBanner, nativeAdViewBanner2, nativeAdViewOnResume, nativeAdViewRewarded, nativeAdViewExit, nativeExitPanelLoaded;
    MaxNativeAdView nativeOnResumeLoaded, nativeRewardedLoaded;
    /**
     * Latest MaxAd from each native loader, kept so the loader can destroy it when a newer ad
     * replaces it.
     */
    private MaxAd nativeAd,nativeAdInt, nativeAdOnResume, nativeAdRewarded, nativeAdExit, nativeAd2;
    private MaxNativeAdLoader nativeAdLoaderBanner, nativeAdLoaderExitPanel,nativeAdLoaderBanner2, nativeAdLoaderRewarded, nativeAdLoaderOnResume, nativeAdLoaderInt;
    View onNativeRewarded, onResumeView;
    private View exitPanelView;
    private FrameLayout native_applovin_on_resume;
    /**
     * Milliseconds of the last interstitial close or of the last time adsTimer returned true; 0
     * means adsTimer has not yet started its clock.
     */
    public static long lasttime = 0;
    /**
     * Gap in milliseconds that adsTimer requires between ads: 30000 at first, and 45000 once
     * adsCount passes 3.
     */
    private static long timeout = 30000;
    /**
     * Number of times adsTimer has returned true since the class was loaded.
     */
    private static int adsCount = 0;
    /**
     * Non-null only while the fallback exit dialog is built and not yet dismissed.
     */
    Dialog noExitAdDialog = null;
    private boolean appLovinOnResume1 = false, appLovinOnResume2 = false;

    /**
     * Lazily creates the shared instance on the first call, with no locking; every later call
     * returns that object, so a new createAppLovinAds call rebinds it to a new activity.
     */
    public static AppLovinAdManager getInstance() {
        if (singleton == null) {
            singleton = new AppLovinAdManager();
        }
        return singleton;
    }

    /**
     * The activity must be a LifecycleOwner, because refresh casts it to one, and its layout must
     * contain R.id.native_bottom_banner for the banner methods; each call registers one more
     * connectionFlag observer.
     */
    public void createAppLovinAds(Activity activity, AppLovinMaxInterface appLovinMaxInterface) {
        mActivity = activity;
        iAppLovinAds = appLovinMaxInterface;
        native_bottom_banner = mActivity.findViewById(R.id.native_bottom_banner);
        loadAllAds();
        refresh();
    }

    /**
     * Posts each load to a Handler on the calling thread's looper, the native banners after 30 ms
     * and the interstitials after 70 ms, so loading starts after the caller returns; each post is
     * gated by isValidId on its literal unit id.
     */
    private void loadAllAds(){
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (isValidId("YOUR_INTERSTITIAL_2_AD_UNIT_ID")) {
                    loadAppLovinInterstitial2();
                }
            }
        }, 70);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (isValidId("YOUR_INTERSTITIAL_1_AD_UNIT_ID")) {
                    loadAppLovinInterstitial();
                }
            }
        }, 70);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (isValidId("YOUR_NATIVE_BANNER_2_AD_UNIT_ID")) {
                    loadAppLovinNativeBanner2();
                }
            }
        }, 30);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (isValidId("YOUR_NATIVE_BANNER_1_AD_UNIT_ID")) {
                    loadAppLovinNativeBanner();
                }
            }
        }, 30);
    }

    /**
     * Uses the activity's lifecycle, so the observer stops receiving values once the activity is
     * destroyed.
     */
    private void refresh() {
        connectionFlag.observe(((LifecycleOwner) mActivity), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isConnected) {
                // Only a true value reloads, and only after the first delivery; a false value,
                // like the first delivery, just clears firstInit.
                if (isConnected) {
                    if (!firstInit){
                        loadAllAds();
                        Log.e("Internet_Check", "Connection onChanged: " + isConnected);
                    }
                }
                firstInit = false;
            }
        });
    }

    /**
     * Sets isAppOpenLoading before loadAd so the shared onAdLoaded marks the app-open ad as loaded
     * when a result arrives.
     */
    private void loadAppLovinAppOpen() {
        appOpenAd = new MaxAppOpenAd("xxx", mActivity);
        appOpenAd.setListener(this);
        appOpenAd.setRevenueListener(this);
        isAppOpenLoading = true;
        appOpenAd.loadAd();
    }

    /**
     * Returns true once an app-open ad has been marked loaded, even when isReady is false and
     * nothing is shown; appOpenShowed is set only when showAd runs, so onAdHidden reloads only in
     * that case.
     */
    private boolean showAppLovinAppOpen() {
        if (!isAppOpenLoaded) {
            return false;
        }
        if (appOpenAd.isReady()) {
            appOpenAd.showAd();
            appOpenShowed = true;
        }
        return true;
    }

    /**
     * Asks the SDK for readiness directly instead of reading the isAppOpenLoaded flag.
     */
    public boolean haveAppLovinAppOpen() {
        if (appOpenAd.isReady()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The result of showAppLovinAppOpen is discarded, so callers cannot tell whether an ad
     * appeared.
     */
    public void showAppOpen(){
        if (showAppLovinAppOpen()) {
        }
    }

    /**
     * Creates a new MaxInterstitialAd on each call; the reloads in onAdHidden, onAdDisplayFailed
     * and the retry in onAdLoadFailed reuse this object through loadAd.
     */
    private void loadAppLovinInterstitial() {
        interstitialAd = new MaxInterstitialAd("YOUR_INTERSTITIAL_1_AD_UNIT_ID", mActivity);
        interstitialAd.setListener(this);
        interstitialAd.setRevenueListener(this);
        isInterstitialLoading = true;
        interstitialAd.loadAd();
    }

    /**
     * Returns false without showing if the SDK has no ready ad; intShowed tells onAdHidden to
     * reload this unit and restart the adsTimer clock.
     */
    private boolean showAppLovinInt() {
        if (!interstitialAd.isReady()) {
            return false;
        }
        interstitialAd.showAd();
        intShowed = true;
        return true;
    }

    /**
     * Same as loadAppLovinInterstitial but for the second unit, with its own loading and shown
     * flags.
     */
    private void loadAppLovinInterstitial2() {
        interstitialAd2 = new MaxInterstitialAd("YOUR_INTERSTITIAL_2_AD_UNIT_ID", mActivity);
        interstitialAd2.setListener(this);
        interstitialAd2.setRevenueListener(this);
        isInterstitialLoading2 = true;
        interstitialAd2.loadAd();
    }

    private boolean showAppLovinInt2() {
        if (!interstitialAd2.isReady()) {
            return false;
        }
        interstitialAd2.showAd();
        intShowed2 = true;
        return true;
    }

    /**
     * True when either interstitial is ready; because of the short-circuit, the first unit is
     * asked only when the second is not ready, and any throw, such as from an interstitial not yet
     * created, is caught and reported as false.
     */
    public boolean haveAppLovinIntestitial() {
        try {
            if (!interstitialAd2.isReady() && !interstitialAd.isReady()) {
                Loge("AppLovinIntestitial intNotReady");
                return false;
            }
            Loge("AppLovinIntestitial intReady");
            return true;
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Posts the work to the UI thread, so it can be called from any thread, but callers get no
     * result because the choice is made later.
     */
    public void showInterstitial(boolean shouldShowRewardedAd) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                showInterstitialWithPercentage();
            }
        });
    }

    /**
     * Tries the second unit first and falls back to the first only when the second is not ready,
     * so each call shows at most one interstitial.
     */
    private void showInterstitialWithPercentage() {
            if (showAppLovinInt2()) {
                Loge("int 2 show - stronger");
            } else if (showAppLovinInt()) {
                Loge("int 1 show");
            }
    }

    /**
     * The loading flag is set before loadAd so onAdLoaded can mark the banner as loaded; any throw
     * while creating or loading is swallowed.
     */
    private void loadAppLovinBanner() {
        try {
            adView = new MaxAdView("xxx", mActivity);
            adView.setListener(this);
            adView.setRevenueListener(this);
            isBannerLoading = true;
            adView.loadAd();
        } catch (Throwable e) {
        }
    }

    /**
     * Only proceeds once onAdLoaded has marked the banner loaded; bannedShowed is set before
     * adding so onAdHidden or onAdDisplayFailed will reload it, and any throw is logged and gives
     * false.
     */
    public boolean showAppLovinBanner() {
        try {
            if (!isAppLovinBannerLoaded) {
                return false;
            }
            boolean isTablet = AppLovinSdkUtils.isTablet(mActivity);
            // dpToPx scales by screen density, so on a phone at density 2.0 the 50 dp height
            // becomes 100 px, and on a tablet 90 dp becomes 180 px.
            int heightPx = AppLovinSdkUtils.dpToPx(mActivity, isTablet ? 90 : 50);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx);
            adView.setLayoutParams(params);
            bannedShowed = true;
            adView.setBackgroundColor(Color.BLACK);
            bannerView.addView(adView);
            return true;
        } catch (Throwable e) {
            Loge("throwable AppLovinBanner");
        }
        return false;
    }

    /**
     * Builds a view from R.layout.applovin_native_banner, whose ids the binder maps to the title,
     * body, icon, button and options slots, then asks a new loader to fill it; its listener marks
     * banner 1 as showable.
     */
    private void loadAppLovinNativeBanner() {
        try {
            MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder( R.layout.applovin_native_banner )
                    .setTitleTextViewId( R.id.title_text_view )
                    .setBodyTextViewId( R.id.body_text_view )
                    .setIconImageViewId( R.id.icon_image_view )
                    .setCallToActionButtonId( R.id.cta_button )
                    .setOptionsContentViewGroupId( R.id.options_view )
                    .build();
            nativeAdViewBanner = new MaxNativeAdView( binder, mActivity );
            // A reload replaces the loader: the ad it holds is destroyed through it, then the loader.
            if (nativeAdLoaderBanner != null) {
                if (nativeAd != null) nativeAdLoaderBanner.destroy( nativeAd );
                nativeAd = null;
                nativeAdLoaderBanner.destroy();
            }
            nativeAdLoaderBanner = new MaxNativeAdLoader("YOUR_NATIVE_BANNER_1_AD_UNIT_ID", mActivity);
            nativeAdLoaderBanner.loadAd(nativeAdViewBanner);

            nativeAdLoaderBanner.setNativeAdListener(new MaxNativeAdListener() {
                @Override
                public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, final MaxAd ad) {
                    Loge("onNativeAdLoaded: Native Banner");
                    isNativeBannerLoaded = true;
                    appLovinNativeBanner1 = true;
                    // Destroys an ad still held from before keeping the new one, so each banner-1
                    // loader holds at most one live ad.
                    if ( nativeAd != null ){
                        nativeAdLoaderBanner.destroy( nativeAd );
                    }
                    nativeAd = ad;
                    // This local nativeAd2 hides the field of the same name; it only reads the
                    // assets of the ad just loaded.
                    MaxNativeAd nativeAd2 = ad.getNativeAd();
                    if (nativeAd2 != null) {
                        try {
                            // The icon is fetched by Picasso into the icon slot, while title, body
                            // and options view are set by hand in the lines below.
                            if (nativeAd2.getIcon() != null)
                                Picasso.get().load(nativeAd2.getIcon().getUri()).into(nativeAdViewBanner.getIconImageView());
                            if (nativeAdViewBanner != null) {
                                nativeAdViewBanner.getTitleTextView().setText(nativeAd2.getTitle());
                                nativeAdViewBanner.getBodyTextView().setText(nativeAd2.getBody());
                                nativeAdViewBanner.getOptionsContentViewGroup().addView(nativeAd2.getOptionsView());
                            }
                        } catch (Throwable e) {
                            // A failure while filling assets is only logged; the banner stays
                            // marked loaded and can still be shown.
                            Loge("throwable Bannerrr");
                        }
                    }
                }

                @Override
                public void onNativeAdLoadFailed(final String adUnitId, final MaxError error) {
                    // Native ad load failed
                    retryAttemptNative++;
                    Loge("onNativeAdLoadFailed: Native Banner" + retryAttemptNative);
                    if (retryAttemptNative < 4) {
                        // The retry after 60000 ms goes back through this method, so the view, the
                        // binder and the loader are all built again.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                loadAppLovinNativeBanner();
                            }
                        }, 60000);
                    }
                }

                @Override
                public void onNativeAdClicked(final MaxAd ad) {
                    // Native ad clicked
                }

                @Override
                public void onNativeAdExpired(final MaxAd ad) {
                    // Native ad expired
                }
            } );
        } catch (Throwable e) {
            Loge("throwable Native Banner");
        }
    }

    /**
     * Uses the same layout and binder as banner 1 but the second unit id and its own view, loader
     * and ad field; its listener only records the ad and does not fill assets by hand.
     */
    private void loadAppLovinNativeBanner2() {
        try {
            MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder( R.layout.applovin_native_banner )
                    .setTitleTextViewId( R.id.title_text_view )
                    .setBodyTextViewId( R.id.body_text_view )
                    .setIconImageViewId( R.id.icon_image_view )
                    .setCallToActionButtonId( R.id.cta_button )
                    .setOptionsContentViewGroupId( R.id.options_view )
                    .build();
            nativeAdViewBanner2 = new MaxNativeAdView( binder, mActivity );
            // A reload replaces the loader: the ad it holds is destroyed through it, then the loader.
            if (nativeAdLoaderBanner2 != null) {
                if (nativeAd2 != null) nativeAdLoaderBanner2.destroy( nativeAd2 );
                nativeAd2 = null;
                nativeAdLoaderBanner2.destroy();
            }
            nativeAdLoaderBanner2 = new MaxNativeAdLoader("YOUR_NATIVE_BANNER_2_AD_UNIT_ID", mActivity);
            nativeAdLoaderBanner2.loadAd(nativeAdViewBanner2);

            nativeAdLoaderBanner2.setNativeAdListener(new MaxNativeAdListener() {
                @Override
                public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, final MaxAd ad) {
                    Loge("onNativeAdLoaded: Native Banner 2");
                    isNativeBannerLoaded2 = true;
                    appLovinNativeBanner2 = true;
                    // Destroys the previously held banner-2 ad through its loader before the new
                    // ad replaces it.
                    if ( nativeAd2 != null ){
                        nativeAdLoaderBanner2.destroy( nativeAd2 );
                    }
                    nativeAd2 = ad;
                }

                @Override
                public void onNativeAdLoadFailed(final String adUnitId, final MaxError error) {
                    // Native ad load failed
                    retryAttemptNative++;
                    // Adds to the same retryAttemptNative counter as banner 1.
                    Loge("onNativeAdLoadFailed: Native Banner 2" + retryAttemptNative);
                    if (retryAttemptNative < 4) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                loadAppLovinNativeBanner2();
                            }
                        }, 60000);
                    }
                }

                @Override
                public void onNativeAdClicked(final MaxAd ad) {
                    // Native ad clicked
                }

                @Override
                public void onNativeAdExpired(final MaxAd ad) {
                    // Native ad expired
                }
            } );
        } catch (Throwable e) {
            Loge("throwable Native Banner 2");
        }
    }

    /**
     * Clears whatever native banner the container holds, on the UI thread; the loaded flags stay
     * true, so showBanner can put the same view back.
     */
    public void hideBanner() {
        try {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    native_bottom_banner.removeAllViews();
                }
            });
        }catch (Throwable e){
            Loge("throwable HideBanner");
        }
    }

    /**
     * Changes views directly, so it must run on the UI thread; clearing the container first leaves
     * only this banner in it, and any throw is logged and gives false.
     */
    public boolean showNativeBanner() {
        try {
            if (!isNativeBannerLoaded) {
                return false;
            }
            native_bottom_banner.removeAllViews();
            native_bottom_banner.addView(nativeAdViewBanner);
            return true;
        } catch (Throwable e) {
            Loge("throwable Error Showing Native Banner 1");
            return false;
        }
    }

    /**
     * Same as showNativeBanner but for the second banner's view and loaded flag.
     */
    public boolean showNativeBanner2() {
        try {
            if (!isNativeBannerLoaded2) {
                return false;
            }
            native_bottom_banner.removeAllViews();
            native_bottom_banner.addView(nativeAdViewBanner2);
            return true;
        } catch (Throwable e) {
            Loge("throwable Error Showing Native Banner 2");
            return false;
        }
    }

    /**
     * Prefers banner 2 and falls back to banner 1 only when banner 2 has not loaded; if neither
     * has loaded, nothing changes.
     */
    public void showBanner() {
        if (showNativeBanner2()){
            Loge("show native banner 2 - stronger");
        } else if (showNativeBanner()) {
            Loge("show native banner 1");
        }
    }

    /**
     * getInstance returns the SDK's shared rewarded object for this unit id, so calling this again
     * reuses that object and only attaches the listeners again.
     */
    private void loadAppLovinRewarded() {
        rewardedAd = MaxRewardedAd.getInstance("xxx", mActivity);
        rewardedAd.setListener(this);
        rewardedAd.setRevenueListener(this);
        isRewardedLoading = true;
    }

    /**
     * rewardedShowed tells onAdHidden to reload after the ad closes; the reward itself arrives
     * separately through onUserRewarded.
     */
    public boolean showAppLovinRewarded() {
        try {
            if (!rewardedAd.isReady()) {
                return false;
            }
            rewardedAd.showAd();
            rewardedShowed = true;
            return true;
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Inflates the fullscreen layout itself and binds from that view, so tap_to_continue_label
     * found here is inside the same view the ad is shown in, and tapping it calls closeRewarded.
     */
    private void loadAppLovinNativeRewarded() {
        try {
            onNativeRewarded = LayoutInflater.from(mActivity).inflate(R.layout.applovin_native_fullscreen_interstitial, null);
            MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(onNativeRewarded)
                    .setTitleTextViewId(R.id.title_text_view)
                    .setBodyTextViewId(R.id.body_text_view)
                    .setIconImageViewId(R.id.icon_image_view)
                    .setMediaContentViewGroupId(R.id.media_view_container)
                    .setCallToActionButtonId(R.id.cta_button)
                    .build();

            View cta = onNativeRewarded.findViewById(R.id.tap_to_continue_label);
            if (cta != null) {
                cta.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        closeRewarded();
                    }
                });
            }
            // showAppLovinNativeRewarded adds this view, the one passed to the loader, while the
            // loaded view from the callback is only stored.
            nativeAdViewRewarded = new MaxNativeAdView(binder, mActivity);
            nativeAdLoaderRewarded = new MaxNativeAdLoader("xxx", mActivity);
            nativeAdLoaderRewarded.loadAd(nativeAdViewRewarded);
            nativeAdLoaderRewarded.setNativeAdListener(new MaxNativeAdListener() {
                @Override
                public void onNativeAdLoaded(MaxNativeAdView loadedView, MaxAd maxAd) {
                    Loge("onNativeAdLoaded: Native Rewarded");
                    appLovinNativeRewarded1 = true;
                    isNativeRewardedLoaded = true;
                    if ( nativeAdRewarded != null ){
                        nativeAdLoaderRewarded.destroy( nativeAdRewarded );
                    }
                    nativeAdRewarded = maxAd;
                    nativeRewardedLoaded = loadedView;
                }

                @Override
                public void onNativeAdLoadFailed(String s, MaxError maxError) {
                    Loge("onNativeAdLoadFailed: Native Rewarded");
                    appLovinNativeRewarded1 = false;
                    isNativeRewardedLoaded = false;
                }

                @Override
                public void onNativeAdClicked(MaxAd maxAd) {
                }

                @Override
                public void onNativeAdExpired(MaxAd maxAd) {
                }
            });
        } catch (Throwable e) {
            Loge("Error displaying native rewarded");
        }
    }

    /**
     * Empties the rewarded container on the UI thread; the loaded flags stay set, so the same ad
     * can be shown again.
     */
    public void closeRewarded() {
        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    native_applovin_rewarded_interstitial.removeAllViews();
                }
            });
        } catch (Throwable e) {
            Loge("throwable Close Rewarded");
        }
    }

    /**
     * Shown only after the load callback has set isNativeRewardedLoaded; the container is cleared
     * first so only one ad is inside it.
     */
    public boolean showAppLovinNativeRewarded() {
        try {
            if (!isNativeRewardedLoaded) {
                return false;
            }
            native_applovin_rewarded_interstitial.removeAllViews();
            native_applovin_rewarded_interstitial.addView(nativeAdViewRewarded);
            return true;
        } catch (Throwable e) {
            Loge("throwable Error Showing Native Interstitial");
            return false;
        }
    }

    /**
     * Any throw, such as when loadAppLovinRewarded has not yet set rewardedAd, is caught and
     * reported as false.
     */
    public boolean haveAppLovinVideo() {
        try {
            if (!rewardedAd.isReady()) {
                Loge("rewardedNotReady");
                return false;
            }
            Loge("rewardedReady");
            return true;
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * The result of showAppLovinRewarded is discarded.
     */
    public void showVideoRewarded() {
        if (showAppLovinRewarded()) {
        }
    }

    /**
     * Inflates the exit layout and wires three buttons: exit finishes the activity and ends the
     * process, more opens a store page with ACTION_VIEW, and cancel closes the panel; the ad is
     * bound into the same inflated view.
     */
    private void loadAppLovinExitPanel() {
        try {
            exitPanelView = LayoutInflater.from(mActivity).inflate(R.layout.applovin_native_exit_dialog, null);
            MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(exitPanelView)
                    .setTitleTextViewId(R.id.title_text_view)
                    .setBodyTextViewId(R.id.body_text_view)
                    .setIconImageViewId(R.id.icon_image_view)
                    .setMediaContentViewGroupId(R.id.media_view_container)
                    .setCallToActionButtonId(R.id.cta_button)
                    .build();

            Button exitBtn = exitPanelView.findViewById(R.id.exit_btn);
            if (exitBtn != null) {
                exitBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // finish only asks the activity to close, while System.exit(0) then ends
                        // the whole process at once.
                        mActivity.finish();
                        System.exit(0);
                    }
                });
            }
            Button moreBtn = exitPanelView.findViewById(R.id.more_btn);
            if (moreBtn != null) {
                moreBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // An ActivityNotFoundException, thrown when no app can handle the view
                            // intent, is swallowed, so the tap does nothing.
                            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper")));
                        } catch (ActivityNotFoundException anf) {
                            // nothing
                        }
                    }
                });
            }
            Button cancelBtn = exitPanelView.findViewById(R.id.cancel_btn);
            if (cancelBtn != null) {
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        closeExitPanel();
                    }
                });
            }

            nativeAdViewExit = new MaxNativeAdView(binder, mActivity);
            nativeAdLoaderExitPanel = new MaxNativeAdLoader("xxx", mActivity);
            nativeAdLoaderExitPanel.loadAd(nativeAdViewExit);
            nativeAdLoaderExitPanel.setNativeAdListener(new MaxNativeAdListener() {
                @Override
                public void onNativeAdLoaded(MaxNativeAdView loadedView, MaxAd maxAd) {
                    Loge("onNativeAdLoaded: Native Exit");
                    if ( nativeAdExit != null ){
                        nativeAdLoaderExitPanel.destroy( nativeAdExit );
                    }
                    nativeAdExit = maxAd;
                    nativeExitPanelLoaded = loadedView;
                    // The exit panel becomes showable only once this callback has run; a later
                    // failed load sets the flag back to false.
                    isExitAdLoaded = true;
                }

                @Override
                public void onNativeAdLoadFailed(String s, MaxError maxError) {
                    Loge("onNativeAdLoadFailed: Native Exit");
                    isExitAdLoaded = false;
                }

                @Override
                public void onNativeAdClicked(MaxAd maxAd) {
                }

                @Override
                public void onNativeAdExpired(MaxAd maxAd) {
                }
            });
        } catch (Throwable e) {
            Loge("throwable: exitPanel");
        }
    }

    /**
     * Clearing AppClass.isAppLovinExitOpened on the UI thread, together with the views, tells
     * other code that the panel is closed.
     */
    public void closeExitPanel() {
        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    native_applovin_exit_panel.removeAllViews();
                    AppClass.isAppLovinExitOpened = false;
                }
            });
        } catch (Throwable e) {
            Loge("throwable Close Exit Panel");
        }
    }

    /**
     * Adds the bound exit view to its container and sets AppClass.isAppLovinExitOpened so other
     * code knows the panel is up; returns false when no exit ad has loaded.
     */
    public boolean showAppLovinExitPanel() {
        try {
            if (!isExitAdLoaded) {
                return false;
            }
            native_applovin_exit_panel.removeAllViews();
            native_applovin_exit_panel.addView(nativeAdViewExit);
            AppClass.isAppLovinExitOpened = true;
            return true;
        } catch (Throwable e) {
            Loge("throwable Error Showing Exit Panel");
            return false;
        }
    }

    /**
     * Builds and shows the fallback dialog only while none exists, so a call while it is open just
     * returns true; it returns false only when an Exception escapes while building or showing.
     */
    public boolean showNoAdExitDialog() {
        try {
            if (noExitAdDialog == null) {
                noExitAdDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                noExitAdDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                noExitAdDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                noExitAdDialog.setContentView(R.layout.applovin_no_ad_exit_dialog);
                noExitAdDialog.setCancelable(true);
                // Any dismissal, whether by back press since the dialog is cancelable, or by code,
                // nulls the field so the next call builds a fresh dialog.
                noExitAdDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (noExitAdDialog != null) {
                            noExitAdDialog.dismiss();
                            noExitAdDialog = null;
                        }
                    }
                });
                Button btnApp = noExitAdDialog.findViewById(R.id.button1);
                if (btnApp != null) {
                    btnApp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Same exit path as the exit panel: finish the activity, then end the
                            // process.
                            mActivity.finish();
                            System.exit(0);
                        }
                    });
                }
                Button btnMore = noExitAdDialog.findViewById(R.id.button2);
                if (btnMore != null) {
                    btnMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper")));
                            } catch (ActivityNotFoundException anf) {
                                // nothing
                            }
                        }
                    });
                }
                Button btnCancel = noExitAdDialog.findViewById(R.id.button3);
                if (btnCancel != null) {
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // dismiss also runs the dismiss listener, and both set the field to
                            // null.
                            noExitAdDialog.dismiss();
                            noExitAdDialog = null;
                        }
                    });
                }
                noExitAdDialog.show();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Reflects only the last load result of the exit ad, not whether the panel is showing.
     */
    public boolean haveAppLovinExitAd() {
        if (isExitAdLoaded) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Binds a layout with its own ids (ad_headline, ad_body, ad_icon, ad_call_to_action) rather
     * than the ids used by the other native formats.
     */
    private void loadAppLovinOnResume() {
        try {
            onResumeView = LayoutInflater.from(mActivity).inflate(R.layout.applovin_native_on_resume, null);
            MaxNativeAdViewBinder binderOnResume = new MaxNativeAdViewBinder.Builder(onResumeView)
                    .setTitleTextViewId(R.id.ad_headline)
                    .setBodyTextViewId(R.id.ad_body)
                    .setIconImageViewId(R.id.ad_icon)
                    .setMediaContentViewGroupId(R.id.media_view_container)
                    .setCallToActionButtonId(R.id.ad_call_to_action)
                    .build();
            nativeAdViewOnResume = new MaxNativeAdView(binderOnResume, mActivity);
            nativeAdLoaderOnResume = new MaxNativeAdLoader("xxx", mActivity);
            nativeAdLoaderOnResume.loadAd(nativeAdViewOnResume);
            nativeAdLoaderOnResume.setNativeAdListener(new MaxNativeAdListener() {
                @Override
                public void onNativeAdLoaded(MaxNativeAdView loadedView, MaxAd maxAd) {
                    Loge("onNativeAdLoaded: Native onResume");
                    // appLovinOnResume1 is the only gate that showNativeOnResume and
                    // haveAppLovinOnResume read.
                    appLovinOnResume1 = true;
                    if ( nativeAdOnResume != null ){
                        nativeAdLoaderOnResume.destroy( nativeAdOnResume );
                    }
                    nativeAdOnResume = maxAd;
                    // The loaded view is stored, but showNativeOnResume adds nativeAdViewOnResume,
                    // the view passed to the loader.
                    nativeOnResumeLoaded = loadedView;
                }

                @Override
                public void onNativeAdLoadFailed(String s, MaxError maxError) {
                    Loge("onNativeAdLoadFailed: Native onResume");
                    // A failure clears the flag and schedules no retry.
                    appLovinOnResume1 = false;
                }

                @Override
                public void onNativeAdClicked(MaxAd maxAd) {
                }

                @Override
                public void onNativeAdExpired(MaxAd maxAd) {
                }
            });
        } catch (Throwable e) {
            Loge("throwable: onResume 1");
        }
    }

    /**
     * Empties the on-resume container on the UI thread; AppClass.isOnResumeOpened is cleared by
     * the click handlers, not here.
     */
    public void closeOnResume() {
        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    native_applovin_on_resume.removeAllViews();
                }
            });
        } catch (Throwable e) {
            Loge("throwable Close OnResume");
        }
    }

    /**
     * For the first 3000 ms a progress view shows and the continue area has a listener that does
     * nothing, while the label closes the ad at once; the Handler then shows the next icon, hides
     * the progress view and swaps in a listener that closes.
     */
    private boolean showNativeOnResume() {
        try {
            if (!appLovinOnResume1) {
                return false;
            }
            native_applovin_on_resume.removeAllViews();
            native_applovin_on_resume.addView(nativeAdViewOnResume);
            // These views are looked up in onResumeView, the inflated layout the binder was built
            // from.
            final View tapToContinueButton = onResumeView.findViewById(R.id.continue_view);
            final View next_icon = onResumeView.findViewById(R.id.next_icon);
            final View ad_progress = onResumeView.findViewById(R.id.on_resume_progress);
            final TextView tap_to_continue_label = onResumeView.findViewById(R.id.tap_to_continue_label);
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    ad_progress.setVisibility(View.VISIBLE);
                    next_icon.setVisibility(View.INVISIBLE);
                    tapToContinueButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
                    tap_to_continue_label.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeOnResume();
                            AppClass.isOnResumeOpened = false;
                        }
                    });
                }
            });
            // The continue button only closes the ad after a short delay
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    next_icon.setVisibility(View.VISIBLE);
                    ad_progress.setVisibility(View.GONE);
                    if (tapToContinueButton != null) {
                        tapToContinueButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                closeOnResume();
                                AppClass.isOnResumeOpened = false;
                            }
                        });
                    }
                }
            }, 3000);
            // Returns true straight away, before the 3000 ms wait has ended.
            return true;
        } catch (Throwable e) {
            // On any error the container is cleared so a partly added ad does not stay on screen.
            closeOnResume();
            Loge("throwable Error Showing On Resume");
            return false;
        }
    }

    /**
     * Acts only when AppClass.onResumeFlag is set and clears it afterwards, so each time the flag
     * is raised there is at most one show attempt; isOnResumeOpened is set only when the ad was
     * added.
     */
    public void OnResumeAppLovinMax() {
        try {
            if (AppClass.onResumeFlag) {
                if (showNativeOnResume()) {
                    AppClass.isOnResumeOpened = true;
                }
                AppClass.onResumeFlag = false;
            }
        } catch (Throwable e) {
        }
    }

    /**
     * True once an on-resume ad has loaded and until a later load fails.
     */
    public boolean haveAppLovinOnResume() {
        if (appLovinOnResume1) {
            return true;
        } else {
            return false;
        }
    }

    // Empty or placeholder ids mark ad units that are not configured
    private boolean isValidId(String adId) {
        // Matches exactly and case-sensitively: "xxx" and "XXX" are rejected, but "Xxx" and any
        // other string pass.
        if (adId.equals("") || adId.equals("x") || adId.equals("XXX") || adId.equals("xxx")) {
            return false;
        }
        return true;
    }

    /**
     * Does not inspect ad; the loading flags alone decide which formats change state here, and
     * each matched format has its loading flag cleared.
     */
    @Override
    public void onAdLoaded(MaxAd ad) {
        // Any successful load restarts the back-off for the next failure at 2 s.
        retryAttempt = 0;

        if (isAppOpenLoading) {
            Loge("onAdLoaded: AppLovinAppOpen");
            isAppOpenLoaded = true;
            isAppOpenLoading = false;
        }

        if (isInterstitialLoading) {
            Loge("onAdLoaded: AppLovinInterstitial");
            isAppLovinIntLoaded = true;
            isInterstitialLoading = false;
        }
        if (isInterstitialLoading2) {
            Loge("onAdLoaded: AppLovinInterstitial2");
            isAppLovinIntLoaded2 = true;
            isInterstitialLoading2 = false;
        }
        if (isBannerLoading) {
            Loge("onAdLoaded: AppLovinBanner");
            isBannerLoading = false;
            isAppLovinBannerLoaded = true;
            appLovinBanner1 =true;
        }
        if (isRewardedLoading) {
            Loge("onAdLoaded: AppLovinRewarded");
            isRewardedLoading = false;
            appLovinRewarded1 = true;
        }
    }

    /**
     * The delay is 2 to the power min(6, retryAttempt) seconds: failure 1 waits 2 s, failure 3
     * waits 8 s, and failure 6 or later waits 64 s.
     */
    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // Retries are scheduled only while retryAttempt is below this, so the seventh failure in a
        // row schedules none.
        int NUM_ATTEMPTS_TO_AUTO_RETRY_MAX = 7;
        retryAttempt++;
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));
        if (isInterstitialLoading) {
            Loge("onAdLoadFailed: AppLovinInterstitial");
            isInterstitialLoading = false;
            isAppLovinIntLoaded = false;
        }
        if (isInterstitialLoading2) {
            Loge("onAdLoadFailed: AppLovinInterstitial2");
            isInterstitialLoading2 = false;
            isAppLovinIntLoaded2 = false;
        }
        if (isRewardedLoading) {
            Loge("onAdLoadFailed: AppLovinRewarded");
            isRewardedLoading = false;
            appLovinRewarded1 = false;
        }

        // When the delay ends, each interstitial whose loaded flag is false is loaded again
        // through its existing object, and its shown flag is cleared.
        if (retryAttempt < NUM_ATTEMPTS_TO_AUTO_RETRY_MAX) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                        if (!isAppLovinIntLoaded2) {
                            interstitialAd2.loadAd();
                            intShowed2 = false;
                        }
                        if (!isAppLovinIntLoaded) {
                            interstitialAd.loadAd();
                            intShowed = false;
                        }
                }
            }, delayMillis);
        }
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
    }

    /**
     * The SDK could not display the ad, so each format marked as shown is loaded again and its
     * mark cleared, leaving it ready for a later show.
     */
    @Override
    public void onAdDisplayFailed(final MaxAd ad, MaxError error) {
        if (intShowed2) {
            interstitialAd2.loadAd();
            intShowed2 = false;
        }
        if (intShowed) {
            interstitialAd.loadAd();
            intShowed = false;
        }
        if (bannedShowed) {
            adView.loadAd();
            bannedShowed = false;
        }
        if (rewardedShowed) {
            rewardedAd.loadAd();
            rewardedShowed = false;
        }
    }

    @Override
    public void onAdClicked(MaxAd ad) {
    }

    /**
     * Runs when a full-screen or banner ad closes; each format marked as shown is reloaded and its
     * mark cleared, and the interstitials also reset lasttime so adsTimer counts the gap from the
     * close.
     */
    @Override
    public void onAdHidden(MaxAd ad) {
        if (appOpenShowed) {
            appOpenAd.loadAd();
            appOpenShowed = false;
        }
        if (intShowed) {
            interstitialAd.loadAd();
            intShowed = false;
            lasttime = System.currentTimeMillis();
        }
        if (intShowed2) {
            interstitialAd2.loadAd();
            intShowed2 = false;
            lasttime = System.currentTimeMillis();
        }
        if (bannedShowed) {
            adView.loadAd();
            bannedShowed = false;
        }
        if (rewardedShowed) {
            rewardedAd.loadAd();
            rewardedShowed = false;
        }
    }

    @Override
    public void onAdExpanded(MaxAd maxAd) {
    }

    @Override
    public void onAdCollapsed(final MaxAd ad) {
    }

    @Override
    public void onRewardedVideoStarted(final MaxAd ad) {
    }

    @Override
    public void onRewardedVideoCompleted(final MaxAd ad) {
    }

    /**
     * Forwards the reward to the interface given to createAppLovinAds; the reward amount is not
     * passed on.
     */
    @Override
    public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
        iAppLovinAds.videoRewarded();
    }

    /**
     * True once either native banner has loaded; the two flags it reads are only ever set to true
     * in this class.
     */
    public boolean haveAppLovinBanner() {
        if (appLovinNativeBanner1 || appLovinNativeBanner2) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onAdRevenuePaid(MaxAd maxAd) {
    }

    /**
     * The first call only starts the clock and returns false. After that it returns true when more
     * than timeout ms have passed, e.g. lasttime 10000 and now 40001 give 30001 > 30000, so it
     * returns true and restarts the clock. The fourth true raises adsCount to 4, lifting the gap
     * to 45000 ms for good.
     */
    public static boolean adsTimer() {
        if (lasttime == 0) {
            lasttime = System.currentTimeMillis();
            return false;
        } else if (System.currentTimeMillis() - lasttime > timeout) {
            lasttime = System.currentTimeMillis();
            adsCount++;
            if (adsCount > 3) {
                timeout = 45000;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * All log lines go out at error level under one tag, so they can be filtered together.
     */
    private void Loge(String text) {
        Log.e("loadAppLovinAds", text);
    }

}
