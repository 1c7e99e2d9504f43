package com.torvetro.gunsounds.ads.interstitial;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The native interstitial's ads per index, as the interstitial provider loads and shows them. */
@RunWith(RobolectricTestRunner.class)
public class FullscreenNativeInterstitialLoaderTest {

    /** The next ad, loaded while one is on screen, is still there once the shown one closes. */
    @Test
    public void preloadWhileShownSurvivesTheClose() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FullscreenNativeInterstitialLoader loader = new FullscreenNativeInterstitialLoader(host, null);
        loader.loadAdByIndex(0, "native-unit");
        ShadowLooper.idleMainLooper();
        assertTrue(loader.showByIndex(0));
        loader.loadAdByIndex(0, "native-unit");
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue("the preloaded ad is kept", loader.hasLoadedIndex(0));
    }
}
