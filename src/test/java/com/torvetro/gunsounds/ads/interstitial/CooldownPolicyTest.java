package com.torvetro.gunsounds.ads.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvetro.gunsounds.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

import java.util.concurrent.TimeUnit;

/** The rule every interstitial rests on: a warmup after the session starts, a cooldown after each ad. */
@RunWith(RobolectricTestRunner.class)
public class CooldownPolicyTest {

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void warmupThenCooldownAfterEachAd() {
        Device.start();
        // The app's clock is Robolectric's (this class's System.currentTimeMillis is the real one).
        CooldownPolicy policy = new CooldownPolicy(ShadowSystem.currentTimeMillis(), 20_000, 30_000, 60_000);
        assertTrue(policy.isWarmupActive());
        idle(20_000);
        assertFalse(policy.isWarmupActive());
        assertEquals("no ad yet: allowed", 0, policy.msUntilAllowed());

        policy.setCooldownMode(CooldownPolicy.Mode.FIRST);
        policy.startCooldownNow();
        assertEquals(30_000, policy.msUntilAllowed());
        policy.setCooldownMode(null);
        assertEquals("null mode falls back to NEXT", 60_000, policy.msUntilAllowed());
        idle(60_000);
        assertEquals(0, policy.msUntilAllowed());
    }

    /** Extending counts from the cooldown's end or from now, whichever is later. */
    @Test
    public void extendFromTheLaterOfEndAndNow() {
        Device.start();
        CooldownPolicy policy = new CooldownPolicy(0, 0, 60_000, 60_000);
        policy.startCooldownNow();
        idle(10_000);
        policy.extendCooldown(30_000);
        assertEquals(80_000, policy.msUntilAllowed());
        idle(200_000);
        policy.extendCooldown(15_000);
        assertEquals(15_000, policy.msUntilAllowed());
    }
}
