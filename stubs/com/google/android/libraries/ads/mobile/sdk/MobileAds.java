// Stand-in for Google Mobile Ads (next-gen) MobileAds: remembers the app context and reports init done; no network.
package com.google.android.libraries.ads.mobile.sdk;

import android.content.Context;

import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus;
import com.google.android.libraries.ads.mobile.sdk.initialization.OnAdapterInitializationCompleteListener;

public class MobileAds {
    private static volatile Context appContext;

    public static void initialize(Context context, InitializationConfig config,
                                  OnAdapterInitializationCompleteListener listener) {
        appContext = context.getApplicationContext();
        if (listener != null) listener.onAdapterInitializationComplete(new InitializationStatus());
    }

    /** Stand-in only: the context given to initialize (null before it), used by BannerAd.getView(). */
    public static Context getContext() {
        return appContext;
    }
}
