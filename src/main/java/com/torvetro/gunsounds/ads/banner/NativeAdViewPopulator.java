/*
 * Fills a NativeAdView from a NativeAd in three steps. It first assigns each asset view from the
 * layout by resource id, then copies each asset into its view, and finally registers the ad with
 * the view. Missing ids yield null views, which are skipped. A found view whose type does not
 * match its cast throws ClassCastException.
 */
package com.torvetro.gunsounds.ads.banner;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;
import com.torvetro.gunsounds.R;

public final class NativeAdViewPopulator {

    private NativeAdViewPopulator() {}

    public static void populate(@NonNull NativeAd nativeAd, @NonNull NativeAdView adView) {
        // The setters must come first, because the getters below return whatever view was assigned
        // here.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.unif_ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        // Text is set even when the asset is null, and the headline, body and call-to-action views
        // are never hidden.
        TextView headline = (TextView) adView.getHeadlineView();
        if (headline != null) headline.setText(nativeAd.getHeadline());

        TextView body = (TextView) adView.getBodyView();
        if (body != null) body.setText(nativeAd.getBody());

        Button cta = (Button) adView.getCallToActionView();
        if (cta != null) cta.setText(nativeAd.getCallToAction());

        ImageView icon = (ImageView) adView.getIconView();
        // A missing icon is set to GONE and gives up its space. The price, store, rating and
        // advertiser views below become INVISIBLE instead and keep their space.
        if (nativeAd.getIcon() != null && icon != null) {
            icon.setImageDrawable(nativeAd.getIcon().getDrawable());
            icon.setVisibility(View.VISIBLE);
        } else if (icon != null) {
            icon.setVisibility(View.GONE);
        }

        TextView price = (TextView) adView.getPriceView();
        if (nativeAd.getPrice() != null && price != null) {
            price.setText(nativeAd.getPrice());
            price.setVisibility(View.VISIBLE);
        } else if (price != null) {
            price.setVisibility(View.INVISIBLE);
        }

        TextView store = (TextView) adView.getStoreView();
        if (nativeAd.getStore() != null && store != null) {
            store.setText(nativeAd.getStore());
            store.setVisibility(View.VISIBLE);
        } else if (store != null) {
            store.setVisibility(View.INVISIBLE);
        }

        RatingBar stars = (RatingBar) adView.getStarRatingView();
        // The rating is null-checked before floatValue(), so a missing rating hides the bar
        // instead of throwing.
        if (nativeAd.getStarRating() != null && stars != null) {
            stars.setRating(nativeAd.getStarRating().floatValue());
            stars.setVisibility(View.VISIBLE);
        } else if (stars != null) {
            stars.setVisibility(View.INVISIBLE);
        }

        TextView adv = (TextView) adView.getAdvertiserView();
        if (nativeAd.getAdvertiser() != null && adv != null) {
            adv.setText(nativeAd.getAdvertiser());
            adv.setVisibility(View.VISIBLE);
        } else if (adv != null) {
            adv.setVisibility(View.INVISIBLE);
        }

        View maybeMedia = adView.findViewById(R.id.ad_media);
        // The view is passed only if it really is a MediaView; otherwise registration receives
        // null.
        MediaView mv = (maybeMedia instanceof MediaView) ? (MediaView) maybeMedia : null;
        adView.registerNativeAd(nativeAd, mv);
    }
}
