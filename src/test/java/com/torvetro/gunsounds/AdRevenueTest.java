package com.torvetro.gunsounds;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Job 18: what a paid ad reports to Firebase and GameAnalytics. */
@RunWith(RobolectricTestRunner.class)
public class AdRevenueTest {

    @After
    public void quit() {
        Game.quit();
    }

    /** The Firebase ad_impression event of the given ad format, or "" when none was logged. */
    private static String impression(String format) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics"))
            if (item.msg.startsWith("event ad_impression {") && item.msg.contains("ad_format=" + format)) return item.msg;
        return "";
    }

    /** The stand-ins pay 0.001 USD per ad (LevelPlay in dollars, AdMob in micros): each paid ad logs a Firebase
     * ad_impression with the value and currency; the interstitial also logs GameAnalytics' revenue design event. */
    @Test
    public void paidAdsReportValueAndCurrency() throws Exception {
        UnityPlayerActivity game = (UnityPlayerActivity) Game.launch(); // the cold-start app-open ad (AdMob) shows
        Game.idle(15_000);
        game.Eclipse_Reklame("level");
        Game.idle(3_000);
        assertTrue(Game.tap(game, "Close"));

        String interstitial = impression("INTERSTITIAL");
        assertTrue(interstitial, interstitial.contains("value=0.001") && interstitial.contains("currency=USD"));
        String appOpen = impression("APP_OPEN");
        assertTrue(appOpen, appOpen.contains("value=0.001") && appOpen.contains("currency=USD"));
        boolean ga = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameAnalytics"))
            ga |= item.msg.equals("design event RevenueInt1:USD0.001");
        assertTrue("GameAnalytics revenue event", ga);
    }
}
