/*
 * Declares four rewarded kinds as a fixed set of enum constants.
 */
package com.torvetro.gunsounds.ads.model;

public enum RewardedType {LEVELPLAY, VIDEO, NATIVE, CROSS_PROMO}
