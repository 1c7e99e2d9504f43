// Stand-in for Google Mobile Ads (next-gen) InitializationStatus: an opaque value.
package com.google.android.libraries.ads.mobile.sdk.initialization;

public class InitializationStatus {
}
