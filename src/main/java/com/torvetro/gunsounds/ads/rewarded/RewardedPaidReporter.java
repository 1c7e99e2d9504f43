package com.torvetro.gunsounds.ads.rewarded;

/**
 * LevelPlay calls this with adInfo.getRevenue() as the value and its ad unit ID as adUnitId.
 */
interface RewardedPaidReporter {
    /**
     * Prijava prihoda od prikazanog rewarded oglasa.
     */
    void onPaid(String network, // npr. "LevelPlay"
                String currencyCode, // npr. "USD"
                double value,
                String adUnitId
    );
}
