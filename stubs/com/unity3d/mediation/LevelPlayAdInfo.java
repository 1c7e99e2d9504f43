// Stand-in for Unity LevelPlay LevelPlayAdInfo: the ad unit and its revenue in USD.
package com.unity3d.mediation;

public class LevelPlayAdInfo {
    private final String adUnitId;
    private final Double revenue;

    public LevelPlayAdInfo(String adUnitId, Double revenue) {
        this.adUnitId = adUnitId;
        this.revenue = revenue;
    }

    public Double getRevenue() {
        return revenue;
    }

    @Override
    public String toString() {
        return "LevelPlayAdInfo(" + adUnitId + ", " + revenue + ")";
    }
}
