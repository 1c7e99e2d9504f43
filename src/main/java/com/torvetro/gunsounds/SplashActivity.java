/*
 * Shows a portrait splash with a tinted spinner while Google's User Messaging Platform refreshes
 * the user's consent, then opens UnityPlayerActivity and finishes. onCreate starts the consent
 * request and a 5-second fallback timer. The game opens on whichever comes first: the timer, a
 * consent error, a finished consent form, or an early "ads allowed" answer. The isActivityStarted
 * flag makes every later path do nothing. Mobile ads are initialized only when consent allows ad
 * requests, and at most once per activity instance.
 */
package com.torvetro.gunsounds;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.torvetro.gunsounds.util.Ev;
import com.torvetro.gunsounds.util.Net;

import java.util.concurrent.atomic.AtomicBoolean;

public class SplashActivity extends Activity {
    /**
     * Both the early check at the end of initGDPR and the update callback can reach
     * initializeMobileAdsSdk, so this keeps the SDK from being initialized twice.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    private boolean isActivityStarted = false;
    private final Handler timeout = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so the very same Runnable can be removed from the handler once consent info
     * arrives.
     */
    private final Runnable timeoutRun = this::continueWithApp;
    private ConsentInformation consentInformation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash_activity);
        ProgressBar progressBar = findViewById(R.id.progressbar);
        progressBar.getIndeterminateDrawable().setColorFilter(0xff1967d2, PorterDuff.Mode.MULTIPLY);

        initGDPR();
        // Fallback: if the consent update neither succeeds nor fails within 5000 ms, the app moves
        // on without it.
        timeout.postDelayed(timeoutRun, 5000);
    }

    private void initGDPR() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(this, params,
                () -> {
                    // The timer is cancelled so the app does not jump ahead while the user is
                    // still reading a consent form.
                    timeout.removeCallbacks(timeoutRun);
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, formError -> {
                        logConsent(formError != null ? "formerr" : "form");
                        // After a form error the game is opened here, and the canRequestAds check
                        // below still runs; if it initializes ads, the second start attempt is
                        // skipped by isActivityStarted.
                        if (formError != null) {
                            continueWithApp();
                            Log.e("eeaDialog", "no");
                        }
                        if (consentInformation.canRequestAds()) {
                            initializeMobileAdsSdk();
                            Log.e("eeaDialog", "yes");
                        } else {
                            continueWithApp();
                        }
                    });
                },
                formError -> {
                    logConsent("updateerr");
                    continueWithApp();
                    Log.e("eeaDialog", "nono");
                });
        // canRequestAds reflects consent saved in an earlier session, so a returning user who
        // already allowed ads goes ahead without waiting for the update.
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk();
            Log.e("eeaDialog", "yesyes");
        }
    }

    private void initializeMobileAdsSdk() {
        // getAndSet returns the previous value, so only the first caller gets past this check.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        AppClass.initMobileAds(this);
        startUnityPlayerActivity();
    }

    private void logConsent(String type) {
        try {
            int status = consentInformation.getConsentStatus();
            // Builds a label such as "obtained_ads_form_" followed by Net.state; any exception
            // while logging is swallowed so it never blocks the move to the game.
            String consent = status == ConsentInformation.ConsentStatus.OBTAINED ? "obtained" :
                    status == ConsentInformation.ConsentStatus.NOT_REQUIRED ? "not_required" :
                            status == ConsentInformation.ConsentStatus.REQUIRED ? "required" : "unknown";
            Ev.log(this, "ConsentStatus", consent + "_" + (consentInformation.canRequestAds() ? "ads" : "noads") + "_" + type + "_" + Net.state(this));
        } catch (Throwable th) {
            // ignored
        }
    }

    private void continueWithApp() {
        startUnityPlayerActivity();
    }

    private void startUnityPlayerActivity() {
        // Once the user has left the splash (back), a late timeout or consent answer opens nothing.
        if (isActivityStarted || isFinishing()) {
            return;
        }

        // The flag is set before startActivity, so any callback arriving later returns at the
        // check above.
        isActivityStarted = true;
        startActivity(new Intent(this, UnityPlayerActivity.class));
        finish();
    }
}
