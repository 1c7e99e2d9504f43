/*
 * Writes BAN_ENABLED=false to a temporary properties file and points the gunsounds.remoteconfig
 * property at it before launch. It then asks for a bottom banner and waits 16 s. The test expects
 * no LevelPlay banner in the bottom container.
 */
package com.torvetro.gunsounds;

import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Job 3: remote config's BAN_ENABLED=false keeps banners off. (A class of its own: the config starts once a process.) */
@RunWith(RobolectricTestRunner.class)
public class BannerSwitchTest {

    @After
    public void quit() {
        Game.quit();
        // Cleared so later tests in the same JVM do not read this file.
        System.clearProperty("gunsounds.remoteconfig");
    }

    @Test
    public void bannersOffFromRemoteConfig() throws Exception {
        File values = File.createTempFile("remote", ".properties");
        values.deleteOnExit();
        Files.writeString(values.toPath(), "BAN_ENABLED=false\n");
        System.setProperty("gunsounds.remoteconfig", values.getPath());
        UnityPlayerActivity game = (UnityPlayerActivity) Game.launch();
        game.ShowBanner("bottom");
        Game.idle(16000);
        assertNull(Game.find(game.findViewById(R.id.bottom_banner_container), "LevelPlay banner\nYOUR_LEVELPLAY_BANNER_ID_1"));
    }
}
