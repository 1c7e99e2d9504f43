package com.torvetro.gunsounds.ads.rewarded;

/**
 * LevelPlay calls this with adInfo.getRevenue() as the value and its ad unit ID as adNetwork.
 */
interface RewardedPaidReporter {
    /**
     * Prijava prihoda od prikazanog rewarded oglasa.
     */
    void onPaid(String rewardedType, // npr. "LevelPlay"
                String currencyCode, // npr. "USD"
                double valueMicros,
                String adNetwork
    );
}
