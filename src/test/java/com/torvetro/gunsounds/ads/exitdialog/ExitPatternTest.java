package com.torvetro.gunsounds.ads.exitdialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torvetro.gunsounds.Game;
import com.torvetro.gunsounds.R;
import com.torvetro.gunsounds.ads.AdIds;
import com.torvetro.gunsounds.ads.AdUnitsProvider;
import com.torvetro.gunsounds.ads.model.ExitType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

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

    /** Ids updated with a forced reload to fewer banners while the first loads are on their way: their late
     * answers don't break the main thread, and the exit shows the new list's banner. */
    @Test
    public void reloadToFewerBannersWhileLoading() throws Exception {
        Activity game = Game.launch();
        ExitAdsManager exit = new ExitAdsManager(game);
        exit.init(exitBanners("old-0", "old-1"));
        // Runs just after the delayed preload has asked for both banners, before their answers arrive.
        new Handler(Looper.getMainLooper()).postDelayed(() -> exit.updateIds(exitBanners("new-0"), true), 1200);
        Game.idle(3000);

        exit.setPattern(Arrays.asList(ExitAdsManager.ExitStep.of(ExitType.BANNER, 0)));
        exit.showExit();
        assertNotNull(Game.find(Game.topWindow(game), "AdMob banner\nnew-0"));
    }

    private static AdIds exitBanners(String... ids) {
        return new AdIds(null, null, null, null, null, null, null, null, null, null, null, Arrays.asList(ids));
    }
}
