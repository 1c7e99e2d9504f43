/*
 * Declares three exit-screen options as a fixed set of enum constants.
 */
package com.torvetro.gunsounds.ads.model;

public enum ExitType {NATIVE, BANNER, NOAD}
