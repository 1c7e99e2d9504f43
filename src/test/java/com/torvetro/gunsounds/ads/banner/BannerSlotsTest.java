/*
 * Drives the banner loaders directly on a bare Robolectric activity and, in the last test, through
 * the launched game's BannerManager. Load outcomes are steered by the static flags
 * StandInAdDialog.testNoFill and GoogleAdManager.levelPlayReady. The main looper is idled so that
 * posted load callbacks run. Because those flags are static, the @After method resets them, so one
 * test's setting does not reach the next.
 */
package com.torvetro.gunsounds.ads.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.libraries.ads.mobile.sdk.common.StandInAdDialog;
import com.torvetro.gunsounds.Game;
import com.torvetro.gunsounds.R;
import com.torvetro.gunsounds.UnityPlayerActivity;
import com.torvetro.gunsounds.ads.GoogleAdManager;
import com.torvetro.gunsounds.ads.model.BannerType;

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
        // The two lambdas are no-op callbacks; the test reads the loader's own state rather than
        // what the callbacks receive.
        AdmobBannerLoader loader = new AdmobBannerLoader(activity, (s, c, v) -> {}, (k, ok) -> {});
        loader.load(0, "unit", null);
        // destroy() runs before the looper is idled, so the load's answer can only arrive after
        // the loader is destroyed.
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
        // The first load runs with no fill, so it fails. The flag is cleared before the second
        // load so that one can fill.
        StandInAdDialog.testNoFill = true;
        loader.load(0, "unit");
        ShadowLooper.idleMainLooper();
        StandInAdDialog.testNoFill = false;
        loader.load(0, "unit");
        ShadowLooper.idleMainLooper();
        // Slot 0 being ready shows that the failed slot was not left blocked and that the second
        // load() really loaded.
        assertTrue(loader.isReady(0));
    }

    /** Switching from one LevelPlay slot to another leaves only the new banner in the container. */
    @Test
    public void levelPlaySwitchKeepsOneBanner() throws Exception {
        UnityPlayerActivity game = (UnityPlayerActivity) Game.launch();
        game.ShowBanner("bottom");
        Game.idle(16000);
        BannerManager banners = GoogleAdManager.getInstance().getBannerManager();
        // Points the next show at LevelPlay slot 1 before showing again.
        banners.preferNextShow(BannerManager.BannerStep.of(BannerType.LEVELPLAY, 1));
        banners.showBanner("bottom");
        Game.idle(100);
        ViewGroup container = game.findViewById(R.id.ironsource_banner_view);
        // One child means the earlier banner was taken out rather than left beside the new one.
        assertEquals(1, container.getChildCount());
        assertNotNull(Game.find(container, "LevelPlay banner\nYOUR_LEVELPLAY_BANNER_ID_2"));
    }
}
