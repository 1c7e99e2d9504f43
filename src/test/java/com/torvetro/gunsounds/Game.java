package com.torvetro.gunsounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts the app as the launcher does and plays the game's part: shared by the start command and the tests. */
public final class Game {

    /** App statics (the ad manager's singleton) outlive a test: quit() destroys the screen as Android would. */
    private static ActivityController<? extends Activity> current;

    private Game() {}

    /** Sends the manifest's MAIN/LAUNCHER intent and follows the splash into the screen it opens. */
    public static Activity launch() throws ClassNotFoundException {
        Device.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        launch.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name);
        Activity splash = Robolectric.buildActivity(Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();
        idle(5000);
        return open(shadowOf(splash).getNextStartedActivity());
    }

    /** Opens the screen an intent names, as Android does when the splash or a notification starts it. */
    public static Activity open(Intent next) throws ClassNotFoundException {
        current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup();
        ShadowLooper.idleMainLooper();
        return current.get();
    }

    /** A fresh process opened from the reminder: its alarm fires (an earlier run stored the layout) and the user
     * taps the notification. */
    public static Activity fromReminder() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("RATE_MANAGER_DATA", 0).edit().putInt("notifPosition", 2).commit();
        Device.start();
        new NotifReceiver2().onReceive(app, new Intent());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return open(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent());
    }

    /** Leaves the way Android does (leave hint, pause, stop), stays away, comes back (restart, start, resume). */
    public static void leaveAndReturn(Activity game, long awayMs) {
        Instrumentation android = ShadowInstrumentation.getInstrumentation();
        android.callActivityOnUserLeaving(game);
        android.callActivityOnPause(game);
        android.callActivityOnStop(game);
        idle(awayMs);
        ShadowDialog.reset();
        android.callActivityOnRestart(game);
        android.callActivityOnStart(game);
        android.callActivityOnResume(game);
        idle(100);
    }

    /** The user answers the last permission dialog (allow grants what it asked for); the answer comes back the way
     * the system sends it, which also lets the activity ask again. */
    public static void answerPermission(Activity game, boolean allow) {
        ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] answers = new int[asked.requestedPermissions.length];
        Arrays.fill(answers, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, answers);
        shadowOf(game).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, answer);
    }

    public static void quit() {
        if (current != null) current.pause().stop().destroy();
        current = null;
    }

    public static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** What the game heard through UnitySendMessage, oldest first. */
    public static List<String> heard() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) out.add(item.msg);
        return out;
    }

    /** The shown dialog's window when one is up, else the activity's. */
    public static View topWindow(Activity game) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : game.getWindow().getDecorView();
    }

    /** Taps the first visible view, in the top window, whose text or id name is the given word. */
    public static boolean tap(Activity game, String word) {
        boolean tapped = click(topWindow(game), word);
        ShadowLooper.idleMainLooper();
        return tapped;
    }

    /** The first visible view under v whose text or id name is the given word, or null. */
    public static View find(View v, String word) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if ((v instanceof TextView && word.contentEquals(((TextView) v).getText())) || word.equals(idName(v))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), word);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean click(View root, String word) {
        View v = find(root, word);
        return v != null && v.performClick();
    }

    public static String idName(View v) {
        try {
            return v.getId() <= 0 ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
