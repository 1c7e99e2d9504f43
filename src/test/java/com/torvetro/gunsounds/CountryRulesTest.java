package com.torvetro.gunsounds;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Job 20: the country rules as the app applies them while it runs. */
@RunWith(RobolectricTestRunner.class)
public class CountryRulesTest {

    @After
    public void quit() {
        Game.quit();
    }

    /** With a Russian SIM: no app-open ad, no AdMob or native interstitial requested or shown; LevelPlay still shows. */
    @Test
    public void ruGetsNoAdmobInterstitialsAndNoAppOpen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("ru");
        UnityPlayerActivity game = (UnityPlayerActivity) Game.launch();
        assertNull("no app-open ad on cold start", ShadowDialog.getLatestDialog());

        Game.idle(15_000); // the load gate opens: every allowed ad loads
        game.Eclipse_Reklame("level");
        Game.idle(3_000);
        assertNotNull(Game.find(Game.topWindow(game), "Interstitial ad\nYOUR_LEVELPLAY_INTERSTITIAL_ID_1"));
        Game.tap(game, "Close");

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.tag + ": " + item.msg,
                    item.msg.matches("(?s).*YOUR_(ADMOB_INTERSTITIAL|ADMOB_NATIVE_INTERSTITIAL|APP_OPEN_AD_UNIT)_ID.*"));
        }
    }
}
