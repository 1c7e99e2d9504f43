/*
 * Declares an empty final class in the interstitial package; it has no fields, constructors or
 * methods.
 */
package com.torvetro.gunsounds.ads.interstitial;

public final /* synthetic */ class InterstitialOrchestrator$$ExternalSyntheticBackportWithForwarding0 {
}
