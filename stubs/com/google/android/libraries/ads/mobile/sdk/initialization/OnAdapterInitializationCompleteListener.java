// Stand-in for Google Mobile Ads (next-gen) OnAdapterInitializationCompleteListener.
package com.google.android.libraries.ads.mobile.sdk.initialization;

public interface OnAdapterInitializationCompleteListener {
    void onAdapterInitializationComplete(InitializationStatus status);
}
