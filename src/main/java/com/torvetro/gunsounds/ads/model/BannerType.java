/*
 * Declares four banner kinds as a fixed set of enum constants.
 */
package com.torvetro.gunsounds.ads.model;

public enum BannerType {LEVELPLAY, NATIVE, STANDARD, CROSS_PROMO}
