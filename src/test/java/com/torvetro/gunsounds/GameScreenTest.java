package com.torvetro.gunsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.torvetro.gunsounds.ads.GoogleAdManager;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's jobs as the launcher starts it and the game calls it. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

    @After
    public void quit() {
        Game.quit();
    }

    /** Job 1: launcher → consent → Mobile Ads → the game screen with the Unity view; the game hears its language. */
    @Test
    public void launchOpensGameWithItsLanguage() throws Exception {
        Activity game = Game.launch();
        assertTrue(game instanceof UnityPlayerActivity);
        assertTrue(UserMessagingPlatform.getConsentInformation(game).getConsentStatus()
                == ConsentInformation.ConsentStatus.NOT_REQUIRED);
        assertNotNull("Mobile Ads initialised", MobileAds.getContext());
        assertTrue(((ViewGroup) game.findViewById(R.id.for_unity)).getChildAt(0) instanceof UnityPlayer);
        assertEquals("_LNG.SetLanguage(local_en)", Game.heard().get(0));
    }

    /** Job 3: a banner shows once the 10 s load gate opens, and hides on HideBanner. */
    @Test
    public void bannerShowsAfterTheGateAndHides() throws Exception {
        UnityPlayerActivity game = (UnityPlayerActivity) Game.launch();
        View container = game.findViewById(R.id.bottom_banner_container);
        game.ShowBanner("bottom");
        Game.idle(1000);
        assertFalse(container.isShown());
        Game.idle(15000);
        assertTrue(container.isShown());
        assertNotNull(Game.find(container, "LevelPlay banner\nYOUR_LEVELPLAY_BANNER_ID_1"));
        game.HideBanner("x");
        Game.idle(100);
        assertNull(Game.find(container, "LevelPlay banner\nYOUR_LEVELPLAY_BANNER_ID_1"));
    }

    /** Job 4: the overlay fades in with the game paused, an interstitial shows; closed, the game resumes;
     * the cooldown holds back the next one. */
    @Test
    public void interstitialAtABreak() throws Exception {
        UnityPlayerActivity game = (UnityPlayerActivity) Game.launch();
        Game.idle(15000);
        game.Eclipse_Reklame("level");
        Game.idle(10);
        assertTrue(game.layout_fadeInOut.isShown());
        assertNotNull(Game.find(game.mUnityPlayer, "Game (Unity stand-in) - paused"));
        Game.idle(3000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Game.tap(game, "Close"));
        Game.idle(2000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(Game.find(game.mUnityPlayer, "Game (Unity stand-in)"));
        assertFalse(game.layout_fadeInOut.isShown());

        ShadowDialog.reset();
        game.Eclipse_Reklame("level");
        Game.idle(4000);
        assertTrue("cooldown", ShadowDialog.getLatestDialog() == null);
    }

    /** Job 4, start form: the caller hears the close only once the ad is closed, however long it is watched. */
    @Test
    public void startInterstitialReportsTheCloseNotTheTimer() throws Exception {
        Activity game = Game.launch();
        Game.tap(game, "Close");
        Game.idle(61_000); // past the app-open ad's 60 s chain block
        boolean[] closed = {false};
        GoogleAdManager.getInstance().showInterstitialStartWithCallbacks(true, null, () -> closed[0] = true);
        Game.idle(10_000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse("the ad is still on screen", closed[0]);
        assertTrue(Game.tap(game, "Close"));
        assertTrue(closed[0]);
    }

    /** Job 5: the loader shows; Continue shows an interstitial and the game continues once it is closed. */
    @Test
    public void continueAfterALevel() throws Exception {
        UnityPlayerActivity game = (UnityPlayerActivity) Game.launch();
        Game.idle(15000);
        game.prikaziContinue("x");
        Game.idle(600);
        assertTrue(game.findViewById(R.id.loader_view).isShown());
        assertTrue(Game.tap(game, "Continue"));
        Game.idle(3000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(Game.heard().contains("Main Camera.nastaviContinueIzAS(ok)"));
        Game.tap(game, "Close");
        assertTrue(Game.heard().contains("Main Camera.nastaviContinueIzAS(ok)"));
    }

    /** Job 8: before the exit ad loads, the no-ad exit dialog: stay keeps the game, quit ends it. */
    @Test
    public void exitWithoutAnAd() throws Exception {
        UnityPlayerActivity game = (UnityPlayerActivity) Game.launch();
        game.show_custom_exit("x");
        Game.idle(100);
        assertTrue(Game.tap(game, "Stay"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(game.isFinishing());
        game.show_custom_exit("x");
        Game.idle(100);
        assertTrue(Game.tap(game, "Quit"));
        assertTrue(game.isFinishing());
    }

    /** Job 8: once loaded, the native exit ad shows on exit and back closes it. (Its Exit button ends the
     * process with System.exit, so no test presses it.) */
    @Test
    public void nativeExitAdClosesOnBack() throws Exception {
        UnityPlayerActivity game = (UnityPlayerActivity) Game.launch();
        Game.idle(15000);
        game.show_custom_exit("x");
        Game.idle(100);
        View exitAd = game.findViewById(R.id.native_exit_dialog);
        assertTrue(exitAd.isShown());
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Game.idle(100);
        assertFalse(exitAd.isShown());
        assertFalse(game.isFinishing());
    }

    /** Job 9: in a qualifying session exit asks for a rating: yes, yes → Play's in-app review; no → feedback,
     * where an empty text sends nothing. */
    @Test
    public void rateTheApp() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("RATE_MANAGER_DATA", 0).edit().putInt("sessionCount", 1).commit();
        UnityPlayerActivity game = (UnityPlayerActivity) Game.launch();
        game.show_custom_exit("x");
        assertTrue(Game.tap(game, "btn_yes"));
        assertTrue(Game.tap(game, "btn_yes"));
        Game.idle(100);
        assertFalse(org.robolectric.shadows.ShadowLog.getLogsForTag("PlayReview").isEmpty());

        game.rateManager.showReviewDialog();
        assertTrue(Game.tap(game, "btn_no"));
        assertTrue(Game.tap(game, "btn_send"));
        assertTrue("empty feedback keeps the form", ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf(game).getNextStartedActivity() == null);
        ((android.widget.EditText) Game.find(Game.topWindow(game), "feedback_text")).setText("More guns");
        assertTrue(Game.tap(game, "btn_send"));
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString().startsWith("mailto:"));
    }
}
