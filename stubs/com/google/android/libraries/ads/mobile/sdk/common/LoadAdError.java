// Stand-in for Google Mobile Ads (next-gen) LoadAdError: a code and a message.
package com.google.android.libraries.ads.mobile.sdk.common;

public class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "LoadAdError(" + code + ", " + message + ")";
    }
}
