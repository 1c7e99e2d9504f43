package com.torvetro.gunsounds.ads.remoteconfig;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    private static final String SOURCE = "gunsounds.remoteconfig";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<Boolean> banner = new ArrayList<>();
    private final List<Boolean> inter = new ArrayList<>();

    /** A fresh process: the once-per-process init flags are static and outlive one test in this JVM. */
    @Before
    public void freshProcess() throws Exception {
        for (Class<?> c : Arrays.asList(RemoteBannerConfig.class, RemoteInterstitialConfig.class)) {
            Field f = c.getDeclaredField("inited");
            f.setAccessible(true);
            ((AtomicBoolean) f.get(null)).set(false);
        }
    }

    @After
    public void clearSource() {
        System.clearProperty(SOURCE);
    }

    /** App start in UnityPlayerActivity's order; each listener records the value it sees per update. */
    private void start() {
        RemoteInterstitialConfig.init(ctx, "test", () -> inter.add(RemoteInterstitialConfig.isShowFirstSession()));
        RemoteBannerConfig.init(ctx, "test", () -> banner.add(RemoteBannerConfig.isBannersEnabled()));
        ShadowLooper.idleMainLooper();
    }

    /** Job 15: the xml defaults apply first, then fetched values replace them; listeners hear both. */
    @Test
    public void fetchedValuesReplaceDefaults() throws Exception {
        File src = File.createTempFile("remote", ".properties");
        src.deleteOnExit();
        Files.writeString(src.toPath(), "BAN_ENABLED=false\nINT_SHOW_FIRST_SESSION=false\n");
        System.setProperty(SOURCE, src.getPath());
        long banV = RemoteBannerConfig.getVersion(), intV = RemoteInterstitialConfig.getVersion();

        start();
        assertEquals("defaults, then fetched", Arrays.asList(true, false), inter);
        // The banner starts after the interstitial's fetch has activated, so only its end value is fixed.
        assertEquals(false, banner.get(1));
        assertEquals(banV + 2, RemoteBannerConfig.getVersion());
        assertEquals(intV + 2, RemoteInterstitialConfig.getVersion());
    }

    /** Job 15 error path: with no source the fetch fails and the xml defaults stay. */
    @Test
    public void failedFetchKeepsDefaults() {
        start();
        assertEquals(Arrays.asList(true, true), banner);
        assertEquals(Arrays.asList(true, true), inter);
    }
}
