package com.torvetro.gunsounds.ads.utils;

public class Constants {
    public static final String PREFS = "app_prefs";
    /**
     * Public mutable static shared across the process. It is not persisted, so it resets when the
     * process restarts.
     */
    public static boolean onResumeFlag = false;  // La pref de “que el anuncio no finalizó correctamente”
}
