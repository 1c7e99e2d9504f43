/*
 * Handles broadcasts by checking whether the mobile or Wi-Fi network is connected and writing the
 * answer into AppLovinAdManager.connectionFlag.
 */
package com.torvetro.gunsounds.ads.applovinmax;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkChangeReceiverAppLovin extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.e("internet!!!", "onReceive:");
        // Any Exception or Error thrown below, such as from a null ConnectivityManager, is caught
        // and silently ignored.
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // 0 = mobile, 1 = wifi; either may be absent on a device
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Either network in CONNECTED state counts as online, so Wi-Fi connected with mobile
            // null gives true; states such as CONNECTING count as offline.
            if ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) ||
                    (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)) {
                Log.e("internet!!!", "onReceive:  internet connected");
                AppLovinAdManager.connectionFlag.setValue(true);

            } else {
                Log.e("internet!!!", "onReceive: not internet connection");
                // Also reached when both lookups return null, so a device with neither network
                // type reports false.
                AppLovinAdManager.connectionFlag.setValue(false);
            }
        } catch (Exception | Error e) {
            // Do nothing
        }

    }
}
