package com.torvetro.gunsounds.ads.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.gameanalytics.sdk.GameAnalytics;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Sends revenue to GameAnalytics as design events. Non-USD amounts are converted using exchange
 * rates cached in prefs.
 */
public final class GARevenueReporter {

    private static final String TAG = "GARevenueReporter";

    // contador de eventos de revenue (reset por sesión)
    private static final AtomicInteger revenueCounter = new AtomicInteger(0);

    // hilo para IO (red y prefs)
    private static final ExecutorService io = Executors.newSingleThreadExecutor();

    // cliente simple
    private static final OkHttpClient http = new OkHttpClient();

    // cache de TC (TTL 12h)
    private static final String PREFS = "ga_fx_cache";
    private static final String KEY_RATES_TS = "rates_ts";
    private static final String KEY_RATES_JSON = "rates_json";
    /**
     * 12 h = 43,200,000 ms.
     */
    private static final long RATES_TTL_MS = 12L * 60L * 60L * 1000L;

    private GARevenueReporter() {}

    /** Reinicia el contador de la sesión. */
    public static void resetSessionCounter() {
        revenueCounter.set(0);
    }

    /**
     * Notifica un revenue tal como llega en el callback.
     * Se enviará a GA como designEvent con formato: RevenueInt[N]:USD<monto con 3 decimales>
     *
     * @param ctx Contexto (se usa para SharedPreferences y Network).
     * @param isoCurrency Código ISO-4217 (ej. USD, EUR), tal como te llega en el callback.
     * @param gross Monto tal como te llega.
     */
    public static void reportRevenueInt(final Context ctx, final String isoCurrency, final double gross) {
        // Zero and negative amounts return before the counter advances, so they consume no
        // sequence number.
        if (gross <= 0) return;
        try {
            final String cur = normalizeCurrency(isoCurrency);
            // The number is taken on the caller thread, so it follows call order even though
            // non-USD events are sent later from io.
            final int n = revenueCounter.incrementAndGet();
            final String eventBase = "RevenueInt" + n;

            // Si ya viene en USD, mandamos directo:
            if ("USD".equals(cur)) {
                sendDesignEvent(eventBase, "USD", gross);
                return;
            }

            // Intentar conversión local-backup (con caché y TTL)
            io.execute(() -> {
                double usd = convertToUsdWithCache(ctx, cur, gross);
                if (usd > 0) {
                    sendDesignEvent(eventBase, "USD", usd);
                } else {
                    // Fallback: reportar en la moneda original (no USD)
                    sendDesignEvent(eventBase + "_FXFAIL", cur, gross);
                }
            });

        } catch (Throwable t) {
            Log.w(TAG, "reportRevenueInt error: " + t);
        }
    }

    // --------- Internals ---------

    private static void sendDesignEvent(String base, String displayCurrency, double amount) {
        try {
            // GA: prefijo -> moneda -> monto:  EVENTO:CUR00.000
            String payload = base + ":" + displayCurrency + formatMoney(amount);
            GameAnalytics.addDesignEvent(payload);
            Log.d(TAG, "GA revenue -> " + payload);
        } catch (Throwable t) {
            Log.w(TAG, "sendDesignEvent error: " + t);
        }
    }

    private static String formatMoney(double v) {
        // formato con punto y 3 decimales
        return String.format(Locale.US, "%.3f", v);
    }

    private static String normalizeCurrency(String iso) {
        // Null or empty currency is treated as USD.
        if (TextUtils.isEmpty(iso)) return "USD";
        return iso.trim().toUpperCase(Locale.US);
    }

    // --------- FX con caché + TTL 12h (USD base) ---------

    private static double convertToUsdWithCache(Context ctx, String fromCur, double gross) {
        try {
            FxRates rates = loadRates(ctx);
            // A missing or expired cache triggers a blocking network fetch, so this must run on
            // io. If the fetch fails, the old cache is not used.
            if (rates == null || rates.isExpired()) {
                // refrescar de red (síncrono dentro de hilo de IO)
                FxRates fetched = fetchRatesFromWeb();
                if (fetched != null) {
                    saveRates(ctx, fetched);
                }
                rates = fetched;
            }
            // -1 signals failure. The caller treats any value ≤ 0 as failure.
            if (rates == null) return -1.0;

            Double rate = rates.getUsdTo(fromCur); // USD → fromCur; necesitamos inverso
            if (rate == null || rate <= 0) return -1.0;
            // Rates are units per 1 USD, so divide: 9.30 EUR at 0.93 gives 10.00 USD.
            return gross / rate;
        } catch (Throwable t) {
            Log.w(TAG, "convertToUsdWithCache error: " + t);
            return -1.0;
        }
    }

    private static final class FxRates {
        final long timestampMs;
        final JSONObject usdTo; // { "USD":1, "EUR":0.93, ... }

        FxRates(long ts, JSONObject json) {
            this.timestampMs = ts;
            this.usdTo = json;
        }

        boolean isExpired() {
            return (System.currentTimeMillis() - timestampMs) > RATES_TTL_MS;
        }

        Double getUsdTo(String cur) {
            if ("USD".equals(cur)) return 1d;
            if (usdTo == null) return null;
            if (!usdTo.has(cur)) return null;
            // A present but non-numeric entry yields -1, which the caller rejects.
            return usdTo.optDouble(cur, -1);
        }

        /**
         * Stored as {"usdTo": {...}}, the same shape fromJson reads back.
         */
        JSONObject toJson() {
            JSONObject j = new JSONObject();
            try { j.put("usdTo", usdTo); } catch (Throwable ignore) {}
            return j;
        }

        static FxRates fromJson(long ts, JSONObject j) {
            JSONObject usd = j.optJSONObject("usdTo");
            if (usd == null) return null;
            return new FxRates(ts, usd);
        }

        // rates http → map simple (solo valores positivos)
        static FxRates fromRatesObject(long ts, JSONObject ratesObj) {
            JSONObject usdTo = new JSONObject();
            Iterator<String> it = ratesObj.keys();
            while (it.hasNext()) {
                String k = it.next();
                double v = ratesObj.optDouble(k, Double.NaN);
                // Non-numeric and non-positive rates are dropped so a division never uses them.
                if (!Double.isNaN(v) && v > 0) {
                    try { usdTo.put(k, v); } catch (Throwable ignore) {}
                }
            }
            return new FxRates(ts, usdTo);
        }
    }

    private static FxRates loadRates(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long ts = sp.getLong(KEY_RATES_TS, 0L);
        String json = sp.getString(KEY_RATES_JSON, null);
        // A missing timestamp, missing JSON or corrupt JSON all mean no cache.
        if (ts <= 0 || TextUtils.isEmpty(json)) return null;
        try {
            JSONObject j = new JSONObject(json);
            return FxRates.fromJson(ts, j);
        } catch (Throwable t) {
            return null;
        }
    }

    private static void saveRates(Context ctx, FxRates r) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            sp.edit()
                    .putLong(KEY_RATES_TS, r.timestampMs)
                    .putString(KEY_RATES_JSON, r.toJson().toString())
                    .apply();
        } catch (Throwable ignore) {}
    }

    private static FxRates fetchRatesFromWeb() throws IOException {
        // Usa USD como base: {"rates":{"USD":1,"EUR":0.9,...}}
        Request req = new Request.Builder()
                .url("https://open.er-api.com/v6/latest/USD")
                .get()
                .build();
        // try-with-resources closes the response and releases the connection.
        try (Response resp = http.newCall(req).execute()) {

            if (!resp.isSuccessful() || resp.body() == null) return null;
            String body = resp.body().string();
            JSONObject root = new JSONObject(body);
            JSONObject ratesObj = root.optJSONObject("rates");
            if (ratesObj == null) return null;

            return FxRates.fromRatesObject(System.currentTimeMillis(), ratesObj);
        } catch (Exception e) {
            // Any network or parse error surfaces as IOException, which convertToUsdWithCache
            // catches.
            throw new IOException(e);
        }

    }
}
