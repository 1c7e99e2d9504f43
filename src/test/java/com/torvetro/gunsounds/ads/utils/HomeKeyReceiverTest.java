/*
 * Sends ACTION_CLOSE_SYSTEM_DIALOGS broadcasts with different reason extras and checks
 * Constants.onResumeFlag. Only "homekey" sets it, a repeat 100 ms later is ignored, and one more
 * than a second later counts again.
 */
package com.torvetro.gunsounds.ads.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HomeKeyReceiverTest {

    /** The system's broadcast, delivered to the receiver that AppClass registers. */
    private static void press(String reason) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        ShadowLooper.idleMainLooper();
    }

    /** Job 17: one home press sets the flag once; a repeat within the debounce window is dropped. */
    @Test
    public void homeKeySetsFlagOncePerPress() {
        // Advances the clock 5 s first, so no earlier press falls inside the debounce window.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Constants.onResumeFlag = false;
        press("recentapps");
        assertFalse(Constants.onResumeFlag);

        press("homekey");
        assertTrue(Constants.onResumeFlag);

        Constants.onResumeFlag = false;
        // Only 100 ms after the previous press, so the next press is still inside the window.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        press("homekey");
        assertFalse("a second broadcast of the same press is dropped", Constants.onResumeFlag);

        // With the earlier 100 ms, 1.1 s have now passed, which is outside the window.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        press("homekey");
        assertTrue("a later press counts again", Constants.onResumeFlag);
    }
}
