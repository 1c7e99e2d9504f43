package com.torvetro.gunsounds.ads.banner;

import android.util.Log;

public final class BannerLogger {
    /**
     * Both fields are public and mutable and are read on every call, so a change takes effect for
     * the next log line.
     */
    public static boolean ENABLED = true;       // single switch — when false, no BNR logs
    public static String  TAG     = "BNR";       // logcat tag for all BNR lines

    private BannerLogger() {}

    public static void d(String msg) { if (ENABLED) Log.d(TAG, msg); }
    public static void i(String msg) { if (ENABLED) Log.i(TAG, msg); }
    public static void w(String msg) { if (ENABLED) Log.w(TAG, msg); }
    public static void w(String msg, Throwable t) { if (ENABLED) Log.w(TAG, msg, t); }
}
