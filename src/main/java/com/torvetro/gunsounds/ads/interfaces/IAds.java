package com.torvetro.gunsounds.ads.interfaces;

/**
 * Ad lifecycle callbacks. Only onNoFullscreenToShow has a default, so implementers must supply
 * every other method.
 */
public interface IAds {

    void onVideoRewarded();

    void onAudioAdShowed();


    void onAudioAdClosed();

    /** Старт нативного интеркала */
    void onNativeInterstitialOpen();

    /** Закрытие нативного интеркала */
    void onNativeInterstitialClose();

    /** Открытие кросс-промо активити */
    void onCrossPromoOpen();

    /** Закрытие кросс-промо активити (любое) */
    void onCrossPromoClose();

    void onCloseBannerClicked();

    /** Вызвать, когда нет/не доступен фулскрин баннера для показа */
    default void onNoFullscreenToShow() {

    }
}
