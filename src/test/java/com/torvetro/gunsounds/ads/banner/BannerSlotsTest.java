package com.torvetro.gunsounds.ads.banner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.libraries.ads.mobile.sdk.common.StandInAdDialog;
import com.torvetro.gunsounds.Game;
import com.torvetro.gunsounds.ads.GoogleAdManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 3: the banner slots the loaders keep and the container shows. */
@RunWith(RobolectricTestRunner.class)
public class BannerSlotsTest {

    @After
    public void quit() {
        Game.quit();
        StandInAdDialog.testNoFill = false;
        GoogleAdManager.levelPlayReady = false;
    }

    /** An AdMob banner that loads after its loader was destroyed leaves no slot ready. */
    @Test
    public void admobLoadEndingAfterDestroyIsDropped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdmobBannerLoader loader = new AdmobBannerLoader(activity, (s, c, v) -> {}, (k, ok) -> {});
        loader.load(0, "unit", null);
        loader.destroy();
        ShadowLooper.idleMainLooper();
        assertFalse(loader.hasAnyReady());
    }

    /** A LevelPlay slot whose load failed loads again on the next request. */
    @Test
    public void levelPlaySlotRetriesAfterAFailedLoad() {
        GoogleAdManager.levelPlayReady = true;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LevelPlayBannerLoader loader = new LevelPlayBannerLoader(activity, (s, c, v) -> {}, (k, ok) -> {});
        StandInAdDialog.testNoFill = true;
        loader.load(0, "unit");
        ShadowLooper.idleMainLooper();
        StandInAdDialog.testNoFill = false;
        loader.load(0, "unit");
        ShadowLooper.idleMainLooper();
        assertTrue(loader.isReady(0));
    }
}
