/*
 * Static helpers that read and write single boolean flags in the private app_prefs
 * SharedPreferences file. put uses apply, so the disk write happens in the background, but later
 * get calls already see the new value.
 */
package com.torvetro.gunsounds.ads.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {
    private Prefs(){}
    public static boolean get(Context ctx, String key, boolean def) {
        SharedPreferences sp = ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        return sp.getBoolean(key, def);
    }
    public static void put(Context ctx, String key, boolean val) {
        ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean(key, val).apply();
    }
}
