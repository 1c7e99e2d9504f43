/*
 * Turns connectivity broadcasts into edge-triggered calls on the NetworkMonitor's listener. It
 * re-checks isOnline on each broadcast and reports only a change from the last known state.
 */
package util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class LegacyConnectivityReceiver extends BroadcastReceiver {

    final NetworkMonitor networkMonitor;
    /**
     * Seeded at construction, so a first broadcast that matches the current state fires nothing.
     */
    private boolean lastOnline;

    LegacyConnectivityReceiver(final NetworkMonitor networkMonitor) {
        super();
        this.networkMonitor = networkMonitor;
        lastOnline = networkMonitor.isOnline();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean online = networkMonitor.isOnline();
        if (online != lastOnline) {
            lastOnline = online;
            if (online) {
                if (networkMonitor.listener != null) networkMonitor.listener.onNetworkAvailable();
            } else {
                if (networkMonitor.listener != null) networkMonitor.listener.onNetworkLost();
            }
        }
    }
}
