/*
 * Checks the weekly and daily reminder alarms under Robolectric. After launch, the shadow
 * AlarmManager is filtered down to alarms that broadcast to NotifReceiver2. Their interval,
 * immutability and trigger time are checked, and then one is fired by sending its PendingIntent,
 * so the notification it posts can be inspected. The notifPosition value in RATE_MANAGER_DATA is
 * rewritten before each firing to pick the layout. Game.quit runs after each test to end what
 * launch started.
 */
package com.torvetro.gunsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 11: reminder notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void quit() {
        Game.quit();
    }

    /** Alarms whose PendingIntent is a broadcast to NotifReceiver2. */
    private List<ScheduledAlarm> reminders() {
        List<ScheduledAlarm> out = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // An alarm set without a PendingIntent has a null operation and is skipped. The
            // class-name match keeps only broadcasts aimed at NotifReceiver2, so alarms for other
            // components are not counted.
            if (a.operation != null && shadowOf(a.operation).isBroadcast()
                    && NotifReceiver2.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) out.add(a);
        }
        return out;
    }

    /** On start two weekly alarms are set and a layout position is stored. When an alarm fires (its
     * broadcast reaches the manifest's receiver), each layout (0, 1, 2) posts a notification that opens the game
     * with one of the three texts. */
    @Test
    public void weeklyAlarmsPostANotificationThatOpensTheGame() throws Exception {
        Game.launch();
        Game.idle(7000);
        List<ScheduledAlarm> weekly = reminders();
        assertEquals(2, weekly.size());
        long now = System.currentTimeMillis();
        for (ScheduledAlarm a : weekly) {
            // INTERVAL_DAY * 7 is 604,800,000 ms, exactly one week.
            assertEquals(AlarmManager.INTERVAL_DAY * 7, a.interval);
            assertTrue("Android 12+ needs FLAG_IMMUTABLE", shadowOf(a.operation).isImmutable());
            // The upper bound is nine days, not seven, which leaves slack past one week: a trigger
            // five days ahead passes, and one already in the past fails.
            assertTrue("ahead, within about a week", a.triggerAtTime > now && a.triggerAtTime < now + AlarmManager.INTERVAL_DAY * 9);
        }
        // The default of -1 is returned when the key is absent, so a missing position fails the 0
        // to 2 range check.
        int stored = app.getSharedPreferences("RATE_MANAGER_DATA", 0).getInt("notifPosition", -1);
        assertTrue("position " + stored, stored >= 0 && stored <= 2);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = Arrays.asList(app.getString(R.string.not1), app.getString(R.string.not2), app.getString(R.string.not3));
        for (int position = 0; position <= 2; position++) {
            // commit() writes at once, so the receiver reads this position when the alarm is fired
            // just after.
            app.getSharedPreferences("RATE_MANAGER_DATA", 0).edit().putInt("notifPosition", position).commit();
            // Clearing first makes the size check count only the notification this firing posts.
            nm.cancelAll();
            weekly.get(0).operation.send();
            Game.idle(10);
            assertEquals("layout " + position, 1, shadowOf(nm).getAllNotifications().size());
            Notification n = shadowOf(nm).getAllNotifications().get(0);
            // Only membership among the three texts is checked, not which text each layout uses.
            assertTrue(texts.contains(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
            assertTrue(shadowOf(n.contentIntent).isActivity());
            assertEquals(UnityPlayerActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }

    /** The daily reward reminder asked for twice is one alarm, not two. */
    @Test
    public void dailyRewardAlarmIsSetOnce() throws Exception {
        UnityPlayerActivity game = (UnityPlayerActivity) Game.launch();
        game.SetDailyRewardNotif("x");
        game.SetDailyRewardNotif("x");
        int daily = 0;
        for (ScheduledAlarm a : reminders()) {
            // Interval 0 marks a one-shot alarm, which separates the daily reward alarm from the
            // two weekly repeating ones.
            if (a.interval == 0) daily++;
            assertTrue("Android 12+ needs FLAG_IMMUTABLE", shadowOf(a.operation).isImmutable());
        }
        assertEquals(1, daily);
    }
}
