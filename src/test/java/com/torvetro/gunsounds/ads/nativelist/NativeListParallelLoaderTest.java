package com.torvetro.gunsounds.ads.nativelist;

import static org.junit.Assert.assertEquals;

import com.torvetro.gunsounds.Game;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native list's preload: its slots load side by side. */
@RunWith(RobolectricTestRunner.class)
public class NativeListParallelLoaderTest {

    @After
    public void quit() {
        Game.quit();
    }

    /** init() loads all four slots with the list's ad unit. */
    @Test
    public void initLoadsEverySlot() throws Exception {
        NativeListParallelLoader list = new NativeListParallelLoader(Game.launch(), "native-list");
        list.init();
        Game.idle(1000);
        assertEquals(4, list.getNativeAdsList().size());
    }
}
