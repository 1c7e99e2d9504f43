/*
 * Sorts the active network into a short label based on its ConnectivityManager capabilities, and
 * online() reduces that label to yes/no, treating only offline and unvalidated networks as not
 * online.
 */
package com.torvetro.gunsounds.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/** Simple network-state probe. */
public final class Net {
    private Net() {}

    public static boolean online(Context ctx) {
        String s = state(ctx);
        // "unknown" (null context, missing service or a thrown error) counts as online.
        return !"offline".equals(s) && !"novalid".equals(s);
    }

    /** "wifi" | "cell" | "other" | "offline" | "novalid" | "unknown" */
    public static String state(Context ctx) {
        if (ctx == null) return "unknown";
        try {
            ConnectivityManager cm =
                (ConnectivityManager) ctx.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return "unknown";
            Network n = cm.getActiveNetwork();
            if (n == null) return "offline";
            NetworkCapabilities c = cm.getNetworkCapabilities(n);
            if (c == null || !c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return "offline";
            // The order of checks matters: an unvalidated Wi-Fi network reports "novalid", not
            // "wifi".
            if (!c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return "novalid";
            if (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cell";
            return "other";
        } catch (Throwable t) {
            return "unknown";
        }
    }
}
