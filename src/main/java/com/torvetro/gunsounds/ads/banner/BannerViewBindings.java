/*
 * Finds the banner containers and divider views of the activity's current layout by resource id.
 * Nothing is cached: every getter calls findViewById again. A getter therefore yields null while
 * the content view lacks that id, and it reflects later layout changes.
 */
package com.torvetro.gunsounds.ads.banner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.torvetro.gunsounds.R;

public final class BannerViewBindings {

    /**
     * Held for this object's lifetime; every lookup goes through this activity.
     */
    private final Activity activity;

    public BannerViewBindings(Activity activity) {
        this.activity = activity;
    }

    @Nullable
    public ViewGroup bannerBillingContainer() {
        return activity.findViewById(R.id.banner_billing);
    }

    @Nullable
    public ViewGroup bottomBannerContainer() {
        return activity.findViewById(R.id.bottom_banner_container);
    }

    @Nullable
    public ViewGroup admobBannerView() {
        return activity.findViewById(R.id.admob_banner_view);
    }

    @Nullable
    public ViewGroup nativeBanner() {
        return activity.findViewById(R.id.banner_bottom_native);
    }

    @Nullable
    public ViewGroup ironSourceBannerView() {
        return activity.findViewById(R.id.ironsource_banner_view);
    }

    @Nullable
    public View dividerAdmob() {
        return activity.findViewById(R.id.divider_admob);
    }

    @Nullable
    public View dividerNativeAdmob() {
        return activity.findViewById(R.id.divider_native_admob);
    }

    @Nullable
    public View dividerApplovin() {
        return activity.findViewById(R.id.divider_applovin);
    }

    @Nullable
    public View dividerIronSource() {
        return activity.findViewById(R.id.divider_ironsource);
    }
}
