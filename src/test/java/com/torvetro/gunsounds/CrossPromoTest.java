package com.torvetro.gunsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.libraries.ads.mobile.sdk.common.StandInAdDialog;
import com.torvetro.gunsounds.ads.crosspromo.CrossPromoInterstitialManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 16: the cross-promo interstitial when no ad fills. */
@RunWith(RobolectricTestRunner.class)
public class CrossPromoTest {

    @After
    public void quit() {
        Game.quit();
        StandInAdDialog.testNoFill = false;
    }

    /** No network fills: past cross-promo's 3-minute session gate, a break shows the house ad for the first app
     * of res/xml/cross_promo's interstitial set (not installed), and its button opens that app's store page and
     * closes the ad. */
    @Test
    public void houseAdOpensItsStorePage() throws Exception {
        StandInAdDialog.testNoFill = true;
        UnityPlayerActivity game = (UnityPlayerActivity) Game.launch();
        Game.idle(181_000);
        game.Eclipse_Reklame("level");
        Game.idle(3000);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TextView button = (TextView) Game.find(Game.topWindow(game), "cross_button");
        assertEquals(game.getString(R.string.download_now), button.getText().toString());
        assertTrue(Game.tap(game, "cross_button"));
        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.torvetro.example1", store.getDataString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A house ad shown while another is up replaces it, and its X still closes it once the old one's dismissal
     * has been delivered. */
    @Test
    public void replacingHouseAdStillCloses() throws Exception {
        UnityPlayerActivity game = (UnityPlayerActivity) Game.launch();
        CrossPromoInterstitialManager cross = new CrossPromoInterstitialManager(game)
                .withConfig(R.xml.cross_promo).withLayout(R.layout.dialog_cross_promo).load();
        assertTrue(cross.showNext());
        assertTrue(cross.showNext());
        Game.idle(100);

        assertTrue(Game.tap(game, "close_x"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
