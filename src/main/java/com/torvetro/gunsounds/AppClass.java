/*
 * Process-wide startup for the app: before any activity is created it registers an
 * activity-lifecycle enforcer and a receiver for close-system-dialogs broadcasts, separates
 * WebView data for secondary processes, and then brings up consent-gated ads, session info, Remote
 * Config and Analytics in turn. Ad SDK startup goes through initMobileAds, which uses an atomic
 * flag so that overlapping calls start it only once. The public static fields are shared state
 * that other classes read and write for the life of the process.
 */
package com.torvetro.gunsounds;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

import androidx.multidex.MultiDex;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.torvetro.gunsounds.ads.SessionInfo;
import com.torvetro.gunsounds.ads.utils.AdActivityImmersiveEnforcer;
import com.torvetro.gunsounds.ads.utils.HomeKeyReceiver;
import com.torvetro.gunsounds.ads.utils.RcLogger;

import java.util.concurrent.atomic.AtomicBoolean;

public class AppClass extends Application {

    /**
     * Set by whichever caller first wins the compareAndSet, and cleared again only when initialize
     * throws.
     */
    private static final AtomicBoolean mobileAdsInit = new AtomicBoolean(false);

    public static void initMobileAds(Context context) {
        // If onCreate and a later caller both reach this point, only the first flips false to true
        // and starts the thread; the second returns at once.
        if (!mobileAdsInit.compareAndSet(false, true)) {
            return;
        }
        // Only the application context is captured, so the worker thread holds no reference to an
        // Activity passed in.
        Context appCtx = context.getApplicationContext();
        new Thread(() -> {
            long t0 = SystemClock.elapsedRealtime();
            try {
                // The completion callback logs the milliseconds elapsed since t0, which is read on
                // the worker thread just before this call.
                MobileAds.initialize(appCtx, new InitializationConfig.Builder("ca-app-pub-0000000000000000~0000000000").build(),
                        status -> Log.d("AppClass", "MobileAds init gotov za " +
                                (SystemClock.elapsedRealtime() - t0) + " ms"));
            } catch (Throwable t) {
                // Allow a later retry if initialization failed
                mobileAdsInit.set(false);
                Log.e("AppClass", "MobileAds.initialize failed", t);
            }
        }, "TG-MobileAdsInit").start();
    }

    /**
     * Plain static fields that are neither volatile nor atomic; they keep their values until the
     * process ends.
     */
    public static boolean onResumeFlag = false;
    public static boolean onCreatedShowed = false;
    public static boolean isOnResumeOpened = false;
    public static boolean isHomeKeyPressed = false;
    public static int pokusaj_prikaza = 0;
    public static int noOfShowedIntsPerSes = 0;
    public static boolean continuePassed = false;
    public static String intPosition = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered in onCreate so the callbacks also see the first activity.
        registerActivityLifecycleCallbacks(new AdActivityImmersiveEnforcer());
        // Touch the external storage dirs off the main thread so later calls are cheap
        new Thread(() -> {
            try {
                getExternalCacheDir();
            } catch (Throwable ignore) {
            }
            try {
                getExternalFilesDir(null);
            } catch (Throwable ignore) {
            }
        }, "TG-ExtDirsWarmup").start();
        homeKeyReceiver = new HomeKeyReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // From API 33 the receiver is registered as not exported, so only the system and this app
        // can deliver to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(homeKeyReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(homeKeyReceiver, filter);
        }

        // Secondary processes need their own WebView data directory
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // getProcessName exists only from API 28, hence the version check.
            String processName = getProcessName();
            if (!getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
        try {
            ConsentInformation consentInfo = UserMessagingPlatform.getConsentInformation(this);
            // Ads start here only if consent already allows it; otherwise this call is skipped.
            if (consentInfo.canRequestAds()) {
                initMobileAds(this);
            }
        } catch (Throwable t) {
            Log.e("AppClass", "consent check failed", t);
        }
        // Each step has its own try, so a failure in one does not skip the steps after it.
        try {
            SessionInfo.init(this);
        } catch (Throwable t) {
            Log.e("AppClass", "SessionInfo init failed", t);
        }
        try {
            FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
            // A minimum fetch interval of zero lets every fetch go to the server instead of using
            // cached values.
            rc.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(0L)
                    .build());
            // The XML defaults apply until fetched values are activated.
            rc.setDefaultsAsync(R.xml.remote_config_defaults);
            RcLogger.fetchActivateAndLog();
        } catch (Throwable t) {
            Log.e("AppClass", "Remote Config init failed", t);
        }
        // Collection is enabled whether or not the consent check above passed.
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Called after super.attachBaseContext because MultiDex needs the base context; this
        // happens before onCreate runs.
        MultiDex.install(this);
    }

    private HomeKeyReceiver homeKeyReceiver;
}
