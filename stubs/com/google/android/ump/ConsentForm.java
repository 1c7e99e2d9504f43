// Stand-in for the UMP SDK's ConsentForm (only its dismiss listener is used).
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        /** error is null when the form was dismissed (or not needed) without an error. */
        void onConsentFormDismissed(FormError error);
    }
}
