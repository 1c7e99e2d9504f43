package com.torvetro.gunsounds.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EvTest {

    /** The events a stand-in SDK wrote to the log. */
    private static List<String> events(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) if (item.msg.contains("event ")) out.add(item.msg);
        return out;
    }

    /** Job 14: each event goes to Firebase at once; GA events wait until GA is ready, then replay in order. */
    @Test
    public void eventsReachFirebaseAndGaInOrder() throws Exception {
        // A fresh process: Ev's GA-ready flag is static and outlives one test in this JVM.
        Field ready = Ev.class.getDeclaredField("gaReady");
        ready.setAccessible(true);
        ready.setBoolean(null, false);
        Context ctx = RuntimeEnvironment.getApplication();

        Ev.log(ctx, "Fire Shot!", "AK-47");
        Ev.log(ctx, "Reload", "AK-47");
        assertEquals(Arrays.asList("event Fire_Shot {MostUsedWeapons=AK-47}",
                "event Reload {MostUsedWeapons=AK-47}"), events("FirebaseAnalytics"));
        assertEquals("GA not ready: queued", 0, events("GameAnalytics").size());

        Ev.onGaInitialized(ctx);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("replayed in order", Arrays.asList("design event Fire Shot!:AK-47",
                "design event Reload:AK-47"), events("GameAnalytics"));
        Ev.log(ctx, "Zoom", "AWP");
        assertEquals("sent at once when ready", "design event Zoom:AWP", events("GameAnalytics").get(2));
    }

    /** Job 14 rule: names are made legal for each SDK (Firebase: starts with a letter; GA: ':' only separates). */
    @Test
    public void namesAreMadeLegal() {
        assertEquals("e_9mm_Ammo", Ev.fbName("9mm Ammo!"));
        assertEquals(40, Ev.fbName("1" + "a".repeat(50)).length());
        assertEquals("Kill_ 2_under5pct", Ev.gaPart("Kill: 2:<5%"));
    }
}
