// Stand-in for Google Mobile Ads (next-gen) FullScreenContentError: an opaque value (the stand-ins never fail to show).
package com.google.android.libraries.ads.mobile.sdk.common;

public class FullScreenContentError {
}
