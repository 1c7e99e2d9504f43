/*
 * Receives revenue for a shown banner: network name, currency code and amount.
 */
package com.torvetro.gunsounds.ads.banner;

import androidx.annotation.NonNull;

public interface BannerRevenueReporter {
    void report(@NonNull String network, @NonNull String currency, double revenue);
}
