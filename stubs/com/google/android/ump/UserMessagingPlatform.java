// Stand-in for the UMP SDK's UserMessagingPlatform: consent kept in the app's SharedPreferences, no form.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {

    /** SharedPreferences file and int key holding the ConsentStatus; tests may pre-write them. */
    public static final String PREFS = "ump_consent";
    public static final String KEY_STATUS = "consent_status";

    /**
     * Test-only: when non-null, requestConsentInfoUpdate reports this error to the failure listener
     * instead of succeeding, and the stored status is left as it is.
     */
    public static volatile FormError testUpdateError;

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return new PrefsConsentInformation(app.getSharedPreferences(PREFS, Context.MODE_PRIVATE));
    }

    /** No form is ever required here: the listener hears "dismissed, no error" on the main thread. */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }

    private static final class PrefsConsentInformation implements ConsentInformation {
        private final SharedPreferences prefs;

        PrefsConsentInformation(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        @Override
        public int getConsentStatus() {
            return prefs.getInt(KEY_STATUS, ConsentStatus.UNKNOWN);
        }

        @Override
        public boolean canRequestAds() {
            int status = getConsentStatus();
            return status == ConsentStatus.NOT_REQUIRED || status == ConsentStatus.OBTAINED;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                OnConsentInfoUpdateSuccessListener onSuccess,
                OnConsentInfoUpdateFailureListener onFailure) {
            new Handler(Looper.getMainLooper()).post(() -> {
                FormError error = testUpdateError;
                if (error != null) {
                    onFailure.onConsentInfoUpdateFailure(error);
                    return;
                }
                prefs.edit().putInt(KEY_STATUS, ConsentStatus.NOT_REQUIRED).apply();
                onSuccess.onConsentInfoUpdateSuccess();
            });
        }
    }
}
