package com.torvetro.gunsounds.ads.exitdialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torvetro.gunsounds.Game;
import com.torvetro.gunsounds.R;
import com.torvetro.gunsounds.ads.AdUnitsProvider;
import com.torvetro.gunsounds.ads.model.ExitType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

import java.util.Arrays;

/** The exit pattern: steps in order, a step that can't show is passed over, the first that can wins. */
@RunWith(RobolectricTestRunner.class)
public class ExitPatternTest {

    @After
    public void quit() {
        Game.quit();
    }

    @Test
    public void firstStepThatCanShowWins() throws Exception {
        Activity game = Game.launch();
        ExitAdsManager exit = new ExitAdsManager(game);
        exit.init(AdUnitsProvider.getIds());
        Game.idle(1000);

        // The app has no exit banner unit, so BANNER steps are passed over.
        exit.setPattern(Arrays.asList(ExitAdsManager.ExitStep.of(ExitType.BANNER, 0),
                ExitAdsManager.ExitStep.any(ExitType.NOAD), ExitAdsManager.ExitStep.any(ExitType.NATIVE)));
        exit.showExit();
        assertNotNull(Game.find(Game.topWindow(game), "Stay"));
        assertTrue(Game.tap(game, "Stay"));

        exit.setPattern(Arrays.asList(ExitAdsManager.ExitStep.of(ExitType.BANNER, 0),
                ExitAdsManager.ExitStep.any(ExitType.NATIVE), ExitAdsManager.ExitStep.any(ExitType.NOAD)));
        exit.showExit();
        assertTrue(game.findViewById(R.id.native_exit_dialog).isShown());
    }
}
