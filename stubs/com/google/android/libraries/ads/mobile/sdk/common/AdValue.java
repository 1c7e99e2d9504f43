// Stand-in for Google Mobile Ads (next-gen) AdValue: micros and a currency code.
package com.google.android.libraries.ads.mobile.sdk.common;

public class AdValue {
    private final long valueMicros;
    private final String currencyCode;

    public AdValue(long valueMicros, String currencyCode) {
        this.valueMicros = valueMicros;
        this.currencyCode = currencyCode;
    }

    public long getValueMicros() {
        return valueMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
