package com.torvetro.gunsounds.ads.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HomeKeyReceiverTest {

    private final HomeKeyReceiver receiver = new HomeKeyReceiver();

    private void send(String reason) {
        Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason);
        receiver.onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    /** Job 17: one home press sets the flag once; a repeat within the debounce window is dropped. */
    @Test
    public void homeKeySetsFlagOncePerPress() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        Constants.onResumeFlag = false;
        send("recentapps");
        assertFalse(Constants.onResumeFlag);

        send("homekey");
        assertTrue(Constants.onResumeFlag);

        Constants.onResumeFlag = false;
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        send("homekey");
        assertFalse("a second broadcast of the same press is dropped", Constants.onResumeFlag);

        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        send("homekey");
        assertTrue("a later press counts again", Constants.onResumeFlag);
    }
}
