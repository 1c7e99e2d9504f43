// Stand-in for Google Mobile Ads (next-gen) AdChoicesPlacement.
package com.google.android.libraries.ads.mobile.sdk.common;

public enum AdChoicesPlacement {
    TOP_LEFT
}
