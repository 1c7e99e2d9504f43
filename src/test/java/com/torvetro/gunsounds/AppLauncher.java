package com.torvetro.gunsounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start command (see README): launches the app from the manifest's launcher the way Android does, under
 * Robolectric, then plays the game's part with the calls in -Dcalls. Asserts nothing; prints what happened.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class AppLauncher {

    private int logsSeen;

    @Test
    public void run() throws Exception {
        Device.online();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        launch.setClassName(RuntimeEnvironment.getApplication(), launcher.getName());
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(splash).getNextStartedActivity();
        print("launch " + launcher.getSimpleName() + " -> " + (next == null ? "nothing" : next.getComponent().getShortClassName()), splash);
        if (next == null) return;
        Activity game = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        ShadowLooper.idleMainLooper();
        print("game screen", game);
        String calls = System.getProperty("calls", "");
        for (String step : calls.isEmpty() ? new String[0] : calls.split(",")) {
            String name = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
            String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
            if (name.equals("wait")) {
                ShadowLooper.idleMainLooper(Long.parseLong(arg), TimeUnit.MILLISECONDS);
            } else if (name.equals("close")) {
                click(topWindow(game), "Close");
            } else if (name.equals("tap")) {
                click(topWindow(game), arg);
            } else if (name.equals("back")) {
                game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else {
                call(game, name, arg);
            }
            ShadowLooper.idleMainLooper();
            print(step, game);
        }
    }

    private static void call(Activity game, String name, String arg) throws Exception {
        for (Method m : game.getClass().getMethods()) {
            if (!m.getName().equals(name)) continue;
            if (m.getParameterCount() == 1) m.invoke(game, arg);
            else m.invoke(game);
            return;
        }
        throw new NoSuchMethodException(name);
    }

    /** The shown dialog's window when one is up, else the activity's. */
    private static View topWindow(Activity game) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : game.getWindow().getDecorView();
    }

    /** Clicks the first visible view whose text or id name is the given word. */
    private static boolean click(View v, String word) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if ((v instanceof TextView && word.contentEquals(((TextView) v).getText())) || word.equals(idName(v))) {
            v.performClick();
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (click(((ViewGroup) v).getChildAt(i), word)) return true;
        }
        return false;
    }

    private void print(String step, Activity game) {
        System.out.println("== " + step);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem item = logs.get(logsSeen);
            if (item.tag.matches("Unity|FirebaseAnalytics|GameAnalytics|PlayReview|.*Ad.*|.*Banner.*|.*Interstitial.*|.*Rewarded.*"))
                System.out.println("  log " + item.tag + ": " + item.msg);
        }
        System.out.println("  screen " + game.getClass().getSimpleName() + (game.isFinishing() ? " (finishing)" : ""));
        views(game.getWindow().getDecorView(), "    ");
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("  dialog");
            views(d.getWindow().getDecorView(), "    ");
        }
    }

    private static void views(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = idName(v);
        if (id != null || v instanceof TextView)
            System.out.println(indent + v.getClass().getSimpleName() + (id == null ? "" : " #" + id)
                    + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : ""));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), indent);
        }
    }

    private static String idName(View v) {
        try {
            return v.getId() <= 0 ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
