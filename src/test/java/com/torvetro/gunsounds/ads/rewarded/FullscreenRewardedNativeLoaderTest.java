package com.torvetro.gunsounds.ads.rewarded;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The native rewarded ads per index, as the native rewarded provider loads them. */
@RunWith(RobolectricTestRunner.class)
public class FullscreenRewardedNativeLoaderTest {

    /** After bumpGen, the answer to the older request is dropped and the newer request's ad is kept. */
    @Test
    public void bumpGenKeepsTheNewerRequestsAd() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FullscreenRewardedNativeLoader loader = new FullscreenRewardedNativeLoader(host, null);
        List<String> loaded = new ArrayList<>();
        loader.setAdDisplayListener(new FullscreenRewardedNativeLoader.AdDisplayListener() {
            @Override public void onAdLoaded(String unitId, int index) { loaded.add(unitId); }
            @Override public void onAdDisplayed(String unitId) { }
            @Override public void onAdClosed(String unitId) { }
        });
        loader.loadAdByIndex(0, "old-unit");
        loader.bumpGen();
        loader.loadAdByIndex(0, "new-unit");
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("new-unit"), loaded);
    }
}
