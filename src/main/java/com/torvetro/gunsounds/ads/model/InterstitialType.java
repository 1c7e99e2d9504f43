/*
 * Declares four interstitial kinds as a fixed set of enum constants.
 */
package com.torvetro.gunsounds.ads.model;

public enum InterstitialType {LEVELPLAY, NATIVE, STANDARD, CROSS_PROMO}
