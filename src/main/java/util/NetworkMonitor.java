/*
 * Watches the default network and forwards availability changes to a Listener. register installs a
 * ConnectivityManager callback whose onAvailable and onLost go straight to the listener.
 * unregister removes the callback and any legacy receiver, then resets state so register can run
 * again. isOnline gives a one-off check.
 */
package util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class NetworkMonitor {

    public interface Listener {
        void onNetworkAvailable();
        void onNetworkLost();
    }

    private final Context appContext;
    /**
     * Package-visible so LegacyConnectivityReceiver can call it; it may be null, and every call
     * site checks for that.
     */
    final Listener listener;
    private ConnectivityManager connectivityManager;

    private ConnectivityManager.NetworkCallback networkCallback;
    private BroadcastReceiver legacyReceiver;

    private boolean registered = false;

    public NetworkMonitor(Context context, Listener listener) {
        // The application context is kept so the monitor does not hold an Activity.
        this.appContext = context.getApplicationContext();
        this.listener = listener;
        this.connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Counts as online only with both the INTERNET and VALIDATED capabilities, so a connected
     * network without working internet reports false.
     */
    public boolean isOnline() {
        if (connectivityManager == null) return false;

        Network net = connectivityManager.getActiveNetwork();
        if (net == null) return false;

        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(net);
        return caps != null
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Looser than the instance check: any Wi-Fi, cellular or Ethernet transport counts, validated
     * or not, and any exception gives false.
     */
    public static boolean isOnline(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;

            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (caps == null) return false;

            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public void register() {
        // A second call while registered would otherwise register a second callback.
        if (registered) return;

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                if (listener != null) listener.onNetworkAvailable();
            }

            @Override
            public void onLost(Network network) {
                if (listener != null) listener.onNetworkLost();
            }
        };
        try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
            // Set only after registration succeeds; if it throws, the monitor stays unregistered
            // and unregister does nothing.
            registered = true;
        } catch (Throwable ignored) {}
    }

    public void unregister() {
        if (!registered) return;

        try {
            if (networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        } catch (Throwable ignored) {}

        try {
            if (legacyReceiver != null) appContext.unregisterReceiver(legacyReceiver);
        } catch (Throwable ignored) {}

        // Cleared so a later register builds a fresh callback.
        networkCallback = null;
        legacyReceiver = null;
        registered = false;
    }
}
