// Stand-in for Google Mobile Ads (next-gen) RewardItem: an opaque value.
package com.google.android.libraries.ads.mobile.sdk.rewarded;

public class RewardItem {
}
