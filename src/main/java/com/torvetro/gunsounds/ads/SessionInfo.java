package com.torvetro.gunsounds.ads;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Yeni/eski kullanıcı ve oturum sayacı.
 *
 * <p>"Yeni kullanıcı" = uygulamayı hiç açmamış, kalıcı sayacı 0
 * ({@link #isFirstSession()}).</p>
 *
 * <p>"Yeni oturum" mantığı: uygulama arka plandan döndüğünde arada
 * {@value #NEW_SESSION_GAP_MS} ms'den fazla geçtiyse yeni oturum sayılır.
 * Yeni oturuma geçerken:</p>
 * <ul>
 *   <li>{@link #isFirstSession()} -> false olur (birinci oturum biter)</li>
 *   <li>{@link #getSessionCount()} bir artar</li>
 *   <li>{@link #getSessionStartMs()} yeni oturum başlangıcı olur</li>
 * </ul>
 * Son background süresi {@link #getLastBackgroundDurationMs()} ile öğrenilir.
 */
public final class SessionInfo {
    /**
     * Preferences file holding the persisted session counter under the key "sessions".
     */
    private static final String PREFS = "tg_session";
    /** Bu kadar ms background'a takılınca döndüğünde YENİ OTURUM sayılır */
    private static final long NEW_SESSION_GAP_MS = 30L * 60_000L; // 30 dk

    /**
     * Until init runs, callers see firstSession false and sessionCount 0. The start time is the
     * class-load time.
     */
    private static volatile boolean firstSession = false;
    private static volatile long sessionStartMs = System.currentTimeMillis();

    /** Arka plana alındığı an (0 = şu an aktif). Yeni oturum geçişini ölçer. */
    private static volatile long backgroundAtMs = 0;
    /** Şu ana kadarki oturum sayısı (1 = aktif tek oturum). */
    private static volatile int sessionCount = 0;
    /** Son background süresi (ms). */
    private static volatile long lastBackgroundDurationMs = 0;

    /**
     * init runs at most once per process, and later calls are ignored even with a different
     * context. A null context does not set this flag, so a later call can still initialise.
     */
    private static volatile boolean inited = false;
    /**
     * The application context is held, so this static field never keeps an Activity alive.
     */
    private static Context appCtx;

    private SessionInfo() {}

    public static synchronized void init(Context context) {
        if (inited || context == null) return;
        inited = true;
        appCtx = context.getApplicationContext();
        SharedPreferences prefs =
                appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int prior = prefs.getInt("sessions", 0);

        // Sayaç 0 olsa da eski kayıtlarda açılış izi varsa kullanıcı yeni değildir.
        boolean sticky = false;
        // The other preference files are only consulted when no session count exists yet. A
        // failure reading them is swallowed and leaves sticky false.
        if (prior == 0) {
            try {
                sticky = appCtx.getSharedPreferences("RATE_MANAGER_DATA", Context.MODE_PRIVATE)
                        .contains("FirstOpenForNotif");
            } catch (Throwable ignored) {}
            if (!sticky) {
                try {
                    // Yedek kontrol: eski PlayerPrefs dosyası.
                    String eskiUnity = appCtx.getPackageName() + ".v2.playerprefs";
                    sticky = appCtx.getSharedPreferences(eskiUnity, Context.MODE_PRIVATE)
                            .contains("PrviPut");
                } catch (Throwable ignored) {}
            }
        }
        firstSession = (prior == 0) && !sticky;
        // Example: a stored 0 becomes 1, and a stored 4 becomes 5. apply() writes asynchronously.
        sessionCount = prior + 1;
        sessionStartMs = System.currentTimeMillis();
        prefs.edit().putInt("sessions", sessionCount).apply();
    }

    /** Kullanıcı uygulamayı ilk kez mi açıyor. */
    public static boolean isFirstSession() {
        return firstSession;
    }

    /** Kaçıncı oturum (1 = ilk). */
    public static int getSessionCount() {
        return sessionCount;
    }

    public static long getSessionStartMs() {
        return sessionStartMs;
    }

    /** Şu an arka planda mıyız? true ise uygulama kapalı/background'da. */
    public static boolean isInBackground() {
        // 0 is the marker for the foreground state, so any stored timestamp means backgrounded.
        return backgroundAtMs > 0;
    }

    /** Son tamamlanan background süresi (ms). Henüz background yaşanmadıysa 0. */
    public static long getLastBackgroundDurationMs() {
        return lastBackgroundDurationMs;
    }

    /** Arka plana düştüğü an. */
    public static void onBackground() {
        backgroundAtMs = System.currentTimeMillis();
        // Errors from the ad manager are swallowed, so lifecycle tracking never throws.
        try { GoogleAdManager.getInstance().noteAppBackground(); } catch (Throwable ignored) {}
    }

    /**
     * Foreground'a döndüğünde çağrılmalı.
     * Eğer arada {@value #NEW_SESSION_GAP_MS} ms'den fazla geçmişse
     * yeni oturum hesabını günceller.
     */
    public static void onForeground() {
        long bgAt = backgroundAtMs;
        // Read-and-clear: a second onForeground without an onBackground in between reports a gap
        // of 0 and cannot count the same gap twice.
        backgroundAtMs = 0;
        if (bgAt <= 0) {
            lastBackgroundDurationMs = 0;
            return;
        }
        long now = System.currentTimeMillis();
        lastBackgroundDurationMs = now - bgAt;
        // The comparison is >=, so exactly 1,800,000 ms away (30 × 60,000) starts a new session,
        // while 1,799,999 ms does not.
        if (lastBackgroundDurationMs >= NEW_SESSION_GAP_MS) {
            firstSession = false;
            sessionStartMs = now;
            sessionCount++;
            try {
                // Without init the in-memory count still rises but is not persisted.
                if (appCtx != null) {
                    appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .edit().putInt("sessions", sessionCount).apply();
                }
            } catch (Throwable ignored) {}
        }
    }
}
