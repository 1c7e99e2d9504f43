package com.torvetro.gunsounds;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.torvetro.gunsounds.ads.GoogleAdManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Job 2: consent that allows no ads. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    @After
    public void quit() {
        Game.quit();
        UserMessagingPlatform.testUpdateError = null;
    }

    /** The consent update fails: the game still opens, and past the 10 s load gate no ad loads or shows,
     * neither the banner the game asks for nor an interstitial at a break. */
    @Test
    public void failedConsentOpensTheGameWithoutAds() throws Exception {
        UserMessagingPlatform.testUpdateError = new FormError(0, "test: consent update failed");
        UnityPlayerActivity game = (UnityPlayerActivity) Game.launch();
        assertTrue(GoogleAdManager.noConsent);
        assertNoAds(game);
    }

    /** A fresh process whose stored consent allows no ads, the game opened from the reminder (no splash):
     * no ad loads or shows, the cold-start app-open ad included. */
    @Test
    public void reminderOpensTheGameWithoutAdsWhenStoredConsentAllowsNone() throws Exception {
        GoogleAdManager.noConsent = false; // as in a fresh process
        RuntimeEnvironment.getApplication().getSharedPreferences(UserMessagingPlatform.PREFS, 0).edit()
                .putInt(UserMessagingPlatform.KEY_STATUS, ConsentInformation.ConsentStatus.REQUIRED).commit();
        assertNoAds((UnityPlayerActivity) Game.fromReminder());
    }

    private static void assertNoAds(UnityPlayerActivity game) {
        assertNull("no app-open ad", ShadowDialog.getLatestDialog());
        game.ShowBanner("bottom");
        Game.idle(15000);
        game.Eclipse_Reklame("level");
        Game.idle(4000);
        game.ShowBanner("bottom");
        Game.idle(2000);

        View container = game.findViewById(R.id.bottom_banner_container);
        assertFalse("no banner", container.isShown());
        assertNull("no full-screen ad", ShadowDialog.getLatestDialog());
        assertFalse("no interstitial loaded", GoogleAdManager.getInstance().isInterstitialAdAvailable());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            assertFalse(item.msg, item.msg.startsWith("event ad_impression"));
        }
    }
}
