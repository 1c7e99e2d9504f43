package com.torvetro.gunsounds;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.libraries.ads.mobile.sdk.common.StandInAdDialog;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Rewarded video and rewarded interstitial, as the game asks for them and hears back. */
@RunWith(RobolectricTestRunner.class)
public class RewardedTest {

    @After
    public void quit() {
        Game.quit();
        StandInAdDialog.testNoFill = false;
        LevelPlayRewardedAd.testRewardAfterClose = false;
    }

    /** ShowRewardVide0 skips 2 calls in 100 at random: the game asks again until the ad is up. */
    private static void watch(Runnable show, UnityPlayerActivity game) {
        for (int i = 0; i < 5 && Game.find(Game.topWindow(game), "Close") == null; i++) {
            show.run();
            Game.idle(100);
        }
        assertTrue(Game.tap(game, "Close"));
    }

    /** Jobs 6 and 7: the game hears that a rewarded ad is ready, then, after watching, the message of the call
     * that showed it. */
    @Test
    public void readyThenRewarded() throws Exception {
        UnityPlayerActivity game = (UnityPlayerActivity) Game.launch();
        Game.idle(15000); // the load gate
        Game.tap(game, "Close"); // the cold-start app-open ad
        game.ImaLiVideoReward("x");
        assertTrue(Game.heard().contains("MenuHolder.IzAS_statusRewardVideo(ima)"));
        watch(() -> game.ShowRewardVide0("x"), game);
        assertTrue(Game.heard().contains("MenuHolder.IzAS_OdgledaoVideo(ima)"));

        Game.idle(1000);
        game.ImaLiInterRewarded("x");
        assertTrue(Game.heard().contains("MenuHolder.IzAS_statusRewardInt(ima)"));
        watch(() -> game.showRewardedInterstitial("x"), game);
        assertTrue(Game.heard().contains("MenuHolder.IzAS_OdgledaoInter(ima)"));
    }

    /** The network may send the reward after the close: the game still hears that the video was watched. */
    @Test
    public void rewardAfterCloseStillCounts() throws Exception {
        LevelPlayRewardedAd.testRewardAfterClose = true;
        UnityPlayerActivity game = (UnityPlayerActivity) Game.launch();
        Game.idle(15000);
        Game.tap(game, "Close"); // the cold-start app-open ad
        watch(() -> game.ShowRewardVide0("x"), game);
        assertTrue("rewarded after the close", Game.heard().contains("MenuHolder.IzAS_OdgledaoVideo(ima)"));
    }

    /** With nothing loaded the game hears no "ready", and a show asks nothing of it. */
    @Test
    public void nothingReadyNothingHeard() throws Exception {
        StandInAdDialog.testNoFill = true;
        UnityPlayerActivity game = (UnityPlayerActivity) Game.launch();
        Game.idle(15000);
        game.ImaLiVideoReward("x");
        game.ImaLiInterRewarded("x");
        game.ShowRewardVide0("x");
        Game.idle(1000);
        assertFalse(Game.heard().toString().contains("MenuHolder"));
        assertTrue(ShadowDialog.getLatestDialog() == null);
    }
}
